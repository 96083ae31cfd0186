/*
 * Draws a scene2d actor from its own copy of a texture region, with the origin at its centre so
 * rotation turns it about its middle, and exposes the index and name it was built with. Only when
 * the owner is a MapEditor does it get an input listener. touchDown records the press point,
 * touchDragged moves the actor by the pointer's change, and touchUp snaps the rotation to a
 * multiple of 90 degrees. These three callbacks share dragState, startPos and currentPos, so they
 * depend on scene2d delivering the down, drag and up events in that order.
 */
package au.syvedor.traintracks2.piece;

import au.syvedor.traintracks2.editor.MapEditor;
import au.syvedor.traintracks2.sprites.DepthActor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;

/** Base class for pieces. */
public abstract class DraggablePiece extends DepthActor {

	/**
	 * Drag states: NONE with no press, DOWN after an accepted press, and MOVE once a drag has
	 * moved the piece.
	 */
	static final int NONE = -1;
	static final int DOWN = 0;
	static final int MOVE = 2;

	protected TextureRegion region;
	private GameScreen owner;
	private int index;
	protected String name;
	
	// these fields are for editor raw coordinate tracking
	private int dragState;
	private Vector2 startPos;
	private Vector2 currentPos;

	public DraggablePiece(GameScreen owner, int index, float x, float y, TextureRegion region, String name, float rotation) {
		this.owner = owner;
		this.index = index;
		this.name = name;
		// A copy, so this piece holds its own region object rather than the caller's.
		this.region = new TextureRegion(region);
		this.setWidth(region.getRegionWidth());
		this.setHeight(region.getRegionHeight());
		setPosition(x, y);
		setRotation(rotation);
		setOrigin(region.getRegionWidth() * .5f, region.getRegionHeight() * .5f);
		setZIndex(11);
		this.dragState = NONE;
		startPos = new Vector2(0, 0);
		currentPos = new Vector2(0, 0);
		// only pieces owned by the editor can be dragged
		if (owner instanceof MapEditor) {
			addListener(new InputListener() {
				@Override
				public boolean touchDown(com.badlogic.gdx.scenes.scene2d.InputEvent event, float x, float y, int pointer, int button) {
					int mode = ((MapEditor) DraggablePiece.this.owner).getMode();
					// editor modes 5 and 1 don't allow dragging
					if ((mode == 5) || (mode == 1)) {
						return false;
					}
					MessageManager.getInstance().dispatchMessage(33);
					startPos.x = x;
					startPos.y = y;
					TmxMapIo.rotatePoint(startPos, 0, 0, getRotation() * MathUtils.degRad);
					dragState = DOWN;
					// Returning true claims the touch, so this listener then receives the drag and
					// up events for it.
					return true;
				}

				@Override
				public void touchDragged(InputEvent event, float x, float y, int pointer) {
					// Both points pass through the same rotatePoint call with the piece angle in
					// radians. Because x and y are local to the actor, which is moved on every
					// event, the difference is the pointer motion since the previous move rather
					// than since the press.
					currentPos.x = x;
					currentPos.y = y;
					TmxMapIo.rotatePoint(currentPos, 0, 0, getRotation() * MathUtils.degRad);
					if (dragState == DOWN || dragState == MOVE) {
						dragState = MOVE;
						float newX = getX() + currentPos.x - startPos.x; // add change in coords
						float newY = getY() + currentPos.y - startPos.y;
						setPosition(newX, newY);
					}
				}

				@Override
				public void touchUp(InputEvent event, float x, float y, int pointer, int button){
					super.touchUp(event, x, y, pointer, button);
					// With the state back at NONE, later drag events leave the piece alone until
					// the next press; the snap turns 100° into 90° and 135° into 180°.
					dragState = NONE;
					// manually snap to nearest 90 degree rotation
					setRotation(MathUtils.round(getRotation()/90f)*90);
				}
			});
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		batch.setColor(getColor());
		batch.draw(region, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
	}

	/**
	 * Multiplies the actor colour's RGB by colorMultiplier and uses alpha in place of its own, so
	 * a multiplier of 0.5 draws the piece at half brightness.
	 */
	public void drawTinted(final Batch batch, final float alpha, final float colorMultiplier) {
		final Color color = this.getColor();
		batch.setColor(color.r * colorMultiplier, color.g * colorMultiplier, color.b * colorMultiplier, alpha);
		batch.draw(region, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
	}

	public int getIndex() {
		return index;
	}

	public String getPieceName() {
		return name;
	}

}
