/*
 * Tests IterableLinkedMap on a three-entry map, a=1, b=2, c=3. The tests cover insertion order, a
 * duplicate put, the three iterators, live iterators when entries are removed under them, and
 * iterators run past the end. Unlike java.util.LinkedHashMap, this map keeps an existing value on
 * put, its iterators survive removal, and next past the end gives null instead of throwing.
 */
package app.collections;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class IterableLinkedMapTest {

    private static IterableLinkedMap<String, Integer> abc() {
        IterableLinkedMap<String, Integer> m = new IterableLinkedMap<>();
        m.put("a", 1);
        m.put("b", 2);
        m.put("c", 3);
        return m;
    }

    /**
     * Collects the keys that remain, which uses up the iterator. Later checks on that iterator see
     * it at its end.
     */
    private static List<String> keys(Iterator<Map.Entry<String, Integer>> it) {
        List<String> out = new ArrayList<>();
        while (it.hasNext()) {
            out.add(it.next().getKey());
        }
        return out;
    }

    @Test
    void putKeepsTheFirstValueAndInsertionOrder() {
        IterableLinkedMap<String, Integer> m = abc();
        // put returns the stored 1 and keeps it in place of 9, so the size stays 3 and toString
        // still shows a=1.
        assertEquals(1, m.put("a", 9));
        assertEquals(3, m.size());
        assertEquals(1, m.firstEntry().getValue());
        assertEquals("[a=1, b=2, c=3]", m.toString());
    }

    @Test
    void bothDirectionsVisitEveryEntry() {
        IterableLinkedMap<String, Integer> m = abc();
        assertEquals(List.of("a", "b", "c"), keys(m.iterator()));
        assertEquals(List.of("c", "b", "a"), keys(m.descendingIterator()));
        assertEquals(List.of("a", "b", "c"), keys(m.forwardIterator()));
    }

    @Test
    void removalDuringIterationStepsPastTheRemovedEntry() {
        IterableLinkedMap<String, Integer> m = abc();
        Iterator<Map.Entry<String, Integer>> up = m.iterator();
        Iterator<Map.Entry<String, Integer>> down = m.descendingIterator();
        Iterator<Map.Entry<String, Integer>> fwd = m.forwardIterator();
        assertEquals("a", up.next().getKey());
        assertEquals("c", down.next().getKey());
        assertEquals("a", fwd.next().getKey());
        // Each iterator has already taken one end. Removing b makes up and fwd step straight to c,
        // and down straight to a.
        assertEquals(2, m.remove("b"));
        assertEquals(List.of("c"), keys(up));
        assertEquals(List.of("a"), keys(down));
        assertEquals(List.of("c"), keys(fwd));
        // With b and c gone only a is left, and fresh iterators in both directions see just that
        // entry.
        m.remove("c");
        assertEquals(List.of("a"), keys(m.iterator()));
        assertEquals(List.of("a"), keys(m.descendingIterator()));
    }

    @Test
    void removingTheLastEntryEndsALiveIterator() {
        IterableLinkedMap<String, Integer> m = abc();
        Iterator<Map.Entry<String, Integer>> up = m.iterator();
        up.next();
        up.next();
        m.remove("c");
        assertFalse(up.hasNext());
        // Having returned a and b, up had c next. Once c is removed, hasNext is false and next
        // yields null instead of throwing.
        assertNull(up.next());
    }

    @Test
    void nextPastTheEndReturnsNullInEveryIterator() {
        IterableLinkedMap<String, Integer> m = abc();
        for (Iterator<Map.Entry<String, Integer>> it : List.of(m.iterator(), m.descendingIterator(), m.forwardIterator())) {
            keys(it);
            assertFalse(it.hasNext());
            assertNull(it.next());
            assertNull(it.next());
        }
        // Even the first next on an empty map gives null.
        assertNull(new IterableLinkedMap<String, Integer>().iterator().next());
    }
}
