/*
 * Holds a Traverser and the list of pieces attached to it, turns clicks into traverser moves, and
 * can show a fixed cone light. When the screen is the editor package's GameScreen, the constructor
 * creates the attached list and a click listener. attachTraverser must then run before any click,
 * since the listener calls traverser.startTransfer. The Traverser calls releaseAttached when it
 * reaches its target, which passes attached to TmxMapIo.linkTrainNeighbours. advance leaves the
 * cursor unchanged.
 */
package au.syvedor.traintracks2.track2;

import box2dLight.ConeLight;
import box2dLight.RayHandler;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;
import au.syvedor.traintracks2.entities.TrackCursor;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import java.util.ArrayList;

public class Turntable extends TrackPiece {
	private Traverser traverser;
	private ConeLight indicator;
	private ArrayList<TrackPiece> attached;
	
	public Turntable(GameScreen s, int id, float x, float y, TextureRegion t, String name, float r) {
		super(s, id, x, y, t, name, 1, r);
		setDirection(0); 		
		// attached and the click listener exist only on the play screen.
		if (s instanceof au.syvedor.traintracks2.editor.GameScreen) {
			attached = new ArrayList<TrackPiece>();
			addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent e, float x, float y) {
					// dir comes from the local click y, compared against 85 or 74 depending on
					// rotation; at 0 degrees a click at y 50 gives -1. Unlisted rotations leave
					// dir at 0, which startTransfer treats like -1 from the middle stop.
					float dir = 0;
					switch((int)Turntable.this.getRotation()) {
					case -90: dir = (y < 85)? -1: 1; break;
					case 90: dir = (y < 85)? 1: -1; break;
					case 0: dir = (y < 74)? -1: 1; break;
					case 180: dir = (y < 74)? 1: -1; break;
					}

					MessageManager.getInstance().dispatchMessage(22);
					traverser.startTransfer(dir);
				}
			});
		}		
	}

	public void showIndicator(RayHandler layer) {
		Vector2 p = new Vector2(getX() + 231, getY() + 160); // place indicator
		TmxMapIo.rotatePoint(p, this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);
		// Scales by 1/32 into the light layer's units, so an offset of 320 becomes 10.
		p.scl(0.03125f);
		// Three rays and a 90-degree cone pointing opposite the table's rotation, static and with
		// hard edges.
		indicator = new ConeLight(
			layer, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), p.x, p.y, getRotation() - 180, 90);
		indicator.setSoftnessLength(0);
		indicator.setSoft(false);
		indicator.setStaticLight(true);
	}
	
	public void releaseAttached() {
		TmxMapIo.linkTrainNeighbours(attached);
	}
	
	public void addAttached(TrackPiece t) {
		attached.add(t);
	}
	
	public void attachTraverser(TrackPiece t) {
		attached.add(t);
		traverser = (Traverser) t;		
	}

	@Override
	public Vector2[] getEndpoints() {
		Vector2[] endpoints = new Vector2[4];
		
		// One exit on the right at mid height and three on the left spaced 64 apart, matching the
		// traverser's 64-unit stop spacing; unlike the straight pieces, these are not sorted.
		endpoints[0] = new Vector2(this.getRight() + margin, this.getY() + (this.getHeight() * 0.5f));
		TmxMapIo.rotatePoint(endpoints[0], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);
		
		endpoints[1] = new Vector2(this.getX() - margin, this.getTop() - 48);
		TmxMapIo.rotatePoint(endpoints[1], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);

		endpoints[2] = new Vector2(this.getX() - margin, this.getTop() - 112);
		TmxMapIo.rotatePoint(endpoints[2], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);

		endpoints[3] = new Vector2(this.getX() - margin, this.getTop() - 176);
		TmxMapIo.rotatePoint(endpoints[3], this.getX(), this.getY(), this.getRotation() * MathUtils.degreesToRadians);

		return endpoints;
	}

	@Override
	public int getType() {
		return 18;
	}

	@Override
	public TrackCursor advance(TrackCursor cursor, float dx, float dy, float parentTrackWeighting) {
		return cursor;
	}
}
