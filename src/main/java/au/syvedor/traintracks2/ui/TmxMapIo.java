/*
 * Turns the named object layers of a loaded Tiled map into game pieces, and turns those pieces
 * back into a .tmx file. loadMapObjects reads each layer by name, picks a piece class from the
 * object's name prefix and fills the caller's lists. Rail pieces are then joined by overlapping
 * endpoints. On the editor package's GameScreen it also adds generated helper pieces and keeps
 * entities, vehicles and planes only when they attach to a piece beneath them. saveMapFile writes
 * the background and shadow tile layers, then appends one XML object per piece, numbering all
 * objects in one sequence. Tile layers are stored as little-endian ints, gzipped and
 * Base64-encoded, and the same encoding carries a whole map file as one text string.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.MapObject;
import com.badlogic.gdx.maps.objects.RectangleMapObject;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Base64Coder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import au.syvedor.traintracks2.sprites.TipDialog;
import au.syvedor.traintracks2.track.CurveTrack;
import au.syvedor.traintracks2.track2.BufferStop;
import au.syvedor.traintracks2.track2.CrossTrack;
import au.syvedor.traintracks2.track2.LeftTurnout;
import au.syvedor.traintracks2.track2.RightTurnout;
import au.syvedor.traintracks2.track2.SnapRunner;
import au.syvedor.traintracks2.track2.StraightTrackPiece;
import au.syvedor.traintracks2.track2.ToggleSwitch;
import au.syvedor.traintracks2.track2.Traverser;
import au.syvedor.traintracks2.track2.Turntable;
import au.syvedor.traintracks2.track2.TurntableButton;

/**
 * Holds only static methods; the one piece of shared state is the fixed building-name list below.
 */
public class TmxMapIo {

	/**
	 * A building becomes a SpawnerPiece only when its whole name equals one of these entries;
	 * contains with identity false compares with equals, so "pl10" or "pl1b" becomes a FixedPiece.
	 */
	private static Array<String> specialBuildingNames = new Array<String>(new String[] { "pl1", "pl2", "pl5", "pl6", "pl13" });

	/**
	 * Layers are read in a fixed order because later layers search lists filled by earlier ones.
	 * Rail pieces are built and linked before the train layer looks for rails under each entity.
	 * Roads, including generated bridge roads, exist before vehicles look for them. Runways exist
	 * before planes look for them. The "train", "road", "vehicle", "building" and "vegitation"
	 * layers are read without a null check. Every object needs Float "x" and "y" properties and
	 * String "oid" and, except labels and actions, "rot" properties.
	 */
	public static void loadMapObjects(final TiledMap map, final GameScreen gs, final ArrayList<au.syvedor.traintracks2.track2.TrackPiece> trackList, Array<au.syvedor.traintracks2.entities.TrackPiece> entityList, ArrayList<au.syvedor.traintracks2.track.TrackPiece> tracks, Array<au.syvedor.traintracks2.track3.TrackPiece> runways, Array<au.syvedor.traintracks2.piece.DraggablePiece> vegetation,
			Array<au.syvedor.traintracks2.decor.TrackPiece> vehicles, Array<au.syvedor.traintracks2.trains.Train> trains, Array<au.syvedor.traintracks2.piece2.TrackPiece> decor, Array<TipDialog> labels, Array<au.syvedor.traintracks2.signals.SignalPiece> actions, final HashMap<String, Boolean> shadowMap, final Skin skin) {
		// Without a "track" layer the method returns before any other layer is read, so every list
		// is left as it was.
		final MapLayer tracksLayer = map.getLayers().get("track");
		if (tracksLayer == null) {
			return;
		}
		// offset for the ids of generated helper pieces
		int id = 1000;
		// Only rectangle objects are read; other shapes on the layer are skipped.
		for (final MapObject obj : tracksLayer.getObjects()) {
			if (obj instanceof RectangleMapObject) {
				final RectangleMapObject rectOb = (RectangleMapObject) obj;
				final String objName = obj.getName();
				// The cast unboxes a Float property; a missing value or one of another type
				// throws.
				final float objx = (float) rectOb.getProperties().get("x");
				final float objy = (float) rectOb.getProperties().get("y");
				// rot and oid are stored as string properties and parsed; a missing one makes the
				// parse throw.
				final float objRot = Float.parseFloat((String) obj.getProperties().get("rot"));
				final int oid = Integer.parseInt((String) rectOb.getProperties().get("oid"));
				// "open" is optional and defaults to false; any text other than "true", ignoring
				// case, also parses to false.
				final String openstr = (String) rectOb.getProperties().get("open");
				boolean open = false;
				if (openstr != null) {
					open = Boolean.parseBoolean(openstr);
				}
				// The texture is looked up by the full object name, so "trs1" and "trs2" can draw
				// differently while building the same class.
				TextureRegion region = GameManager.getInstance().getTexture(objName);
				au.syvedor.traintracks2.track2.TrackPiece track = null;
				// The order of the prefix tests matters because several prefixes extend shorter
				// ones. For example, "trsb3" must be tested before "trsb", which must be tested
				// before "trs". So "trsb3a" builds a BridgeTrack, "trsb1" builds a Bridge and
				// "trs1" builds a SnapWalker. "trswl" and "trswr" are also tested ahead of "trs".
				// A new prefix has to go before any shorter prefix it starts with.
				if (objName.startsWith("trswl")) {
					track = new au.syvedor.traintracks2.track2.HomingSeeker(gs, oid, objx, objy, region, objName, objRot);
				} else
					if (objName.startsWith("trswr")) {
						track = new au.syvedor.traintracks2.track2.RotatedTrack(gs, oid, objx, objy, region, objName, objRot);
					} else
						if (objName.startsWith("trsb3")) {
							track = new au.syvedor.traintracks2.track2.BridgeTrack(gs, oid, objx, objy, region, objName, objRot);
						} else
							if (objName.startsWith("trsb")) {
								track = new au.syvedor.traintracks2.track2.Bridge(gs, oid, objx, objy, region, objName, objRot);
							} else
								if (objName.startsWith("trs")) {
									track = new au.syvedor.traintracks2.track2.SnapWalker(gs, oid, objx, objy, region, objName, objRot);
								} else
									if (objName.startsWith("troc")) {
										track = new au.syvedor.traintracks2.track2.ArcTrackLarge(gs, oid, objx, objy, region, objName, objRot);
									} else
										if (objName.startsWith("tric")) {
											track = new au.syvedor.traintracks2.track2.ArcTrackSmall(gs, oid, objx, objy, region, objName, objRot);
										} else
											if (objName.startsWith("trptl2")) {
												track = new au.syvedor.traintracks2.track2.TurnoutLeft(gs, oid, objx, objy, region, objName, objRot);
												// For the turnout kinds, a saved open value of true
												// is restored by calling onDragEnd once, right after
												// construction.
												if (open) {
													track.onDragEnd();
												}
											} else
												if (objName.startsWith("trptl")) {
													track = new au.syvedor.traintracks2.track2.DoubleTurnout(gs, oid, objx, objy, region, objName, objRot);
													if (open) {
														track.onDragEnd();
													}
												} else
													if (objName.startsWith("trptr2")) {
														track = new au.syvedor.traintracks2.track2.TurnoutRight(gs, oid, objx, objy, region, objName, objRot);
														if (open) {
															track.onDragEnd();
														}
													} else
														if (objName.startsWith("trptr")) {
															track = new au.syvedor.traintracks2.track2.TurnoutStraight(gs, oid, objx, objy, region, objName, objRot);
															if (open) {
																track.onDragEnd();
															}
														} else
															if (objName.startsWith("dbll")) {
																track = new LeftTurnout(gs, oid, objx, objy, region, objName, objRot);
																if (open) {
																	track.onDragEnd();
																}
															} else
																if (objName.startsWith("dblr")) {
																	track = new RightTurnout(gs, oid, objx, objy, region, objName, objRot);
																	if (open) {
																		track.onDragEnd();
																	}
																} else
																	if (objName.startsWith("term")) {
																		track = new BufferStop(gs, oid, objx, objy, region, objName, objRot);
																	} else
																		if (objName.startsWith("trcp2")) {
																			track = new StraightTrackPiece(gs, oid, objx, objy, region, objName, objRot);
																		} else
																			if (objName.startsWith("trcp")) {
																				track = new CrossTrack(gs, oid, objx, objy, region, objName, objRot);
																			} else
																				if (objName.startsWith("stp")) {
																					track = new au.syvedor.traintracks2.track2.Dispenser(gs, oid, objx, objy, region, objName, objRot);
																				} else
																					if (objName.startsWith("trrb")) {
																						// The ids of generated helpers come from the counter
																						// id, which starts at 1000 and is shared with the
																						// road layer below. With oid 5 and no earlier
																						// helpers, the bridge road gets id 1005 and id moves
																						// to 1001. Each branch advances id by exactly the
																						// number of ids its helpers use.
																						track = new SnapRunner(gs, oid, objx, objy, region, objName, objRot);
																						if (gs instanceof au.syvedor.traintracks2.editor.GameScreen) {
																							// createBridgeRoad returns null for rotations it has
																							// no case for, and the result is added to the road
																							// list without a check.
																							final au.syvedor.traintracks2.track.TrackPiece rd = createBridgeRoad(objx, objy, oid + id, objRot);
																							id++;
																							tracks.add(rd);
																						}
																					} else
																						if (objName.startsWith("trcr")) {
																							// The count passed to ToggleSwitch is 3 only when
																							// the name is exactly "trcr"; names such as "trcr2"
																							// pass 2.
																							track = new ToggleSwitch(gs, oid, objx, objy, region, objName, objName.equals("trcr") ? 3 : 2, objRot);
																							if (gs instanceof au.syvedor.traintracks2.editor.GameScreen) {
																								// createRoadCluster adds three road pieces with ids
																								// oid+id to oid+id+2 directly to tracks and returns
																								// the last one, which becomes the owner; id then
																								// moves on by 3 to match.
																								track.setOwner(createRoadCluster(objx, objy, oid + id, tracks, objRot));
																								id += 3;
																							}
																						} else
																							if (objName.equals("tt1")) {
																								if (gs instanceof au.syvedor.traintracks2.editor.MapEditor) {
																									region = GameManager.getInstance().getRegion("tt1b");
																								}
																								final au.syvedor.traintracks2.track2.TrackPiece turntable = new au.syvedor.traintracks2.track2.Turntable(gs, oid, objx, objy, region, objName, objRot);
																								// Here the turntable is added to trackList directly,
																								// together with its five generated parts, and track
																								// stays null so that the add after the chain does
																								// not add it twice. id moves on by 5 because
																								// addSwitchParts uses offsets id to id+4.
																								if (gs instanceof au.syvedor.traintracks2.editor.GameScreen) {
																									trackList.add(turntable);
																									addSwitchParts(gs, turntable, id, trackList);
																									id += 5;
																								} else {
																									track = turntable;
																								}
																							} else
																								if (objName.equals("tt2")) {
																									if (gs instanceof au.syvedor.traintracks2.editor.MapEditor) {
																										region = GameManager.getInstance().getRegion("tt2b");
																									}
																									final au.syvedor.traintracks2.track2.TrackPiece button = new au.syvedor.traintracks2.track2.TurntableButton(gs, oid, objx, objy, region, objName, objRot);
																									// Same pattern as the turntable: the button and its
																									// one generated TurntableTrack are added here, so id
																									// moves on by 1.
																									if (gs instanceof au.syvedor.traintracks2.editor.GameScreen) {
																										trackList.add(button);
																										addStopParts(gs, button, id, trackList);
																										id++;
																									} else {
																										track = button;
																									}
																								}

				// Names that match no prefix leave track null and are skipped without any error.
				if (track != null) {
					trackList.add(track);
				}
			}
		}

		// attach to neighbours
		linkTrainNeighbours(trackList);
		// Rail neighbours were linked just before this loop, so every rail piece, generated
		// helpers included, is already in trackList when entities search it with findTrackAt.
		for (final MapObject obj : map.getLayers().get("train").getObjects()) {
			if (obj instanceof RectangleMapObject) {
				final RectangleMapObject rectOb = (RectangleMapObject) obj;
				final String objName = obj.getName();
				final float objx = (float) rectOb.getProperties().get("x");
				final float objy = (float) rectOb.getProperties().get("y");
				final float objRot = Float.parseFloat((String) obj.getProperties().get("rot"));
				final int oid = Integer.parseInt((String) rectOb.getProperties().get("oid"));
				// prev and next stay -1 when the property is absent; trainXml writes them only
				// when a linked piece exists.
				int prev = -1;
				int next = -1;
				String str = (String) obj.getProperties().get("prev");
				if (str != null) {
					prev = Integer.parseInt(str);
				}
				str = (String) obj.getProperties().get("next");
				if (str != null) {
					next = Integer.parseInt(str);
				}
				final TextureRegion region = GameManager.getInstance().getTexture(objName);
				au.syvedor.traintracks2.entities.TrackPiece glt = null;
				// Every name that does not start with "lo" becomes a SignalTile.
				if (objName.startsWith("lo")) {
					glt = new au.syvedor.traintracks2.entities.Locomotive(gs, oid, objx, objy, region, objName, objRot);
				} else {
					glt = new au.syvedor.traintracks2.entities.SignalTile(gs, oid, objx, objy, region, objName, objRot);
				}

				// Note the argument order: next is passed first, then prev.
				glt.setGridPos(next, prev);
				// On the editor GameScreen an entity is kept only if setPorts accepts the rails
				// found under its left and right positions; either may be null when nothing
				// matches, and a rejected entity is dropped silently. On other screens every
				// entity is kept.
				if (gs instanceof au.syvedor.traintracks2.editor.GameScreen) {
					if (glt.setPorts(findTrackAt(trackList, glt, glt.getLeftPosition()), findTrackAt(trackList, glt, glt.getRightPosition()))) {
						entityList.add(glt);
					}
				} else {
					entityList.add(glt);
				}
			}
		}

		// The road chain tests specific "rd…" prefixes before the catch-all "rd", which builds an
		// AngledTrack; names that do not start with "rd" are dropped.
		for (final MapObject obj : map.getLayers().get("road").getObjects()) {
			if (obj instanceof RectangleMapObject) {
				final RectangleMapObject rectOb = (RectangleMapObject) obj;
				final String objName = obj.getName();
				final float objx = (float) rectOb.getProperties().get("x");
				final float objy = (float) rectOb.getProperties().get("y");
				final float objRot = Float.parseFloat((String) obj.getProperties().get("rot"));
				final int oid = Integer.parseInt((String) rectOb.getProperties().get("oid"));
				final TextureRegion trackTexture = GameManager.getInstance().getTexture(objName);
				au.syvedor.traintracks2.track.TrackPiece r = null;
				if (objName.startsWith("rdcu")) {
					r = new CurveTrack(gs, oid, objx, objy, trackTexture, objName, objRot);
				} else
					if (objName.startsWith("rdcr")) {
						r = new au.syvedor.traintracks2.track.CrossTrack(gs, oid, objx, objy, trackTexture, objName, objRot);
					} else
						if (objName.startsWith("rdtl")) {
							r = new au.syvedor.traintracks2.track.SwitchTrack(gs, oid, objx, objy, trackTexture, objName, objRot);
						} else
							if (objName.startsWith("rdti")) {
								r = new au.syvedor.traintracks2.track.SlopedTrack(gs, oid, objx, objy, trackTexture, objName, objRot);
							} else
								if (objName.startsWith("rdra")) {
									r = new au.syvedor.traintracks2.track.CurveTrack2(gs, oid, objx, objy, trackTexture, objName, objRot);
								} else
									if (objName.startsWith("rdrb")) {
										r = new au.syvedor.traintracks2.track.PlainTrack(gs, oid, objx, objy, trackTexture, objName, objRot);
										// Like "trrb" rail pieces, "rdrb" roads get a generated
										// bridge road on the editor GameScreen, drawing an id from
										// the same shared counter.
										if (gs instanceof au.syvedor.traintracks2.editor.GameScreen) {
											final au.syvedor.traintracks2.track.TrackPiece rd = createBridgeRoad(objx, objy, oid + id, objRot);
											id++;
											tracks.add(rd);
										}
									} else
										if (objName.startsWith("rdcp")) {
											r = new au.syvedor.traintracks2.track.StraightTrack(gs, oid, objx, objy, trackTexture, objName, objRot);
										} else
											if (objName.startsWith("rd")) {
												r = new au.syvedor.traintracks2.track.AngledTrack(gs, oid, objx, objy, trackTexture, objName, objRot);
											} else {
												r = null;
											}
				// Generated bridge roads were added to tracks before this piece, so they come
				// before it in the list and in the saved file.
				if (r != null) {
					tracks.add(r);
				}
			}
		}

		// The runway layer is optional, and only objects whose names start with "rw" are kept.
		final MapLayer runwaysLayer = map.getLayers().get("runway");
		if (runwaysLayer != null) {
			for (final MapObject obj : runwaysLayer.getObjects()) {
				if (obj instanceof RectangleMapObject) {
					final RectangleMapObject rectOb = (RectangleMapObject) obj;
					final String objName = obj.getName();
					final float objx = (float) rectOb.getProperties().get("x");
					final float objy = (float) rectOb.getProperties().get("y");
					final float objRot = Float.parseFloat((String) obj.getProperties().get("rot"));
					final int oid = Integer.parseInt((String) rectOb.getProperties().get("oid"));
					final TextureRegion runwayTexture = GameManager.getInstance().getTexture(objName);
					au.syvedor.traintracks2.track3.TrackPiece r = null;
					if (objName.startsWith("rw")) {
						r = new au.syvedor.traintracks2.track3.StandardTrack(gs, oid, objx, objy, runwayTexture, objName, objRot);
					} else {
						r = null;
					}
					if (r != null) {
						runways.add(r);
					}
				}
			}
		}

		// Vehicles are attached to roads, so this loop must run after the road layer, bridge roads
		// included.
		for (final MapObject obj : map.getLayers().get("vehicle").getObjects()) {
			if (obj instanceof RectangleMapObject) {
				final RectangleMapObject rectOb = (RectangleMapObject) obj;
				final String objName = obj.getName();
				final float objx = (float) rectOb.getProperties().get("x");
				final float objy = (float) rectOb.getProperties().get("y");
				final float objRot = Float.parseFloat((String) obj.getProperties().get("rot"));
				final int oid = Integer.parseInt((String) rectOb.getProperties().get("oid"));
				// "static" defaults to "false", and only the exact lowercase text "true" marks a
				// vehicle; vehicleXml writes isSelected back under the same property name.
				String isStatic = (String) obj.getProperties().get("static");
				if (isStatic == null) {
					isStatic = "false";
				}
				final TextureRegion tr = GameManager.getInstance().getTexture(objName);
				final au.syvedor.traintracks2.decor.TrackPiece r = new au.syvedor.traintracks2.decor.AltPiece(gs, oid, objx, objy, tr, objName, objRot);
				if (isStatic.equals("true")) {
					r.select(); // marks the vehicle as static
				}
				// On the editor GameScreen a vehicle marked static is kept as is. Any other
				// vehicle is kept only if connect accepts the roads under its start and end
				// points, taking the first match in list order or null.
				if (gs instanceof au.syvedor.traintracks2.editor.GameScreen) {
					if (r.isSelected()) {
						vehicles.add(r);
					} else
						if (r.connect(findRoadAt(tracks, r.getStartPoint()), findRoadAt(tracks, r.getEndPoint()))) {
							vehicles.add(r);
						}
				} else {
					vehicles.add(r);
				}

			}
		}

		// A plane is kept on the editor GameScreen if a runway is found under its front position;
		// failing that, it tries the runway under its rear position. If neither assignSegment call
		// returns true, it is dropped. Other screens keep every plane.
		final MapLayer trainLayer = map.getLayers().get("plane");
		if (trainLayer != null) {
			for (final MapObject obj : trainLayer.getObjects()) {
				if (obj instanceof RectangleMapObject) {
					final RectangleMapObject rectOb = (RectangleMapObject) obj;
					final String objName = obj.getName();
					final float objx = (float) rectOb.getProperties().get("x");
					final float objy = (float) rectOb.getProperties().get("y");
					final float objRot = Float.parseFloat((String) obj.getProperties().get("rot"));
					final int oid = Integer.parseInt((String) rectOb.getProperties().get("oid"));
					final TextureRegion vehicleTexture = GameManager.getInstance().getTexture(objName);
					final au.syvedor.traintracks2.trains.Train f = new au.syvedor.traintracks2.trains.BasicTrain(gs, oid, objx, objy, vehicleTexture, objName, objRot);
					if (gs instanceof au.syvedor.traintracks2.editor.GameScreen) {
						if (f.assignSegment(findRunwayAt(runways, f.getFrontPosition()))) {
							trains.add(f);
						} else
							if (f.assignSegment(findRunwayAt(runways, f.getRearPosition()))) {
								trains.add(f);
							}
					} else {
						trains.add(f);
					}

				}
			}
		}

		for (final MapObject obj : map.getLayers().get("building").getObjects()) {
			if (obj instanceof RectangleMapObject) {
				final RectangleMapObject rectOb = (RectangleMapObject) obj;
				final String objName = obj.getName();
				final float objx = (float) rectOb.getProperties().get("x");
				final float objy = (float) rectOb.getProperties().get("y");
				final float objRot = Float.parseFloat((String) obj.getProperties().get("rot"));
				final int oid = Integer.parseInt((String) rectOb.getProperties().get("oid"));
				final TextureRegion vehicleTexture = GameManager.getInstance().getTexture(objName);
				// The result is only typed as DepthActor, which is why it is added to decor
				// through a raw Array cast that skips the generic element check.
				final au.syvedor.traintracks2.sprites.DepthActor c = specialBuildingNames.contains(objName, false) ? new au.syvedor.traintracks2.piece2.SpawnerPiece(gs, oid, objx, objy, vehicleTexture, objName, objRot) : new au.syvedor.traintracks2.piece2.FixedPiece(gs, oid, objx, objy, vehicleTexture, objName, objRot);
				// The z index is chosen by prefix: "bb" gets 0, "bt" and "ww" get 13, and "cp",
				// "tu", "cr" and "sl" get 14. Any other name keeps whatever its constructor set.
				if (objName.startsWith("bb")) {
					c.setZIndex(0);
				} else if (objName.startsWith("bt") || objName.startsWith("ww")) {
					c.setZIndex(13);
				} else if (objName.startsWith("cp") || objName.startsWith("tu")) {
					c.setZIndex(14);
				} else if (objName.startsWith("cr") || objName.startsWith("sl")) {
					c.setZIndex(14);
				}
				((Array) decor).add(c);
			}
		}

		// The layer is looked up by the exact name "vegitation", so the map file's layer must
		// carry that same spelling.
		for (final MapObject obj : map.getLayers().get("vegitation").getObjects()) {
			if (obj instanceof RectangleMapObject) {
				final RectangleMapObject rectOb = (RectangleMapObject) obj;
				final String objName = obj.getName();
				final float objx = (float) rectOb.getProperties().get("x");
				final float objy = (float) rectOb.getProperties().get("y");
				final float objRot = Float.parseFloat((String) obj.getProperties().get("rot"));
				final int oid = Integer.parseInt((String) rectOb.getProperties().get("oid"));
				vegetation.add(new au.syvedor.traintracks2.piece.StandardPiece(gs, oid, objx, objy, GameManager.getInstance().getTexture(objName), objName, objRot));
			}
		}

		// Labels are optional. The object name holds the label's text, and no rotation is read for
		// them.
		final MapLayer labelLayer = map.getLayers().get("label");
		if (labelLayer != null) {
			for (final MapObject obj : labelLayer.getObjects()) {
				if (obj instanceof RectangleMapObject) {
					final RectangleMapObject rectOb = (RectangleMapObject) obj;
					final String objName = obj.getName();
					final float objx = (float) rectOb.getProperties().get("x");
					final float objy = (float) rectOb.getProperties().get("y");
					final int oid = Integer.parseInt((String) rectOb.getProperties().get("oid"));
					// labelXml writes the text back as the object name, escaped for XML.
					labels.add(new au.syvedor.traintracks2.sprites.TipDialog(gs, oid, objName, skin, objx, objy));
				}
			}
		}

		// Actions are optional, and their rotation is always 0, matching the rot value actionXml
		// writes.
		final MapLayer actionLayer = map.getLayers().get("actions");
		if (actionLayer != null) {
			for (final MapObject obj : actionLayer.getObjects()) {
				if (obj instanceof RectangleMapObject) {
					final RectangleMapObject rectOb = (RectangleMapObject) obj;
					final String objName = obj.getName();
					final float objx = (float) rectOb.getProperties().get("x");
					final float objy = (float) rectOb.getProperties().get("y");
					final int oid = Integer.parseInt((String) rectOb.getProperties().get("oid"));
					actions.add(new au.syvedor.traintracks2.signals.SignalPiece(gs, oid, objx, objy, GameManager.getInstance().getTexture(objName), objName, 0));
				}
			}
		}

		// Shadow names are collected only for the map editor. Each rectangle's name becomes a key,
		// expected in "x:y" form because shadowXml splits it on the colon when saving.
		if (gs instanceof au.syvedor.traintracks2.editor.MapEditor) {
			final MapLayer shaderLayer = map.getLayers().get("shadows");
			if (shaderLayer != null) {
				for (final MapObject obj : shaderLayer.getObjects()) {
					if (obj instanceof RectangleMapObject) {
						shadowMap.put(obj.getName(), true);
					}
				}
			}
		}
	}

	/**
	 * Returns true only when every character is a letter, a digit or a space, so "Map 2" passes
	 * and "map_2" fails. The loop stops at the first failing character. An empty name returns true
	 * because the loop never runs.
	 */
	public static boolean isAlphanumericName(final String name) {
		final char[] chars = name.toCharArray();
		boolean isAlphaNumeric = true;

		for (int x = 0; x < chars.length; x++) {
			final char c = chars[x];
			if (!Character.isLetterOrDigit(c) && c != ' ') {
				isAlphaNumeric = false;
				break;
			} else {
				isAlphaNumeric = true;
			}
		}
		return isAlphaNumeric;
	}

	/**
	 * The file is built by three writes in a fixed order: writeBackgroundTiles deletes and
	 * restarts the .tmx, writeShadowTiles appends, then the object template is appended here.
	 * Reordering them corrupts the file. A failed background write stops the save and returns
	 * false; failures in the shadow write are only logged.
	 */
	public static boolean saveMapFile(final TiledMap map, final ArrayList<au.syvedor.traintracks2.track2.TrackPiece> trackList, final Array<au.syvedor.traintracks2.entities.TrackPiece> entityList, final ArrayList<au.syvedor.traintracks2.track.TrackPiece> tracks, final Array<au.syvedor.traintracks2.track3.TrackPiece> runways, final Array<au.syvedor.traintracks2.piece.DraggablePiece> vegetation, final Array<au.syvedor.traintracks2.decor.TrackPiece> vehicles,
			final Array<au.syvedor.traintracks2.trains.Train> trainVec, final Array<au.syvedor.traintracks2.piece2.TrackPiece> decor2, final Array<au.syvedor.traintracks2.sprites.TipDialog> labels, final Array<au.syvedor.traintracks2.signals.SignalPiece> actions, final HashMap<String, Boolean> shadowMap, final String mapFile) {

		if (!writeBackgroundTiles(map, mapFile)) {
			return false;
		}
		writeShadowTiles(map, mapFile);

		boolean success = false;

		// There is one builder for each object placeholder in the template.
		final StringBuilder track = new StringBuilder();
		final StringBuilder train = new StringBuilder();
		final StringBuilder road = new StringBuilder();
		final StringBuilder veg = new StringBuilder();
		final StringBuilder veh = new StringBuilder();
		final StringBuilder dec = new StringBuilder();
		final StringBuilder lab = new StringBuilder();
		final StringBuilder act = new StringBuilder();
		final StringBuilder shad = new StringBuilder();
		final StringBuilder runw = new StringBuilder();
		final StringBuilder plan = new StringBuilder();

		// In the template, #1 and #2 take the width and height in tiles and #3 takes the next free
		// object id. The other markers each take one section of objects. Both size placeholders
		// are filled before any piece XML is inserted.
		String mapTemplate = Gdx.files.internal("tmx/templateObj.dat").readString();
		final int maxXTiles = ((TiledMapTileLayer) map.getLayers().get("background")).getWidth();
		final int maxYTiles = ((TiledMapTileLayer) map.getLayers().get("background")).getHeight();
		// The height in pixels assumes 32-pixel tiles, and every y is written as mapHeight minus
		// the piece's y. For example, with 20 rows mapHeight is 640, so a piece at y 100 is
		// written with y 540.
		final float mapHeight = maxYTiles * 32;

		mapTemplate = mapTemplate.replace("#1", "" + maxXTiles);
		mapTemplate = mapTemplate.replace("#2", "" + maxYTiles);

		// One counter runs through every section, so each object in the file gets a distinct id
		// starting at 1. With three rail pieces and two entities, the ids run 1 to 5 across those
		// sections.
		int nextId = 1;
		for (final au.syvedor.traintracks2.track2.TrackPiece tp : trackList) {
			track.append(trackXml(tp, nextId, mapHeight));
			nextId++;
		}
		// String.replace swaps every occurrence of the marker, not just the first.
		mapTemplate = mapTemplate.replace("#6", track.toString());

		for (final au.syvedor.traintracks2.entities.TrackPiece subpiece : entityList) {
			train.append(trainXml(subpiece, nextId, mapHeight));
			nextId++;
		}

		mapTemplate = mapTemplate.replace("#7", train.toString());

		for (final au.syvedor.traintracks2.track.TrackPiece subpiece : tracks) {
			road.append(roadXml(subpiece, nextId, mapHeight));
			nextId++;
		}

		mapTemplate = mapTemplate.replace("#8", road.toString());

		for (final au.syvedor.traintracks2.track3.TrackPiece subpiece : runways) {
			runw.append(runwayXml(subpiece, nextId, mapHeight));
			nextId++;
		}

		mapTemplate = mapTemplate.replace("#w8", runw.toString());

		for (final au.syvedor.traintracks2.trains.Train subpiece : trainVec) {
			plan.append(planeXml(subpiece, nextId, mapHeight));
			nextId++;
		}

		mapTemplate = mapTemplate.replace("#x8", plan.toString());

		for (final au.syvedor.traintracks2.decor.TrackPiece subpiece : vehicles) {
			veh.append(vehicleXml(subpiece, nextId, mapHeight));
			nextId++;
		}
		mapTemplate = mapTemplate.replace("#9", veh.toString());

		for (final au.syvedor.traintracks2.piece.DraggablePiece subpiece : vegetation) {
			veg.append(vegetationXml(subpiece, nextId, mapHeight));
			nextId++;
		}
		mapTemplate = mapTemplate.replace("#v9", veg.toString());

		for (final au.syvedor.traintracks2.piece2.TrackPiece subpiece : decor2) {
			dec.append(decorXml(subpiece, nextId, mapHeight));
			nextId++;
		}
		mapTemplate = mapTemplate.replace("#b9", dec.toString());

		for (final TipDialog subpiece : labels) {
			lab.append(labelXml(subpiece, nextId, mapHeight));
			nextId++;
		}
		mapTemplate = mapTemplate.replace("#l9", lab.toString());

		for (final au.syvedor.traintracks2.signals.SignalPiece subpiece : actions) {
			act.append(actionXml(subpiece, nextId, mapHeight));
			nextId++;
		}
		mapTemplate = mapTemplate.replace("#a9", act.toString());

		// HashMap iteration order is not fixed, so shadow objects can get different ids and a
		// different order from one save to the next.
		for (final String t : shadowMap.keySet()) {
			shad.append(shadowXml(t, nextId));
			nextId++;
		}
		mapTemplate = mapTemplate.replace("#s9", shad.toString());
		// After the last section nextId is one past the highest id used, which is the value #3
		// expects; with five objects in total it is 6.
		mapTemplate = mapTemplate.replace("#3", "" + nextId);

		try {
			// Append mode adds the object part after the tile layers that the two earlier writes
			// put in the file. If this write fails, false is returned, but the tile part stays in
			// the file.
			final FileHandle tmx = Gdx.files.local(mapFile + ".tmx");
			tmx.writeString(mapTemplate, true);
			success = true;
		} catch (final Exception e) {
			e.printStackTrace();
			Gdx.app.error("TrainTracks2", "Error: ");
		}
		System.gc();
		return success;
	}

	/**
	 * Every background cell must hold a tile; a missing one aborts this write, the error is
	 * logged and false is returned.
	 */
	private static boolean writeBackgroundTiles(final TiledMap map, final String mapFile) {
		// In this template, #1 and #2 are the size in tiles, #3 is fixed at 1, #4 takes mapFile
		// and #5 takes the encoded tile data.
		String data = Gdx.files.internal("tmx/templateDatab.dat").readString();
		final int maxXTiles = ((TiledMapTileLayer) map.getLayers().get("background")).getWidth();
		final int maxYTiles = ((TiledMapTileLayer) map.getLayers().get("background")).getHeight();

		// Width and height are read from the "background" layer, which must therefore be a tile
		// layer; the cast fails otherwise.
		data = data.replace("#1", "" + maxXTiles);
		data = data.replace("#2", "" + maxYTiles);
		data = data.replace("#3", "1");
		data = data.replace("#4", mapFile);

		try {
			int i = 0;
			// Four bytes per cell; a 40 by 30 map needs 4800 bytes, and i advances by four per
			// cell.
			final byte[] out = new byte[maxXTiles * maxYTiles * 4];
			// rows are written in reverse order, top row first
			for (int y = maxYTiles - 1; y >= 0; y--) {
				for (int x = 0; x < maxXTiles; x++) {
					// Each tile id becomes four little-endian bytes, so id 5 becomes 05 00 00 00.
					// A null cell or tile throws here, and the catch below turns that into a false
					// return.
					final byte a[] = toLittleEndianBytes(((TiledMapTileLayer) map.getLayers().get("background")).getCell(x, y).getTile().getId());
					for (int e = 0; e < a.length; e++) {
						out[i] = a[e];
						i++;
					}
				}
			}

			// encodeLines breaks the Base64 text into lines; removing them keeps the data as one
			// unbroken string inside the template.
			data = data.replace("#5", gzipBase64Encode(out).replace("\n", ""));
			final FileHandle tmx = Gdx.files.local(mapFile + ".tmx");
			// The file is removed and rewritten in overwrite mode, so it holds only this part when
			// writeShadowTiles and saveMapFile append after it.
			if (tmx.exists()) {
				tmx.delete();
			}
			tmx.writeString(data, false);
		} catch (final Exception e) {
			e.printStackTrace();
			Gdx.app.error("TrainTracks2", "Error: ");
			return false;
		}
		System.gc();
		return true;
	}

	/**
	 * Encodes the "shadow" tile layer and appends it to the file. Its size is taken from the
	 * background layer. A cell that is missing or has no tile is written as id 27. Without a layer
	 * named "shadow", the first getCell call throws, the error is logged and nothing is appended,
	 * yet saving carries on.
	 */
	private static void writeShadowTiles(final TiledMap map, final String mapFile) {
		String data = Gdx.files.internal("tmx/templateDatas.dat").readString();
		final int maxXTiles = ((TiledMapTileLayer) map.getLayers().get("background")).getWidth();
		final int maxYTiles = ((TiledMapTileLayer) map.getLayers().get("background")).getHeight();

		data = data.replace("#1", "" + maxXTiles);
		data = data.replace("#2", "" + maxYTiles);

		try {
			int i = 0;
			final byte[] out = new byte[maxXTiles * maxYTiles * 4];
			// rows are written in reverse order, top row first
			for (int y = maxYTiles - 1; y >= 0; y--) {
				for (int x = 0; x < maxXTiles; x++) {
					// Cells without a tile fall back to id 27 rather than failing the whole write
					// the way background cells do.
					byte a[] = toLittleEndianBytes(27);
					// Coordinates outside the shadow layer give a null cell, so they also get the
					// fallback id.
					final TiledMapTileLayer.Cell cell = ((TiledMapTileLayer) map.getLayers().get("shadow")).getCell(x, y);
					if (cell != null) {
						if (cell.getTile() != null) {
							a = toLittleEndianBytes(cell.getTile().getId());
						}
					}

					for (int e = 0; e < a.length; e++) {
						out[i] = a[e];
						i++;
					}
				}
			}

			// This template uses #s5 for its data marker; only the size placeholders are filled
			// besides it.
			data = data.replace("#s5", gzipBase64Encode(out).replace("\n", ""));
			final FileHandle tmx = Gdx.files.local(mapFile + ".tmx");
			tmx.writeString(data, true);
		} catch (final Exception e) {
			e.printStackTrace();
			Gdx.app.error("TrainTracks2", "Error: ");
		}
		System.gc();
	}

	/**
	 * Reverses readCompressedMap and writes the result as the map file, replacing any existing
	 * file. When the marker string is found after the first character, everything before it is
	 * dropped, so prefixed text still decodes. If the marker is at the start or missing, the whole
	 * string is decoded. Bad Base64 or gzip data is logged and gives false.
	 */
	public static boolean writeDecodedMap(final String mapFile, String data) {
		final int ind = data.indexOf("H4sIAA");
		if (ind > 0) {
			data = data.substring(ind, data.length());
		}

		try {
			final FileHandle tmx = Gdx.files.local(mapFile + ".tmx");
			// gzipBase64Decode joins lines without their line breaks, so the written file has
			// none; getBytes uses the platform's default charset.
			tmx.writeBytes(gzipBase64Decode(data).getBytes(), false);
			return true;
		} catch (final Exception e) {
			Gdx.app.error("TrainTracks2", "Error: " + e.toString());
			return false;
		}
	}

	/**
	 * Collects the names of the given files, leaving out those starting with "user_" when
	 * ignoreUserAuthored is true.
	 */
	public static ArrayList<String> listFileNames(final FileHandle fh[], final boolean ignoreUserAuthored) {
		final ArrayList<String> out = new ArrayList<String>();
		for (int i = 0; i < fh.length; i++) {
			if (ignoreUserAuthored) {
				if (!fh[i].name().startsWith("user_")) {
					out.add(fh[i].name());
				}
			} else {
				out.add(fh[i].name());
			}

		}

		// Names are compared in upper case, so the sort ignores case: "b.tmx" and "A.tmx" come out
		// as "A.tmx", "b.tmx".
		final Comparator<String> sortCompare = new Comparator<String>() {
			@Override
			public int compare(final String f1, final String f2) {
				return f1.toUpperCase().compareTo(f2.toUpperCase());
			}
		};
		Collections.sort(out, sortCompare);

		return out;
	}

	/**
	 * Returns the four bytes of value, least significant first; 258 gives 02 01 00 00. flip only
	 * moves the buffer's position and limit, so array() still returns all four bytes.
	 */
	private static byte[] toLittleEndianBytes(final int value) {
		final ByteBuffer b = ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(value);
		((Buffer) b).flip();
		return b.array();
	}

	/**
	 * Straight-line distance; (0,0) to (3,4) gives 5.
	 */
	public static float distance(final float x1, final float y1, final float x2, final float y2) {
		final float x1x2 = x1 - x2;
		final float y1y2 = y1 - y2;
		return (float) Math.sqrt((x1x2 * x1x2) + (y1y2 * y1y2));
	}

	/**
	 * Same result as distance, taking the coordinates from two vectors.
	 */
	public static float distanceBetween(final Vector2 point1, final Vector2 point2) {
		final float x1 = point1.x;
		final float x2 = point2.x;
		final float y1 = point1.y;
		final float y2 = point2.y;
		return (float) Math.sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
	}

	/**
	 * Reads the whole .tmx file, gzips it and Base64-encodes it as one line, the form
	 * writeDecodedMap expects.
	 */
	public static String readCompressedMap(final String mapFile) {
		String data = "";
		try {
			final FileHandle tmx = Gdx.files.local(mapFile + ".tmx");
			// The catch covers the IOException that gzipBase64Encode declares; in that case the
			// empty string is returned.
			data = gzipBase64Encode(tmx.readBytes()).replace("\n", "");
		} catch (final IOException e) {
			Gdx.app.error("TrainTracks2", "Error: " + e.toString());
		}
		return data;
	}

	/**
	 * Links road pieces whose endpoints meet by setting their neighbour slots, comparing every
	 * piece with every other piece. Each endpoint gets an 8 by 8 square centred on it by the minus
	 * 4 offset, and two endpoints are joined when their squares overlap. Endpoints at (100,100)
	 * and (105,102) are joined; endpoints 20 apart are not.
	 */
	public static void linkRoadNeighbours(final ArrayList<au.syvedor.traintracks2.track.TrackPiece> roads) {
		// The eight squares are built once and only moved with setPosition for each comparison; pA
		// and pB belong to th, and pC and pD belong to w.
		final Polygon pA1 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pA2 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pB1 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pB2 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pC1 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pC2 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pD1 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pD2 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });

		// Every piece must report at least two endpoints. Pieces with more than two are expected
		// to report four, since points[3] is read.
		for (final au.syvedor.traintracks2.track.TrackPiece th : roads) {
			final Vector2[] points = th.getEndpoints();
			pA1.setPosition(points[0].x - 4, points[0].y - 4);
			pA2.setPosition(points[1].x - 4, points[1].y - 4);

			// pB and pD are positioned only when a piece has more than two endpoints, and they are
			// read only under the same test, so positions left from an earlier piece are never
			// consulted.
			if (points.length > 2) {
				pB1.setPosition(points[2].x - 4, points[2].y - 4);
				pB2.setPosition(points[3].x - 4, points[3].y - 4);
			}

			for (final au.syvedor.traintracks2.track.TrackPiece w : roads) {
				// Pieces are told apart by getId, so two roads with the same id are never linked
				// to each other.
				if (w.getId() == th.getId()) {
					continue;
				}

				final Vector2[] points2 = w.getEndpoints();
				pC1.setPosition(points2[0].x - 4, points2[0].y - 4);
				pC2.setPosition(points2[1].x - 4, points2[1].y - 4);

				if (points2.length > 2) {
					pD1.setPosition(points2[2].x - 4, points2[2].y - 4);
					pD2.setPosition(points2[3].x - 4, points2[3].y - 4);
				}

				// check first pair

				if (Intersector.overlapConvexPolygons(pC2, pA1) || Intersector.overlapConvexPolygons(pC1, pA1)) {
					// A match on th's first endpoint fills the first slot and leaves the other as
					// null. Only when the first endpoint does not match is the second endpoint
					// tried, so one neighbour goes into one slot per check.
					th.setNeighbors(w, null);
				} else
					if (Intersector.overlapConvexPolygons(pC1, pA2) || Intersector.overlapConvexPolygons(pC2, pA2)) {
						th.setNeighbors(null, w);
					}

				// check second pair
				if (points2.length > 2) {
					// w's extra endpoints are checked against th's first pair the same way, so a
					// four-ended w can be linked through either of its pairs.
					if (Intersector.overlapConvexPolygons(pD1, pA1) || Intersector.overlapConvexPolygons(pD2, pA1)) {
						th.setNeighbors(w, null);
					} else
						if (Intersector.overlapConvexPolygons(pD1, pA2) || Intersector.overlapConvexPolygons(pD2, pA2)) {
							th.setNeighbors(null, w);
						}
				}

				// check third pair
				if (points.length > 2) {
					// check first pair
					if (Intersector.overlapConvexPolygons(pC2, pB1) || Intersector.overlapConvexPolygons(pC1, pB1)) {
						// th's extra endpoint pair fills the separate second-neighbour slots,
						// using the same first-then-second order.
						th.setSecondNeighbors(w, null);
					} else
						if (Intersector.overlapConvexPolygons(pC1, pB2) || Intersector.overlapConvexPolygons(pC2, pB2)) {
							th.setSecondNeighbors(null, w);
						}

					// check second pair
					if (points2.length > 2) {
						if (Intersector.overlapConvexPolygons(pD1, pB1) || Intersector.overlapConvexPolygons(pD2, pB1)) {
							th.setSecondNeighbors(w, null);
						} else
							if (Intersector.overlapConvexPolygons(pD1, pB2) || Intersector.overlapConvexPolygons(pD2, pB2)) {
								th.setSecondNeighbors(null, w);
							}
					}
				}
			}
		}
	}

	/**
	 * Builds the extra "br" road that goes with a bridge piece. It is placed 96 pixels from the
	 * piece in a direction that depends on the rotation and is turned to 0 or 90. For rotation 0
	 * at (100,200), it lands at (196,200) turned 90. It gets z index 9.
	 */
	private static au.syvedor.traintracks2.track.TrackPiece createBridgeRoad(final float objx, final float objy, final int oid, final float objRot) {
		final TextureRegion region = GameManager.getInstance().getTexture("br");
		final au.syvedor.traintracks2.track.TrackPiece rd;
		// The rotation is truncated to an int, so only exact right angles match; 45 or 89.9 fall
		// to the default and return null.
		switch ((int) objRot) {
			case 0:
				rd = new au.syvedor.traintracks2.track.StraightTrack2(null, oid, objx + 96, objy, region, "br", 90);
				break;
			case -90:
			case 270:
				rd = new au.syvedor.traintracks2.track.StraightTrack2(null, oid, objx, objy - 96, region, "br", 0);
				break;
			case -180:
			case 180:
				rd = new au.syvedor.traintracks2.track.StraightTrack2(null, oid, objx, objy - 96, region, "br", 90);
				break;
			case 90:
				rd = new au.syvedor.traintracks2.track.StraightTrack2(null, oid, objx - 96, objy, region, "br", 0);
				break;
			default:
				rd = null;
		}
		// The z index is set only when a piece was built, so a null result is passed back
		// unchanged.
		if (rd != null) {
			rd.setZIndex(9);
		}
		return rd;
	}

	/**
	 * Adds three road pieces to tracks with ids oid, oid+1 and oid+2, two "rd24" and one "rd48",
	 * and returns the "rd48" piece. For rotation 0 at (100,200), the "rd24" pieces sit at
	 * (164,200) and (164,272) and the "rd48" at (164,224). Other rotations add nothing and return
	 * null.
	 */
	private static au.syvedor.traintracks2.track.TrackPiece createRoadCluster(final float objx, final float objy, final int oid, final ArrayList<au.syvedor.traintracks2.track.TrackPiece> tracks, final float objRot) {

		au.syvedor.traintracks2.track.TrackPiece subTrack = null;
		// The offsets are given for each right angle; -90 and 270, and -180 and 180, share a
		// layout.
		switch ((int) objRot) {
			case 0:
				tracks.add(new au.syvedor.traintracks2.track.AngledTrack(null, oid, objx + 64, objy, GameManager.getInstance().getTexture("rd24"), "rd24", 90));
				tracks.add(new au.syvedor.traintracks2.track.AngledTrack(null, oid + 1, objx + 64, objy + 72, GameManager.getInstance().getTexture("rd24"), "rd24", 90));
				subTrack = new au.syvedor.traintracks2.track.AngledTrack(null, oid + 2, objx + 64, objy + 24, GameManager.getInstance().getTexture("rd48"), "rd48", 90);
				tracks.add(subTrack);
				break;
			case -90:
			case 270:
				tracks.add(new au.syvedor.traintracks2.track.AngledTrack(null, oid, objx, objy - 64, GameManager.getInstance().getTexture("rd24"), "rd24", 0));
				tracks.add(new au.syvedor.traintracks2.track.AngledTrack(null, oid + 1, objx + 72, objy - 64, GameManager.getInstance().getTexture("rd24"), "rd24", 0));
				subTrack = new au.syvedor.traintracks2.track.AngledTrack(null, oid + 2, objx + 24, objy - 64, GameManager.getInstance().getTexture("rd48"), "rd48", 0);
				tracks.add(subTrack);
				break;
			case -180:
			case 180:
				tracks.add(new au.syvedor.traintracks2.track.AngledTrack(null, oid, objx - 32, objy - 96, GameManager.getInstance().getTexture("rd24"), "rd24", 90));
				tracks.add(new au.syvedor.traintracks2.track.AngledTrack(null, oid + 1, objx - 32, objy - 24, GameManager.getInstance().getTexture("rd24"), "rd24", 90));
				subTrack = new au.syvedor.traintracks2.track.AngledTrack(null, oid + 2, objx - 32, objy - 72, GameManager.getInstance().getTexture("rd48"), "rd48", 90);
				tracks.add(subTrack);
				break;
			case 90:
				tracks.add(new au.syvedor.traintracks2.track.AngledTrack(null, oid, objx - 96, objy + 32, GameManager.getInstance().getTexture("rd24"), "rd24", 0));
				tracks.add(new au.syvedor.traintracks2.track.AngledTrack(null, oid + 1, objx - 24, objy + 32, GameManager.getInstance().getTexture("rd24"), "rd24", 0));
				subTrack = new au.syvedor.traintracks2.track.AngledTrack(null, oid + 2, objx - 72, objy + 32, GameManager.getInstance().getTexture("rd48"), "rd48", 0);
				tracks.add(subTrack);
				break;
			default:
				subTrack = null;
		}
		return subTrack;
	}

	/**
	 * Links rail pieces the same way linkRoadNeighbours links roads, with 8 by 8 squares around
	 * each endpoint. Two differences: pieces of type 18 are skipped on both sides, and pieces are
	 * told apart by getTrackId. loadMapObjects calls it once, after all rail pieces and generated
	 * parts exist.
	 */
	public static void linkTrainNeighbours(final ArrayList<au.syvedor.traintracks2.track2.TrackPiece> trains) {
		final Polygon pA1 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pA2 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pB1 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pB2 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });

		final Polygon pC1 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pC2 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pD1 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });
		final Polygon pD2 = new Polygon(new float[] { 0, 0, 8, 0, 8, 8, 0, 8 });

		for (final au.syvedor.traintracks2.track2.TrackPiece th : trains) {
			// A type 18 piece is never given neighbours here, and it is skipped again below so it
			// never becomes one.
			if (th.getType() == 18) {
				continue;
			}
			final Vector2[] points = th.getEndpoints();
			pA1.setPosition(points[0].x - 4, points[0].y - 4);
			pA2.setPosition(points[1].x - 4, points[1].y - 4);

			if (points.length > 2) {
				pB1.setPosition(points[2].x - 4, points[2].y - 4);
				pB2.setPosition(points[3].x - 4, points[3].y - 4);
			}

			for (final au.syvedor.traintracks2.track2.TrackPiece w : trains) {
				// Comparing track ids keeps a piece from linking to itself.
				if (w.getTrackId() == th.getTrackId()) {
					continue;
				}

				if (w.getType() == 18) {
					continue;
				}
				final Vector2[] points2 = w.getEndpoints();
				pC1.setPosition(points2[0].x - 4, points2[0].y - 4);
				pC2.setPosition(points2[1].x - 4, points2[1].y - 4);

				if (points2.length > 2) {
					pD1.setPosition(points2[2].x - 4, points2[2].y - 4);
					pD2.setPosition(points2[3].x - 4, points2[3].y - 4);
				}

				// check first pair

				if (Intersector.overlapConvexPolygons(pC2, pA1) || Intersector.overlapConvexPolygons(pC1, pA1)) {
					// The first-endpoint match wins over the second, as in linkRoadNeighbours.
					th.setNeighbors(w, null);
				} else
					if (Intersector.overlapConvexPolygons(pC1, pA2) || Intersector.overlapConvexPolygons(pC2, pA2)) {
						th.setNeighbors(null, w);
					}

				// check second pair
				if (points2.length > 2) {
					if (Intersector.overlapConvexPolygons(pD1, pA1) || Intersector.overlapConvexPolygons(pD2, pA1)) {
						th.setNeighbors(w, null);
					} else
						if (Intersector.overlapConvexPolygons(pD1, pA2) || Intersector.overlapConvexPolygons(pD2, pA2)) {
							th.setNeighbors(null, w);
						}
				}

				// check third pair
				if (points.length > 2) {
					// check first pair
					if (Intersector.overlapConvexPolygons(pC2, pB1) || Intersector.overlapConvexPolygons(pC1, pB1)) {
						th.setSecondNeighbors(w, null);
					} else
						if (Intersector.overlapConvexPolygons(pC1, pB2) || Intersector.overlapConvexPolygons(pC2, pB2)) {
							th.setSecondNeighbors(null, w);
						}

					// check second pair
					if (points2.length > 2) {
						// Unlike the road version, this last check tests th's second extra
						// endpoint before the first one. So when w's extra endpoints overlap both,
						// the second-neighbour slot is the one filled.
						if (Intersector.overlapConvexPolygons(pD1, pB2) || Intersector.overlapConvexPolygons(pD2, pB2)) {
							th.setSecondNeighbors(null, w);
						} else
							if (Intersector.overlapConvexPolygons(pD1, pB1) || Intersector.overlapConvexPolygons(pD2, pB1)) {
								th.setSecondNeighbors(w, null);
							}
					}
				}
			}
		}
	}

	/**
	 * Builds the five parts placed around a turntable: one Traverser with the "trsb" region and
	 * four SnapWalkers with the "trs1" region. They get ids pid+id to pid+id+4. The traverser is
	 * aligned to and attached to the turntable, each walker is registered with it, and all five
	 * are added to the list. piece must be a Turntable because of the cast below.
	 */
	private static void addSwitchParts(final GameScreen gs, final au.syvedor.traintracks2.track2.TrackPiece piece, final int id, final ArrayList<au.syvedor.traintracks2.track2.TrackPiece> trains) {
		final int pid = piece.getTrackId();
		final float objx = piece.getX();
		final float objy = piece.getY();
		final float objRot = piece.getRotation();
		au.syvedor.traintracks2.track2.SnapWalker sw1 = null;
		au.syvedor.traintracks2.track2.SnapWalker sw2 = null;
		au.syvedor.traintracks2.track2.SnapWalker sw3 = null;
		au.syvedor.traintracks2.track2.SnapWalker sw4 = null;

		Traverser tv = null;

		// The positions are set for each rotation. For rotation 0 at (0,0), the traverser sits at
		// (32,64) and the walkers at (0,160), (0,96), (0,32) and (224,96).
		switch ((int) objRot) {
			case 0:
				tv = new Traverser(gs, pid + id, objx + 32, objy + 64, GameManager.getInstance().getTexture("trsb"), "trsb", objRot);
				sw1 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 1, objx, objy + 160, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw2 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 2, objx, objy + 96, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw3 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 3, objx, objy + 32, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw4 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 4, objx + 224, objy + 96, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				break;
			case -90:
			case 270:
				tv = new Traverser(gs, pid + id, objx + 64, objy - 32, GameManager.getInstance().getTexture("trsb"), "trsb", objRot);
				sw1 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 1, objx + 32, objy, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw2 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 2, objx + 96, objy, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw3 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 3, objx + 160, objy, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw4 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 4, objx + 96, objy - 224, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				break;
			case -180:
			case 180:
				tv = new Traverser(gs, pid + id, objx - 32, objy - 192 + 128, GameManager.getInstance().getTexture("trsb"), "trsb", objRot);
				sw1 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 1, objx, objy - 192 + 160, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw2 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 2, objx, objy - 192 + 96, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw3 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 3, objx, objy - 192 + 32, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw4 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 4, objx - 224, objy - 192 + 96, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				break;
			case 90:
				tv = new Traverser(gs, pid + id, objx - 64, objy + 32, GameManager.getInstance().getTexture("trsb"), "trsb", objRot);
				sw1 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 1, objx - 32, objy, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw2 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 2, objx - 96, objy, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw3 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 3, objx - 160, objy, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				sw4 = new au.syvedor.traintracks2.track2.SnapWalker(gs, pid + id + 4, objx - 96, objy + 224, GameManager.getInstance().getTexture("trs1"), "trs1", objRot);
				break;
		}

		// alignTo comes before attachTraverser and the addAttached calls; each part is added to
		// the list just before it is attached.
		final Turntable st = (Turntable) piece;
		tv.alignTo(st);

		trains.add(tv);
		st.attachTraverser(tv);

		trains.add(sw1);
		st.addAttached(sw1);
		trains.add(sw2);
		st.addAttached(sw2);
		trains.add(sw3);
		st.addAttached(sw3);
		trains.add(sw4);
		st.addAttached(sw4);

	}

	/**
	 * Builds the one TurntableTrack that goes with a turntable button, gives it id pid+id, adds it
	 * to the list and links it back through setTurntable. piece must be a TurntableButton because
	 * of the cast.
	 */
	private static void addStopParts(final GameScreen gs, final au.syvedor.traintracks2.track2.TrackPiece piece, final int id, final ArrayList<au.syvedor.traintracks2.track2.TrackPiece> trains) {
		final int pid = piece.getTrackId();
		final float objx = piece.getX();
		final float objy = piece.getY();
		final float objRot = piece.getRotation();

		au.syvedor.traintracks2.track2.TurntableTrack tv = null;

		// For rotation 0 at (10,20) the track sits at (10,84). For -90 it moves x by +16 and y by
		// -144. For 90 it moves x by -208 and y by +48. For 180 it moves x back by the button's
		// width and y by -160.
		switch ((int) objRot) {
			case 0:
				tv = new au.syvedor.traintracks2.track2.TurntableTrack(gs, pid + id, objx, objy + 64, GameManager.getInstance().getTexture("trsb"), "trsb", 0);
				break;
			case -90:
			case 270:
				// For this rotation and for 90, the piece's own rotation is passed on; for 0 and
				// 180, rotation 0 is passed.
				tv = new au.syvedor.traintracks2.track2.TurntableTrack(gs, pid + id, (float) (objx + 64 - 48.0), (float) (objy - 144.0), GameManager.getInstance().getTexture("trsb"), "trsb", objRot);
				break;
			case 90:
				tv = new au.syvedor.traintracks2.track2.TurntableTrack(gs, pid + id, (float) (objx - 64 - 144.0), (float) (objy + 48.0), GameManager.getInstance().getTexture("trsb"), "trsb", objRot);
				break;
			case -180:
			case 180:
				tv = new au.syvedor.traintracks2.track2.TurntableTrack(gs, pid + id, objx - piece.getWidth(), objy - 160, GameManager.getInstance().getTexture("trsb"), "trsb", 0);
				break;
		}

		// trains receives the part before the button is linked to it.
		trains.add(tv);

		final TurntableButton st = (TurntableButton) piece;
		st.setTurntable(tv);
	}

	/**
	 * Encodes a tile layer in which every cell holds value, in the same format
	 * writeBackgroundTiles produces. A 2 by 2 layer with value 1 is 16 bytes of 01 00 00 00
	 * repeated before compression. Any failure returns the empty string.
	 */
	public static String encodeBlankTiles(final int maxXTiles, final int maxYTiles, final int value) {
		String encodedMapData = "";
		try {
			int i = 0;
			final byte[] out = new byte[maxXTiles * maxYTiles * 4];

			// All cells are equal, so the reversed row order has no effect on the output here; it
			// only mirrors the other tile writers.
			for (int y = maxYTiles - 1; y >= 0; y--) {
				for (int x = 0; x < maxXTiles; x++) {
					final byte a[] = toLittleEndianBytes(value);
					for (int e = 0; e < a.length; e++) {
						out[i] = a[e];
						i++;
					}
				}
			}
			encodedMapData = gzipBase64Encode(out).replace("\n", "");
		} catch (final Exception e) {
		}
		return encodedMapData;
	}

	/**
	 * Writes one action object with a zero-size box, its y flipped against mapHeight and its index
	 * stored as "oid".
	 */
	private static String actionXml(final au.syvedor.traintracks2.signals.SignalPiece piece, final int id, final float mapHeight) {
		String m = "";

		m += "<object id=\"" + id + "\" name=\"" + piece.getPieceName() + "\" x=\"" + (int) piece.getX() +
				"\" y=\"" + (int) (mapHeight - piece.getY()) + "\" width=\"0\" height=\"0\">";
		m += "<properties><property name=\"oid\" value=\"" + piece.getIndex() + "\"/>";
		// The rotation is always written as 0, matching the fixed 0 that loadMapObjects passes
		// when it rebuilds actions.
		m += "<property name=\"rot\" value=\"" + 0 + "\"/>";
		m += "</properties>";
		return m += "</object>";
	}

	/**
	 * Returns the direction from the first point to the second in radians, between -π and π; (0,0)
	 * to (0,1) gives about 1.5708.
	 */
	public static float angleBetween(final float objx, final float objy, final float nextObjzx, final float nextObjzy) {
		return (float) Math.atan2(nextObjzy - objy, nextObjzx - objx);
	}

	/**
	 * The object name comes from getType, and the layer loader reads that name back to pick the
	 * texture and class.
	 */
	private static String decorXml(final au.syvedor.traintracks2.piece2.TrackPiece piece, final int id, final float mapHeight) {
		String m = "";

		m += "<object id=\"" + id + "\" name=\"" + piece.getType() +
				"\" x=\"" + (int) piece.getX() + "\" y=\"" + (int) (mapHeight - piece.getY()) + "\" width=\"0\" height=\"0\">";
		m += "<properties><property name=\"oid\" value=\"" + piece.getIndex() + "\"/>";
		m += "<property name=\"rot\" value=\"" + (int) piece.getRotation() + "\"/>";
		m += "</properties>";
		return m += "</object>";
	}

	/**
	 * Labels carry no rotation property, matching the label loader, which reads none.
	 */
	private static String labelXml(final au.syvedor.traintracks2.sprites.TipDialog piece, final int id, final float mapHeight) {
		String m = "";
		m += "<object id=\"" + id + "\" name=\"" + escapeXml(String.valueOf(piece.getText())) +
				"\" x=\"" + (int) piece.getX() + "\" y=\"" + (int) (mapHeight - piece.getY()) + "\" width=\"0\" height=\"0\">";
		m += "<properties><property name=\"oid\" value=\"" + piece.getIndex() + "\"/>";
		m += "</properties>";
		return m += "</object>";
	}

	// free label text must not break the XML attribute it is written into
	private static String escapeXml(final String text) {
		// "&" must be replaced first; otherwise the ampersands added by the later replacements
		// would be escaped again, turning "<" into "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Returns a name one higher than the largest number used by local .tmx maps whose names start
	 * with "map" in any case, leaving out "user_" files. For "Map 3.tmx" and "map7.tmx" the result
	 * is "Map 8". When there are no such maps the result is "Map 2", because the counter starts at
	 * 1.
	 */
	public static String nextMapName() {
		// list with a suffix filters by the ending ".tmx", so every name has the ".TMX" that
		// indexOf looks for below.
		final FileHandle[] mapFiles = Gdx.files.local("").list(".tmx");
		final ArrayList<String> mapsAsText = listFileNames(mapFiles, true);

		String str;
		int nextFile = 1;
		for (int i = 0; i < mapsAsText.size(); i++) {
			str = mapsAsText.get(i).toUpperCase();
			if (str.startsWith("MAP")) {
				// The text between "MAP" and ".TMX" is trimmed and parsed; for "MAP 3.TMX" that is
				// "3".
				String num = str.substring(3, str.indexOf(".TMX")).trim();
				int n = 0;
				try {
					n = Integer.parseInt(num);
				} catch (final NumberFormatException nfe) {
				}
				// A name whose number does not parse counts as 0, so it never raises the result.
				if (nextFile <= n) {
					nextFile = n;
				}
			}
		}
		return "Map " + (nextFile + 1);
	}

	/**
	 * The oid property comes from getKind here rather than from an index.
	 */
	private static String planeXml(final au.syvedor.traintracks2.trains.Train piece, final int id, final float mapHeight) {
		String m = "";

		m += "<object id=\"" + id + "\" name=\"" + piece.getLabel() +
				"\" x=\"" + (int) piece.getX() + "\" y=\"" + (int) (mapHeight - piece.getY()) + "\" width=\"0\" height=\"0\">";
		m += "<properties><property name=\"oid\" value=\"" + piece.getKind() + "\"/>";
		m += "<property name=\"rot\" value=\"" + (int) piece.getRotation() + "\"/>";
		m += "</properties>";
		return m += "</object>";
	}

	/**
	 * The object name comes from getLabel, which the road loader matches by prefix.
	 */
	private static String roadXml(final au.syvedor.traintracks2.track.TrackPiece piece, final int id, final float mapHeight) {
		String m = "";

		m += "<object id=\"" + id + "\" name=\"" + piece.getLabel() +
				"\" x=\"" + (int) piece.getX() + "\" y=\"" + (int) (mapHeight - piece.getY()) + "\" width=\"0\" height=\"0\">";
		m += "<properties><property name=\"oid\" value=\"" + piece.getId() + "\"/>";
		m += "<property name=\"rot\" value=\"" + (int) piece.getRotation() + "\"/>";
		m += "</properties>";
		return m += "</object>";
	}

	/**
	 * Returns the first road in list order whose containsPoint, called with false, accepts the
	 * position, or null; where pieces overlap, the earlier one wins.
	 */
	private static au.syvedor.traintracks2.track.TrackPiece findRoadAt(final ArrayList<au.syvedor.traintracks2.track.TrackPiece> roads, final Vector2 position) {
		for (final au.syvedor.traintracks2.track.TrackPiece road : roads) {
			if (road.containsPoint(position.x, position.y, false)) {
				return road;
			}
		}
		return null;
	}

	/**
	 * Rotates point in place about the origin by angle, given in radians, and rounds the result to
	 * whole numbers. (1,0) turned about (0,0) by π/2 becomes (0,1), since rounding removes the
	 * tiny cosine left over.
	 */
	public static void rotatePoint(final Vector2 point, final float originX, final float originY, final float angle) {
		final float newx = (float) Math.cos(angle) * (point.x - originX) - (float) Math.sin(angle) * (point.y - originY);
		final float newy = (point.x - originX) * (float) Math.sin(angle) + (point.y - originY) * (float) Math.cos(angle);
		point.x = (Math.round(newx + originX));
		point.y = (Math.round(newy + originY));
	}

	/**
	 * Runways save their getRoadId value as "oid".
	 */
	private static String runwayXml(final au.syvedor.traintracks2.track3.TrackPiece piece, final int id, final float mapHeight) {
		String m = "";

		m += "<object id=\"" + id + "\" name=\"" + piece.getType() +
				"\" x=\"" + (int) piece.getX() + "\" y=\"" + (int) (mapHeight - piece.getY()) + "\" width=\"0\" height=\"0\">";
		m += "<properties><property name=\"oid\" value=\"" + piece.getRoadId() + "\"/>";
		m += "<property name=\"rot\" value=\"" + (int) piece.getRotation() + "\"/>";
		m += "</properties>";
		return m += "</object>";
	}

	/**
	 * Returns the first runway that contains the position, or null.
	 */
	private static au.syvedor.traintracks2.track3.TrackPiece findRunwayAt(final Array<au.syvedor.traintracks2.track3.TrackPiece> roads, final Vector2 position) {
		for (final au.syvedor.traintracks2.track3.TrackPiece plane : roads) {
			if (plane.containsPoint(position.x, position.y)) {
				return plane;
			}
		}
		return null;
	}

	/**
	 * The shadow key must contain a colon. The parts before and after it are written as x and y
	 * exactly as they are, with no y flip. For the key "64:128" the object is written with x="64"
	 * and y="128". The object has no properties and is closed in place.
	 */
	private static String shadowXml(final String t, final int id) {
		final String[] o = t.split(":");
		return "<object id=\"" + id + "\" name=\"" + t +
				"\" x=\"" + o[0] + "\" y=\"" + o[1] + "\" width=\"0\" height=\"0\"/>";
	}

	/**
	 * Rail objects save the track id as "oid" and the rotation truncated to an int.
	 */
	private static String trackXml(final au.syvedor.traintracks2.track2.TrackPiece piece, final int id, final float mapHeight) {
		String newContent = "";

		newContent += "<object id=\"" + id + "\" name=\"" + piece.getLabel() +
				"\" x=\"" + (int) piece.getX() + "\" y=\"" + (int) (mapHeight - piece.getY()) + "\" width=\"0\" height=\"0\">";
		newContent += "<properties><property name=\"oid\" value=\"" + piece.getTrackId() + "\"/>";
		newContent += "<property name=\"rot\" value=\"" + (int) piece.getRotation() + "\"/>";
		final int type = piece.getType();
		// Only these six types also store "open", taken from isDirectional; it is the property
		// loadMapObjects reads back for the turnout kinds.
		if (type == 1 || type == 2 || type == 5 || type == 6 || type == 20 || type == 21) {
			newContent += "<property name=\"open\" value=\"" + (piece.isDirectional()) + "\"/>";
		}
		newContent += "</properties>";
		return newContent += "</object>";
	}

	/**
	 * Returns the first rail piece, skipping type 18, that contains the position and runs along
	 * the same axis as the entity; null when none does.
	 */
	private static au.syvedor.traintracks2.track2.TrackPiece findTrackAt(final ArrayList<au.syvedor.traintracks2.track2.TrackPiece> roads, final au.syvedor.traintracks2.entities.TrackPiece locomotive, final Vector2 position) {
		for (final au.syvedor.traintracks2.track2.TrackPiece road : roads) {
			if (road.getType() == 18) {
				continue;
			}
			if (road.containsPoint(position.x, position.y)) {
				// Both rotations are turned into absolute values and 180 is folded to 0. An entity
				// at 180 or -180 therefore matches a track at 0, and -90 matches 90. An entity at
				// -90 and a track at 270 do not match.
				float a = Math.abs(locomotive.getRotation());
				float b = Math.abs(road.getRotation());
				a = a == 180 ? 0 : a;
				b = b == 180 ? 0 : b;
				if (a == b) {
					return road;
				}
			}

		}
		return null;
	}

	/**
	 * Entities save getTrackName as the name and getTypeId as "oid".
	 */
	private static String trainXml(final au.syvedor.traintracks2.entities.TrackPiece piece, final int id, final float mapHeight) {
		String m = "";
		m += "<object id=\"" + id + "\" name=\"" + piece.getTrackName() +
				"\" x=\"" + (int) piece.getX() + "\" y=\"" + (int) (mapHeight - piece.getY()) + "\" width=\"0\" height=\"0\">";
		m += "<properties><property name=\"oid\" value=\"" + piece.getTypeId() + "\"/>";
		// The rotation is written without an int cast, so it keeps a float form such as "90.0",
		// which Float.parseFloat reads back.
		m += "<property name=\"rot\" value=\"" + piece.getRotation() + "\"/>";
		// prev and next are written as the linked pieces' type ids and only when a link exists;
		// the loader falls back to -1 when they are absent.
		if (piece.getPrev() != null) {
			m += "<property name=\"prev\" value=\"" + piece.getPrev().getTypeId() + "\"/>";
		}
		if (piece.getNext() != null) {
			m += "<property name=\"next\" value=\"" + piece.getNext().getTypeId() + "\"/>";
		}
		m += "</properties>";
		return m += "</object>";
	}

	/**
	 * Vegetation saves its piece name, index and rotation truncated to an int.
	 */
	private static String vegetationXml(final au.syvedor.traintracks2.piece.DraggablePiece piece, final int id, final float mapHeight) {
		String m = "";

		m += "<object id=\"" + id + "\" name=\"" + piece.getPieceName() +
				"\" x=\"" + (int) piece.getX() + "\" y=\"" + (int) (mapHeight - piece.getY()) + "\" width=\"0\" height=\"0\">";
		m += "<properties><property name=\"oid\" value=\"" + piece.getIndex() + "\"/>";
		m += "<property name=\"rot\" value=\"" + (int) piece.getRotation() + "\"/>";
		m += "</properties>";
		return m += "</object>";
	}

	/**
	 * Vehicles save getPieceType as the name and getTypeIndex as "oid".
	 */
	private static String vehicleXml(final au.syvedor.traintracks2.decor.TrackPiece piece, final int id, final float mapHeight) {
		String m = "";

		m += "<object id=\"" + id + "\" name=\"" + piece.getPieceType() +
				"\" x=\"" + (int) piece.getX() + "\" y=\"" + (int) (mapHeight - piece.getY()) + "\" width=\"0\" height=\"0\">";
		m += "<properties><property name=\"oid\" value=\"" + piece.getTypeIndex() + "\"/>";
		m += "<property name=\"rot\" value=\"" + (int) piece.getRotation() + "\"/>";
		// isSelected is stored as "static", the flag the vehicle loader uses to keep the vehicle
		// without connecting it to roads.
		m += "<property name=\"static\" value=\"" + piece.isSelected() + "\"/>";
		m += "</properties>";
		return m += "</object>";
	}

	/**
	 * Gzips the bytes in memory and returns them as Base64 text broken into lines; callers remove
	 * the line breaks.
	 */
	private static String gzipBase64Encode(final byte[] bytes) throws IOException {
		final ByteArrayOutputStream bais = new ByteArrayOutputStream();
		final GZIPOutputStream gzipOS = new GZIPOutputStream(bais);
		gzipOS.write(bytes);
		// Closing the gzip stream writes its trailer; the byte array is complete only after this
		// call.
		gzipOS.close();
		return Base64Coder.encodeLines(bais.toByteArray());
	}

	/**
	 * Reverses gzipBase64Encode for text: it decodes the Base64, gunzips the bytes and reads them
	 * with the default charset.
	 */
	private static String gzipBase64Decode(final String data) throws IOException {
		final byte[] bytes = Base64Coder.decode(data);
		final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		final GZIPInputStream gzipOS = new GZIPInputStream(bais);

		final BufferedReader br = new BufferedReader(new InputStreamReader(gzipOS));
		String line;
		final StringBuffer out = new StringBuffer();
		// readLine drops line terminators, so the lines are joined with nothing between them.
		while ((line = br.readLine()) != null) {
			out.append(line);
		}
		br.close();
		gzipOS.close();
		return out.toString();
	}

	/**
	 * Returns true only for types 3, 6 and 11.
	 */
	public static boolean isStopType(final int type) {
		if (type == 3 || type == 6 || type == 11) {
			return true;
		}
		return false;
	}

	/**
	 * Types 1, 2, 5, 6, 20 and 21 return the opposite of open. Types 8 to 13, 17 and 18 always
	 * return true, and every other type returns false. For example, type 5 with open true gives
	 * false, and type 9 gives true either way.
	 */
	public static boolean isOpenState(final int type, final boolean open) {
		if (type == 1 || type == 2 || type == 5 || type == 6) {
			return !open;
		}
		if (type == 17 || type == 18) {
			return true;
		}
		if (type == 20 || type == 21) {
			return !open;
		}
		switch (type) {
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Returns the squared distance without a square root; (0,0) to (3,4) gives 25. It orders
	 * points the same way distance does.
	 */
	public static float squaredDistance(final float x1, final float y1, final float x2, final float y2) {
		final float x1x2 = x1 - x2;
		final float y1y2 = y1 - y2;
		return ((x1x2 * x1x2) + (y1y2 * y1y2));
	}
}
