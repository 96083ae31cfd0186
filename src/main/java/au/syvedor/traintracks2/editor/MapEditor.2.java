package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.rails.RailPiece;
import au.syvedor.traintracks2.piece.DraggablePiece;
import au.syvedor.traintracks2.track2.HomingSeeker;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.sprites.SimpleSprite;
import au.syvedor.traintracks2.sprites.TiledWorld;
import au.syvedor.traintracks2.sprites.TipDialog;
import au.syvedor.traintracks2.stations.ScenePiece;
import au.syvedor.traintracks2.track2.Bridge;
import au.syvedor.traintracks2.tracks.TrackPiece;
import au.syvedor.traintracks2.trains.Train;
import au.syvedor.traintracks2.turnouts.TurnoutPiece;
import au.syvedor.traintracks2.track2.TurntableButton;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.IntBounds;
import au.syvedor.traintracks2.ui.TmxMapIo;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MapEditor extends GameScreen implements Telegraph, GestureDetector.GestureListener {
    private static final int SCREW = 17;

    private static final float GRID_SIZE = 32f;

    private int columns;
    private int gridHeight;

    private TiledWorld board;
    private TextureRegion cursorRegion;

    private ArrayList<TrackPiece> tracks;

    private ArrayList<RailPiece> rails;
    private Array<TurnoutPiece> arrows;
    private Array<DraggablePiece> connectors;
    private Array<ScenePiece> bridges;
    private Array<Train> markers;
    private Array<HomingSeeker> effects;
    private Array<Bridge> decals;
    private Array<TipDialog> markers2;
    private Array<TurntableButton> joints;

    private Group[] layers;

    private IntBounds hoverTracker;

    private Vector3 touchPoint;
    private Vector2 currentCell;
    private Vector2 startCell;
    private Vector2 dragStart;

    private boolean locked;
    private boolean dragged;

    private int mode;

    private SimpleSprite[] actors;

    private float autosaveTimer;
    private float touchTimer;

    private boolean ready;

    private Vector2 dragStart2;
    public float zoom;
    private Direction direction;
    private HashMap<String, Boolean> flags;
    private DepthActor selected;
    private String mapPath;
    private String pendingName;
    private int nextId;

   /**
    * Discards every piece of the current map and reloads the map at mapPath. A blank path loads
    * only the board, leaving no pieces and nextId unchanged.
    */
   private void rebuildMap() {
        // Each piece is detached from its layer and its list is emptied. The lists are what later
        // scans walk, so clearing only one side would leave a stale piece.
        for (TrackPiece actor : tracks) {
            actor.remove();
        }
        tracks.clear();

        for (TurntableButton actor : joints) {
            actor.remove();
        }
        joints.clear();

        for (RailPiece actor : rails) {
            actor.remove();
        }
        rails.clear();

        for (TurnoutPiece actor : arrows) {
            actor.remove();
        }
        arrows.clear();

        for (ScenePiece actor : bridges) {
            actor.remove();
        }
        bridges.clear();

        for (Train actor : markers) {
            actor.remove();
        }
        markers.clear();

        for (HomingSeeker actor : effects) {
            actor.remove();
        }
        effects.clear();

        for (DraggablePiece actor : connectors) {
            actor.remove();
        }
        connectors.clear();

        for (Bridge actor : decals) {
            actor.remove();
        }
        decals.clear();

        for (TipDialog actor : markers2) {
            actor.remove();
        }
        markers2.clear();

        flags.clear();

        board.loadMap(mapPath, columns, gridHeight);
        // Objects are read only for a named map. The map size, zoom and camera below are reset
        // either way.
        if (mapPath.length() != 0) {
            TmxMapIo.loadMapObjects(board.getMap(), this, tracks, joints, rails, arrows, connectors, bridges, markers, effects, markers2, decals, flags, overlay.assets);
            // Each loop keeps nextId at the largest id seen across every piece kind, then adds the
            // piece to the layer at its z-index. That index must lie within layers.
            for (TrackPiece piece : tracks) {
                if (piece.getTrackId() > nextId) {
                    nextId = piece.getTrackId();
                }
                layers[piece.getZIndex()].addActor(piece);
            }

            for (TurntableButton turnoutPiece : joints) {
                if (turnoutPiece.getTypeId() > nextId) {
                    nextId = turnoutPiece.getTypeId();
                }
                // A joint lying on a SCREW track of the same orientation is raised to z-index 8.
                // This must happen before its layer is chosen below.
                for (TrackPiece other : tracks) {
                    if (!other.overlapsPiece(turnoutPiece) || other.getType() != SCREW) {
                        continue;
                    }
                    // compare orientations regardless of direction
                    float rot1 = Math.abs(turnoutPiece.getRotation());
                    float rot2 = Math.abs(other.getRotation());
                    // Example: a joint at -270 gives 270, then 90, and matches a track at 90. A
                    // joint at 180 matches a track at 0 or -180.
                    if (rot1 == 270) {
                        rot1 = 90;
                    } else if (rot1 == 180) {
                        rot1 = 0;
                    }
                    if (rot2 == 180) {
                        rot2 = 0;
                    }
                    if (rot1 != rot2) {
                        continue;
                    }
                    turnoutPiece.setZIndex(8);
                    break;
                }
                layers[turnoutPiece.getZIndex()].addActor(turnoutPiece);
            }

            for (RailPiece railPiece : rails) {
                if (railPiece.getId() > nextId) {
                    nextId = railPiece.getId();
                }
                layers[railPiece.getZIndex()].addActor(railPiece);
            }
            for (TurnoutPiece turnoutPiece : arrows) {
                if (turnoutPiece.getRoadId() > nextId) {
                    nextId = turnoutPiece.getRoadId();
                }
                layers[turnoutPiece.getZIndex()].addActor(turnoutPiece);
            }
            // A scene piece overlapping any fixed track is raised to z-index 6 before it is placed
            // in a layer.
            for (ScenePiece scenePiece : bridges) {
                for (TrackPiece actor : tracks) {
                    if (!scenePiece.overlapsPolygon(actor.getCollisionPolygon()) || !actor.isFixed()) {
                        continue;
                    }
                    scenePiece.setZIndex(6);
                    break;
                }

                if (scenePiece.getTypeIndex() > nextId) {
                    nextId = scenePiece.getTypeIndex();
                }
                layers[scenePiece.getZIndex()].addActor(scenePiece);
            }

            for (Train train : markers) {
                layers[train.getZIndex()].addActor(train);
                if (train.getKind() > nextId) {
                    nextId = train.getKind();
                }
            }
            for (HomingSeeker seeker : effects) {
                if (seeker.getIndex() > nextId) {
                    nextId = seeker.getIndex();
                }
                layers[seeker.getZIndex()].addActor(seeker);
            }
            for (DraggablePiece puzzlePiece : connectors) {
                if (puzzlePiece.getIndex() > nextId) {
                    nextId = puzzlePiece.getIndex();
                }
                layers[puzzlePiece.getZIndex()].addActor(puzzlePiece);
            }
            for (Bridge bridge : decals) {
                if (bridge.getType() > nextId) {
                    nextId = bridge.getType();
                }
                layers[bridge.getZIndex()].addActor(bridge);
            }
            for (TipDialog dialog : markers2) {
                if (dialog.getIndex() > nextId) {
                    nextId = dialog.getIndex();
                }
                layers[dialog.getZIndex()].addActor(dialog);
            }
           // The next new piece gets an id one above every loaded id. For example, if the largest
           // is 41, the next id is 42.
           nextId++;
            // Both run only after every loaded piece is in its layer.
            updateConnections2();
            updateConnections();
            autosaveTimer = 0.0f;
        }
        ((MapEditorScreen) overlay).setMapSize(board.getCols(), board.getRows());
        size = board.computeZoom();
        size2 = board.computeAndCacheZoom();
        centerCamera();

        ((MapEditorScreen) overlay).setMapChanged(false);
    }

    /**
     * Adds segments to each rail overlapping this one. Rails sharing its id are skipped unless
     * their type code is 6. No rail is removed here.
     */
    private void removeMatchingRails(RailPiece rail) {
        Array<RailPiece> toSegment = new Array<RailPiece>();
        for (RailPiece piece : rails) {
            if (((piece.getId() == rail.getId()) && (piece.getTypeCode() != 6)) || !piece.overlapsPolygon(rail.updateBounds())) {
                continue;
            }
            toSegment.add(piece);
        }
        for (RailPiece railPiece : toSegment) {
            addRailSegments(railPiece);
        }
        toSegment.clear();
    }

    /**
     * Collects tracks that overlap this one and have a different id, and gives each its supports.
     * Nothing is removed.
     */
    private void removeConflictingTracks(TrackPiece track) {
        Array<TrackPiece> toSegment = new Array<TrackPiece>();
        for (TrackPiece piece : tracks) {
            if (!(((piece.getTrackId() == track.getTrackId()) && ((piece.getType() != 11) || (piece.getType() != 12) || (piece.getType() != 13))) || !piece.overlapsPolygon(track.getBoundsPolygon()))) {
                toSegment.add(piece);
            }
        }
        for (TrackPiece trackPiece : toSegment) {
            addTrackSupports(trackPiece, trackPiece.getTileCount());
        }
        toSegment.clear();
    }

    /**
     * Rails of type code 6 under the track first get their segments. Then, only if at least one
     * was found, every rail under the track is removed, whatever its type.
     */
    private void removeRailsTouching(TrackPiece track) {
        Array<RailPiece> toSegment = new Array<RailPiece>();
        for (RailPiece piece : rails) {
            if (!((piece.getTypeCode() != 6) || !piece.overlapsPolygon(track.getBoundsPolygon()))) {
                toSegment.add(piece);
            }
        }
        for (RailPiece railPiece : toSegment) {
            addRailSegments(railPiece);
        }
        if (toSegment.size > 0) {
            // The iterator's remove is used so the list can shrink during the scan without a
            // ConcurrentModificationException.
            for (Iterator<RailPiece> iterator = rails.iterator(); iterator.hasNext(); ) {
                RailPiece piece = iterator.next();
                if (!piece.overlapsPolygon(track.getBoundsPolygon())) {
                    continue;
                }
                piece.remove();
                iterator.remove();
            }
        }
        toSegment.clear();
    }

    /**
     * Tracks of type 11, 12 or 13 under the rail get supports. Then, only if any were found, every
     * track under the rail is removed from its layer and the list.
     */
    private void removeTracksFor(RailPiece rail) {
        Array<TrackPiece> toSegment = new Array<TrackPiece>();
        for (TrackPiece piece : tracks) {
            if (!(((piece.getType() != 11) && (piece.getType() != 12) && (piece.getType() != 13)) || !piece.overlapsPolygon(rail.updateBounds()))) {
                toSegment.add(piece);
            }
        }
        if (toSegment.size > 0) {
            for (TrackPiece trackPiece : toSegment) {
                addTrackSupports(trackPiece, trackPiece.getTileCount());
            }
            for (Iterator<TrackPiece> iterator = tracks.iterator(); iterator.hasNext(); ) {
                TrackPiece piece = iterator.next();
                if (!piece.overlapsPolygon(rail.updateBounds())) {
                    continue;
                }
                piece.remove();
                iterator.remove();
            }
        }
    }

    /**
     * The remove helpers return whether they erased anything. Those that always return true end
     * the erase at once.
     */
    private boolean removeDecoration(Bridge piece) {
        decals.removeValue(piece, false);
        piece.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    /**
     * Erases one thing per touch. A hit piece goes first. If none is hit, or its remover refuses,
     * the shadow tile is reset. Only when there is no shadow to clear is the background tile
     * reset.
     */
    private void eraseAtTouch() {
        Actor actor = hit(touchPoint.x, touchPoint.y, false);
        if (actor != null) {
            // A hit on a note's table or label erases the whole note. The table's parent is the
            // TipDialog, and the label's grandparent is.
            if (actor instanceof Table) {
                if (removeNote((TipDialog) actor.getParent())) {
                    return;
                }
            } else if (actor instanceof Label) {
                if (removeNote((TipDialog) actor.getParent().getParent())) {
                    return;
                }
            } else if (actor instanceof HomingSeeker) {
                if (removeVehicle((HomingSeeker) actor)) {
                    return;
                }
            } else if (actor instanceof DraggablePiece) {
                if (removeScenery((DraggablePiece) actor)) {
                    return;
                }
            } else if (actor instanceof TurntableButton) {
                if (removeSignal((TurntableButton) actor)) {
                    return;
                }
            } else if (actor instanceof ScenePiece) {
                if (removeStation((ScenePiece) actor)) {
                    return;
                }
            } else if (actor instanceof Train) {
                if (removePlatform((Train) actor)) {
                    return;
                }
            } else if (actor instanceof TrackPiece) {
                if (removeTrackAt((TrackPiece) actor)) {
                    return;
                }
            } else if (actor instanceof RailPiece) {
                if (removeRail((RailPiece) actor)) {
                    return;
                }
            } else if (actor instanceof TurnoutPiece) {
                if (removeTurnout((TurnoutPiece) actor)) {
                    return;
                }
            } else if ((actor instanceof Bridge) && removeDecoration((Bridge) actor)) {
                return;
            }
        }
        // Cell indices are the touch point divided by 32 and truncated. For example, (70, 40)
        // gives cell 2, 1.
        TiledMapTileLayer.Cell cell = this.board.getCell2((int) (this.touchPoint.x / GRID_SIZE), (int) (this.touchPoint.y / GRID_SIZE), "shadow");
        // A null cell, a cell with no tile, or tile 27 counts as no shadow. This touch then falls
        // through to the background.
        if (!((cell == null) || (cell.getTile() == null) || (cell.getTile().getId() == 27))) {
            this.board.setTileAt(this.touchPoint.x, this.touchPoint.y, "shadow", 27);
            ((MapEditorScreen) overlay).setMapChanged(true);
            // The flag key is "col:row", e.g. "2:1" for the cell above.
            flags.remove(((int) (this.touchPoint.x / GRID_SIZE)) + ":" + ((int) (this.touchPoint.y / GRID_SIZE)));
            return;
        }
        TiledMapTileLayer.Cell cell2 = this.board.getCell2((int) (this.touchPoint.x / GRID_SIZE), (int) (this.touchPoint.y / GRID_SIZE), "background");
        if (!((cell2 == null) || (cell2.getTile() == null) || (cell2.getTile().getId() == 2))) {
            this.board.setTileAt(this.touchPoint.x, this.touchPoint.y, "background", 2);
            ((MapEditorScreen) overlay).setMapChanged(true);
        }
    }

    private boolean removeVehicle(HomingSeeker actor) {
        effects.removeValue(actor, false);
        actor.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    private boolean removeNote(TipDialog toRemove) {
        markers2.removeValue(toRemove, false);
        toRemove.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    private boolean removePlatform(Train train) {
        markers.removeValue(train, false);
        train.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    /**
     * Returns false when the rail overlaps a blocker. The rail is kept and the erase falls through
     * to the tiles.
     */
    private boolean removeRail(RailPiece rail) {
        if (!overlapsBlocker(rail)) {
            rails.remove(rail);
            rail.remove();
            ((MapEditorScreen) overlay).setMapChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Removes every rail with a different id that overlaps this one. Rails sharing its id are
     * kept.
     */
    private void removeOtherRails(RailPiece rail) {
        for (Iterator<RailPiece> iterator = rails.iterator(); iterator.hasNext(); ) {
            RailPiece piece = iterator.next();
            if (piece.getId() != rail.getId()) {
                if (!piece.overlapsPolygon(rail.updateBounds())) {
                    continue;
                }
                piece.remove();
                iterator.remove();
            }
        }
    }

    private boolean removeSignal(TurntableButton signal) {
        joints.removeValue(signal, false);
        signal.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    /**
     * Like removeRail, this refuses while the turnout overlaps an obstacle.
     */
    private boolean removeTurnout(TurnoutPiece turnout) {
        if (!overlapsObstacle(turnout)) {
            arrows.removeValue(turnout, false);
            turnout.remove();
            ((MapEditorScreen) overlay).setMapChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Removes the track only if the touch lies inside it and it has no conflicting tracks.
     * Otherwise it returns false.
     */
    private boolean removeTrackAt(TrackPiece track) {
        if (!(!track.containsPoint(this.touchPoint.x, this.touchPoint.y) || conflictsWithTracks(track))) {
            tracks.remove(track);
            track.remove();
            ((MapEditorScreen) overlay).setMapChanged(true);
            return true;
        }
        return false;
    }

    /**
     * Unlike removeTrackAt, this has no containment or conflict check.
     */
    private void deleteTrack(TrackPiece piece) {
        tracks.remove(piece);
        piece.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
    }

    /**
     * Removes overlapping tracks with a different id. A pair where both are of type 3 or 4 is left
     * alone.
     */
    private void removeOtherLayerTracks(TrackPiece track) {
        for (Iterator<TrackPiece> iterator = tracks.iterator(); iterator.hasNext(); ) {
            TrackPiece piece = iterator.next();
            if (!((piece.getTrackId() == track.getTrackId()) || (((piece.getType() == 4) || (piece.getType() == 3)) && ((track.getType() == 4) || (track.getType() == 3))) || !piece.overlapsPolygon(track.getBoundsPolygon()))) {
                piece.remove();
                iterator.remove();
            }
        }
    }

    private boolean removeScenery(DraggablePiece scenic) {
        connectors.removeValue(scenic, false);
        scenic.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    /**
     * A blank name or "Sample Map" is replaced by a generated name, and shown in the overlay,
     * before saving.
     */
    private void ensureMapLoaded() {
        if ((this.mapPath.length() == 0) || (this.mapPath.equals("Sample Map"))) {
            this.mapPath = TmxMapIo.nextMapName();
            ((MapEditorScreen) overlay).setMapName(this.mapPath);
        }
        saveMap(true);
    }

    private boolean removeStation(ScenePiece station) {
        bridges.removeValue(station, false);
        station.remove();
        ((MapEditorScreen) overlay).setMapChanged(true);
        return true;
    }

    // cycles the touched background tile through 9 -> 46 -> 31
    private void cycleBackgroundTile() {
        // Cell indices are the touch point divided by 32 and truncated.
        int col = (int) (touchPoint.x / GRID_SIZE);
        int row = (int) (touchPoint.y / GRID_SIZE);
        // dragStart holds the last cell changed, so a drag changes each cell once until it moves
        // to another cell. Every new cell widens hoverTracker.
        if (!(dragStart.x == col && dragStart.y == row)) {
            this.hoverTracker.extend(col, row);
            this.dragStart.set(col, row);
            TiledMapTileLayer.Cell cell = this.board.getCell2((float) col, (float) row, "background");
            if (cell != null) {
                // Any tile outside the cycle starts it at 9. A tile already at 31 stays at 31.
                if (!((cell.getTile().getId() == 9) || (cell.getTile().getId() == 46) || (cell.getTile().getId() == 31))) {
                    cell.setTile(this.board.getMap().getTileSets().getTile(9));
                } else if (cell.getTile().getId() == 9) {
                    cell.setTile(this.board.getMap().getTileSets().getTile(46));
                } else if (cell.getTile().getId() == 46) {
                    cell.setTile(this.board.getMap().getTileSets().getTile(31));
                }
                ((MapEditorScreen) overlay).setMapChanged(true);
            }
        }
    }

}
