/*
 * Holds a two-layer tile map, "background" and "shadow", as a scene2d actor and draws it with an
 * orthogonal map renderer through the shared camera. A map is either loaded from a local .tmx file
 * or built blank by writing a temporary dummy_map.tmx and loading it back, and cols, rows and the
 * pixel size are then re-read from the background layer. Terrain is written to the background
 * layer by noise generation, cave carving or area fill. Shadow passes then compare neighbouring
 * cells and rewrite shadow ids through applyEdgeShadow, applyPairShadow, applyTileTransition and
 * chooseShadowTile. Revealed cells are kept in a map keyed by "x:y", which revealRegion,
 * hideUnseenInRegion and clearUnvisited read and write.
 */
package au.syvedor.traintracks2.sprites;

import au.syvedor.traintracks2.ui.CaveGenerator;
import au.syvedor.traintracks2.ui.IntBounds;
import au.syvedor.traintracks2.ui.Noise;
import au.syvedor.traintracks2.ui.ScreenConfig;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.assets.loaders.resolvers.LocalFileHandleResolver;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapRenderer;
import com.badlogic.gdx.maps.tiled.TiledMapTile;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer.Cell;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.badlogic.gdx.maps.tiled.renderers.OrthogonalTiledMapRenderer;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;

import java.util.HashMap;

public class TiledWorld extends Actor {
	/**
	 * Used both as the message code dispatched when a map file fails to load and as a shadow tile
	 * id that the shadow passes compare against and skip. Tile 27 is also the id written by every
	 * shadow reset in generate, fillArea, carveRoute, clearUnvisited and hideUnseenInRegion.
	 */
	private static final int UNSUPPORTED_MAP = 27;
	private TiledMap map;
	private TiledMapRenderer mapRenderer;
	private ShapeRenderer sr;
	/**
	 * Map width in tiles, read from the background layer after every load or rebuild.
	 */
	private int cols;
	private OrthographicCamera camera;
	private int rows;
	/**
	 * Map size in pixels at 32 pixels per tile. When both sizes are zero, as after the 0 by 0
	 * fallback map, the zoom methods return 1.
	 */
	private float pixelHeight;
	private float pixelWidth;
	private boolean showGrid;
	/**
	 * Last result of computeAndCacheZoom. clampCamera centres the camera instead of clamping it
	 * when the camera zoom equals this value exactly.
	 */
	private float cachedZoom;
	
	/**
	 * Takes the larger of the width and height ratios between map and screen and caps it at 0.5.
	 * For example, a 100 by 50 tile map is 3200 by 1600 pixels; on an 800 by 600 screen the ratios
	 * are 4 and about 2.67, so 4 is chosen and then capped to 0.5.
	 */
	public float computeZoom() {
	if (pixelWidth == 0 && pixelHeight == 0) return 1f;
	float zoom = Math.max(pixelWidth / ScreenConfig.screenWidth, pixelHeight / ScreenConfig.screenHeight) ;
	if (zoom > 0.5f) zoom = 0.5f;
	return zoom;
	}
	
	/**
	 * Uses the same ratio as computeZoom, but here 0.5 is a floor rather than a cap: any ratio
	 * that is not above 0.5 becomes 0.5. With the 3200 by 1600 map on an 800 by 600 screen the
	 * result stays 4. The value is stored only on this path, not on the early return of 1.
	 */
	public float computeAndCacheZoom() {
	if (pixelWidth == 0 && pixelHeight == 0) return 1f;
	float zoom = Math.max(pixelWidth / ScreenConfig.screenWidth, pixelHeight / ScreenConfig.screenHeight) ;
	if (!(zoom > 0.5f)) {
	zoom = 0.5f;
	}
	this.cachedZoom = zoom;
	return zoom;
	}
	
	public void clampCamera() {
	// The comparison is exact float equality, so any other zoom, however close, takes the clamping
	// branch.
	if (this.camera.zoom == cachedZoom) {
	this.camera.position.x = pixelWidth * 0.5f;
	this.camera.position.y = pixelHeight * 0.5f;
	} else {
	// Half the visible area in world units. The camera centre is kept between this half-extent and
	// the map size minus it, so the view does not run past the map edge. When the view is wider
	// than the map, minX exceeds maxX and the outer min returns maxX.
	float halfScreenWidthWorld = this.camera.viewportWidth * 0.5f * this.camera.zoom;
	float maxX = pixelWidth - halfScreenWidthWorld;
	float minX = halfScreenWidthWorld;
	float halfScreenHeightWorld = this.camera.viewportHeight * 0.5f * this.camera.zoom;
	float maxY = pixelHeight - halfScreenHeightWorld;
	float minY = halfScreenHeightWorld;
	this.camera.position.set(Math.min(maxX, Math.max(this.camera.position.x, minX)), Math.min(maxY, Math.max(this.camera.position.y, minY)), 0);
	}
		
	// Recomputes the camera matrices after the move so that the next render uses the new position.
	this.camera.update();
	}
	
	/**
	 * Loads mapName.tmx from local storage when a name is given, and otherwise builds a blank cols
	 * by rows map. When a file is loaded, cols and rows are ignored, because the size is read back
	 * from the background layer. The camera is clamped once at the end.
	 */
	public TiledWorld(OrthographicCamera camera, String mapName, int cols, int rows, boolean showGrid) {
		this.showGrid = showGrid;
	this.camera = camera;
	sr = new ShapeRenderer();
	
	if (mapName.length() > 0) {
	try {
	this.map = new TmxMapLoader(new LocalFileHandleResolver()).load(mapName + ".tmx");
	} catch(Exception ex) {
	// fall back to an empty map
	map = mapFromValues(0,0);
	// mapFromValues leaves its temporary file on disk after loading it, so the file is deleted
	// after each call.
	Gdx.files.local("dummy_map.tmx").delete();
	MessageManager.getInstance().dispatchMessage(UNSUPPORTED_MAP, "Unsupported map. Please load maps created by TrainTracks IIR.");
	}
	} else {
	map = mapFromValues(cols, rows);
	Gdx.files.local("dummy_map.tmx").delete();
	}
	
	mapRenderer = new OrthogonalTiledMapRenderer(map);
	// Every later loop and bound depends on a TiledMapTileLayer named "background" being present
	// in the map.
	this.cols = ((TiledMapTileLayer)map.getLayers().get("background")).getWidth();
	this.rows = ((TiledMapTileLayer)map.getLayers().get("background")).getHeight();
	pixelWidth = this.cols * 32f;
	pixelHeight = this.rows * 32f;
	
	clampCamera();
	}
	
	/**
	 * Compares two neighbouring background tiles and, only when their ids differ, marks one of the
	 * two matching shadow cells: shadowTile1 goes on the second cell and shadowTile2 on the first.
	 * yDir selects the pair 13 and 11 instead of 12 and 10. For example, tile 9 next to tile 1
	 * marks the second cell with shadowTile1, while tile 1 next to any different id marks the
	 * first cell. In cases 2 to 6 and 8, a neighbour that passes isTrackTile leaves both cells
	 * unchanged.
	 */
	private void applyEdgeShadow(TiledMapTile tile, TiledMapTile tile2, Cell activeCell, Cell cell2, boolean yDir) {
	int shadowTile1;
	int shadowTile2;
	
	if (!yDir) {
	shadowTile1 = 12;
	shadowTile2 = 10;
	} else {
	shadowTile1 = 13;
	shadowTile2 = 11;
	}
	
	// smooth them out
	if (tile.getId() != tile2.getId()) {
	// Ids with no case here, such as 61 and 62, leave both shadow cells untouched.
	switch(tile.getId()) {
	case 2:
	case 3:
	case 4:
	case 5:
	case 6:
	if (tile2.getId() == 1) {
	applyTileTransition(cell2, shadowTile1);
	} else if (!isTrackTile(tile2.getId())) {
	applyTileTransition(activeCell, shadowTile2);
	}
	break;
	case 1:
	applyTileTransition(activeCell, shadowTile2);
	break;
	case 9:
		if (isTrackTile(tile2.getId())) {
		applyTileTransition(cell2, shadowTile1);
		} else if (tile2.getId() == 1) {
		applyTileTransition(cell2, shadowTile1);
		} else {
		applyTileTransition(activeCell, shadowTile2);
		}
		break;
	case 31:
		if (isTrackTile(tile2.getId()) || tile2.getId() == 9 || tile2.getId() == 46) {
		applyTileTransition(cell2, shadowTile1);
		} else if (tile2.getId() == 1) {
		applyTileTransition(cell2, shadowTile1);
		} else {
		applyTileTransition(activeCell, shadowTile2);
		}
		break;
		
	case 46:
		if (isTrackTile(tile2.getId()) || tile2.getId() == 9) {
		applyTileTransition(cell2, shadowTile1);
		} else if (tile2.getId() == 1) {
		applyTileTransition(cell2, shadowTile1);
		} else {
		applyTileTransition(activeCell, shadowTile2);
		}
		break;
	case 8:
		if (tile2.getId() == 1) {
		applyTileTransition(cell2, shadowTile1);
		} else if (!isTrackTile(tile2.getId())) {
		applyTileTransition(activeCell, shadowTile2);
		}
		break;
	}
	}
	
	
	}
	
	/**
	 * Shadow-only counterpart of applyEdgeShadow used when revealing. It marks an edge only where
	 * exactly one of the two shadow cells holds tile 27: it puts shadowTile1 on the second cell
	 * when the first is 27, or shadowTile2 on the first cell when the second is 27.
	 */
	private void applyPairShadow(Cell cell0, Cell cell1, boolean yDir) {
	int shadowTile1;
	int shadowTile2;
	if (!yDir) {
	shadowTile1 = 12;
	shadowTile2 = 10;
	} else {
	shadowTile1 = 13;
	shadowTile2 = 11;
	}
	if (cell0.getTile().getId() == UNSUPPORTED_MAP && cell1.getTile().getId() != UNSUPPORTED_MAP) {
	applyTileTransition(cell1, shadowTile1);
	} else if (cell0.getTile().getId() != UNSUPPORTED_MAP && cell1.getTile().getId() == UNSUPPORTED_MAP) { 
	applyTileTransition(cell0, shadowTile2);
	}
	}
		
	private void refreshShadows() {
	refreshShadowRegion(0, 0, cols, rows);
	}
	
	/**
	 * Rebuilds shadows in a half-open region: minX and minY are inclusive, maxX and maxY
	 * exclusive. First, edges between differing background neighbours are marked along x with yDir
	 * true, then along y with yDir false. Four merge passes then run chooseShadowTile against left
	 * and right neighbours, alternating rightward and leftward scans. Each merge pass reads ids
	 * written by the steps before it, so changing the order changes the result.
	 */
	private void refreshShadowRegion(int minX, int minY, int maxX, int maxY) {
	
	for (int y = minY; y < maxY; y++) {
	// x runs from minX+1 to maxX-2, so x-1 and x+1 stay inside the region. The region's first and
	// last columns are only reached as neighbours.
	for (int x = minX + 1; x < maxX - 1; x++) {
	TiledMapTile tile00 = getCell2(x,y,"background").getTile();
	TiledMapTile tile01 = getCell2(x+1,y,"background").getTile();
	Cell cell00 = getCell2(x,y,"shadow");
	Cell cell01 = getCell2(x+1,y,"shadow");
	
	applyEdgeShadow(tile00, tile01, cell00, cell01, true);
	applyEdgeShadow(getCell2(x-1,y,"background").getTile(), tile00, getCell2(x-1,y,"shadow"), cell00, true);
	}
	}
	
	for (int x = minX; x < maxX; x++) {
	// The same inset applies along y, so y-1 and y+1 stay within minY and maxY-1.
	for (int y = minY + 1; y < maxY - 1; y++) {
	TiledMapTile tile00 = getCell2(x,y,"background").getTile();
	TiledMapTile tile10 = getCell2(x,y+1,"background").getTile();
	Cell cell00 = getCell2(x,y,"shadow");
	Cell cell10 = getCell2(x,y+1,"shadow");
	
	
	applyEdgeShadow(tile00, tile10, cell00, cell10, false);
	applyEdgeShadow(getCell2(x,y-1,"background").getTile(), tile00, getCell2(x,y-1,"shadow"), cell00, false);
	}
	}
	
	
	for (int y = minY ; y < maxY; y++) {
	for (int x = minX; x < maxX - 1; x++) {
	Cell cell00 = getCell2(x,y,"shadow");
	Cell cell01 = getCell2(x+1,y,"shadow");
	// A right neighbour still at the blank id 27 is skipped, so it never changes this cell.
	if (cell01.getTile().getId() == UNSUPPORTED_MAP) continue;

	chooseShadowTile(cell00, cell01.getTile().getId(), true);
	}
	}
	
	for (int y = minY; y < maxY; y++) {
	// Repeats the merge scanning right to left, with each cell compared to its left neighbour and
	// yDir false.
	for (int x = maxX - 1; x > minX; x--) {
	Cell cell00 = getCell2(x,y,"shadow");
	Cell cell01 = getCell2(x-1,y,"shadow");
	if (cell01.getTile().getId() == UNSUPPORTED_MAP) continue;

	chooseShadowTile(cell00, cell01.getTile().getId(), false);
	} 
	}
	
	for (int y = minY ; y < maxY; y++) {
	for (int x = minX; x < maxX - 1; x++) {
	Cell cell00 = getCell2(x,y,"shadow");
	Cell cell10 = getCell2(x+1,y,"shadow");
	// These last two passes also skip cells that are themselves 27, so only cells that already
	// carry an edge are refined against their updated neighbours.
	if (cell00.getTile().getId() == UNSUPPORTED_MAP) continue;
	if (cell10.getTile().getId() == UNSUPPORTED_MAP) continue;

	chooseShadowTile(cell00, cell10.getTile().getId(), true);
	}
	}
	for (int y = minY; y < maxY; y++) {
	// This pass stops above minX+1, one cell earlier than the first leftward pass.
	for (int x = maxX - 1; x > minX + 1; x--) {
	Cell cell00 = getCell2(x,y,"shadow");
	Cell cell10 = getCell2(x-1,y,"shadow");
	if (cell00.getTile().getId() == UNSUPPORTED_MAP) continue;
	if (cell10.getTile().getId() == UNSUPPORTED_MAP) continue;

	
	chooseShadowTile(cell00, cell10.getTile().getId(), false);
	} 
	}

		
	}
	
	/**
	 * Variant of refreshShadowRegion for revealed areas. Its bounds are inclusive at both ends,
	 * and the edge step compares shadow cells through applyPairShadow instead of background tiles.
	 * Neighbour lookups are guarded by the map size, not the region size, so cells one step
	 * outside the region can be marked too. The same four merge passes follow in the same order.
	 */
	private void refreshShadowRegionInclusive(int minX, int minY, int maxX, int maxY) {
	
	for (int y = minY; y <= maxY; y++) {
	for (int x = minX; x <= maxX; x++) {
	Cell cell00 = getCell2(x,y,"shadow");
	// The checks x+1 < cols and x-1 >= 0 keep neighbour lookups inside the map, because this loop
	// includes the region's last column.
	if (x + 1 < cols) {
	Cell cell01 = getCell2(x+1,y,"shadow");
	
	applyPairShadow(cell00, cell01, true);
	}
	if (x - 1>= 0) {
	applyPairShadow(getCell2(x-1,y,"shadow"), cell00, true);
	}
	}
	}
	for (int x = minX; x <= maxX; x++) {
	for (int y = minY; y <= maxY; y++) {
	Cell cell00 = getCell2(x,y,"shadow");
	if (y + 1 < rows) {
	Cell cell10 = getCell2(x,y+1,"shadow");
	applyPairShadow(cell00, cell10, false);
	}
	if (y - 1>= 0) {
	applyPairShadow(getCell2(x,y - 1,"shadow"), cell00, false);
	}
	}
	}
	
	for (int y = minY ; y <= maxY; y++) {
	for (int x = minX; x < maxX; x++) {
	Cell cell00 = getCell2(x,y,"shadow");
	Cell cell01 = getCell2(x+1,y,"shadow");
	if (cell01.getTile().getId() == UNSUPPORTED_MAP) continue;

	chooseShadowTile(cell00, cell01.getTile().getId(), true);
	}
	}
	
	for (int y = minY; y <= maxY; y++) {
	for (int x = maxX; x > minX; x--) {
	Cell cell00 = getCell2(x,y,"shadow");
	Cell cell01 = getCell2(x-1,y,"shadow");
	if (cell01.getTile().getId() == UNSUPPORTED_MAP) continue;

	chooseShadowTile(cell00, cell01.getTile().getId(), false);
	} 
	}
	
	for (int y = minY ; y <= maxY; y++) {
	for (int x = minX; x < maxX; x++) {
	Cell cell00 = getCell2(x,y,"shadow");
	Cell cell10 = getCell2(x+1,y,"shadow");
	if (cell00.getTile().getId() == UNSUPPORTED_MAP) continue;
	if (cell10.getTile().getId() == UNSUPPORTED_MAP) continue;

	chooseShadowTile(cell00, cell10.getTile().getId(), true);
	}
	}
	for (int y = minY; y <= maxY; y++) {
	for (int x = maxX - 1; x >= minX + 1; x--) {
	Cell cell00 = getCell2(x,y,"shadow");
	Cell cell10 = getCell2(x-1,y,"shadow");
	if (cell00.getTile().getId() == UNSUPPORTED_MAP) continue;
	if (cell10.getTile().getId() == UNSUPPORTED_MAP) continue;

	
	chooseShadowTile(cell00, cell10.getTile().getId(), false);
	} 
	}


	}
	
	/**
	 * Turns isolated tiles into their surroundings. Each interior cell holding id1 that has at
	 * least seven id2 tiles among its eight neighbours becomes replaceId. The centre cell is read
	 * from layer 0 and its neighbours from "background", which is layer 0 in maps built by
	 * mapFromValues. Writes happen in place, so a replaced cell counts as replaceId for cells
	 * scanned after it. For example, smoothTiles(2, 1, 1) turns a tile 2 with seven tile 1
	 * neighbours and one tile 9 neighbour into tile 1.
	 */
	private void smoothTiles(int id1, int id2, int replaceId) {
	// These locals hide the fields and are one less than the layer size. As exclusive loop bounds,
	// they keep x+1 and y+1 inside the layer and skip the border.
	int cols = ((TiledMapTileLayer)map.getLayers().get(0)).getWidth() - 1;
	int rows = ((TiledMapTileLayer)map.getLayers().get(0)).getHeight() - 1;
	
	for (int x = 1; x < cols; x++) {
	for (int y = 1; y < rows; y++) {
	Cell cell00 = ((TiledMapTileLayer)map.getLayers().get(0)).getCell(x, y);
	if (cell00 == null) continue;
	if (cell00.getTile().getId() != id1) continue;
	int tile_1_1Id = ((TiledMapTileLayer)map.getLayers().get("background")).getCell(x-1,y-1).getTile().getId();
	int tile_01Id = ((TiledMapTileLayer)map.getLayers().get("background")).getCell(x+0,y-1).getTile().getId();
	int tile1_1Id = ((TiledMapTileLayer)map.getLayers().get("background")).getCell(x+1,y-1).getTile().getId();
	
	int tile_10Id = ((TiledMapTileLayer)map.getLayers().get("background")).getCell(x-1,y).getTile().getId();
	int tile10Id = ((TiledMapTileLayer)map.getLayers().get("background")).getCell(x+1,y).getTile().getId();
	
	int tile_1_2Id = ((TiledMapTileLayer)map.getLayers().get("background")).getCell(x+-1,y+1).getTile().getId();
	int tile01Id = ((TiledMapTileLayer)map.getLayers().get("background")).getCell(x,y+1).getTile().getId();
	int tile11Id = ((TiledMapTileLayer)map.getLayers().get("background")).getCell(x+1,y+1).getTile().getId();
	
	int surroundingMatch = 
	(tile_1_1Id == id2? 1 : 0) +
	(tile_01Id == id2? 1 : 0) +
	(tile1_1Id == id2? 1 : 0) +
	(tile_10Id == id2? 1 : 0) +
	(tile10Id == id2? 1 : 0) +
	(tile_1_2Id == id2? 1 : 0) +
	(tile01Id == id2? 1 : 0) +
	(tile11Id == id2? 1 : 0);
	// The threshold of seven lets one differing neighbour through, so a lone tile is still
	// replaced when one neighbour is something else.
	if (surroundingMatch >= 7) {
	cell00.setTile(map.getTileSets().getTile(replaceId));
	}
	
	}
	}
	}
	
	/**
	 * Fills a TMX template with a 32-pixel tileset and two layers, using background data from
	 * encodeBlankTiles(cols, rows, 2) and shadow data from encodeBlankTiles(cols, rows, 27). It
	 * writes the result to local dummy_map.tmx and loads that file back with TmxMapLoader. The
	 * file is left on disk, so each caller deletes it afterwards. The tileset image is resolved
	 * relative to that file in local storage.
	 */
	private TiledMap mapFromValues(int cols, int rows) {
	String mapContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"	+
	"<map version=\"1.0\" orientation=\"orthogonal\" renderorder=\"right-down\" width=\"%COL%\" height=\"%ROW%\" tilewidth=\"32\" tileheight=\"32\" nextobjectid=\"1\">"	+
	"<tileset firstgid=\"1\" name=\"map32x32\" tilewidth=\"32\" tileheight=\"32\" spacing=\"3\" margin=\"2\">"	+
	"<image source=\"map32x32.png\" width=\"281\" height=\"141\"/>"  +
	"</tileset>" +
	"<layer name=\"background\" width=\"%COL%\" height=\"%ROW%\">" +
	"<data encoding=\"base64\" compression=\"gzip\">" +
	TmxMapIo.encodeBlankTiles(cols, rows, 2) +
	"</data>" +
	"</layer>" +
	"<layer name=\"shadow\" width=\"%COL%\" height=\"%ROW%\">" +
	"<data encoding=\"base64\" compression=\"gzip\">" +
		TmxMapIo.encodeBlankTiles(cols, rows, 27) +
		"</data>" +
		"</layer>" +
	"</map>";
	// replaceAll substitutes every occurrence of the placeholders, in both the map header and the
	// layer headers.
	mapContent = mapContent.replaceAll("%COL%", "" + cols).replaceAll("%ROW%", ""+rows);
	// Passing false overwrites any earlier dummy file instead of appending to it.
	Gdx.files.local("dummy_map.tmx").writeBytes(mapContent.getBytes(), false);
	
	TiledMap map = new TmxMapLoader(new LocalFileHandleResolver()).load("dummy_map.tmx");
	return map;
	}
	
	/**
	 * Releases the current map and the ShapeRenderer used for the grid.
	 */
	public void dispose() {
	this.map.dispose();
	if (this.sr != null) {
	this.sr.dispose();
	}
	}
	
	/**
	 * The shadow edge logic in applyEdgeShadow and the 46 spreading in carveRoute test neighbours
	 * against this list of ids.
	 */
	private boolean isTrackTile(int id) {
	return id == 2 || id == 4 || id == 3 || id == 5 || id == 6 || id == 8 || id == 61 || id == 62;	
	}
	
	/**
	 * Draws grey lines every 32 pixels over the actor's pixel width and height, using the batch's
	 * projection. It is called from draw between batch.end and batch.begin, because a
	 * ShapeRenderer and a Batch cannot both be drawing at once.
	 */
	private void drawGrid(Batch batch) {
	sr.setProjectionMatrix(batch.getProjectionMatrix());
	sr.begin(ShapeType.Line);
	sr.setColor(Color.GRAY);
	float height = getHeight();
	float width = getWidth();
	for(int y = 0; y < height; y += 32) {
	sr.line(getX(),getY() + y, width, getY() + y);
	}
	sr.setColor(Color.GRAY);
	for(int x = 0; x < width; x += 32) {
	sr.line(getX() + x,getY(), getX() + x, height);
	}
	sr.end();
	}
	
	/**
	 * Merges a shadow cell with one neighbour's shadow id, which arrives as horizontalOffset. A
	 * switch on the cell's own id and then on that id picks a replacement, and -1 means no change.
	 * The callers pass yDir true for right-hand neighbours and false for left-hand ones, and many
	 * entries apply for only one of the two. For example, a cell at 27 or 30 next to 10 becomes 25
	 * with yDir true or 24 with yDir false.
	 */
	private void chooseShadowTile(Cell cell, int horizontalOffset, boolean yDir) {
	int activeTile = cell.getTile().getId();
	int newTile = -1; //invalid
	
	switch (activeTile) {
		case 10:
			switch(horizontalOffset) {
				case 12:
				case 15:
				case 19:
				case 39:
					newTile = yDir ? 38 : -1;
					break;
				case 16:
				case 21:
				case 24:
				case 45:
				case 53:
					newTile = yDir ? -1 : 49;
					break;
				case 25:
					newTile = yDir ? 35 : -1;
					break;
				case 28:
					newTile = yDir ? 38 : 49;
					break;
			} 
			break;
		case 11:
			switch(horizontalOffset) {
				case 12:
				case 16:
					newTile = yDir ? -1 : 42;
					break;
				case 10:
				case 17:
					newTile = yDir ? -1 : 52;
					break;
				case 21:
				case 28:
					newTile = yDir ? -1 : 48;
					break;
			}
			break;
		case 12:
			switch(horizontalOffset) {
				case 10:
				case 14:
				case 19:
					newTile = yDir ? 53 : -1;
					break;
				case 21:
				case 38:
				case 40:
				case 42:
					newTile = yDir ? -1 : 39;
					break;
				case 28:
					newTile = yDir ? 53 : 39;
					break;
			}
			break;
		case 13:
			switch(horizontalOffset) {
				case 10:
				case 14:
					newTile = yDir ? 41 : -1;
					break;
				case 12:
				case 15:
					newTile = yDir ? 50 : -1;
					break;
				case 19:
				case 28:
					newTile = yDir ? 54 : -1;
					break;
				case 21:
					newTile = yDir ? -1 : 39;
					break;
			}
			break;
		case 14:
			switch(horizontalOffset) {
				case 12:
				case 21:
				case 28:
				case 45:
				case 47:
				case 53:
					newTile = yDir ? -1 : 43;
					break;
			}
			break;
		case 15:
			switch(horizontalOffset) {
				case 10:
				case 21:
				case 28:
				case 38:
				case 40:
				case 48:
					newTile = yDir ? -1 : 44;
					break;
			}
			break;
		case 16:
			switch(horizontalOffset) {
				case 10:
				case 14:
				case 19:
				case 28:
				case 38:
					newTile = yDir ? 45 : -1;
					break;
			}
			break;
		case 17:
			switch(horizontalOffset) {
				case 12:
				case 15:
				case 19:
				case 28:
					newTile = yDir ? 40 : -1;
					break;
			}
			break;
		case 25:
			switch(horizontalOffset) {
				case 10:
				case 17:
					newTile = yDir ? -1 : 35;
					break;
				case 12:
				case 16:
					newTile = yDir ? -1 : 33;
					break;
				case 28:
				case 21:
					newTile = yDir ? -1 : 55;
					break;
			}
			break;
		case 26:
			switch (horizontalOffset) {
				case 12:
				case 16:
					newTile = yDir ? -1 : 34;
					break;
				case 17:
				case 10:
					newTile = yDir ? -1 : 32;
					break;
				case 28:
				case 21:
					newTile = yDir ? -1 : 60;
					break;
			}
			break;
		case 30:
		case 27:
			switch(horizontalOffset) {
				case 10:
					newTile = yDir ? 25 : 24;
					break;
				case 12:
					newTile = yDir ? 26 : 23;
					break;
				case 14:
					newTile = yDir ? 25 : -1;
					break;
				case 15:
					newTile = yDir ? 26 : -1;
					break;
				case 16:
					newTile = yDir ? -1 : 23;
					break;
				case 17:
					newTile = yDir ? -1 : 24;
					break;
				case 19:
					newTile = yDir ? 36 : -1;
					break;
				case 21:
					newTile = yDir ? -1 : 37;
					break;
				case 28:
					newTile = yDir ? 36 : 37;
					break;
			}
			break;
		case 36:
			switch(horizontalOffset) {
				case 12:
				case 16:
					newTile = yDir ? -1 : 47;
					break;
				case 21:
				case 28:
					newTile = yDir ? -1 : 58;
					break;
				case 17:
				case 10:
					newTile = yDir ? -1 : 59;
					break;
			}
			break;
		case 38:
			switch(horizontalOffset) {
				case 21:
				case 28:
				case 45:
					newTile = yDir ? -1 : 51;
					break;
			}
			break;
		case 53:
			switch(horizontalOffset) {
				case 21:
				case 28:
				case 51:
					newTile = yDir ? -1 : 56;
					break;
				case 37:
					newTile = yDir ? -1 : 51;
					break;
			}
			break;
	}
	
	if (newTile != -1) {
	cell.setTile(map.getTileSets().getTile(newTile));
	}
	}
	/**
	 * Combines a shadow cell's current id with an incoming edge id. Ids 27 and 30 are replaced
	 * outright, and ids 10 to 18, 20 and 29 combine with the edge through fixed pairs. Ids 19, 21,
	 * 22, 28 and any unlisted id keep their value. For example, 10 with 12 gives 28, and 12 with
	 * 10 also gives 28, so for that pair the order in which edges arrive does not matter.
	 */
	private void applyTileTransition(Cell cell, int id) {
	int originalId = cell.getTile().getId();
	int newId = originalId;
	
	switch (originalId) {
		case 27:
		case 30:
			newId = id;
			break;
		case 10:
			switch(id) {
				case 11:
					newId = 14;
					break;
				case 12:
					newId = 28;
					break;
				case 13:
					newId = 17;
					break;
			}
			break;
		case 11:
			switch(id) {
				case 10:
					newId = 14;
					break;
				case 11:
					newId = 11;
					break;
				case 12:
					newId = 15;
					break;
				case 13:
					newId = 29;
					break;
			}
			break;
		case 12:
			switch(id) {
				case 10:
					newId = 28;
					break;
				case 11:
					newId = 15;
					break;
				case 13:
					newId = 16;
					break;
			}
			break;
		case 13:
			switch(id) {
				case 10:
					newId = 17;
					break;
				case 11:
					newId = 29;
					break;
				case 12:
					newId = 16;
					break;
				case 13:
					newId = 13;
					break;
			}
			break;
		case 14:
			switch(id) {
				case 12:
					newId = 19;
					break;
				case 13:
					newId = 18;
					break;
			}
			break;
		case 15:
			switch(id) {
				case 13:
					newId = 20;
					break;
				case 10:
					newId = 19;
					break;
			}
			break;
		case 16:
			switch(id) {
				case 10:
					newId = 21;
					break;
				case 11:
					newId = 20;
					break;
			}
			break;
		case 17:
			switch(id) {
				case 11:
					newId = 18;
					break;
				case 12:
					newId = 21;
					break;
			}
			break;
		case 18:
			switch(id) {
				case 13:
					newId = 22;
					break;
			}
			break;
		case 19:
		case 21:
		case 22:
		case 28:
			
			break;
		case 20:
			switch(id) {
				case 10:
					newId = 22;
					break;
			}
			break;
		case 29:
			switch(id) {
				case 10:
					newId = 18;
					break;
				case 12:
					newId = 20;
					break;
			}
			break;
		default:
			newId = cell.getTile().getId();
	}
	
	Cell cell_ = cell;
	// The tile is set even when the id is unchanged, which looks it up again from the tilesets.
	cell_.setTile(map.getTileSets().getTile(newId));
	}
	
	/**
	 * Fills the map from Noise.octaveNoise(cols, rows, 6), indexed [x][y]. Every shadow cell is
	 * reset to 27, and each background cell starts at 1 and is then moved into a band by its noise
	 * value. Four smoothTiles passes then run, and the full shadow pass comes last so that it sees
	 * the final terrain. Any exception is logged, and the map stays as far as it got.
	 */
	public void generate(float plainsVarianceHigh, float plainsVarianceLow) {
	try {
	float[][] noise = Noise.octaveNoise(cols, rows, 6);
	
	for (int x = 0; x < cols; x++) {
	for (int y = 0; y < rows; y++) {
	float cell = noise[x][y];
	Cell cell1 = ((TiledMapTileLayer)map.getLayers().get("background")).getCell(x, y);
	Cell shadowCell = ((TiledMapTileLayer)map.getLayers().get("shadow")).getCell(x, y);
	if (shadowCell != null) {
	shadowCell.setTile(map.getTileSets().getTile(27));
	}
	if (cell1 != null) {
	cell1.setTile(map.getTileSets().getTile(1));
	// With low meaning plainsVarianceLow: values from plainsVarianceHigh up to low give 2, above
	// low up to low+0.07 give 9, from there below low+0.14 give 46, and from low+0.14 up give 31.
	// Anything else stays 1. For example, with high 0.3 and low 0.5, noise 0.55 gives 9 and 0.62
	// gives 46.
	if (cell >= plainsVarianceHigh && cell <= plainsVarianceLow) {
	cell1.setTile(map.getTileSets().getTile(2));
	} else if (cell > plainsVarianceLow && cell <= plainsVarianceLow + 0.07f) {
	cell1.setTile(map.getTileSets().getTile(9));
	} else if (cell >= plainsVarianceLow + 0.07f && cell < plainsVarianceLow + 0.14f) {
	cell1.setTile(map.getTileSets().getTile(46));
	} else if (cell >= plainsVarianceLow + 0.14f) {
	cell1.setTile(map.getTileSets().getTile(31));
	}
	}
	
	}
	}

	// The order matters, because each pass reads what the earlier ones wrote: stray 2s among 1s go
	// first, then stray 1s among 2s, then 9 and 2 against each other.
	smoothTiles(2, 1, 1);
	smoothTiles(1, 2, 2);
	smoothTiles(9, 2, 2);
	smoothTiles(2, 9, 9);
	refreshShadows();
	} catch (Exception ex) {
	Gdx.app.error("TrainTracks2", "Failed to build world, " + ex);
	}
	
	}
	
	/**
	 * The stage batch is ended while the map renderer and the grid draw, and restarted before
	 * returning, so the caller's batch is active again afterwards.
	 */
	@Override
	public void draw(Batch batch, float parentAlpha) {
	super.draw(batch, parentAlpha);
	batch.end();
	mapRenderer.setView(this.camera);
	mapRenderer.render();
	if (showGrid) drawGrid(batch);
	
	batch.begin();
	}
	
	/**
	 * Takes pixel coordinates and divides them by 32, so 70,40 writes cell 2,1. The int cast
	 * truncates toward zero, so small negative positions land in cell 0. A cell outside the layer
	 * comes back null and is ignored.
	 */
	public void setTileAt(float x, float y, String layer, int id) {
	Cell cell1 = getCell2((int)(x / 32), (int)(y / 32), layer);
	if (cell1 != null) {
	cell1.setTile(map.getTileSets().getTile(id));
	}
	}
	
	/**
	 * Accepts a rectangle only if every edge lies within 0 and the map's pixel size, with the
	 * border itself included. On a 10 by 10 tile map, a rectangle from x 300 to 330 fails because
	 * 330 exceeds 320.
	 */
	public boolean isRectInBounds(Rectangle rect) {
	float left = rect.getX();
	float bottom = rect.getY();
	float right = rect.getX() + rect.getWidth();
	float top = rect.getY() + rect.getHeight();
	if (left < 0 || bottom < 0 || top < 0 || right < 0) return false;
	if (left > pixelWidth || right > pixelWidth) return false;
	if (top > pixelHeight || bottom > pixelHeight) return false;
	return true;
	
	}
	
	/**
	 * Reports the map's pixel size as the actor size, which drawGrid reads.
	 */
	@Override
	public float getHeight() {
	return pixelHeight;
	}
	
	public int getRows() {
	return rows;
	}
	
	@Override
	public float getWidth() {
	return pixelWidth;
	}
	
	/**
	 * Converts two pixel corners into a tile rectangle and returns without changes if either side
	 * is under 2 tiles. A CaveGenerator grid of that size is laid over the rectangle, and every
	 * false cell becomes background 9 with shadow 27. Two follow-up passes turn some cells into 46
	 * and then some into 31. Finally, shadows are rebuilt over the rectangle widened by one tile.
	 */
	public void carveRoute(Vector2 lower, Vector2 higher) {
	int x = (int)(lower.x / 32);
	int y = (int)(lower.y / 32);
	int cols = (int)((higher.x - lower.x) / 32);
	int rows = (int)((higher.y - lower.y) / 32);
	// For example, lower (320,320) and higher (160,480) give x 10 and cols -5, so x becomes 5 and
	// cols becomes 5.
	if (cols < 0) {
	x += cols;
	cols = Math.abs(cols);
	}
	if (rows < 0) {
	y += rows;
	rows = Math.abs(rows);
	}
	if (cols < 2 || rows < 2) return;
	int birth = 3;
	float chance = 0.2f;
	// The test is per side, so a 21 by 3 area already uses the larger-area settings.
	if (cols > 20 || rows > 20) {
	birth = 2;
	chance = 0.4f;
	}
	CaveGenerator gen = new CaveGenerator(cols, rows, birth, chance);
	boolean[][] map = gen.generate();
	for (int i = 0; i < map.length; i++) {
	for (int j = 0; j < map[i].length; j++) {
	boolean val = map[i][j];
	if (val) continue;
	int cellX = x + i;
	int cellY = y + j;
	// Generated cells that fall past the layer edge are skipped, because the rectangle may run
	// beyond the map.
	if (cellX > ((TiledMapTileLayer)this.map.getLayers().get(0)).getWidth() - 1 || cellY > ((TiledMapTileLayer)this.map.getLayers().get(0)).getHeight() - 1)  continue;
	if (cellX < 0 || cellY < 0) continue;
	Cell cell = getCell2(cellX, cellY, "background");
	Cell shadow = getCell2(cellX, cellY, "shadow");
	
	cell.setTile(this.map.getTileSets().getTile(9));
	shadow.setTile(this.map.getTileSets().getTile(27));
	}
	}
	for (int i = 0; i < map.length; i++) {
	for (int j = 0; j < map[i].length; j++) {
	int cellX = x + i;
	int cellY = y + j;
	Cell cell = getCell2(cellX, cellY, "background");
	
	if (cell == null) continue;
	// This pass writes in place while i moves right, so a cell just turned to 46 becomes a source
	// when its own column is reached, spreading 46 along the row.
	if (cell.getTile().getId() != 9 && cell.getTile().getId() != 46) continue;
	Cell cellRight = getCell2(cellX + 1, cellY, "background");
	
	if (cellRight == null) continue;
	
	Cell upperRight = getCell2(cellX + 2, cellY, "background");
	Cell up = getCell2(cellX + 1, cellY - 1, "background");
	Cell downRight = getCell2(cellX + 1, cellY + 1, "background");
	// getCell returns null past the layer edge, so a neighbour beyond it stops the check.
	if (upperRight == null || up == null || downRight == null) continue;
	if (cellRight.getTile().getId() != 9) continue;
	if (isTrackTile(upperRight.getTile().getId()) || isTrackTile(up.getTile().getId()) || isTrackTile(downRight.getTile().getId())) continue;
	cellRight.setTile(this.map.getTileSets().getTile(46));
	}
	}
	for (int i = 0; i < map.length; i++) {
	for (int j = 0; j < map[i].length; j++) {
	int cellX = x + i;
	int cellY = y + j;
	Cell cell = getCell2(cellX, cellY, "background");
	
	if (cell == null) continue;
	if (cell.getTile().getId() != 46 && cell.getTile().getId() != 31) continue;
	Cell cellRight = getCell2(cellX + 1, cellY, "background");
	
	if (cellRight == null) continue;
	
	Cell upperRight = getCell2(cellX + 2, cellY, "background");
	Cell up = getCell2(cellX + 1, cellY - 1, "background");
	Cell downRight = getCell2(cellX + 1, cellY + 1, "background");
	if (upperRight == null || up == null || downRight == null) continue;
	if (cellRight.getTile().getId() != 46) continue;
	// A 46 becomes 31 only when the cells two to the right, above and below it all hold 46 or 31.
	if (upperRight.getTile().getId() == 46 || upperRight.getTile().getId() == 31) {
	if (up.getTile().getId() == 46 || up.getTile().getId() == 31) {
	if (downRight.getTile().getId() == 46 || downRight.getTile().getId() == 31) {
	cellRight.setTile(this.map.getTileSets().getTile(31));
	}
	}
	}
	}
	}
	// Shadow edges depend on neighbours, so the refresh region is widened by one tile on each side
	// and clamped to the map. For a 5-tile-wide carve at x 5, it covers x 4 up to but not
	// including 11.
	x--;
	y--;
	if (x < 0) x = 0;
	if (y < 0) y = 0;
	int maxX = x + cols + 2;
	if (maxX > this.cols) maxX = this.cols;
	int maxY = y + rows + 2;
	if (maxY > this.rows) maxY = this.rows;
	refreshShadowRegion(x, y, maxX, maxY);
	}
	/**
	 * Sets every background cell in the tile rectangle to tileId and its shadow to 27. It uses the
	 * same corner swapping and 2-tile minimum as carveRoute. Cells past the map edge come back
	 * null and are skipped. Shadows are not rebuilt here.
	 */
	public void fillArea(Vector2 lower, Vector2 higher, int tileId) {
	int x = (int)(lower.x / 32);
	int y = (int)(lower.y / 32);
	int cols = (int)((higher.x - lower.x) / 32);
	int rows = (int)((higher.y - lower.y) / 32);
	if (cols < 0) {
	x += cols;
	cols = Math.abs(cols);
	}
	if (rows < 0) {
	y += rows;
	rows = Math.abs(rows);
	}
	if (cols < 2 || rows < 2) return;
	for (int i = 0 ; i < cols; i++) {
	for (int j = 0; j < rows; j++) {
	Cell cell1 = getCell2(x + i, y + j, "background");
	Cell shadowCell = getCell2(x + i, y + j, "shadow");
	if (cell1 != null) {
	cell1.setTile(map.getTileSets().getTile(tileId));
	}
	if (shadowCell != null) {
	shadowCell.setTile(map.getTileSets().getTile(27));
	}
	}
	}
	
	}
	
	/**
	 * Unlike setTileAt, this takes tile indices rather than pixels, truncated to int. The layer's
	 * getCell returns null outside its bounds.
	 */
	public Cell getCell2(float col, float row, String layer) {
	TiledMapTileLayer layer_ = (TiledMapTileLayer)map.getLayers().get(layer);
	return layer_.getCell((int)col, (int)row);
	}
	
	
	public int getCols() {
	return cols;
	}
	
	public TiledMap getMap() {
	return map;
	}
	
	/**
	 * Returns null both for cells outside the layer and for empty cells, and resizeMap then leaves
	 * those entries at 0.
	 */
	public TiledMapTile getTileAt(float col, float row, String layer) {
	Cell cell = ((TiledMapTileLayer)map.getLayers().get(layer)).getCell((int)col, (int)row);
	if (cell != null) {
	return cell.getTile();
	}
	return null;
	}
	
	/**
	 * Disposes the current map and replaces it in the same way as the constructor, then rebuilds
	 * the renderer and the size fields. Unlike the constructor, it does not clamp the camera.
	 */
	public void loadMap(String mapPath, int cols, int rows) {
	this.map.dispose();
	
	if (mapPath.length() == 0) {
	this.map = mapFromValues(cols, rows);
	Gdx.files.local("dummy_map.tmx").delete();
	} else {
	try {
	this.map = new TmxMapLoader(new LocalFileHandleResolver()).load(mapPath + ".tmx");
	} catch (Exception e) {
	map = mapFromValues(0,0);
	Gdx.files.local("dummy_map.tmx").delete();
	MessageManager.getInstance().dispatchMessage(UNSUPPORTED_MAP, "Unsupported map. Please load maps created by TrainTracks IIR.");
	}
	}
	this.mapRenderer = new OrthogonalTiledMapRenderer(map);
	this.cols = ((TiledMapTileLayer)map.getLayers().get("background")).getWidth();
	this.rows = ((TiledMapTileLayer)map.getLayers().get("background")).getHeight();
	pixelWidth = this.cols * 32f;
	pixelHeight = this.rows * 32f;
	}
	
	/**
	 * Resets to 27 the shadow of every cell whose "x:y" key is missing from visited, then reruns
	 * the full shadow pass so edges form along the border with visited cells. Only the presence of
	 * a key counts, so a stored false still counts as visited.
	 */
	public void clearUnvisited(HashMap<String, Boolean> visited) {
	for (int x = 0; x < this.cols; x++) {
	for (int y = 0; y < this.rows; y++) {
	if (!visited.containsKey(x + ":"+ y)) {
	Cell shadowCell = ((TiledMapTileLayer)map.getLayers().get("shadow")).getCell(x,y);
	if (shadowCell != null) {
	shadowCell.setTile(map.getTileSets().getTile(27));
	}
	}
	}
	}
	refreshShadows();
	}
	
	/**
	 * Clamps the bounds to the map. When rect.isEmpty() holds, it only sets the shadow cell at the
	 * minimum corner to 22 and records that cell. Otherwise the inclusive pair-shadow pass runs
	 * first. Every cell in the region that ended up at 30 is then set back to 27, and every other
	 * cell, including those left at 27, is recorded in visited under its "x:y" key.
	 */
	public void revealRegion(HashMap<String, Boolean> visited, IntBounds rect) {
	rect.clampTo(cols, rows);
	if (rect.isEmpty()) {
	Cell shadowCell = ((TiledMapTileLayer)map.getLayers().get("shadow")).getCell(rect.minX,rect.minY);
	shadowCell.setTile(map.getTileSets().getTile(22));
	visited.put(rect.minX + ":" + rect.minY, true); 
	return;
	}
	
	refreshShadowRegionInclusive(rect.minX, rect.minY, rect.maxX, rect.maxY);
	for (int x = rect.minX; x <= rect.maxX; x++) {
	for (int y = rect.minY; y <= rect.maxY; y++) {
	Cell shadowCell = ((TiledMapTileLayer)map.getLayers().get("shadow")).getCell(x,y);
	if (shadowCell != null) {
	if (shadowCell.getTile().getId() == 30) {
	shadowCell.setTile(map.getTileSets().getTile(27));
	} else {
	visited.put(x + ":" + y, true); 
	}
	}
	}
	}
	
	}
	
	/**
	 * After rect.grow(20) and clamping, every cell in the area that is missing from visited has
	 * its shadow set to 27, and shadows are rebuilt there. refreshShadowRegion treats its maximum
	 * as exclusive, so the last row and column of this inclusive area are only reached as
	 * neighbours.
	 */
	public void hideUnseenInRegion(HashMap<String, Boolean> visited, IntBounds rect) {
	rect.grow(20);
	rect.clampTo(cols, rows);
	for (int x = rect.minX; x <= rect.maxX; x++) {
	for (int y = rect.minY; y <= rect.maxY; y++) {
	if (!visited.containsKey(x + ":"+ y)) {
	Cell shadowCell = ((TiledMapTileLayer)map.getLayers().get("shadow")).getCell(x,y);
	if (shadowCell != null) {
	shadowCell.setTile(map.getTileSets().getTile(27));
	} 
	}
	}
	}
	refreshShadowRegion(rect.minX, rect.minY, rect.maxX, rect.maxY);
	}
	
	/**
	 * Saves background and shadow ids into arrays sized by the old cols and rows. It then rebuilds
	 * a blank map of the new size and writes the saved ids back by pixel position through
	 * setTileAt. Saved cells beyond the new size are dropped, because setTileAt ignores null
	 * cells, and newly added cells keep the blank fill. The camera and shadows are not refreshed
	 * here.
	 */
	public void resizeMap(int cols, int rows) {
	int[][] tileIds = new int[this.cols][this.rows];
	int[][] tileShadowIds = new int[this.cols][this.rows];
	for (int x = 0; x < this.cols; x++) {
	for (int y = this.rows - 1; y >= 0; y--) {
	TiledMapTile tile = getTileAt(x, y, "background");
	if (tile != null) {
	tileIds[x][y] = tile.getId();
	}
	TiledMapTile tileShadow = getTileAt(x, y, "shadow");
	if (tileShadow != null) {
	tileShadowIds[x][y] = tileShadow.getId();
	}
	}
	}
	// The ids must be copied before this dispose, because the old map and its tiles are released
	// here.
	this.map.dispose();
	this.map = mapFromValues(cols, rows);
	Gdx.files.local("dummy_map.tmx").delete();
	this.mapRenderer = new OrthogonalTiledMapRenderer(map);
	this.cols = ((TiledMapTileLayer)map.getLayers().get("background")).getWidth();
	this.rows = ((TiledMapTileLayer)map.getLayers().get("background")).getHeight();
	this.pixelWidth = this.cols * 32f;
	this.pixelHeight = this.rows * 32f;
	// The loops are bounded by the saved arrays, so when the map grows only the old area is
	// written.
	for (int x = 0; x < tileIds.length; x++) {
	for (int y = tileIds[0].length - 1; y >= 0; y--) {
	setTileAt(x * 32f, y * 32f, "background", tileIds[x][y]);
	setTileAt(x * 32f, y * 32f, "shadow", tileShadowIds[x][y]);
	}
	}
	}
}
