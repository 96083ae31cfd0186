/*
 * A two-state turnout whose diverging path drifts toward positive y at rotation 0, or negative x
 * at ±90. In state 1 advance moves a cursor straight, and stepX 1 also forces a straight move. The
 * state toggles on an editor click or at drag end, and advance resets it to 1 when a lone cursor
 * enters at certain corners. These corner sets are swapped relative to LeftTurnout. findNeighborAt
 * passes the cursor to the first of four neighbours that contains and accepts it.
 */
package au.syvedor.traintracks2.track2;

import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;
import au.syvedor.traintracks2.entities.TrackCursor;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class RightTurnout extends TrackPiece {

	/**
	 * Starts at 1, matching setDirection(1); isDirectional reports true for any other value.
	 */
	private int state = 1;
	/**
	 * Assigned only in the editor branch below; on other stages the scales stay 0.
	 */
	private float cosScale, sinScale, pivotOffset;
	
	public RightTurnout(GameScreen stage, int i, float inX,
			float inY, TextureRegion textureRegion2, String string, float degree) {
		super(stage, i, inX, inY, textureRegion2, string, 2, degree);
		
		setDirection(1);
		
		// Click toggling and the rotation scales exist only on the editor GameScreen.
		if (stage instanceof au.syvedor.traintracks2.editor.GameScreen) {
			addListener(new ClickListener() 
			{
				@Override
				public void clicked(InputEvent event, float x, float y) 
				{
					// Clicks on a pinned piece are ignored.
					if (RightTurnout.this.isPinned()) return;
					MessageManager.getInstance().dispatchMessage(22);
					
					if (state == 0) applyState(1);
					else applyState(0);
					
				}
			});
			
			
			
			// Example: degree -90 gives cosScale near 0 and sinScale 1, so straight moves use dy
			// only.
			double r = 0.017453292f*degree;
			cosScale = (float) Math.abs(Math.cos(r));
			sinScale = (float) Math.abs(Math.sin(r));
			pivotOffset = 0;
			if (degree == 180 || degree==-180) {
				pivotOffset = getWidth();
			}
		
		}

	}

	/**
	 * Sets the turnout state and updates its displayed direction.
	 * 
	 * @param i New state
	 */
	private void applyState(int i) {
		this.state = i;
		setDirection(i);
	}


	@Override
	public TrackPiece findNeighborAt(TrackCursor cursor) {
		// On leaving, the cursor is removed as an occupant and its flags cleared. Neighbours are
		// checked as prev, next, prev2, then next2, and null is returned when none contains and
		// accepts it.
		if (isPointInside(cursor.x, cursor.y)) return this;
		
		removeOccupant(cursor);
		cursor.bias = 0;
		cursor.stepX = 0;
		cursor.stepY = 0;
		
		if (			prevTrack!=null &&
						prevTrack.isPointInside(cursor.x, cursor.y) &&
						prevTrack.acceptsOccupant(cursor)) return prevTrack;
		
		if (	nextTrack!=null &&
				nextTrack.isPointInside(cursor.x, cursor.y) &&
				nextTrack.acceptsOccupant(cursor)) return nextTrack;
		
		if (prev2Track!=null &&
				prev2Track.isPointInside(cursor.x, cursor.y) &&
				prev2Track.acceptsOccupant(cursor)) return prev2Track;
								
		if (next2Track!=null &&
				next2Track.isPointInside(cursor.x, cursor.y) &&
				next2Track.acceptsOccupant(cursor)) return next2Track;
		
		return null;
	}
	
	@Override
	public boolean isDirectional() {
		return !(state == 1);
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public void onStateChanged(int newState) {
		applyState(newState);
	}

	@Override
	public void onDragEnd() {
		if (state==0) {
			applyState(1);
		}
		else {
			applyState(0);
		}
		
	}

	@Override
	public TrackCursor advance(TrackCursor cursor, float dx, float dy, float delta) {

		// Entry setup runs once per piece, when the cursor's track id first differs. A track id of
		// -1 skips addOccupant.
		if (cursor.trackId != getTrackId()) {
			if (cursor.trackId != -1) addOccupant(cursor);

			cursor.trackId = this.getTrackId();
			
			float localX = Math.abs(this.getX() - cursor.getX());
			float localY = Math.abs(this.getY() - cursor.getY());
			// Example: localY 14 gives 0.875, which rounds to 1, so ty is 16.
			int tx = Math.round(localX/16) * 16;
			int ty = Math.round(localY/16) * 16;
			
			int occupants = this.getOccupantCount();
			
			// One occupant clears stepX; a shared piece keeps the cursor's incoming stepX.
			if (occupants==1) cursor.stepX = 0;
			cursor.bias = 0;

			// Corners (0,80) and (160,16), and (80,0) and (16,160) below, give bias 1 and return a
			// lone cursor's turnout to state 1. Other offsets get bias 2.
			if (tx==0 && ty==80 || tx==160 && ty==16) {
				cursor.stepX = 0;
				cursor.bias = 1;
				if (occupants <= 1) applyState(1);
				
			}
			else if (tx==80 && ty==0 || tx==16 && ty==160) {
				cursor.stepX = 0;
				cursor.bias = 1;
				if (occupants <= 1) applyState(1);
			}
			else {
				cursor.bias = 2;
			}

			// On a shared piece the bias-1 corners set stepX 1, so that cursor goes straight in
			// either state.
			if (cursor.stepX != 1 && occupants > 1) {

				cursor.stepX = 0;
				if (tx==0 && ty==80 || tx==160 && ty==16) {
					cursor.stepX = 1;
				}
				else if (tx==80 && ty==0 || tx==16 && ty==160) {
					cursor.stepX = 1;
				}
					
			}	
			else if ( 
					(tx==160 && ty==80 || tx==0 && ty==16) 
					|| (tx==16 && ty==0 || tx==80 && ty==160) ) {

				cursor.stepX = 0;
			}
				
		}
		
		// Straight move; at rotation 0 only dx applies, because sinScale is 0.
		if (state == 1 || cursor.stepX==1) {
			cursor.setX(cursor.getX() + cosScale*dx);
			cursor.setY(cursor.getY() + sinScale*dy);
		}	
		else {
			
			// Scaled, truncated offsets. The start region up to 18 and the region from 142 on stay
			// straight.
			int localX = (int) (Math.abs(this.getX() - cursor.getX() - pivotOffset) * cosScale);
			int localY = (int) (Math.abs(this.getY() - cursor.getY()) * sinScale);
			if ((localY==0 && (localX <= 18 || localX >= 142))
					|| (localX==0 && (localY <= 18 || localY >= 142)) ) {
				cursor.setX(cursor.getX() + cosScale*dx);
				cursor.setY(cursor.getY() + sinScale*dy);
				
			}
			else {
				// Diverging move: at rotation 0, dx 2 moves y by +1.032258; at ±90, dy 2 moves x
				// by -1.032258.
				if (this.getRotation() == -90 || this.getRotation()==90) {
			        cursor.setX(cursor.getX() - 0.516129f * dy);
			        cursor.setY(cursor.getY() + sinScale*dy);
				}
				else {
			        cursor.setX(cursor.getX() + cosScale*dx);
			        cursor.setY(cursor.getY() + dx * 0.516129f);
				}
			}			
			
		}
		
		return cursor;
	}

	@Override
	public Vector2[] getEndpoints() {
		Vector2[] endPoints = new Vector2[4];
		// Points sit margin outside the left and right edges and 16 in from the bottom and top,
		// rotated about the piece origin. A new array is built on each call.
		endPoints[0] = new Vector2(this.getX() - margin, this.getY() + 16);
		TmxMapIo.rotatePoint(endPoints[0], this.getX(), this.getY(), this.getRotation() * 0.017453292f);
		endPoints[1] = new Vector2(this.getRight() + margin, this.getY() + 16);
		TmxMapIo.rotatePoint(endPoints[1], this.getX(), this.getY(), this.getRotation() * 0.017453292f);
		endPoints[2] = new Vector2(this.getX() - margin, this.getTop() - 16);
		TmxMapIo.rotatePoint(endPoints[2], this.getX(), this.getY(), this.getRotation() * 0.017453292f);
		endPoints[3] = new Vector2(this.getRight() + margin, this.getTop() - 16);
		TmxMapIo.rotatePoint(endPoints[3], this.getX(), this.getY(), this.getRotation() * 0.017453292f);
		
		return endPoints;
	}

}
