/*
 * A base for full-screen stages that are also libGDX screens and gesture listeners. show routes
 * input through the optional overlay, then the stage, then a GestureDetector that calls back into
 * this class. Gestures move or zoom the OrthographicCamera. A fling stores a velocity that render
 * applies and decays for up to two seconds, calling the subclass's updateFling after each move.
 * While shaking, render jitters the camera for one draw and then restores its position.
 */
package au.syvedor.traintracks2.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.viewport.FitViewport;

import java.util.Random;

public abstract class GameScreen extends ZOrderStage implements Screen, GestureDetector.GestureListener {

	protected BaseStage overlay;

	protected float flingVelX;
	protected float flingVelY;
	protected float zoomLevel;
	protected float minZoom;
	protected float maxZoom;

	/**
	 * The shake fields hold elapsed time, total length, peak offset and the on/off flag that
	 * render checks.
	 */
	private float shakeElapsed;
	private float shakeDuration;
	private float shakeStrength;
	private Random random;
	private boolean shaking;
	/**
	 * Seconds of fling momentum left. render counts it down while it is above zero.
	 */
	protected float flingTime;

	protected GameScreen() {
		super(new FitViewport(ScreenConfig.screenWidth, ScreenConfig.screenHeight, new OrthographicCamera()));
		random = new Random();
		shaking = false;
		zoomLevel = 1;
		flingTime = 0;
	}

	/**
	 * Each frame, the jitter is random within plus or minus half the scale, and the scale falls
	 * off linearly. For example, at strength 10, zoom 1, duration 1 and elapsed 0.25, the damper
	 * is 0.75 and offsets fall within ±3.75. Once elapsed passes duration, shaking turns off.
	 */
	private void shakeCamera(float delta, OrthographicCamera camera) {
		if (shakeElapsed < shakeDuration) {
			float shakeTotalTime = shakeDuration;
			float shakeTimeElapsed = shakeElapsed;
			float shakeFactor = shakeStrength * camera.zoom;

			float shakeDamper = (shakeTotalTime - shakeTimeElapsed) / shakeTotalTime;

			float shakeScale = shakeFactor * shakeDamper;
			float xx = (random.nextFloat() - 0.5f) * shakeScale;
			float yy = (random.nextFloat() - 0.5f) * shakeScale;

			camera.translate(-xx, -yy);

			shakeElapsed += delta;
		} else {
			shaking = false;
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		clear();
	}

	/**
	 * The velocity is scaled by 0.25 and this frame's delta into a per-frame displacement. Only x
	 * is negated, which makes the camera move opposite the swipe horizontally while y passes
	 * through unchanged.
	 */
	@Override
	public boolean fling(float velocityX, float velocityY, int button) {
		if (!isInputEnabled()) return false;

		flingTime = 2.0f;
		flingVelY = (velocityY * 0.25f) * Gdx.graphics.getDeltaTime();
		flingVelX = (-velocityX * 0.25f) * Gdx.graphics.getDeltaTime();

		return true;
	}

	public abstract void init();

	public boolean isInputEnabled() {
		return true;
	}

	/**
	 * The deltas are scaled by zoomLevel so the content stays under the finger at any zoom. It
	 * returns false and does not consume the event.
	 */
	@Override
	public boolean pan(float x, float y, float deltaX, float deltaY) {
		if (!isInputEnabled()) return false;

		((OrthographicCamera) getCamera()).translate(-deltaX * zoomLevel, deltaY * zoomLevel);
		getCamera().update();

		return false;
	}

	@Override
	public boolean panStop(float x, float y, int pointer, int button) {
		// panStop re-reads the zoom and zeroes the fling velocities, so any remaining flingTime
		// moves the camera by nothing.
		zoomLevel = ((OrthographicCamera) getCamera()).zoom;

		flingVelY = 0;
		flingVelX = 0;

		return true;
	}

	@Override
	public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
		return true;
	}

	@Override
	public void pinchStop() {
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		float xx = 0, yy = 0;
		// The position is saved before the jitter and restored after drawing, so the shake does
		// not move the view over time.
		if (shaking) {
			Batch batch = getBatch();
			OrthographicCamera camera = (OrthographicCamera) getCamera();

			xx = camera.position.x;
			yy = camera.position.y;

			shakeCamera(delta, camera);
			batch.setProjectionMatrix(camera.combined);

			camera.update();
		}

		super.act(delta);
		super.draw();

		if (shaking) {
			((OrthographicCamera) getCamera()).position.x = xx;
			((OrthographicCamera) getCamera()).position.y = yy;
		}

		if (flingTime > 0) {
			flingTime -= delta;

			// Each frame the velocity loses the fraction delta of itself. At 60 fps that is about
			// 1/60 per frame.
			flingVelX -= flingVelX * delta;
			flingVelY -= flingVelY * delta;

			OrthographicCamera camera = (OrthographicCamera) getCamera();

			camera.position.x += flingVelX;
			camera.position.y += flingVelY;

			// The hook runs after the position changes and before camera.update recomputes the
			// matrices.
			updateFling();

			camera.update();
		}
	}

	public abstract void updateFling();

	@Override
	public void resize(int width, int height) {
		this.getViewport().update(width, height, false);
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		if (!isInputEnabled()) return false;

		float zoom = ((OrthographicCamera) getCamera()).zoom;
		// Each scroll unit changes zoom by 1/40. For example, one notch of amountY 1 adds 0.025.
		// minZoom and maxZoom are zero here until a subclass assigns them, so clamping yields zero
		// before then.
		zoom += (amountX + amountY) / 40.0f;
		((OrthographicCamera) getCamera()).zoom = MathUtils.clamp(zoom, minZoom, maxZoom);
		return true;
	}

	@Override
	public void show() {
		// The arguments are half tap square size 20, tap interval 0.5 s, long press 2 s, and max
		// fling delay 0.15 s.
		GestureDetector gd = new GestureDetector(20, 0.5f, 2, 0.15f, this);
		InputMultiplexer im = overlay != null ? new InputMultiplexer(overlay, this, gd) : new InputMultiplexer(this, gd);
		Gdx.input.setInputProcessor(im);
	}

	@Override
	public boolean tap(float x, float y, int count, int button) {
		return false;
	}

	@Override
	public boolean touchDown(float x, float y, int pointer, int button) {
		// The current zoom is captured at touch-down, so pinch zoom starts from it.
		zoomLevel = ((OrthographicCamera) getCamera()).zoom;
		return false;
	}

	@Override
	public boolean longPress(float x, float y) {
		return false;
	}

	@Override
	public boolean zoom(float initialDistance, float distance) {
		if (!isInputEnabled()) return false;

		// Pinching inward raises zoom and spreading lowers it. For example, 400 to 200 pixels adds
		// 0.01.
		float zoomLevelDiff = (initialDistance - distance) / 20000.0f;

		float finalZoom = MathUtils.clamp(zoomLevel + zoomLevelDiff, minZoom, maxZoom);

		((OrthographicCamera) getCamera()).zoom = finalZoom;
		// zoomLevel is written back, so the next zoom event in the same pinch starts from this
		// result.
		zoomLevel = finalZoom;

		return true;
	}

	@Override
	public void hide() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void resume() {
	}
}
