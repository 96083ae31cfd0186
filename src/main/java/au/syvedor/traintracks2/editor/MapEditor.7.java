package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.decor.AltPiece;
import au.syvedor.traintracks2.decor.Decoration;
import au.syvedor.traintracks2.effects.Effect;
import au.syvedor.traintracks2.rails.Rail;
import au.syvedor.traintracks2.sprites.GameSprite;
import au.syvedor.traintracks2.track2.ArcTrackLarge;
import au.syvedor.traintracks2.track2.ArcTrackSmall;
import au.syvedor.traintracks2.track2.CrossTrack;
import au.syvedor.traintracks2.track2.SnapWalker;
import au.syvedor.traintracks2.track2.ToggleSwitch;
import au.syvedor.traintracks2.track2.TrackPiece;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TrackTypes;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Editor screen that places track pieces from drags and decorations from taps, snapping them to
 * the 32-pixel grid.
 */
public class MapEditor extends GameScreen implements Telegraph, GestureDetector.GestureListener
{
	private GameSprite selected;
	private Slot command;
	private ArrayList<Rail> rails;
	private ArrayList<TrackPiece> tracks;
	private Vector3 touchPoint;

	private Vector2 startCell;
	private Vector2 currentCell;
	private int mode;
	private int nextId;
	private Vector2 dragEnd;
	/**
	 * Direction of the last drag, part of the connectable key.
	 */
	private Direction direction;

	private TextureRegion cursorRegion;
	private Array<Effect> effects;
	private Array<Decoration> bridges;
	private String pendingLabel;
	private boolean busy;
	/**
	 * Indexed by z index; a piece is added to the group matching its z index.
	 */
	private Group[] layers;
	private int pieceCount;
	private enum Direction { UNKNOWN, N, S, E, W};

	// Places the selected piece at the touch point, snapping it onto a rail where one is touched.
	private boolean placeAtTouch() {
		// Only command index 500 is handled; any other command places nothing.
		if (command.index == 500) {
			TextureRegion tr = GameManager.getInstance().getTexture(command.tag);
			AltPiece p = null;
			Iterator<Rail> iter = rails.iterator();
			// Only the first matching rail decides; every branch below returns.
			while (iter.hasNext()) {
				Rail track = iter.next();
				if (track.containsPoint(touchPoint.x, touchPoint.y, true) && TrackTypes.isStopType(track.getTypeCode())) {
					float ax = touchPoint.x;
					float ay = track.getY();
					float brot = track.getRotation();
					float frot = brot;
					if (brot == 90) {
						// Centres a rotated region on the rail; a 96x32 region gives (96-32)*.5 =
						// 32, so ax = x - 16 - 32.
						ax = track.getX() - 16 - (tr.getRegionWidth()-tr.getRegionHeight())*.5f;
						ay = touchPoint.y;
					}
					switch (track.getTypeCode()) {
					case 11:
						// The rotation is cast to int, so only exact angles match; any other keeps
						// the defaults set above. -180 and 180, and -90 and 270, place the piece
						// alike.
						switch ((int)track.getRotation()) {
						case -180:
							ax = track.getX() - 16 - (tr.getRegionWidth()-tr.getRegionHeight())*.5f;
							ay = touchPoint.y;
							frot = 90f;
							break;
						case -90:
							ax = touchPoint.x;
							ay = track.getY() - 32f;
							frot = 0;
							break;
						case 0:
							ax = track.getX() + 16 - (tr.getRegionWidth()-tr.getRegionHeight())*.5f;
							ay = touchPoint.y;
							frot = 90f;
							break;
						case 90:
							ax = touchPoint.x;
							ay = track.getY();
							frot = 0;
							break;
						case 180:
							ax = track.getX() - 16 - (tr.getRegionWidth()-tr.getRegionHeight())*.5f;
							ay = touchPoint.y;
							frot = 90f;
							break;
						case 270:
							ax = touchPoint.x;
							ay = track.getY() - 32f;
							frot = 0;
							break;
						}
						break;
					}
					// nextId is used up even if the piece is rejected below, so ids can have gaps.
					p = new AltPiece(this, nextId++, ax, ay, tr, command.tag, frot);
					for (int i=0; i < bridges.size; ++i) {
						if (bridges.get(i).collidesWith(p)) {
							p = null;
							break;
						}
					}
					if (p == null)
						return false;
					for (int i=0; i < rails.size(); ++i) {
						if (!TrackTypes.isStopType(rails.get(i).getTypeCode())) {
							if (rails.get(i).blocks(p)) {
								p = null;
								break;
							}
						}
					}
					if (p == null)
						return false;

					// both ends of the piece must lie on stop-type rails
					int count = 0;
					for (int i=0; i<rails.size(); ++i) {
						if (TrackTypes.isStopType(rails.get(i).getTypeCode())) {

							Polygon poly = rails.get(i).updateBounds();
							if (poly.contains(p.getStartPoint()))
								++count;
							if (poly.contains(p.getEndPoint()))
								++count;
						}
						if (count == 2)
							break;
					}
					if (count == 2) {
						for (TrackPiece tp : tracks) {
							if (p.overlaps(tp.getCollisionPolygon())
									  && tp.isFixed()) {
								// A piece over a fixed track goes to layer 6; the z index must be
								// set before the piece is added to layers.
								p.setZIndex(6);
								break;
							}
						}
						bridges.add(p);
						layers[p.getZIndex()].addActor(p);
						((MapEditorScreen)overlay).setMapChanged(true);
						return true;
					}
					return false;
				} else
				if (track.getTypeCode() == 11 && track.containsPoint(touchPoint.x, touchPoint.y, false)) {
					float frot = track.getRotation()+90f;
					p = new AltPiece(this, nextId++, touchPoint.x, touchPoint.y, tr, command.tag, frot);
					p.makeFreeStanding();
					bridges.add(p);
					layers[p.getZIndex()].addActor(p);
					((MapEditorScreen)overlay).setMapChanged(true);
					return true;
				}
				
			}
			// No rail was touched, so a free-standing piece at rotation 0 is placed unless any
			// rail blocks it.
			p = new AltPiece(this, nextId++, touchPoint.x, touchPoint.y, tr, command.tag, 0);
			iter = rails.iterator();
			while (iter.hasNext()) {
				Rail track = iter.next();
				if (track.blocks(p))
					return false;
			}
			p.makeFreeStanding();
			bridges.add(p);
			layers[p.getZIndex()].addActor(p);
			((MapEditorScreen)overlay).setMapChanged(true);
			return true;
		}
		return false;
	}

	// Builds a track piece from the drag distance in grid cells between the start and current cell.
	private void placeFromDrag() {
		// Deltas are in 32-pixel grid cells.
		float dx = currentCell.x - startCell.x;
		float dy = currentCell.y - startCell.y;
		if (selected != null) {
			// The key joins the float deltas and the last direction, so a 4-cell drag east after
			// an eastward piece gives "4.00.0_E"; if it is connectable, nothing is built.
			if (isConnectable(""+dx+dy+"_"+direction, 9))
				return;
		}
		TrackPiece track = null;
		TextureRegion tr;
		// A 3x4 or 4x3 cell drag makes a small arc and 5x6 or 6x5 a large one; the origin is moved
		// so the arc's corner sits on startCell. From cell (2,2), dx=3, dy=4 gives origin (64,
		// 192) at 270.
		if (dx == 3 && dy == 4) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, startCell.x * 32, (startCell.y+4) * 32, tr, "tric", 270);
		} else
		if (dx == -3 && dy == 4) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x+1) * 32, (startCell.y+4) * 32, tr, "tric", 180);
		} else
		if (dx == -4 && dy == 3) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x-3) * 32, (startCell.y) * 32, tr, "tric", 0);
		} else
		if (dx == 3 && dy == -4) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x) * 32, (startCell.y-3) * 32, tr, "tric", 0);
		} else
		if (dx == -3 && dy == -4) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x + 1) * 32, (startCell.y-3) * 32, tr, "tric", 90);
		} else
		if (dx == 4 && dy == -3) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x + 4) * 32, (startCell.y+1) * 32, tr, "tric", 180);
		} else
		if (dx == 4 && dy == 3) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x + 4) * 32, (startCell.y) * 32, tr, "tric", 90);
		} else
		if (dx == -4 && dy == -3) {
			tr = GameManager.getInstance().getTexture("tric");
			track = new ArcTrackSmall(this, nextId++, (startCell.x-3) * 32, (startCell.y+1) * 32, tr, "tric", 270);
		} else

		if (dx == 5 && dy == 6) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, startCell.x * 32, (startCell.y+6) * 32, tr, "troc", 270);
		} else
		if (dx == -5 && dy == 6) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x + 1) * 32, (startCell.y+6) * 32, tr, "troc", 180);
		} else
		if (dx == -6 && dy == 5) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x-5) * 32, (startCell.y) * 32, tr, "troc", 0);
		} else
		if (dx == 5 && dy == -6) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x) * 32, (startCell.y-5) * 32, tr, "troc", 0);
		} else
		if (dx == -5 && dy == -6) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x + 1) * 32, (startCell.y-5) * 32, tr, "troc", 90);
		} else
		if (dx == 6 && dy == -5) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x + 6) * 32, (startCell.y+1) * 32, tr, "troc", 180);
		} else
		if (dx == 6 && dy == 5) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x + 6) * 32, (startCell.y) * 32, tr, "troc", 90);
		} else
		if (dx == -6 && dy == -5) {
			tr = GameManager.getInstance().getTexture("troc");
			track = new ArcTrackLarge(this, nextId++, (startCell.x-5) * 32, (startCell.y+1) * 32, tr, "troc", 270);

		} else

		if (dy == 0 && dx == 4) {
			tr = GameManager.getInstance().getTexture("trs4");
			track = new SnapWalker(this, nextId++, startCell.x * 32, startCell.y*32, tr, "trs4", 0);
			// A partner track takes precedence over an opposite switch: the straight gets supports
			// and is then replaced by a crossing, so the straight itself never enters tracks.
			Actor dtrack = findPartnerTrack(track);
			if (dtrack != null) {
				addTrackSupports(track, track.getTileCount());
				tr = GameManager.getInstance().getTexture("trcp");
				track = new CrossTrack(this, nextId++, dtrack.getX()-64, (startCell.y-1) * 32, tr, "trcp", 0);
				// Pushes the drag cursor past the crossing, three cells beyond its origin, so the
				// next segment starts clear of it.
				if (currentCell.x < (track.getX()+96)/32f)
					currentCell.x = (track.getX()+96)/32f;
			} else {
				dtrack = findOppositeSwitch(track);
				if (dtrack != null) {
					addTrackSupports(track, track.getTileCount());
					tr = GameManager.getInstance().getTexture("trcr");
					track = new ToggleSwitch(this, nextId++, dtrack.getX()-64, (startCell.y-1) * 32, tr, "trcr", 3, 0);
					if (currentCell.x < (track.getX()+96)/32f)
						currentCell.x = (track.getX()+96)/32f;
				}
			}
		} else
		if (dy == 0 && dx == -4) {
			tr = GameManager.getInstance().getTexture("trs4");
			track = new SnapWalker(this, nextId++, (startCell.x-3)*32, startCell.y*32, tr, "trs4", 0);
			Actor dtrack = findPartnerTrack(track);
			if (dtrack != null) {
				addTrackSupports(track, track.getTileCount());
				tr = GameManager.getInstance().getTexture("trcp");
				track = new CrossTrack(this, nextId++, dtrack.getX()-64, (startCell.y-1) * 32, tr, "trcp", 0);
				if (currentCell.x > (track.getX()-32)/32f)
					currentCell.x = (track.getX()-32)/32f;
			} else {
				dtrack = findOppositeSwitch(track);
				if (dtrack != null) {
					addTrackSupports(track, track.getTileCount());
					tr = GameManager.getInstance().getTexture("trcr");
					track = new ToggleSwitch(this, nextId++, dtrack.getX()-64, (startCell.y-1) * 32, tr, "trcr", 3, 0);
					if (currentCell.x > (track.getX()-32)/32f)
						currentCell.x = (track.getX()-32)/32f;
				}
			}
		} else
		if (dx == 0 && dy == 4) {
			tr = GameManager.getInstance().getTexture("trs4");
			track = new SnapWalker(this, nextId++, (startCell.x+1) * 32, startCell.y * 32, tr, "trs4", 90);
			Actor dtrack = findPartnerTrack(track);
			if (dtrack != null) {
				addTrackSupports(track, track.getTileCount());
				tr = GameManager.getInstance().getTexture("trcp");
				track = new CrossTrack(this, nextId++, (startCell.x-1) * 32, dtrack.getY()-32, tr, "trcp", 0);
				if (currentCell.y < (track.getY()+96)/32f)
					currentCell.y = (track.getY()+96)/32f;
			} else {
				dtrack = findOppositeSwitch(track);
				if (dtrack != null) {
					addTrackSupports(track, track.getTileCount());
					tr = GameManager.getInstance().getTexture("trcr");
					track = new ToggleSwitch(this, nextId++, (startCell.x+2) * 32, dtrack.getY()-32, tr, "trcr", 3, 90);
					if (currentCell.y < (track.getY()+96)/32f)
						currentCell.y = (track.getY()+96)/32f;
				}
			}
		} else
		if (dx == 0 && dy == -4) {
			tr = GameManager.getInstance().getTexture("trs4");
			// Built from currentCell, which here is startCell.y-4, so +1 puts the origin at
			// startCell.y-3 and the piece spans the dragged cells.
			track = new SnapWalker(this, nextId++, (currentCell.x+1) * 32, (currentCell.y+1) * 32, tr, "trs4", 90);
			Actor dtrack = findPartnerTrack(track);
			if (dtrack != null) {
				addTrackSupports(track, track.getTileCount());
				tr = GameManager.getInstance().getTexture("trcp");
				CrossTrack t = new CrossTrack(this, nextId++, (startCell.x+2) * 32, dtrack.getY()-32, tr, "trcp", 90);
				if (currentCell.y > (t.getY()-32)/32f)
					currentCell.y = (t.getY()-32)/32f;
				track = t;
			} else {
				dtrack = findOppositeSwitch(track);
				if (dtrack != null) {
					addTrackSupports(track, track.getTileCount());
					tr = GameManager.getInstance().getTexture("trcr");
					track = new ToggleSwitch(this, nextId++, (startCell.x+2) * 32, dtrack.getY()-32, tr, "trcr", 3, 90);
					if (currentCell.y > (track.getY()-32)/32f)
						currentCell.y = (track.getY()-32)/32f;
				}
			}
		} else
		if (dy == 1 && dx == 6) {
			tr = GameManager.getInstance().getTexture("trswr");
			track = new SnapWalker(this, nextId++, startCell.x*32, startCell.y*32, tr, "trswr", 0);
		} else
		if (dy == -1 && dx == 6) {
			tr = GameManager.getInstance().getTexture("trswl");
			track = new SnapWalker(this, nextId++, startCell.x*32, (startCell.y-1)*32, tr, "trswl", 0);
		} else
		if (dy == 1 && dx == -6) {
			tr = GameManager.getInstance().getTexture("trswl");
			track = new SnapWalker(this, nextId++, (startCell.x-5)*32, startCell.y*32, tr, "trswl", 0);
		} else
		if (dy == -1 && dx == -6) {
			tr = GameManager.getInstance().getTexture("trswr");
			track = new SnapWalker(this, nextId++, (startCell.x-5)*32, (startCell.y-1)*32, tr, "trswr", 0);
		} else

		if (dx == 1 && dy == 6) {
			tr = GameManager.getInstance().getTexture("trswl");
			track = new SnapWalker(this, nextId++, (startCell.x+2)*32, startCell.y*32, tr, "trswl", 90);
		} else
		if (dx == -1 && dy == 6) {
			tr = GameManager.getInstance().getTexture("trswr");
			track = new SnapWalker(this, nextId++, (startCell.x+1)*32, startCell.y*32, tr, "trswr", 90);
		} else
		if (dx == 1 && dy == -6) {
			tr = GameManager.getInstance().getTexture("trswr");
			track = new SnapWalker(this, nextId++, (startCell.x+2)*32, (startCell.y-5)*32, tr, "trswr", 90);
		} else
		if (dx == -1 && dy == -6) {
			tr = GameManager.getInstance().getTexture("trswl");
			track = new SnapWalker(this, nextId++, (startCell.x+1)*32, (startCell.y-5)*32, tr, "trswl", 90);
		}

		if (track != null) {
			if (track.getType() == 0)
				removeConflictingTracks(track);
			else
			if (track.getType() == 8) {
				clearPieceOverlaps(track);
				removeConflictingTracks(track);
			}
			// Placement happens only on a clear area; on success startCell advances to currentCell
			// so the next drag chains from this piece.
			if (isClear(track.getBoundsPolygon().getBoundingRectangle())) {
				removeOtherLayerTracks(track);
				startCell.set(currentCell);
				selected = track;
				tracks.add(track);
				layers[track.getZIndex()].addActor(track);
				updateConnections2();
				((MapEditorScreen)overlay).setMapChanged(true);
			}
			// Direction is set even when placement fails; vertical deltas are checked first, so
			// switch drags with dx of ±1 and dy of ±6 count as N or S.
			if (dy == 6 || dy == 4)
				direction = Direction.N;
			else
			if (dy == -6 || dy == -4)
				direction = Direction.S;
			else
			if (dx == -6 || dx == -4)
				direction = Direction.W;
			else
			if (dx == 6 || dx == 4)
				direction = Direction.E;
			// Runs whenever a piece was built, even if it was not placed.
			layoutActors();
		}
	}

}
