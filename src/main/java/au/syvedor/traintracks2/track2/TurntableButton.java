/*
 * A track piece that triggers a turntable. In editor screens, clicking it calls startTurn on the
 * TurntableTrack given through setTurntable and dispatches message 22. Its two endpoints let it
 * connect to neighbouring track. Its advance leaves the cursor unchanged. addIndicator attaches a
 * cone light that moves with the piece's placement.
 */
package au.syvedor.traintracks2.track2;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import box2dLight.RayHandler;
import box2dLight.ConeLight;
import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

public class TurntableButton extends TrackPiece {
	private TurntableTrack turntable;
	private ConeLight indicator;

	public TurntableButton(GameScreen game, int trackId, float x, float y, TextureRegion texture, String name, float rotation) {
		super(game, trackId, x, y, texture, name, 1, rotation);

		setDirection(0);

		// The listener is added only when the screen is the editor package's GameScreen, so in
		// other screens clicking the piece does nothing. setTurntable must run before the first
		// click, because the listener dereferences turntable.
		if (game instanceof au.syvedor.traintracks2.editor.GameScreen) {
			addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					turntable.startTurn();
					MessageManager.getInstance().dispatchMessage(22);
				}
			});
		}

	}

	public void addIndicator(RayHandler layer) {
		// The lamp is offset (34, 187) from the bottom-left corner and rotated with the piece
		// about that corner. It is then divided by 32 so the light is placed in the RayHandler's
		// coordinates rather than in pixels.
		Vector2 pos = new Vector2(getX() + 34, getY() + 187);
		TmxMapIo.rotatePoint(pos, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		pos.scl(1 / 32.0f);
		// The cone uses three rays and points 45 degrees clockwise from the piece's rotation. It
		// is marked static with a hard edge, so it is not recalculated as a soft moving light.
		indicator = new ConeLight(layer, 3, Color.WHITE, ButtonFactory.toWorldUnits(50), pos.x, pos.y, getRotation() - 45, 90);
		indicator.setSoftnessLength(0f);
		indicator.setSoft(false);
		indicator.setStaticLight(true);
	}

	public void setTurntable(TrackPiece turntable) {
		// Any TrackPiece other than a TurntableTrack fails here with a ClassCastException.
		this.turntable = (TurntableTrack) turntable;
	}

	@Override
	public Vector2[] getEndpoints() {
		Vector2[] endpoints = new Vector2[2];
		// Both endpoints sit at mid-height, one margin outside the right and left edges, and are
		// rotated about the bottom-left corner like the sprite.
		endpoints[0] = new Vector2(getRight() + margin, getY() + getHeight() * 0.5f);
		TmxMapIo.rotatePoint(endpoints[0], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		endpoints[1] = new Vector2(getX() - margin, getY() + getHeight() * 0.5f);
		TmxMapIo.rotatePoint(endpoints[1], getX(), getY(), getRotation() * MathUtils.degreesToRadians);

		return endpoints;
	}

	@Override
	public TrackCursor advance(TrackCursor trackCursor, float x, float y, float dist) {
		return trackCursor;
	}

	@Override
	public int getType() {
		return 18;
	}

	@Override
	public boolean canRotate() {
		return true;
	}
}
