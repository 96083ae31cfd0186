package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.effect.Effect;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.track.AngledTrack;
import au.syvedor.traintracks2.track.CrossTrack;
import au.syvedor.traintracks2.track.CurveTrack;
import au.syvedor.traintracks2.track.SlopedTrack;
import au.syvedor.traintracks2.track.TrackPiece;
import au.syvedor.traintracks2.track2.RailTrack;
import au.syvedor.traintracks2.track2.ToggleSwitch;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.vehicle.Vehicle;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;

import java.util.ArrayList;

/**
 * Editor screen for laying track by dragging across a grid of 32-pixel cells; it takes gesture
 * input and message-dispatcher telegrams.
 */
public class MapEditor extends GameScreen implements Telegraph, GestureDetector.GestureListener {

	/**
	 * Heading of the last laid segment; it picks slope variants and forms part of the connectable
	 * key.
	 */
	private enum Direction {
		UNKNOWN, N, S, E, W
	}
	
	private Array<Vehicle> vehicles;
	private boolean initialized;
	private ArrayList<RailTrack> tracks;
	private Array<Effect> effects;
	private ArrayList<TrackPiece> rails;
	private boolean dragged;
	private Vector2 dragStart;
	private String mapName;
	private boolean ready;
	private DepthActor selected;
	private Direction direction;
	/**
	 * Cell coordinates; pieces are placed at cell * 32 pixels.
	 */
	private Vector2 startCell;
	private Vector2 currentCell;
	private TextureRegion cursorRegion;
	private Vector3 touchPoint;
	/**
	 * Each piece constructor takes an id, so pieces that end up not placed leave gaps in the
	 * sequence.
	 */
	private int nextId;
	private Group[] layers;
	
	/**
	 * Builds a piece from the drag offset (ex, ey) between startCell and currentCell, in cells.
	 * One step on one axis and two on the other makes a curve. Two steps on one axis alone makes a
	 * slope, a straight, a crossing or a switch. Any other offset builds nothing.
	 */
	private void placeTrack() {
		float ex = currentCell.x - startCell.x;
		float ey = currentCell.y - startCell.y;
		
		// The float offsets print with ".0", so ex=1, ey=2 heading N gives the key "1.02.0_N".
		if (selected != null && isConnectable(""+ex+ey+"_"+direction, 8)) {
			return;
		}
		TrackPiece a = null;
		// Branch order matters. The slope branches share their ex/ey tests with the plain N/S/E/W
		// branches further down and must stay above them, or they would never be reached.
		if (ex == 1 && ey == 2) {
			// NE
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			// With startCell (3, 4) this curve sits at (96, 192), rotated 270.
			a = new CurveTrack(this, nextId++, startCell.x * 32, (startCell.y + 2) * 32, t, "rdcu", 270);
		}
		else if (ex == -1 && ey == 2) {
			// NW
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x + 1) * 32, (startCell.y + 2) * 32, t, "rdcu", 180);
		}
		else if (ex == -2 && ey == 1) {
			// WNW
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x - 1) * 32, startCell.y * 32, t, "rdcu", 0);
		}
		else if (ex == 1 && ey == -2) {
			// SE
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, startCell.x * 32, (startCell.y - 1) * 32, t, "rdcu", 0);
		}
		else if (ex == -1 && ey == -2) {
			// SW
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x + 1) * 32, (startCell.y - 1) * 32, t, "rdcu", 90);
		}
		else if (ex == 2 && ey == -1) {
			// ESE
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y + 1) * 32, t, "rdcu", 180);
		}
		else if (ex == 2 && ey == 1) {
			// ENE
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x + 2) * 32, startCell.y * 32, t, "rdcu", 90);
		}
		else if (ex == -2 && ey == -1) {
			// WSW
			TextureRegion t = GameManager.getInstance().getTexture("rdcu");
			a = new CurveTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y + 1) * 32, t, "rdcu", 270);
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && ((TrackPiece) selected).getKey().equals("6_0.0")) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			if (direction == Direction.W) {
				a = new SlopedTrack(this, nextId++, startCell.x * 32, (startCell.y - 1) * 32, t, "rdti", 0);

				TextureRegion r = GameManager.getInstance().getTexture("rd32");
				AngledTrack c = new AngledTrack(this, nextId++, (selected.getX() + 32), selected.getY(), r, "rd32", 0);
				
				// The selected piece is swapped for an AngledTrack before a is tested with
				// isClear, so the swap stays even if a is not placed.
				removeRail((TrackPiece) selected);
				rails.add(c);
				// c goes on the layer chosen by a's Z index, not by its own.
				layers[a.getZIndex()].addActor(c);
			} else {
				a = new SlopedTrack(this, nextId++, (startCell.x + 1) * 32, (startCell.y + 2) * 32, t, "rdti", 180);
				
				TextureRegion r = GameManager.getInstance().getTexture("rd32");
				AngledTrack c = new AngledTrack(this, nextId++, selected.getX(), selected.getY(), r, "rd32", 0);

				removeRail((TrackPiece) selected);
				rails.add(c);
				layers[a.getZIndex()].addActor(c);
			}
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && ((TrackPiece) selected).getKey().equals("6_90.0")) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			if (direction == Direction.N) {
				a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y + 1) * 32, t, "rdti", 270);

				TextureRegion r = GameManager.getInstance().getTexture("rd32");
				AngledTrack c = new AngledTrack(this, nextId++, selected.getX(), selected.getY(), r, "rd32", 90);

				removeRail((TrackPiece) selected);
				rails.add(c);
				layers[a.getZIndex()].addActor(c);
			} else {
				a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, startCell.y * 32, t, "rdti", 90);
				
				TextureRegion r = GameManager.getInstance().getTexture("rd32");
				AngledTrack c = new AngledTrack(this, nextId++, selected.getX(), selected.getY() + 32, r, "rd32", 90);

				removeRail((TrackPiece) selected);
				rails.add(c);
				layers[a.getZIndex()].addActor(c);
			}
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && ((TrackPiece) selected).getKey().equals("2_0.0") && direction == Direction.S) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y - 1) * 32, t, "rdti", 90);
			// Moves the end cell one row down to match where this slope ends. startCell only takes
			// the moved value if the slope is placed.
			currentCell.y -= 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && ((TrackPiece) selected).getKey().equals("2_0.0") && direction == Direction.W) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y - 1) * 32, t, "rdti", 0);
			currentCell.x -= 1;
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && ((TrackPiece) selected).getKey().equals("2_90.0") && direction == Direction.S) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y - 1) * 32, t, "rdti", 90);
			currentCell.y -= 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && ((TrackPiece) selected).getKey().equals("2_90.0") && direction == Direction.E) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y + 2) * 32, t, "rdti", 180);
			currentCell.x += 1;
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && ((TrackPiece) selected).getKey().equals("2_180.0") && direction == Direction.N) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y + 2) * 32, t, "rdti", 270);
			currentCell.y += 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && ((TrackPiece) selected).getKey().equals("2_180.0") && direction == Direction.E) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y + 2) * 32, t, "rdti", 180);
			currentCell.x += 1;
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && ((TrackPiece) selected).getKey().equals("2_270.0") && direction == Direction.N) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y + 2) * 32, t, "rdti", 270);
			currentCell.y += 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && ((TrackPiece) selected).getKey().equals("2_270.0") && direction == Direction.W) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y - 1) * 32, t, "rdti", 0);
			currentCell.x -= 1;
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && (((TrackPiece) selected).getKey().equals("7_0.0") || ((TrackPiece) selected).getKey().equals("7_180.0")) && direction == Direction.N) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y + 2) * 32, t, "rdti", 270);
			currentCell.y += 1;
		}
		else if (ey == 0 && (ex == 2 || ex == -2) && selected != null && (((TrackPiece) selected).getKey().equals("7_0.0") || ((TrackPiece) selected).getKey().equals("7_180.0")) && direction == Direction.S) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y - 1) * 32, t, "rdti", 90);
			currentCell.y -= 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && (((TrackPiece) selected).getKey().equals("7_90.0") || ((TrackPiece) selected).getKey().equals("7_270.0")) && direction == Direction.E) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x + 2) * 32, (startCell.y + 2) * 32, t, "rdti", 180);
			currentCell.x += 1;
		}
		else if (ex == 0 && (ey == 2 || ey == -2) && selected != null && (((TrackPiece) selected).getKey().equals("7_270.0") || ((TrackPiece) selected).getKey().equals("7_90.0")) && direction == Direction.W) {
			TextureRegion t = GameManager.getInstance().getTexture("rdti");
			a = new SlopedTrack(this, nextId++, (startCell.x - 1) * 32, (startCell.y - 1) * 32, t, "rdti", 0);
			currentCell.x -= 1;
		}
		else if (ey == 0 && ex == 2) {
			// E
			TextureRegion t = GameManager.getInstance().getTexture("rd64");
			a = new AngledTrack(this, nextId++, startCell.x * 32, startCell.y * 32, t, "rd64", 0);
			
			// A matching switch ahead turns this straight into a crossing. Without one, a
			// compatible track gets a toggle switch added instead.
			Actor otherPiece = findMatchingSwitch(a);
			if (otherPiece == null) {
				// nothing to cross: look for a track to put a crossing on
				RailTrack s = findCompatibleTrack(a);
				if (s != null) {
					addTrackSupports(s, s.getTileCount());
					
					TextureRegion st = GameManager.getInstance().getTexture("trcr");
					ToggleSwitch sw = new ToggleSwitch(this, nextId++, s.getX() + 32, (startCell.y - 1) * 32, st, "trcr", 3, 90);
					// With s at x=320 the switch sits at 352, so currentCell.x becomes 11.
					currentCell.x = (sw.getX() / 32f);
					
					linkPiece(sw);
					removeConflictingTracks(sw);
					removeOtherLayerTracks(sw);
					
					tracks.add(sw);
					layers[sw.getZIndex()].addActor(sw);

					startCell.set(currentCell);
					// The straight here only becomes the selection. It is not added to rails, and
					// clearing a skips the placement block below.
					selected = a;
					// ex and ey are fixed in this branch, so this chain always ends on E.
					if (ey == 2) {
						direction = Direction.N;
					} else if (ey == -2) {
						direction = Direction.S;
					} else if (ex == -2) {
						direction = Direction.W;
					} else if (ex == 2) {
						direction = Direction.E;
					}
					layoutActors();
					a = null;
				}
			}
			else {
				TextureRegion ct = GameManager.getInstance().getTexture("rdcr");
				// With the matching piece at x=320 the crossing sits at 256, and the next start
				// cell is 11.
				CrossTrack ax = new CrossTrack(this, nextId++, otherPiece.getX() - 64, startCell.y * 32 - 32, ct, "rdcr", 0);
				currentCell.x = (otherPiece.getX() / 32f) + 1;
				a = ax;
			}
		}
		else if (ey == 0 && ex == -2) {
			// W
			TextureRegion t = GameManager.getInstance().getTexture("rd64");
			a = new AngledTrack(this, nextId++, (startCell.x - 1) * 32, startCell.y * 32, t, "rd64", 0);

			Actor otherPiece = findMatchingSwitch(a);
			if (otherPiece == null) {
				// nothing to cross: look for a track to put a crossing on
				RailTrack s = findCompatibleTrack(a);
				if (s != null) {
					addTrackSupports(s, s.getTileCount());
					
					TextureRegion st = GameManager.getInstance().getTexture("trcr");
					ToggleSwitch sw = new ToggleSwitch(this, nextId++, s.getX() + 32, startCell.y * 32 - 32, st, "trcr", 3, 90);
					// With s at x=320 the switch is at 352, so currentCell.x is 11 - 4 = 7.
					currentCell.x = (sw.getX() / 32f) - 4;
					
					linkPiece(sw);
					removeConflictingTracks(sw);
					removeOtherLayerTracks(sw);
					
					tracks.add(sw);
					layers[sw.getZIndex()].addActor(sw);

					startCell.set(currentCell);
					selected = a;
					if (ey == 2) {
						direction = Direction.N;
					} else if (ey == -2) {
						direction = Direction.S;
					} else if (ex == -2) {
						direction = Direction.W;
					} else if (ex == 2) {
						direction = Direction.E;
					}
					layoutActors();
					a = null;
				}
			}
			else {
				TextureRegion ct = GameManager.getInstance().getTexture("rdcr");
				CrossTrack ax = new CrossTrack(this, nextId++, otherPiece.getX() - 64, startCell.y * 32 - 32, ct, "rdcr", 0);
				// With the matching piece at x=320 the next start cell is 10 - 3 = 7.
				currentCell.x = (otherPiece.getX() / 32f) - 3;
				a = ax;
			}
		}
		else if (ex == 0 && ey == 2) {
			// N
			TextureRegion t = GameManager.getInstance().getTexture("rd64");
			a = new AngledTrack(this, nextId++, (startCell.x + 1) * 32, startCell.y * 32, t, "rd64", 90);
			
			Actor otherPiece = findMatchingSwitch(a);
			if (otherPiece == null) {
				// nothing to cross: look for a track to put a crossing on
				RailTrack s = findCompatibleTrack(a);
				if (s != null) {
					addTrackSupports(s, s.getTileCount());
					
					TextureRegion st = GameManager.getInstance().getTexture("trcr");
					ToggleSwitch sw = new ToggleSwitch(this, nextId++, startCell.x * 32 - 32, s.getY() - 32, st, "trcr", 3, 0);
					// With s at y=320 the switch is at 288, so currentCell.y is 9 + 3 = 12.
					currentCell.y = (sw.getY() / 32f) + 3;
					
					linkPiece(sw);
					removeConflictingTracks(sw);
					removeOtherLayerTracks(sw);
					
					tracks.add(sw);
					layers[sw.getZIndex()].addActor(sw);

					startCell.set(currentCell);
					selected = a;
					if (ey == 2) {
						direction = Direction.N;
					} else if (ey == -2) {
						direction = Direction.S;
					} else if (ex == -2) {
						direction = Direction.W;
					} else if (ex == 2) {
						direction = Direction.E;
					}
					layoutActors();
					a = null;
				}
			}
			else {
				TextureRegion ct = GameManager.getInstance().getTexture("rdcr");
				CrossTrack ax = new CrossTrack(this, nextId++, startCell.x * 32 - 32, otherPiece.getY() - 32, ct, "rdcr", 0);
				currentCell.y = (otherPiece.getY() / 32f) + 2;
				a = ax;
			}
			
		}
		else if (ex == 0 && ey == -2) {
			// S
			TextureRegion t = GameManager.getInstance().getTexture("rd64");
			a = new AngledTrack(this, nextId++, (startCell.x + 1) * 32, (startCell.y - 1) * 32, t, "rd64", 90);

			Actor otherPiece = findMatchingSwitch(a);
			// The test order is reversed from the other straights, but the outcome matches: a
			// crossing if a switch matches, otherwise a switch on a compatible track.
			if (otherPiece != null) {
				TextureRegion ct = GameManager.getInstance().getTexture("rdcr");
				a = new CrossTrack(this, nextId++, startCell.x * 32 - 32, otherPiece.getY() - 32, ct, "rdcr", 0);
				currentCell.y = (otherPiece.getY() / 32f) - 2;
			}
			else {
				// nothing to cross: look for a track to put a crossing on
				RailTrack s = findCompatibleTrack(a);
				if (s != null) {
					addTrackSupports(s, s.getTileCount());
					
					TextureRegion st = GameManager.getInstance().getTexture("trcr");
					ToggleSwitch sw = new ToggleSwitch(this, nextId++, startCell.x * 32 - 32, s.getY() - 32, st, "trcr", 3, 0);
					// getY() is a float, so this still divides as a float.
					currentCell.y = (sw.getY() / 32) - 1;
					
					linkPiece(sw);
					removeConflictingTracks(sw);
					removeOtherLayerTracks(sw);
					
					tracks.add(sw);
					layers[sw.getZIndex()].addActor(sw);

					startCell.set(currentCell);
					selected = a;
					if (ey == 2) {
						direction = Direction.N;
					} else if (ey == -2) {
						direction = Direction.S;
					} else if (ex == -2) {
						direction = Direction.W;
					} else if (ex == 2) {
						direction = Direction.E;
					}
					layoutActors();
					a = null;
				}
			}
		}
		
		
		// a is null here when no offset matched or a switch was added above.
		if (a != null) {

			// Cleanup by type code runs before the clear test, so it happens even when the piece
			// is then rejected.
			if (a.getTypeCode() == 1) {
				removeMatchingRails(a);
			} else if (a.getTypeCode() == 6) {
				removeTracksFor(a);
			}
			
			// The piece is kept only if its refreshed bounds are clear. Otherwise startCell and
			// selected keep their old values, and the next drag starts from the same cell.
			if (isClear(a.updateBounds().getBoundingRectangle())) {
				removeOtherRails(a);
				
				// place this track
				startCell.set(currentCell);
				selected = a;
				rails.add(a);
				layers[a.getZIndex()].addActor(a);
				updateConnections();
				((GameController) game).setModified(true);
			}
			
			// Direction is updated even when the piece was rejected.
			if (ey == 2) {
				direction = Direction.N;
			} else if (ey == -2) {
				direction = Direction.S;
			} else if (ex == -2) {
				direction = Direction.W;
			} else if (ex == 2) {
				direction = Direction.E;
			}
			layoutActors();
		}
	}



}
