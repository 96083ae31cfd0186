/*
 * Keeps key-value entries in a doubly linked list in the order their keys were first put, and
 * finds keys by a linear scan from head. put appends a node only when findNode finds no equal key.
 * remove unlinks the node only after telling every registered iterator about it. Each iterator
 * factory records its iterator as a weak key in iterators, so remove can reach live iterators,
 * while ones nobody references drop out. equals, hashCode and toString walk entries through
 * iterator(), so each call registers one more iterator.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Insertion-ordered map backed by a doubly linked list of entries.
 * Iterators can run in ascending and descending order and stay valid
 * while entries are removed.
 */
public class IterableLinkedMap<K, V> implements Iterable<Map.Entry<K, V>> {

    /**
     * First node, or null when the map is empty; head and tail are null together or non-null
     * together.
     */
    Node<K, V> head;
    private Node<K, V> tail;
    /**
     * Only the keys are used and every value put is false; weak keys let an iterator be collected
     * once its caller drops it.
     */
    private WeakHashMap<RemovalListener<K, V>, Boolean> iterators = new WeakHashMap<>();

    private int size = 0;

    public IterableLinkedMap() {

    }

    /**
     * Walks from tail back to head; its end is fixed when it is created, so entries appended
     * afterwards are not visited.
     */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        Iterator<Map.Entry<K, V>> r = new DescendingIterator<>(tail, head);
        iterators.put((RemovalListener<K, V>) r, false);
        return r;
    }

    public Map.Entry<K, V> firstEntry() {
        return head;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof IterableLinkedMap)) {
            return false;
        }

        IterableLinkedMap map = (IterableLinkedMap) o;
        if (size() != map.size()) {
            return false;
        }

        // Entries are compared pairwise in insertion order with Node.equals, so maps holding the
        // same pairs in a different order are not equal.
        Iterator<Map.Entry<K, V>> iteratorone = iterator();
        Iterator iteratortwo = map.iterator();
        while (iteratorone.hasNext() && iteratortwo.hasNext()) {
            Map.Entry<K, V> o1 = iteratorone.next();
            Object o2 = iteratortwo.next();
            if ((o1 == null && o2 != null) || (o1 != null && !o1.equals(o2))) {
                return false;
            }
        }

        return !iteratorone.hasNext() && !iteratortwo.hasNext();
    }

    /**
     * Calls equals on each stored key in turn from head; returns null when nothing matches, so a
     * lookup costs up to size() comparisons.
     */
    protected Node<K, V> findNode(K key) {
        Node<K, V> start = head;
        while (start != null) {
            if (start.key.equals(key))
                break;
            start = start.next;
        }
        return start;
    }

    /**
     * This iterator reads the next link at each call, so unlike the other two it still visits
     * entries appended after it was created.
     */
    public IterableLinkedMap<K, V>.NodeIterator forwardIterator() {
        NodeIterator i = new NodeIterator();
        iterators.put(i, false);
        return i;
    }

    public Map.Entry<K, V> lastEntry() {
        return tail;
    }

    /**
     * Adds key.hashCode() ^ value.hashCode() over all entries; the sum ignores order, so maps that
     * equals separates only by order share a hash.
     */
    @Override
    public int hashCode() {
        int h = 0;
        for (Map.Entry<K, V> e : this) {
            h += e.hashCode();
        }
        return h;
    }

    /**
     * Links a new node after tail without checking for the key, which put does first; on an empty
     * map the node becomes both head and tail.
     */
    protected Node<K, V> appendNode(K key, V value) {
        Node<K, V> entry = new Node<>(key, value);
        size++;
        Node<K, V> old = tail;
        if (old == null) {
            head = entry;
            tail = entry;
        } else {
            old.next = entry;
            entry.prev = old;
            tail = entry;
        }

        return entry;
    }


    /**
     * Immutable entry whose setValue always throws; equals matches only other Node instances with
     * equal key and value, and hashCode combines the same two fields.
     */
    static class Node<K, V> implements Map.Entry<K, V> {
        final K key;
        final V value;

        Node<K, V> next;
        Node<K, V> prev;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Node)) {
                return false;
            }
            Node other = (Node) o;

            return key.equals(other.key) && value.equals(other.value);
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }


        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public V setValue(V o) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    static class AscendingIterator<K, V> extends LinkedIterator<K, V> {
        AscendingIterator(Node<K, V> current, Node<K, V> end) {
            super(current, end);
        }

        @Override
        Node<K, V> stepBack(Node<K, V> o) {
            return o.prev;
        }

        @Override
        Node<K, V> step(Node<K, V> o) {
            return o.next;
        }
    }

    private static class DescendingIterator<K, V> extends LinkedIterator<K, V> {

        DescendingIterator(Node<K, V> current, Node<K, V> end) {
            super(current, end);
        }

        @Override
        Node<K, V> stepBack(Node<K, V> o) {
            return o.next;
        }

        @Override
        Node<K, V> step(Node<K, V> o) {
            return o.prev;
        }
    }

    /**
     * current is the node the next call to next() returns and end is the last node that will be
     * returned, both set at creation; stepping past end makes current null and ends the iteration.
     */
    private abstract static class LinkedIterator<K, V> implements Iterator<Map.Entry<K, V>>, RemovalListener<K, V> {
        Node<K, V> current;
        Node<K, V> end;

        LinkedIterator(Node<K, V> current, Node<K, V> end) {
            this.current = current;
            this.end = end;
        }

        abstract Node<K, V> stepBack(Node<K, V> o);

        abstract Node<K, V> step(Node<K, V> o);

        private Node<K, V> advance() {
            if (current != null && current != end && end != null) {
                return step(current);
            }
            return null;
        }

        /**
         * Runs before remove unlinks the node, so step and stepBack can still follow its links.
         * Example, ascending over A, B, C with current B and end C: removing C moves end back to
         * B, so B is still returned and iteration then stops; removing B instead advances current
         * to C.
         */
        @Override
        public void onRemove(Node<K, V> o) {
            // When the removed node is the only one left to visit, iteration ends at once, and the
            // two checks below then see null and do nothing.
            if (end == o && o == current) {
                end = null;
                current = null;
            }
            if (this.end == o) {
                end = stepBack(end);
            }

            if (current == o) {
                current = advance();
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            Node<K, V> tmp = current;
            current = advance();
            return tmp;
        }

        @Override
        public boolean hasNext() {
            return current != null;
        }

    }

    /**
     * Iterator uses prev/next pointers to iterate values in order they were inserted in the map
     */
    private class NodeIterator implements Iterator<Map.Entry<K, V>>, RemovalListener<K, V> {
        /**
         * True means next() starts again from head; otherwise cursor is the node it last returned.
         */
        private boolean started = true;
        private Node<K, V> cursor;

        NodeIterator() {
        }

        @Override
        public void onRemove(Node<K, V> o) {
            // step back so the next call continues after the removed node
            if (o == cursor) {
                cursor = cursor.prev;
                // If the removed node was head it has no prev, so started turns true again and
                // next() begins at the new head.
                started = cursor == null;
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            if (started) {
                started = false;
                cursor = head;
            } else if (cursor != null) {
                cursor = cursor.next;
            }
            return cursor;
        }

        @Override
        public boolean hasNext() {
            if (started) {
                return head != null;
            }
            return !(cursor == null || cursor.next == null);
        }
    }

    /**
     * Ascending iterator from head to tail, also used by for-each loops, equals, hashCode and
     * toString.
     */
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        Iterator<Map.Entry<K, V>> r = new AscendingIterator<>(head, tail);
        iterators.put((RemovalListener<K, V>) r, false);
        return r;
    }


    interface RemovalListener<K, V> {
        void onRemove(Node<K, V> o);
    }

    /**
     * Adds the entry if the key is absent; otherwise keeps the existing entry and returns its value.
     */
    public V put(K key, V value) {
        // The lookup is linear, so put costs up to size() comparisons, and a repeated key keeps
        // its original place in the order.
        Node<K, V> entry = findNode(key);
        if (entry != null) {
            return entry.value;
        }
        appendNode(key, value);
        return null;
    }

    /**
     * Removes the entry for the key, letting live iterators move past it first.
     */
    public V remove(K key) {
        Node<K, V> entry = findNode(key);

        V val = null;

        if (entry == null) {
            return val;
        }

        size--;

        // Listeners run before the unlink below so that an iterator sitting on this node can still
        // step off it through its prev and next links.
        if (!iterators.isEmpty()) {
            for (RemovalListener l : iterators.keySet()) {
                l.onRemove(entry);
            }
        }
        Node<K, V> temp = entry.prev;
        if (temp != null) {
            temp.next = entry.next;
        } else {
            head = entry.next;
        }
        temp = entry.next;
        if (temp != null) {
            temp.prev = entry.prev;
        } else {
            tail = entry.prev;
        }
        entry.next = null;
        entry.prev = null;

        val = entry.value;
        return val;
    }

    public int size() {
        return size;
    }

    /**
     * Formats as [k1=v1, k2=v2] in insertion order, or [] when the map is empty.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator<Map.Entry<K, V>> it = iterator();
        for (; it.hasNext(); ) {
            Map.Entry<K, V> e = it.next();
            builder.append(e.toString());
            if (it.hasNext()) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

}
