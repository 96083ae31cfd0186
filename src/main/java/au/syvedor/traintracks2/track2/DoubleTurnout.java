/*
 * A two-state track piece that routes a cursor through one of two neighbour pairs: state 1 uses
 * prevTrack and nextTrack, state 0 uses prev2Track and next2Track. The state flips on an editor
 * click or at drag end, and advance sets it when a cursor enters alone. On first entry, advance
 * snaps the cursor's offset to a 16-unit grid to choose bias and step flags, then each frame moves
 * the cursor straight or along a diverging slope. findNeighborAt hands the cursor on once it
 * leaves the piece, and acceptsOccupant tests how close it is to the endpoints cached at
 * construction.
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

public class DoubleTurnout extends TrackPiece {
	/**
	 * Starts at 1, matching setDirection(1) in the constructor; isDirectional reports true for any
	 * other value.
	 */
	private int state = 1;
	/**
	 * Absolute cos and sin of the construction angle, used to scale dx and dy in advance.
	 * pivotOffset shifts the reference x by the width for a ±180° piece.
	 */
	private float cosScale, sinScale, pivotOffset;
	/**
	 * Filled once by the constructor and read by acceptsOccupant.
	 */
	private Vector2[] endpoints;
	
	public DoubleTurnout(GameScreen stage, int i, float inX,
			float inY, TextureRegion textureRegion2, String string, float degree) {
		super(stage, i, inX, inY, textureRegion2, string, 2, degree);
		
		setDirection(1);
		
		// The click listener, rotation scales and endpoint cache are set up only when the stage is
		// the editor GameScreen; otherwise the scales stay 0 and endpoints stays null.
		if (stage instanceof au.syvedor.traintracks2.editor.GameScreen) {
			addListener(new ClickListener() 
			{
				@Override
				public void clicked(InputEvent event, float x, float y) 
				{
					// A pinned piece ignores clicks, so no message is sent and the state does not
					// change.
					if (DoubleTurnout.this.isPinned()) return;
					MessageManager.getInstance().dispatchMessage(22);
					
					if (state == 0) applyState(1);
					else applyState(0);
					
				}
			});
			
			// Converts degrees to radians. For example, degree 90 gives cosScale near 0 and
			// sinScale 1, so advance moves the cursor along y only.
			double r = 0.017453292f*degree;
			cosScale = (float) Math.abs(Math.cos(r));
			sinScale = (float) Math.abs(Math.sin(r));
			pivotOffset = 0;
			if (degree == 180 || degree==-180) {
				pivotOffset = getWidth();
			}
			
			endpoints = this.getEndpoints();
		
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
		
		// With no second forward neighbour linked, state 0 falls back to nextTrack.
		if (next2Track == null) next2Track = nextTrack;
		
		// On leaving, the cursor is dropped as an occupant and its bias and steps are cleared
		// before a neighbour is picked. The forward neighbour is returned without an inside or
		// acceptance check and may be null.
		if (state==1) {
			if (isPointInside(cursor.x, cursor.y)) return this;
			removeOccupant(cursor);
			cursor.bias = 0;
			cursor.stepX = 0;
			cursor.stepY = 0;
			if (prevTrack!=null &&
					prevTrack.isPointInside(cursor.x, cursor.y) &&
					prevTrack.acceptsOccupant(cursor)) return prevTrack;
			
			return nextTrack;
		}
		else {
			
			if (isPointInside(cursor.x, cursor.y)) return this;
			removeOccupant(cursor);
			cursor.bias = 0;
			cursor.stepX = 0;
			cursor.stepY = 0;
			
			if (prev2Track!=null &&
					prev2Track.isPointInside(cursor.x, cursor.y) &&
					prev2Track.acceptsOccupant(cursor)) return prev2Track;
			
			return next2Track;
		}
		
	}
	
	@Override
	public boolean acceptsOccupant(TrackCursor cursor) {
		// Accepts a cursor within 16 units of endpoint 0, 1 or 2, using the array cached by the
		// constructor rather than a fresh one.
		if (TmxMapIo.distanceBetween(endpoints[0], new Vector2((cursor).getX(), (cursor).getY())) < 16 ){
			return true;
		}
		if (TmxMapIo.distanceBetween(endpoints[1], new Vector2((cursor).getX(), (cursor).getY())) < 16 ){
			return true;
		}
		if (TmxMapIo.distanceBetween(endpoints[2], new Vector2((cursor).getX(), (cursor).getY())) < 16 ){
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isDirectional() {
		return !(state == 1);
	}

	@Override
	public int getType() {
		return 5;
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

		if (cursor.trackId != getTrackId()) {
			if (cursor.trackId != -1) addOccupant(cursor);

			cursor.trackId = this.getTrackId();
			
			float localX = Math.abs(this.getX() - cursor.getX());
			float localY = Math.abs(this.getY() - cursor.getY());
			// Determine which corner cursor enters
			int tx = Math.round(localX/16) * 16;
			int ty = Math.round(localY/16) * 16;
			
			int occupants = this.getOccupantCount();
			
			// A lone occupant starts with both step flags cleared, so the state alone picks its
			// path.
			if (occupants==1) {
				cursor.stepX = 0;
				cursor.stepY = 0;
			}
			
			// Entering at an outer corner switches a lone cursor's turnout to state 0
			if (ty==80 && tx==0 || tx==80 && ty==0) {
				cursor.bias = 2;
				if (occupants > 1) cursor.stepY = 1;
				else applyState(0);
				
			}
			// as above except inner corners and state 1
			else if (tx==0 && ty==16 || tx==16 && ty == 0) {
				cursor.bias = 1;
				if (occupants > 1) cursor.stepX = 1;
				else applyState(1);
			
			}
			else if (tx==160 && ty==16 || tx==16 && ty==160) {
				cursor.stepX = 0;
				cursor.stepY = 0;
				cursor.bias = 0;
			}
			else{
				// Any other entry offset only sets bias 1 and leaves the steps and state
				// unchanged.
				cursor.bias = 1;
				
			}
		
		}

		
		// && binds tighter than ||, so the move is straight in state 1 with stepY clear, or in
		// state 0 with stepX set. For example, a second cursor given stepY 1 at an outer corner
		// diverges while the state is 1.
		if ( state == 1 && cursor.stepY==0 || cursor.stepX==1 && state == 0) {
			cursor.setX(cursor.getX() + cosScale*dx);
			cursor.setY(cursor.getY() + sinScale*dy);
		}	
		else {
			
			// Offsets are scaled and truncated to int. At rotation 0 sinScale is 0, so localY is
			// always 0 and localX alone decides.
			int localX = (int) (Math.abs(this.getX() - cursor.getX() -  pivotOffset) * cosScale);
			int localY = (int) (Math.abs(this.getY() - cursor.getY()) * sinScale);
			// Within 18 units of the start, or at 142 and beyond, the move stays straight. For
			// example, rotation 0 with localX 80 falls through to the diverging slope.
			if ((localY==0 && (localX <= 18 || localX >= 142))
					|| (localX==0 && (localY <= 18 || localY >= 142)) ) {
				cursor.setX(cursor.getX() + cosScale*dx);
				cursor.setY(cursor.getY() + sinScale*dy);
				
			}
			else {
				// The lateral drift is a fixed 0.516129 of the forward step. At rotation 0, dx 2
				// moves x by 2 and y by -1.032258.
				if (this.getRotation() == -90 || this.getRotation()==90) {
			        cursor.setX(cursor.getX() + 0.516129f * dy);
			        cursor.setY(cursor.getY() + sinScale*dy);
				}
				else {
			        cursor.setX(cursor.getX() + cosScale*dx);
			        cursor.setY(cursor.getY() - dx * 0.516129f);
				}
			}			
			
		}

		return cursor;
	}

	@Override
	public Vector2[] getEndpoints() {
		Vector2[] endPoints = new Vector2[4];
		// Each point sits margin outside the left or right edge and 16 in from the bottom or top,
		// then is rotated about the piece origin by the rotation in radians. A new array is built
		// on every call.
		endPoints[0] = new Vector2(this.getX() - margin, this.getY() + 16);
		TmxMapIo.rotatePoint(endPoints[0], this.getX(), this.getY(), this.getRotation() * 0.017453292f);
		endPoints[1] = new Vector2(this.getRight() + margin, this.getY() + 16);
		TmxMapIo.rotatePoint(endPoints[1], this.getX(), this.getY(), this.getRotation() * 0.017453292f);
		endPoints[2] = new Vector2(this.getX() - margin, this.getTop() - 16);
		TmxMapIo.rotatePoint(endPoints[2], this.getX(), this.getY(), this.getRotation() * 0.017453292f);
		endPoints[3] = new Vector2(this.getRight() + margin, this.getY() + 16);
		TmxMapIo.rotatePoint(endPoints[3], this.getX(), this.getY(), this.getRotation() * 0.017453292f);
		
		return endPoints;
	}

}
