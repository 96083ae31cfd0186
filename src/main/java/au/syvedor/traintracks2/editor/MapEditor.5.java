package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.entities.Locomotive;
import au.syvedor.traintracks2.entities.SignalTile;
import au.syvedor.traintracks2.piece.DraggablePiece;
import au.syvedor.traintracks2.piece.StandardPiece;
import au.syvedor.traintracks2.rails.RailPiece;
import au.syvedor.traintracks2.rails.RailSegment;
import au.syvedor.traintracks2.sprites.TiledWorld;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.track2.ArcTrackLarge;
import au.syvedor.traintracks2.track2.ArcTrackSmall;
import au.syvedor.traintracks2.track2.BridgeTrack;
import au.syvedor.traintracks2.track2.CrossTrack;
import au.syvedor.traintracks2.track2.Dispenser;
import au.syvedor.traintracks2.track2.DoubleTurnout;
import au.syvedor.traintracks2.track2.LeftTurnout;
import au.syvedor.traintracks2.track2.RightTurnout;
import au.syvedor.traintracks2.track2.SnapRunner;
import au.syvedor.traintracks2.track2.StraightTrackPiece;
import au.syvedor.traintracks2.track2.ToggleSwitch;
import au.syvedor.traintracks2.track2.TrackPiece;
import au.syvedor.traintracks2.track2.TurnoutStraight;
import au.syvedor.traintracks2.track2.SnapWalker;
import au.syvedor.traintracks2.track2.HomingSeeker;
import au.syvedor.traintracks2.track2.RotatedTrack;
import au.syvedor.traintracks2.track2.BufferStop;
import au.syvedor.traintracks2.track2.Bridge;
import au.syvedor.traintracks2.track2.Turntable;
import au.syvedor.traintracks2.track2.TurntableButton;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.HashMap;

// Map editor screen. Each try-place method checks the current command and, when it matches,
// changes the board or builds the matching piece and adds it to the map.
public class MapEditor extends GameScreen implements Telegraph, GestureDetector.GestureListener {

    private HashMap<String, Boolean> flags;

    private TiledWorld board;

    private int mode;

    private ArrayList<TrackPiece> tracks;
    private Array<au.syvedor.traintracks2.entities.TrackPiece> joints;
    private Array<DraggablePiece> connectors;
    private ArrayList<au.syvedor.traintracks2.track.TrackPiece> rails;
    private Array<RailPiece> arrows;

    private Vector3 touchPoint;
    private Slot command;
    private int pieceCount;
    /**
     * Increased by every piece that is built, whether or not it is finally placed.
     */
    private int nextId;
    private String mapPath;

    /**
     * Indexed by a piece's z index, so every z index a piece can return must be within this array.
     */
    private Group[] layers;


    private boolean tryPlaceRail() {
        if (command.index == 800) {
            RailSegment rail = null;
            TextureRegion tile = GameManager.getInstance().getTexture(command.tag);
            if (command.tag.startsWith("rw")) {

                // At rotation 90 the sprite shifts one 32 pixel cell right so it still covers the
                // touched cell after rotating.
                if (command.scale == 90) {
                    touchPoint.x += 32;
                }
                rail = new RailSegment(this, nextId++, touchPoint.x,
                        touchPoint.y, tile, command.tag, command.scale);
            }
            // Only "rw" tags build a rail. Any other tag with index 800 returns false.
            if (rail != null && isClear(rail.getPolygon().getBoundingRectangle())) {
                // add to world + add to screen
                arrows.add(rail);
                layers[rail.getZIndex()].addActor(rail);
                // Runs after the add so the new rail is included in the connection pass.
                updateConnections();

                ((MapEditorScreen)overlay).setMapChanged(true);
                return true;
            }

        }
        return false;
    }

    private boolean tryPlaceShadow() {
        if (command.index == 600) {
            board.setTileAt(touchPoint.x, touchPoint.y, "shadow", (int) command.scale);

            ((MapEditorScreen)overlay).setMapChanged(true);
            // Marks the touched 32 pixel cell as "column:row". Example: x=70, y=40 gives key
            // "2:1". Putting the same cell again just overwrites true.
            flags.put((int) (touchPoint.x / 32) + ":" + (int) (touchPoint.y / 32), true);
            return true;
        }
        return false;
    }

    private boolean tryPlaceTrack() {
        if (command.index == 0) {
            TrackPiece trackPiece = null;
            TextureRegion body = null;
            // Turntable tags are fetched with getRegion, and every other tag with getTexture.
            if (command.tag.equals("tt1b") || command.tag.equals("tt2b")) {
                body = GameManager.getInstance().getRegion(command.tag);
            } else {
                body = GameManager.getInstance().getTexture(command.tag);
            }
            // "trsb3" must be tested before "trsb", "trcp2" before "trcp" and "trcr2" before
            // "trcr". Otherwise the shorter prefix catches the longer tag.
            if (command.tag.startsWith("trsb3")) {

                // Raises the anchor so the base sits on the touched cell. Example: a region 192
                // high moves y down by 128.
                touchPoint.y -= (body.getRegionHeight() - 64);
                trackPiece = new BridgeTrack(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trsb")) {

                if (command.scale == 90) {
                    touchPoint.x += 32;
                }
                touchPoint.y -= 32;
                trackPiece = new Bridge(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trswl")) {
                trackPiece = new HomingSeeker(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trswr")) {
                trackPiece = new RotatedTrack(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trs")) { // must follow the longer "trs" prefixes
                if (command.scale == 90) {
                    touchPoint.x += 32;
                }
                trackPiece = new SnapWalker(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("troc")) {
                // Rotated arcs are shifted so the piece still covers the touched cell after
                // rotation about its origin.
                if (command.scale == 270) {
                    touchPoint.x -= (body.getRegionWidth() - 32);
                    touchPoint.y += body.getRegionHeight();
                } else if (command.scale == 180) {
                    touchPoint.x += body.getRegionWidth();
                    touchPoint.y += body.getRegionHeight();
                } else if (command.scale == 90) {
                    touchPoint.x += 32;
                }
                // This runs after the rotation branch. For 270 and 180 the earlier height add
                // leaves a net y change of +32. Example: height 128 gives y += 128, then y -= 96.
                touchPoint.y -= (body.getRegionHeight() - 32);
                trackPiece = new ArcTrackLarge(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("tric")) {
                if (command.scale == 270) {
                    touchPoint.x -= (body.getRegionWidth() - 32);
                    touchPoint.y += (body.getRegionHeight());
                } else if (command.scale == 180) {
                    touchPoint.x += body.getRegionWidth();
                    touchPoint.y += (body.getRegionHeight());
                } else if (command.scale == 90) {
                    touchPoint.x += 32;
                }

                touchPoint.y -= (body.getRegionHeight() - 32);
                trackPiece = new ArcTrackSmall(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trptl")) {
                trackPiece = new DoubleTurnout(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trptr")) {
                trackPiece = new TurnoutStraight(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.equals("tt1b")) {
                trackPiece = new Turntable(this, nextId++, touchPoint.x, touchPoint.y, body, "tt1", command.scale);
            } else if (command.tag.equals("tt2b")) {
                trackPiece = new TurntableButton(this, nextId++, touchPoint.x, touchPoint.y, body, "tt2", command.scale);
            } else if (command.tag.startsWith("dbll")) {
                trackPiece = new LeftTurnout(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("dblr")) {
                trackPiece = new RightTurnout(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("term")) {
                trackPiece = new BufferStop(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trcp2")) {
                trackPiece = new StraightTrackPiece(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trcp")) {

                touchPoint.y -= 32;
                trackPiece = new CrossTrack(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("stp")) {
                trackPiece = new Dispenser(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trrb")) {

                touchPoint.y -= 32;
                trackPiece = new SnapRunner(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, command.scale);
            } else if (command.tag.startsWith("trcr2")) {

                touchPoint.y -= 32;
                trackPiece = new ToggleSwitch(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, 2, command.scale);
            } else if (command.tag.startsWith("trcr")) {

                touchPoint.y -= 32;
                trackPiece = new ToggleSwitch(this, nextId++, touchPoint.x, touchPoint.y, body, command.tag, 3, command.scale);
            } else {
                // An unknown tag leaves trackPiece null, so nothing is added and the method
                // returns false.
                Gdx.app.error("TrainTracks2", "Unknown track type: " + command.tag);
            }

            // touchPoint keeps its shifted value and nextId stays incremented even when the piece
            // is rejected by isClear.
            if (trackPiece != null && isClear(trackPiece.getBoundsPolygon().getBoundingRectangle())) {
                // add to world + add to screen
                tracks.add(trackPiece);
                layers[trackPiece.getZIndex()].addActor(trackPiece);
                // Connections are recomputed after the piece is in tracks, so the new piece takes
                // part.
                updateConnections2();

                ((MapEditorScreen)overlay).setMapChanged(true);
                return true;
            }
        }
        return false;
    }



    private boolean tryPlaceGround() {
        if (command.index == 300) {
            if (command.tag.startsWith("ground")) {
                board.setTileAt(touchPoint.x, touchPoint.y, "background", (int) command.scale);

                ((MapEditorScreen)overlay).setMapChanged(true);
            } else if (command.tag.startsWith("mountain")) {
                for (TrackPiece track : tracks) {
                    // position at grid
                    float setX = (16 + (MathUtils.round((touchPoint.x / 32)) * 32f));
                    float setY = (16 + (MathUtils.round((touchPoint.y / 32)) * 32f));
                    // Only the first matching piece in each list is highlighted.
                    if (track.isPointInside(setX, setY)) {
                        track.setHighlighted(true);
                        break;
                    }
                }
                for (au.syvedor.traintracks2.track.TrackPiece track : rails) {
                    // position at grid
                    float setX = (16 + (MathUtils.round((touchPoint.x / 32)) * 32f));
                    float setY = (16 + (MathUtils.round((touchPoint.y / 32)) * 32f));
                    if (track.isOver(setX, setY)) {
                        track.setHighlighted(true);
                        break;
                    }
                }
                ((MapEditorScreen)overlay).setMapChanged(true);
                // Returns false even though the map was flagged as changed, so callers treat
                // mountain mode as not placed.
                return false;
            }
        }
        return false;
    }

    private boolean tryPlaceOnTrack() {
        if (command.index == 100) { // position locomotives+signals

            for (TrackPiece track : tracks) {
                // Only the first track that contains the touch and is in an open state is used.
                // Every path below returns, so later tracks are never tried.
                if (track.containsPoint(touchPoint.x, touchPoint.y)) {

                    if (TmxMapIo.isOpenState(track.getType(), track.isDirectional())) {

                        float currentX = touchPoint.x;
                        float currentY = touchPoint.y;
                        TextureRegion tile = GameManager.getInstance().getTexture(command.tag);
                        au.syvedor.traintracks2.entities.TrackPiece tile2 = null;
                        // The default y sits 2 pixels below the track. Types 17 and 18 raise it by
                        // 32 and 96 to reach their track line.
                        touchPoint.y = (track.getY() - 2);
                        if (track.getType() == 17) {
                            touchPoint.y = (track.getY() + 32 - 2);
                        }
                        if (track.getType() == 18) {
                            touchPoint.y = (track.getY() + (96) - 2);
                        }

                        // For side-facing tracks the tile is offset from track x by half its
                        // width, plus a distance set by track type: 16 for types 5 and 6, 48 for
                        // 17 and 8, 112 for 18, 16 otherwise. The sign follows the rotation.
                        // Example: a 32 wide tile on a type 17 track at x=200 rotated 90 gives x =
                        // 200 - 16 - 48 = 136.
                        if (track.getRotation() == 90) { // fix offsets
                            if (track.getType() == 5 || track.getType() == 6) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f - 16;
                            } else if (track.getType() == 17) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f - 48;
                            } else if (track.getType() == 8) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f - 48;
                            } else if (track.getType() == 18) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f - 112;
                            } else {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f - 16;
                            }
                            touchPoint.y = currentY;
                        } else if (track.getRotation() == -90) {
                            if (track.getType() == 5 || track.getType() == 6) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f + 16;
                            } else if (track.getType() == 17) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f + 48;
                            } else if (track.getType() == 8) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f + 48;
                            } else if (track.getType() == 18) {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f + 112;
                            } else {
                                touchPoint.x = track.getX() - tile.getRegionWidth() * 0.5f + 16;
                            }
                            touchPoint.y = currentY;
                        } else if (track.getRotation() == 180 || track.getRotation() == -180) {
                            if (track.getType() == 5 || track.getType() == 6 || track.getType() == 20 || track.getType() == 21) {
                                touchPoint.x = currentX;
                                touchPoint.y = (track.getY() - 32 - 2);
                            } else if (track.getType() == 17) {
                                touchPoint.x = currentX;
                                touchPoint.y = (track.getY() - tile.getRegionHeight() * 2 + 6);
                            } else if (track.getType() == 8) {
                                touchPoint.x = currentX;
                                touchPoint.y = (track.getY() - tile.getRegionHeight() * 2 + 6);
                            } else if (track.getType() == 18) {
                                touchPoint.y = (track.getY() - 128 - 2);
                            } else {
                                touchPoint.y = (track.getY() - tile.getRegionHeight() + 2);
                            }
                        }
                        // Tags starting with "lo" become locomotives and everything else becomes a
                        // signal. Both take the track's rotation.
                        if (command.tag.startsWith("lo")) {
                            tile2 = new Locomotive(this, nextId++, touchPoint.x, touchPoint.y, tile, command.tag, track.getRotation());
                        } else {
                            tile2 = new SignalTile(this, nextId++, touchPoint.x, touchPoint.y, tile, command.tag, track.getRotation());
                        }

                        alignToNeighbor(tile2);
                        boolean isOverlaying = false;
                        // first check against the items already placed
                        for (int t = 0; t < joints.size; t++) {
                            if (joints.get(t).addOverlapWith(tile2)) {
                                return false;
                            }
                        }
                        // checks if a position is available for the tile2
                        for (int t = 0; t < tracks.size(); t++) {
                            if (TmxMapIo.isOpenState(tracks.get(t).getType(), tracks.get(t).isDirectional())) {
                                if (tracks.get(t).overlapsPiece(tile2)) { // does overlap
                                    // On type 17 tracks, rotations are folded so that opposite
                                    // directions compare equal (tile 270 becomes 90, 180 becomes
                                    // 0). When the tile and the track then match, the tile moves
                                    // to z index 8, so layers must have at least nine groups.
                                    if (tracks.get(t).getType() == 17) {
                                        float rot1 = Math.abs(tile2.getRotation());
                                        float rot2 = Math.abs(tracks.get(t).getRotation());
                                        if (rot1 == 270) {
                                            rot1 = 90;
                                        } else if (rot1 == 180) {
                                            rot1 = 0;
                                        }
                                        if (rot2 == 180) {
                                            rot2 = 0;
                                        }
                                        if (rot1 == rot2) {
                                            tile2.setZIndex(8);
                                        }
                                    }
                                    isOverlaying = true;
                                }
                            } else {
                                if (tracks.get(t).overlapsPiece(tile2)) {
                                    isOverlaying = false;
                                }
                            }
                        }
                        // Passing the overlap test alone is not enough. The key positions must
                        // also fall inside open tracks.
                        if (isOverlaying) { // test against key positions
                            // both key points must be counted inside open tracks, counted over all tracks
                            isOverlaying = false;
                            // The counter runs across all open tracks rather than per track and is
                            // tested after each track. The two points can lie in different tracks.
                            int counter = 0;
                            for (int t = 0; t < tracks.size(); t++) {
                                if (TmxMapIo.isOpenState(tracks.get(t).getType(), tracks.get(t).isDirectional())) {
                                    Polygon b1 = tracks.get(t).getBoundsPolygon();
                                    if (b1.contains(tile2.getKey())) {
                                        counter++;
                                    }
                                    if (b1.contains(tile2.getId())) {
                                        counter++;
                                    }
                                }
                                if (counter==2) {
                                    isOverlaying = true;
                                    break;
                                }
                            }

                        }

                        // Only a tile that passed both tests is stored and shown, on the layer
                        // matching its z index.
                        if (isOverlaying) {
                            joints.add(tile2);
                            layers[tile2.getZIndex()].addActor(tile2);

                            ((MapEditorScreen)overlay).setMapChanged(true);
                            return true;

                        }
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private void centerCamera() {
        OrthographicCamera camera = (OrthographicCamera) getCamera();
        // Resets to the furthest zoom and centres on the board. Example: a 1024 by 768 board gives
        // (512, 384).
        camera.zoom = maxZoom;
        camera.position.x = board.getWidth() * 0.5F;
        camera.position.y = board.getHeight() * 0.5F;
        getCamera().update();
    }


    private boolean tryPlaceTree() {
        // Uses the same index 300 as tryPlaceGround, and both handle "ground" tags the same way.
        if (command.index == 300) {


            DepthActor tile2 = null;
            if (command.tag.startsWith("ground")) {
                board.setTileAt(touchPoint.x, touchPoint.y, "background", (int) command.scale);
                ((MapEditorScreen)overlay).setMapChanged(true);
            } else if (command.tag.startsWith("tr")) {

                TextureRegion tile = GameManager.getInstance().getTexture(command.tag);
                tile2 = new StandardPiece(this, nextId++, touchPoint.x, touchPoint.y, tile, command.tag, 0);
                ((MapEditorScreen)overlay).setMapChanged(true);
            }

            // A "ground" tag leaves tile2 null, so it returns false even though the tile was
            // changed.
            if (tile2 != null) {
                ((Array) connectors).add(tile2);
                layers[tile2.getZIndex()].addActor(tile2);

                ((MapEditorScreen)overlay).setMapChanged(true);
                return true;

            }
        }
        return false;
    }
}
