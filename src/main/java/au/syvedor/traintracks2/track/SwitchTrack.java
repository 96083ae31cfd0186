/*
 * Four-way crossing that lets one axis through at a time. act flips the state when the timer
 * reaches the interval, and a click in the play screen flips it too, resetting the timer.
 * applyMove uses the state to set the cursor bias near each entry, and a cursor with bias 3 stops
 * while its partner's bias is 0. The same state picks the drawn texture and, once createLights has
 * run, the four light colours.
 */
package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.entities.TrackCursor;
import box2dLight.RayHandler;
import box2dLight.ConeLight;
import au.syvedor.traintracks2.editor.MapEditor;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * Four-way crossing whose state flips every interval seconds, or on a click in the play screen. The
 * state decides the bias given on each entry axis, which texture is drawn and the light colours.
 */
public class SwitchTrack extends TrackPiece {
	/**
	 * Drawn outside the editor while flipped is false; the piece's own region is drawn while it is
	 * true.
	 */
	private TextureRegion plainTexture;
	private boolean flipped = false;
	private float timer = 0;
	private float interval = 6;
	/**
	 * One-pixel windows 30 to 31 pixels in from each edge of a 96-pixel square. They are fixed
	 * from the constructor position and do not follow later moves.
	 */
	private float leftLow, leftHigh, rightHigh, rightLow, bottomLow, bottomHigh, topHigh, topLow;
	private ConeLight[] lights;
	public SwitchTrack(final GameScreen manager, int id, float x, float y, TextureRegion t, String data, float angle) {
		super(manager, id, x, y, t, data, angle);
		plainTexture = GameManager.getInstance().getTexture("rdtlb");
		leftLow = getX() + 30;
		leftHigh = getX() + 31;
		rightHigh = getX() + 96 - 30;
		rightLow = getX() + 96 - 31;
		bottomLow = getY() + 30;
		bottomHigh = getY() + 31;
		topHigh = getY() + 96 - 30;
		topLow = getY() + 96 - 31;

		// Only the play screen gets the click toggle, so no other screen can flip the switch by hand.
		if (manager instanceof au.syvedor.traintracks2.editor.GameScreen) {
			addListener(new ClickListener() {
				@Override
				public void clicked (InputEvent event, float x, float y) {
					flipped = !flipped;
					updateLights();
					timer = 0;
				}
			});
		}
	}

	/**
	 * Before createLights runs there are no lights to update. Lights 0 and 3 always share one
	 * colour and lights 1 and 2 the other.
	 */
	private void updateLights () {
		if (lights == null) {
			return;
		}
		if (flipped) {
			lights[0].setColor(Color.RED);
			lights[1].setColor(Color.GREEN);
			lights[2].setColor(Color.GREEN);
			lights[3].setColor(Color.RED);
		} else {
			lights[0].setColor(Color.GREEN);
			lights[1].setColor(Color.RED);
			lights[2].setColor(Color.RED);
			lights[3].setColor(Color.GREEN);
		}
	}

	@Override
	public TrackPiece findPieceAt (TrackCursor cursor) {
		if (isOver(cursor.x, cursor.y)) {
			return this;
		} else if (prev3 != null && prev3.isOver(cursor.x, cursor.y)) {
			cursor.bias = 0;
			return prev3;
		} else if (next3 != null && next3.isOver(cursor.x, cursor.y)) {
			cursor.bias = 0;
			return next3;
		} else if (prev2 != null && prev2.isOver(cursor.x, cursor.y)) {
			cursor.bias = 0;
			return prev2;
		} else if (next2 != null && next2.isOver(cursor.x, cursor.y)) {
			cursor.bias = 0;
			return next2;
		} else {
			return null;
		}
	}

	/**
	 * Creates four hard-edged static cone lights near the inner corners, facing -180, -270, -90
	 * and 0 degrees. Pixel positions are divided by 32 to give world units. The starting colours
	 * match the unflipped state set by updateLights.
	 */
	public void createLights (RayHandler layer) {
		lights = new ConeLight[4];
		Vector2 pos = new Vector2(getX() + 29, getY() + 28);
		pos.scl(1/32f);
		lights[0] = new ConeLight(layer, 3, Color.GREEN, ButtonFactory.toWorldUnits(25), pos.x, pos.y, -180, 30);
		lights[0].setSoftnessLength(0);
		lights[0].setSoft(false);
		lights[0].setStaticLight(true);
		pos.set(getX() + 28, getY() + 69);
		pos.scl(1/32f);
		lights[1] = new ConeLight(layer, 3, Color.RED, ButtonFactory.toWorldUnits(25), pos.x, pos.y, -270, 30);
		lights[1].setSoftnessLength(0);
		lights[1].setSoft(false);
		lights[1].setStaticLight(true);
		pos.set(getX() + 68, getY() + 29);
		pos.scl(1/32f);
		lights[2] = new ConeLight(layer, 3, Color.RED, ButtonFactory.toWorldUnits(25), pos.x, pos.y, -90, 30);
		lights[2].setSoftnessLength(0);
		lights[2].setSoft(false);
		lights[2].setStaticLight(true);
		pos.set(getX() + 68, getY() + 68);
		pos.scl(1/32f);
		lights[3] = new ConeLight(layer, 3, Color.GREEN, ButtonFactory.toWorldUnits(25), pos.x, pos.y, 0, 30);
		lights[3].setSoftnessLength(0);
		lights[3].setSoft(false);
		lights[3].setStaticLight(true);
	}

	/**
	 * The running timer is not reset, so a shorter interval can trigger a flip on the next act.
	 */
	public void setInterval (float f) {
		interval = f;
	}

	@Override
	public void act (float delta) {
		super.act(delta);
		// On a flip the timer goes back to 0 and any time past the interval is dropped. With
		// interval 6 and 0.016-second frames, a flip comes after about 375 frames.
		timer += delta;
		if (timer >= interval) {
			timer = 0;
			flipped = !flipped;
			updateLights();
		}
	}

	@Override
	public void draw (Batch batch, float parentAlpha) {
		// The editor draws the normal region through the superclass; other screens choose the
		// texture by state.
		if (owner instanceof MapEditor) {
			super.draw(batch, parentAlpha);
		} else {
			batch.setColor(getColor());

			batch.draw(
					flipped ? region : plainTexture,
					getX(),
					getY(),
					getOriginX(),
					getOriginY(),
					getWidth(),
					getHeight(),
					getScaleX(),
					getScaleY(),
					getRotation()
					);
		}
	}

	@Override
	public TrackCursor applyMove (TrackCursor cursor, float vx, float vy, float speed) {
		// Entry offsets are snapped to 0, 48 or 96 as on a plain track, and angle and bias are
		// cleared for the new piece.
		if (cursor.trackId != getId()) {
			cursor.trackId = getId();
			cursor.stepX = Math.abs(getX() - cursor.getX());
			cursor.stepY = Math.abs(getY() - cursor.getY());
			cursor.stepX = Math.round(cursor.stepX / 48) * 48;
			cursor.stepY = Math.round(cursor.stepY / 48) * 48;
			cursor.angle = 0;
			cursor.bias = 0;
		}
		// On the vertical axis, an unflipped switch gives bias 3 inside the entry window and a
		// flipped one gives 1. Past the window the bias is 1. For example, entering from the
		// bottom with y at getY()+30, unflipped, gives bias 3. If the partner's bias is 0, the
		// cursor stops without moving. The (int) casts truncate, so y at getY()+30.7 still falls
		// in the window when getY() is whole.
		if (cursor.stepX == 48) {
			if (cursor.stepY == 0 && (int)cursor.getY() >= bottomLow && (int)cursor.getY() <= bottomHigh) {
				cursor.bias = flipped ? 1 : 3;
			} else if (cursor.stepY == 96 && (int)cursor.getY() <= topHigh && (int)cursor.getY() >= topLow) {
				cursor.bias = flipped ? 1 : 3;
			} else if (cursor.stepY == 0 && (int)cursor.getY() > bottomHigh) {
				cursor.bias = 1;
			} else if (cursor.stepY == 96 && (int)cursor.getY() < topLow) {
				cursor.bias = 1;
			}
			if (cursor.bias == 3 && cursor.partner.bias == 0) {
				cursor.stop = true;
			} else {
				cursor.setY(cursor.getY() + vy);
			}
		} else if (cursor.stepY == 48) {
			// The horizontal axis uses the opposite mapping: an unflipped switch gives bias 1 and
			// a flipped one gives 3. So at any moment only one axis gets bias 3 at its entry
			// window.
			if (cursor.stepX == 0 && (int)cursor.getX() >= leftLow && (int)cursor.getX() <= leftHigh) {
				cursor.bias = flipped ? 3 : 1;
			} else if (cursor.stepX == 96 && (int)cursor.getX() >= rightLow && (int)cursor.getX() <= rightHigh) {
				cursor.bias = flipped ? 3 : 1;
			} else if (cursor.stepX == 0 && (int)cursor.getX() > leftHigh) {
				cursor.bias = 1;
			} else if (cursor.stepX == 96 && (int)cursor.getX() < rightLow) {
				cursor.bias = 1;
			}
			if (cursor.bias == 3 && cursor.partner.bias == 0) {
				cursor.stop = true;
			} else {
				cursor.setX(cursor.getX() + vx);
			}
		}
		return cursor;
	}

	@Override
	public Vector2[] getEndpoints () {
		// The four ends are the edge midpoints pushed out by margin, in the order left, right,
		// bottom, top, before rotation and ordering.
		Vector2[] endpoints = new Vector2[4];
		endpoints[0] = new Vector2(getX() - margin, getY() + getHeight() * 0.5f);
		TmxMapIo.rotatePoint(endpoints[0], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		endpoints[1] = new Vector2(getX() + getWidth() + margin, getY() + getHeight() * 0.5f);
		TmxMapIo.rotatePoint(endpoints[1], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		endpoints[2] = new Vector2(getX() + getWidth() * 0.5f, getY() - margin);
		TmxMapIo.rotatePoint(endpoints[2], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		endpoints[3] = new Vector2(getX() + getWidth() * 0.5f, getY() + getHeight() + margin);
		TmxMapIo.rotatePoint(endpoints[3], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		orderEndpoints(endpoints);
		return endpoints;
	}

	@Override
	public int getTypeCode () {
		return 9;
	}

}
