package au.syvedor.traintracks2.editor;

import au.syvedor.traintracks2.decor.DecorPiece;
import au.syvedor.traintracks2.joints.Joint;
import au.syvedor.traintracks2.piece.DraggablePiece;
import au.syvedor.traintracks2.runway.RunwayPiece;
import au.syvedor.traintracks2.signals.Signal;
import au.syvedor.traintracks2.signals.SignalPiece;
import au.syvedor.traintracks2.sprites.TextPopup;
import au.syvedor.traintracks2.sprites.TiledWorld;
import au.syvedor.traintracks2.piece2.FixedPiece;
import au.syvedor.traintracks2.structures.Structure;
import au.syvedor.traintracks2.track.TrackPiece;
import au.syvedor.traintracks2.track2.BufferStop;
import au.syvedor.traintracks2.track2.Track;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.IntBounds;
import au.syvedor.traintracks2.ui.TmxMapIo;
import au.syvedor.traintracks2.trains.BasicTrain;
import au.syvedor.traintracks2.trains.Train;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.SnapshotArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MapEditor extends GameScreen implements Telegraph, GestureDetector.GestureListener {

	private TiledWorld board;

	private int nextId;

	private Group[] layers;

	private Array<Joint> joints;

	private ArrayList<Track> tracks;

	private ArrayList<TrackPiece> rails;

	private Array<RunwayPiece> arrows;

	private Array<Structure> effects;

	private Vector3 touchPoint;

	private Direction direction;

	private IntBounds hoverTracker;

	private Array<DraggablePiece> connectors;

	private Slot command;

	private String mapPath;

	private HashMap<String,Boolean> flags;

	private Array<Signal> decals;

	private Array<DecorPiece> bridges;

	private Array<Train> markers;

	private MessageManager messages;

	private Array<TextPopup> markers2;

	private int pieceCount;

	/**
	 * Every actor is detached before the board is resized. Afterwards only the items whose x and y
	 * are both below the new map size are kept and re-added to the layer given by their z index.
	 * Negative coordinates are not dropped.
	 */
	private void rebuildMap(int hCells, int vCells) {
		for (Track track: tracks) {
			track.remove();
		}
		for (Joint p: joints) {
			p.remove();
		}
		for (TrackPiece p: rails) {
			p.remove();
		}
		for (RunwayPiece a: arrows) {
			a.remove();
		}
		for (DecorPiece e: bridges) {
			e.remove();
		}
		for (Train marker: markers) {
			marker.remove();
		}
		for (Structure s: effects) {
			s.remove();
		}
		for (DraggablePiece c: connectors) {
			c.remove();
		}
		for (Signal d: decals) {
			d.remove();
		}
		for (TextPopup m: markers2) {
			m.remove();
		}

		// rebuild the board
		board.resizeMap(hCells, vCells);

		// Both zoom limits are recomputed here because they are derived from the board after the
		// resize.
		minZoom = board.computeZoom();
		maxZoom = board.computeAndCacheZoom();

		// rebuild map items, dropping those now outside the map
		Iterator<Track> it = tracks.iterator();
		while (it.hasNext()) {
			Track track = it.next();
			if (track.getX() >= board.getWidth() || track.getY() >= board.getHeight())
				it.remove();
			else layers[track.getZIndex()].addActor(track);
		}

		// re-add the rest
		Iterator<Joint> it2 = joints.iterator();
		while (it2.hasNext()) {
			Joint point = it2.next();
			if (point.getX() >= board.getWidth() || point.getY() >= board.getHeight()) it2.remove();
			else layers[point.getZIndex()].addActor(point);
		}
		Iterator<TrackPiece> it4 = rails.iterator();
		while (it4.hasNext()) {
			TrackPiece point = it4.next();
			if (point.getX() >= board.getWidth() || point.getY() >= board.getHeight()) it4.remove();
			else layers[point.getZIndex()].addActor(point);
		}
		Iterator<RunwayPiece> it3 = arrows.iterator();
		while (it3.hasNext()) {
			RunwayPiece a = it3.next();
			if (a.getX() >= board.getWidth() || a.getY() >= board.getHeight()) it3.remove();
			else layers[a.getZIndex()].addActor(a);
		}
		Iterator<DecorPiece> it10 = bridges.iterator();
		while (it10.hasNext()) {
			DecorPiece e = it10.next();
			if (e.getX() >= board.getWidth() || e.getY() >= board.getHeight()) it10.remove();
			else layers[e.getZIndex()].addActor(e);
		}
		Iterator<Train> it6 = markers.iterator();
		while (it6.hasNext()) {
			Train marker = it6.next();
			if (marker.getX() >= board.getWidth() || marker.getY() >= board.getHeight()) it6.remove();
			else layers[marker.getZIndex()].addActor(marker);
		}
		Iterator<Structure> it8 = effects.iterator();
		while (it8.hasNext()) {
			Structure s = it8.next();
			if (s.getX() >= board.getWidth() || s.getY() >= board.getHeight()) it8.remove();
			else layers[s.getZIndex()].addActor(s);
		}
		Iterator<DraggablePiece> it9 = connectors.iterator();
		while (it9.hasNext()) {
			DraggablePiece c = it9.next();
			if (c.getX() >= board.getWidth() || c.getY() >= board.getHeight()) it9.remove();
			else layers[c.getZIndex()].addActor(c);
		}
		Iterator<Signal> it11 = decals.iterator();
		while (it11.hasNext()) {
			Signal d = it11.next();
			if (d.getX() >= board.getWidth() || d.getY() >= board.getHeight()) it11.remove();
			else layers[d.getZIndex()].addActor(d);
		}
		Iterator<TextPopup> it5 = markers2.iterator();
		while (it5.hasNext()) {
			TextPopup m = it5.next();
			if (m.getX() >= board.getWidth() || m.getY() >= board.getHeight()) it5.remove();
			else layers[m.getZIndex()].addActor(m);
		}

		// flag keys are "column:row"
		Iterator<String> it12 = flags.keySet().iterator();
		while (it12.hasNext()) {
			String key = it12.next();
			String[] bits = key.split(":");
			if (Integer.parseInt(bits[0]) >= board.getColumns() || Integer.parseInt(bits[1]) >= board.getRows()) it12.remove();
		}

		centerCamera();

		((MapEditorScreen)overlay).setMapChanged(true);
	}

	/**
	 * The changed flag is cleared only when the write succeeds. On failure a message is sent
	 * instead, and autosave only alters its wording.
	 */
	private void saveMap(boolean autosave) {
		if (!TmxMapIo.saveMapFile(board.getMap(), tracks, joints, rails, arrows, connectors, bridges, markers, effects, markers2, decals, flags, mapPath))
			messages.dispatchMessage(27, "Unable to "+(autosave?"auto-":"")+"save the map. Check that you have space on your device and try again.");
		else ((MapEditorScreen)overlay).setMapChanged(false);
	}

	private void moveActorToLayer(int originalLayer, int newLayer, Actor actor) {
		SnapshotArray<Actor> list = layers[originalLayer].getChildren();
		boolean foundIt = false;
		for (int i = 0; i < list.size; i++) {
			// Matches by equals and removes only the first hit; an actor not found in the original
			// layer is not added to the new one either.
			if (list.get(i).equals(actor)) {
				list.removeIndex(i);
				foundIt = true;
				break;
			}
		}
		if (foundIt) layers[newLayer].addActor(actor);
	}

	/**
	 * Any existing rail for this piece is removed first, then one 32-pixel segment is laid per
	 * whole 32 pixels of width. A width of 100 gives 3 segments, and the remainder is dropped.
	 */
	private void addRailSegments(TrackPiece track) {
		removeRail(track);

		float offX = 0;
		float offY = 0;
		// Type code 1 shifts every segment by (32·sin, 32·cos) of the rotation. At rotation 0 that
		// is (0, 32).
		if (track.getTypeCode() == 1) {
			offX = 32f * MathUtils.sinDeg(track.getRotation());
			offY = 32f * MathUtils.cosDeg(track.getRotation());
		}
		int howMany = (int)(track.getWidth() / 32f);
		TextureRegion r = GameManager.getInstance().getTexture("rd32");
		// Segment i sits i·32 pixels along the rotation, so at rotation 0 the segments start at x,
		// x+32 and x+64. Each one takes a fresh id.
		for (int i = 0; i < howMany; i++) {
			au.syvedor.traintracks2.track.AngledTrack wb = new au.syvedor.traintracks2.track.AngledTrack(this, nextId++,
					track.getX() + i*32f*MathUtils.cosDeg(track.getRotation()) + offX,
					track.getY() + i*32f*MathUtils.sinDeg(track.getRotation()) + offY,
					r, "rd32", track.getRotation());
			rails.add(wb);
			layers[wb.getZIndex()].addActor(wb);
		}
	}

	private void updateRailOverWater(TrackPiece riverTrack) {
		// Only the corner vertices are tested. The int cast truncates toward zero, so a vertex at
		// -10 maps to cell 0. A null tile never counts as a match.
		float[] rawBits = riverTrack.updateBounds().getTransformedVertices();
		for (int i = 0; i < rawBits.length; i+=2) {
			int bx = (int) (rawBits[i] / 32f);
			int by = (int) (rawBits[i+1] / 32f);
			TiledMapTile tile = board.getTileAt(bx, by, "background");
			if (tile != null && (tile.getId() == 9 || tile.getId() == 46 || tile.getId() == 31)) {
				riverTrack.setHighlighted(true);
				return;
			}
		}
		riverTrack.setHighlighted(false);
	}

	/**
	 * A zero count, or a type outside 10–13, leaves the track untouched. Otherwise the track is
	 * deleted and replaced by howMany stoppers spaced 32 pixels apart along its rotation.
	 */
	private void addTrackSupports(Track track, int howMany) {
		if (howMany == 0) return;
		if ((track.getType() != 10) && (track.getType() != 11) && (track.getType() != 12) && (track.getType() != 13)) return;

		deleteTrack(track);
		TextureRegion earth = GameManager.getInstance().getTexture("trs1");
		for (int i = 0; i < howMany; i++) {
			Track stopper = new BufferStop(this, nextId++,
					track.getX() + i*32f*MathUtils.cosDeg(track.getRotation()),
					track.getY() + i*32f*MathUtils.sinDeg(track.getRotation()), earth, "trs1", track.getRotation());
			tracks.add(stopper);
			layers[stopper.getZIndex()].addActor(stopper);
		}
	}

	private void updateTrackOverWater(Track riverTrack) {
		float[] rawBits = riverTrack.getBoundsPolygon().getTransformedVertices();
		for (int i = 0; i < rawBits.length; i+=2) {
			int bx = (int) (rawBits[i] / 32f);
			int by = (int) (rawBits[i+1] / 32f);
			TiledMapTile tile = board.getTileAt(bx, by, "background");
			if (tile != null && (tile.getId() == 9 || tile.getId() == 46 || tile.getId() == 31)) {
				riverTrack.setHighlighted(true);
				return;
			}
		}
		riverTrack.setHighlighted(false);
	}

	private boolean placeStation() {
		if (command.index == 700) {
			TextureRegion r = GameManager.getInstance().getTexture(command.tag);
			Signal station = new SignalPiece(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, 0);
			decals.add(station);
			layers[station.getZIndex()].addActor(station);
			((MapEditorScreen)overlay).setMapChanged(true);
			return true;
		}
		return false;
	}

	private boolean placeStructure() {
		if (command.index == 400) {
			TextureRegion r = GameManager.getInstance().getTexture(command.tag);
			Structure structure = new FixedPiece(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, 0);
			effects.add(structure);
			// The layer is picked by tag prefix through the z index read below. Tags matching none
			// of these prefixes keep the z index FixedPiece sets.
			if (command.tag.startsWith("bb")) structure.setZIndex(0);
			else if (command.tag.startsWith("bt") || command.tag.startsWith("ww")) structure.setZIndex(13);
			else if (command.tag.startsWith("cp") || command.tag.startsWith("tu")) structure.setZIndex(14);
			else if (command.tag.startsWith("cr") || command.tag.startsWith("sl")) structure.setZIndex(14);
			layers[structure.getZIndex()].addActor(structure);

			((MapEditorScreen)overlay).setMapChanged(true);
			return true;
		}
		return false;
	}

	private void placeLabel(String label) {
		TextPopup marker = new TextPopup(this, nextId++, label, overlay.skin, touchPoint.x, touchPoint.y);
		markers2.add(marker);
		layers[marker.getZIndex()].addActor(marker);
	}

	private boolean placePlane() {
		// Only the first runway of kind 1 that contains the touch point is used. The plane's
		// position is offset by that runway's rotation. Rotation is compared exactly, so any angle
		// other than 0, 90, ±180 or -90 leaves the plane at the runway's origin.
		if (command.index == 900) {
			TextureRegion r = GameManager.getInstance().getTexture(command.tag);
			// Need to know it's dropped on a runway
			for (RunwayPiece checkMark: arrows) {
				if (checkMark.containsPoint(touchPoint.x, touchPoint.y) && checkMark.getKind() == 1) {
					float x = checkMark.getX();
					float y = checkMark.getY();
					float rotation = checkMark.getRotation();
					if (rotation == 0f) {
						y += checkMark.getWidth()*0.5f - r.getRegionHeight()*0.5f;
					} else if (rotation == 90f) {
						x -= checkMark.getHeight()*0.5f + r.getRegionWidth()*0.5f;
						y += checkMark.getWidth()*0.5f - r.getRegionWidth()*0.5f;
					} else if (rotation == 180f || rotation == -180f) {
						x -= r.getRegionWidth();
						y -= checkMark.getHeight()*0.5f + r.getRegionHeight()*0.5f;
					} else if (rotation == -90f) {
						x -= (r.getRegionWidth() - checkMark.getWidth())*0.5f;
						y -= checkMark.getHeight() + r.getRegionWidth()*0.25f;
					}
					// The plane faces the opposite way to the runway.
					BasicTrain plane = new BasicTrain(this, nextId++, x, y, r, command.tag, rotation + 180f);
					for (int i = 0; i < markers.size; i++) {
						// An overlap with an existing train rejects the drop silently. The id has
						// already been used.
						if (markers.get(i).overlapsTrain(plane)) return false;
					}
					markers.add(plane);
					layers[plane.getZIndex()].addActor(plane);
					((MapEditorScreen)overlay).setMapChanged(true);
					return true;
				}
			}
			messages.dispatchMessage(27, "Planes can only be placed on the runway threshold.");
		}
		return false;
	}

	private void placeShadow() {
		// The cell is the touch point divided by 32 and truncated, so a touch at (70, 40) flags
		// cell "2:1".
		int tx = (int)(touchPoint.x / 32f);
		int ty = (int)(touchPoint.y / 32f);
		hoverTracker.extend(tx, ty);
		board.setTileAt(touchPoint.x, touchPoint.y, "shadow", 30);
		((MapEditorScreen)overlay).setMapChanged(true);

		flags.put(tx+":"+ty, Boolean.TRUE);
	}

	private boolean placeRail() {
		if (command.index == 200) {
			TrackPiece rail = null;

			TextureRegion r = GameManager.getInstance().getTexture(command.tag);

			// Every other prefix here also starts with "rd", so the plain "rd" branch has to stay
			// last or it would catch them all. These offsets change touchPoint itself, and the
			// shifted value stays there after the call.
			if (command.tag.startsWith("rdcu")) {
				if (command.scale == 270) {
					touchPoint.x -= r.getRegionWidth()-32f;
					touchPoint.y += r.getRegionHeight();
				} else if (command.scale == 180) {
					touchPoint.x += r.getRegionWidth();
					touchPoint.y += r.getRegionHeight();
				} else if (command.scale == 90) {
					touchPoint.x += 32f;
				}
				touchPoint.y -= 32f;
				rail = new au.syvedor.traintracks2.track.CurveTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdcr")) {
				touchPoint.y -= 32f;
				touchPoint.x -= 32f;
				rail = new au.syvedor.traintracks2.track.CrossTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdtl")) {
				touchPoint.y -= 32f;
				touchPoint.x -= 32f;
				rail = new au.syvedor.traintracks2.track.SwitchTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdti")) {
				touchPoint.y -= 32f;
				rail = new au.syvedor.traintracks2.track.SlopedTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdrb")) {
				touchPoint.y -= 32f;
				touchPoint.x -= 32f;
				rail = new au.syvedor.traintracks2.track.PlainTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdra")) {
				touchPoint.y -= 96f;
				touchPoint.x -= 96f;
				rail = new au.syvedor.traintracks2.track.CurveTrack2(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rdcp")) {
				touchPoint.y -= 96f;
				touchPoint.x -= 96f;
				rail = new au.syvedor.traintracks2.track.StraightTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			} else if (command.tag.startsWith("rd")) {
				if (command.scale == 90) {
					touchPoint.x += 32f;
				}
				rail = new au.syvedor.traintracks2.track.AngledTrack(this, nextId++, touchPoint.x, touchPoint.y, r, command.tag, command.scale);
			}

			// The rail is kept only if its bounding rectangle is clear. A rejected rail has still
			// used up an id.
			if (rail != null && isClear(rail.updateBounds().getBoundingRectangle())) {
				rails.add(rail);
				layers[rail.getZIndex()].addActor(rail);
				// Runs after the rail is in the list and on its layer, so the new piece takes part
				// in the connection pass.
				updateConnections();
				((MapEditorScreen)overlay).setMapChanged(true);
				return true;
			}
		}
		return false;
	}
}
