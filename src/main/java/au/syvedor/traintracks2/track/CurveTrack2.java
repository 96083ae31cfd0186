/*
 * Moves a train cursor across a curved track piece along one of four routes, and supplies the
 * piece's endpoints, bounds and end marker. On first entry, applyMove snaps the cursor's offset
 * from the piece origin to one of four entry positions and picks a random bias. On every call it
 * updates phase and hands a one-unit step to the advanceTrain routine for that entry. Each routine
 * reads the cursor's local offset and either steps it straight, steps it diagonally, or places it
 * on a radius-40 arc round one of four centre points, with bias equal to the number of quarter
 * arcs taken. findPieceAt clears the cursor's bias, steps and phase when it hands over to a
 * neighbouring piece, so the next piece starts from a fresh entry.
 */
package au.syvedor.traintracks2.track;

import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;

import java.util.Random;

/**
 * The cursor's route state lives on the TrackCursor itself (trackId, stepX, stepY, bias, phase,
 * angle, offset, sign), so one instance of this piece can drive several cursors without keeping
 * per-cursor state here.
 */
public class CurveTrack2 extends TrackPiece {
	
   
    /**
     * The four arc centres are the corners of a 32-by-32 square around the piece centre. They are
     * set once in the constructor and nothing in this class recomputes them, so they keep the
     * position the piece had when it was built.
     */
    private Vector2 lowerLeftCorner;
    private Vector2 lowerRightCorner;
    private Vector2 upperRightCorner;
    private Vector2 upperLeftCorner;
    /**
     * Radians added to cursor.angle on each arc step, scaled by dt.
     */
    private float turnStep;
    /**
     * Copied into cursor.offset on every new entry, and used as the arc radius in all four
     * advanceTrain routines.
     */
    private float turnRadius;
    /**
     * Only used to pick a bias for a cursor that arrives with bias 0.
     */
    private Random random;
    /**
     * Built lazily by getEndMarker and then reused, so every caller gets the same Polygon instance
     * back.
     */
    private Polygon endMarker;
    
    /**
     * Passes all arguments to TrackPiece first, because the corner points below read getX, getY,
     * getWidth and getHeight, which must already hold the piece's values.
     */
    public CurveTrack2(GameScreen gameScreen, int id, float x,
			float y, TextureRegion texture, String name, float rot) {
		super(gameScreen, id, x, y, texture, name, rot);
		
		 // For example, a 200-by-200 piece at (0, 0) has its centre at (100, 100), giving
		 // lowerLeftCorner (84, 84) and upperRightCorner (116, 116).
		 lowerLeftCorner = new Vector2(this.getX() + (this.getWidth() * 0.5f) - 16, this.getY() + (this.getHeight() * 0.5f) -16);

	     lowerRightCorner = new Vector2(this.getX() + (this.getWidth() * 0.5f) + 16, this.getY() + (this.getHeight() * 0.5f) -16);
	        
	     upperRightCorner = new Vector2(this.getX() + (this.getWidth() * 0.5f) + 16, this.getY() + (this.getHeight() * 0.5f) +16);
	     
	     upperLeftCorner = new Vector2(this.getX() + (this.getWidth() * 0.5f) - 16, this.getY() + (this.getHeight() * 0.5f) +16);
	     
	     // π/150 per step means 75 steps with dt 1 turn the angle by π/2, one quarter arc; at
	     // radius 40 each step moves the cursor about 40·π/150 ≈ 0.84 units, close to the 1-unit
	     // straight steps.
	     turnStep = (float) Math.PI / 150f;
	     turnRadius = 40f;
		 random = new Random();
	}

	 /**
	  * Handles cursors that entered at stepX 144, stepY 0 and start out moving in +y. x and y are
	  * the cursor's distances from the piece origin, not world coordinates, while arc steps write
	  * world positions from the corner points. Branches are tried in order, so where two ranges
	  * share an endpoint the earlier branch wins, e.g. y = 56 takes the diagonal step, not the
	  * arc.
	  */
	 private void advanceTrainA(TrackCursor cursor, float x, float y, float dt) {  	
	    	float bias = cursor.bias;
	    	// Bias 1 follows a single arc about lowerRightCorner and then leaves moving in +x.
	    	if (bias == 1) {
  	    		  if (y <= 32) {			// "Straight ahead"
        			cursor.setY(cursor.getY() + dt);  			
        		} else if (y>=32 && y <= 48) {		// "Bottom left corner"	
        			cursor.setY(cursor.getY() + dt);
				// Sets the start angle for the arc below. The arc branch only adds turnStep, so it
				// depends on this branch having run while the cursor passed y 32 to 48.
				cursor.angle = (float) (((3f * Math.PI)/2f));
        		} else if (y > 48 && y <= 56) {		// "transition point"
        			// Diagonal steps bridge the straight run and the arc, moving one unit on each
        			// axis per call.
        			cursor.setX(cursor.getX() + dt);
        			cursor.setY(cursor.getY() + dt);
        		} else if (y >= 56 && y < 96 ) {	// "Arc"
				// The arc places the cursor on the circle rather than nudging it, so any gap is
				// closed on the first arc step. Worked number: starting at 3π/2, one step gives
				// angle 3π/2 + π/150, so the cursor sits about 0.84 right of and 39.99 below
				// lowerRightCorner.
				cursor.angle += turnStep * dt;  ;
	        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerRightCorner.x);
				cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerRightCorner.y);	        	        
        		} else if (y >= 96 && y <= 104) { 	// Transition point
        			cursor.setX(cursor.getX() + dt);
        			cursor.setY(cursor.getY() + dt);
        		} else {							// "Straight"
        			// Reached once y passes 104, so the cursor keeps going in +x until findPieceAt
        			// hands it on.
        			cursor.setX(cursor.getX() + dt);
        		}
        	} else if (bias == 2) {
        		
	    		// Bias 2 repeats the bias 1 start, then takes a second arc about upperRightCorner.
	    		if (y <= 32) {			// "Straight ahead"
        			cursor.setY(cursor.getY() + dt);  			
        		} else if (y <= 48) {		// "Bottom left corner"	
        			cursor.setY(cursor.getY() + dt);
        			cursor.angle = (float) (((3f * Math.PI)/2f));
        			
        		} else if (y > 48 && y <= 56) {		// "transition point"
        			cursor.setX(cursor.getX() + dt);
        			cursor.setY(cursor.getY() + dt);
        		} else if (y >= 56 && y < 96 ) {	// "Arc"
        			cursor.angle += turnStep * dt;  
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerRightCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerRightCorner.y);	    
	        	} else if (y >= 96 && y < 128) {		// "Bottom Right Corner"
	        		// Resets the angle to 0 so the upper-right arc below starts from cos 1, sin 0,
	        		// i.e. 40 units along +x from upperRightCorner.
	        		cursor.setY(cursor.getY() + dt);
	        		cursor.angle = 0;
	        	} else if (y >= 128 && y < 168 &&  x >= 128) {     // upper right corner
	        		// The x >= 128 guard stops this arc once the cursor has swung back below x
	        		// 128, and the mirrored diagonal branch takes over.
	        		cursor.angle += turnStep * dt;
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperRightCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperRightCorner.y);
	        	} else if (x >= 120 && x < 128) {   // Mirrored transition point
	        		// Steps −x and +y, the mirror image of the earlier +x, +y transition.
	        		cursor.setX(cursor.getX() - dt);
	  				cursor.setY(cursor.getY() + dt);
	        	} else {
	        		cursor.setY(cursor.getY() + dt);
	        	} 
        		
        	} else if (bias == 3) {

	    		// Bias 3 takes three arcs: lower-right, upper-right, then upper-left. The x >= 120
	    		// guard on the early branches keeps them from catching the cursor again once it
	    		// has moved back to the left half.
	    		if (y <= 32 && x >= 120) {								// "Top right straight"
        			cursor.setY(cursor.getY() + dt);  			
        		} else if (y <=48 && x >= 120) {						// "Top right corner"	
        			cursor.setY(cursor.getY() + dt);
        			cursor.angle = (float) (((3f * Math.PI)/2f));
        			
        		} else if (y > 48 && y <= 56 && x >= 120) {				// "transition point"
        			cursor.setX(cursor.getX() + dt);
        			cursor.setY(cursor.getY() + dt);
        		} else if (y > 56 && y < 96 && x >= 120) {				// "Top Right Arc"
					cursor.angle += turnStep * dt;
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerRightCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerRightCorner.y);
	        	} else if (y >= 96 && y < 128  && x >= 120) {			// "Right side straight"
	        		cursor.setY(cursor.getY() + dt);
	        		cursor.angle = 0;
	        	} else if (y >= 128 && y < 168 &&  x >= 128) {     		// upper right corner
	        		cursor.angle += turnStep * dt;
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperRightCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperRightCorner.y);
	        	} else if (x >= 96 && x < 128 && y >= 128) {   			// Bottom Middle straigth
	        		// Straight run in −x. Setting π/2 here gives the upper-left arc its start
	        		// point, 40 units along +y from upperLeftCorner.
	        		cursor.setX(cursor.getX() - dt);
	        		cursor.angle = (float) (Math.PI/2);
	        	} else if (x >= 56 && x <= 96 && y >= 128) {     		// upper left corner
	        		// Ranges only x, with y >= 128, so the arc runs until x drops below 56.
	        		cursor.angle += turnStep * dt;
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperLeftCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperLeftCorner.y);
	        	} else if (x >= 48 && y >= 120 && y < 128) {   			// Mirrored transition point  
	        		// Steps −x and −y, bridging the upper-left arc to the final straight in −x.
	        		cursor.setX(cursor.getX() - dt);
	        		cursor.setY(cursor.getY() - dt);
	        	} else {												// Straight Ahead
	        		cursor.setX(cursor.getX() - dt);
	        	}
        		
        	} else if (bias == 4) {

	    		// Bias 4 goes round all four arcs, so the cursor makes a full loop and leaves
	    		// moving in −y.
	    		if (y <= 32 && x >= 120) {								// "Top right straight"
        			cursor.setY(cursor.getY() + dt);  			
        		} else if (y <=48 && x >= 120) {						// "Top right corner"	
        			cursor.setY(cursor.getY() + dt);
        			cursor.angle = (float) (((3f * Math.PI)/2f));
        			
        		} else if (y > 48 && y <= 56 && x >= 120) {				// "transition point"
        			cursor.setX(cursor.getX() + dt);
        			cursor.setY(cursor.getY() + dt);
        		} else if (y > 56 && y < 96 && x >= 120) {				// "Top Right Arc"
					cursor.angle += turnStep * dt;
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerRightCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerRightCorner.y);
	        	} else if (y >= 96 && y < 128  && x >= 120) {			// "Right side straight"
	        		cursor.setY(cursor.getY() + dt);
	        		cursor.angle = 0;
	        	} else if (y >= 128 && y < 168 &&  x >= 128) {     		// upper right corner
	        		cursor.angle += turnStep * dt;
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperRightCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperRightCorner.y);
	        	} else if (x >= 96 && x < 128 && y >= 128) {   			// Bottom Middle straigth
	        		cursor.setX(cursor.getX() - dt);
	        		cursor.angle = (float) (Math.PI/2);
	        	} else if (x >= 56 && x <= 96 && y >= 128) {     		// upper left corner
	        		cursor.angle += turnStep * dt;
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperLeftCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperLeftCorner.y);
	        	} else if (x >= 56 && y >= 96 && y < 128) {   			// Left middle straigth 
	        		// Straight run in −y. The angle π places the lower-left arc's first point 40
	        		// units along −x from lowerLeftCorner.
	        		cursor.setY(cursor.getY() - dt);
	        		cursor.angle = (float) Math.PI;
	        	} else if (x >= 56 && x <= 96 && y <= 96) {     		// lower left corner
	        		// Fourth and last arc, about lowerLeftCorner, kept while x is 56 to 96 and y
	        		// is at most 96.
	        		cursor.angle += turnStep * dt;
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerLeftCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerLeftCorner.y);
	        	} else if (x >= 96 && x < 104 && y <= 56) {   			// Mirrored transition point  
	        		// Steps +x and −y after the last arc; anything past x 104 in the lower part
	        		// falls through to the −y straight.
	        		cursor.setX(cursor.getX() + dt);
	        		cursor.setY(cursor.getY() - dt);
	        	} else {												// Straight Ahead
	  				cursor.setY(cursor.getY() - dt);
	  			}
        	}
        	
 	}
    
	 	  /**
	 	   * Handles cursors that entered at stepX 0, stepY 96 and start out moving in +x. It has
	 	   * the same structure as advanceTrainA with the axes swapped: bias picks how many of the
	 	   * four arcs are taken, and each arc needs a preceding branch that fixes its start angle.
	 	   */
	 	  private void advanceTrainB(TrackCursor cursor, float x, float y, float dt) { 
		    	
		    	float bias = cursor.bias;
		    	// Bias 1 follows one arc about lowerLeftCorner and then leaves moving in −y.
		    	if (bias == 1) {
		    		
	        		if (x <= 32) {			// "Straight ahead"
	        			cursor.setX(cursor.getX() + dt);  			
	        		} else if (x <= 48) {		// "Bottom left corner"	
	        			cursor.setX(cursor.getX() + dt);
	        			// Angle π places the first arc point 40 units along −x from
	        			// lowerLeftCorner.
	        			cursor.angle = (float) Math.PI;
	        			
	        		} else if (x > 48 && x <= 56) {		// "transition point"
	        			cursor.setX(cursor.getX() + dt);
	        			cursor.setY(cursor.getY() - dt);
	        		} else if (x >= 56 && x <= 96 && y >= 32 && y <= 96 ) {	// "Arc"
	        			// Both x and y are bounded here, so once y drops below 32 the arc stops
	        			// even while x is still under 96.
	        			cursor.angle += turnStep * dt;  ;
			        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerLeftCorner.x);
						cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerLeftCorner.y);	        	        
	        		} else if (x >= 96 && x < 104) { 	// Transition point
	        			cursor.setX(cursor.getX() + dt);
	        			cursor.setY(cursor.getY() - dt);
	        		} else {							// "Straight"
	        			// Final straight in −y for bias 1.
	        			cursor.setY(cursor.getY() - dt);
	        		}
		        	
		    	} else if (bias == 2) {
		    		
		    		// Bias 2 adds a lower-right arc. Its early branches test only x, so any x up
		    		// to 32 moves in +x whatever y is.
		    		if (x <= 32) {			// "Straight ahead"
	        			cursor.setX(cursor.getX() + dt);  			
	        		} else if (x <= 48) {		// "Bottom left corner"	
	        			cursor.setX(cursor.getX() + dt);
	        			cursor.angle = (float) Math.PI;
	        			
	        		} else if (x > 48 && x <= 56) {		// "transition point"
	        			cursor.setX(cursor.getX() + dt);
	        			cursor.setY(cursor.getY() - dt);
	        		} else if (x > 56 && x < 96 ) {	// "Bottom left corner"
	        			cursor.angle += turnStep * dt;  
				        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerLeftCorner.x);
							cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerLeftCorner.y);    // bottom middle straight
	        	    } else  if (x >= 96 && x < 128) {			  
	        	    	// Straight run in +x. 3π/2 makes the lower-right arc start 40 units along
	        	    	// −y from lowerRightCorner.
	        	    	cursor.setX(cursor.getX() + dt);
	        	    	cursor.angle = (float) ((3f * Math.PI)/2f);
	        	    }else if (x >= 128 && x < 184 &&  y < 96) {     // lower right corner
	        	    			// Kept while x is 128 to 184 and y is below 96; leaving that box
	        	    			// passes the cursor on to the diagonal at y 96 to 104.
	        	    			cursor.angle += turnStep * dt;
					        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerRightCorner.x);
								cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerRightCorner.y);	  
             } else if (y >= 96 && y <= 104) { 	// Transition point
       			// Steps +x and +y before the final straight in +x.
       			cursor.setX(cursor.getX() + dt);
       			cursor.setY(cursor.getY() + dt);
       		} else {							// "Straight"
       			cursor.setX(cursor.getX() + dt);
       		}
	        	} else if (bias == 3) {
	        		
	        		// Bias 3 guards the first branches with y <= 104, so they stop applying once
	        		// the cursor is in the upper half after the second arc.
	        		if (x <= 32 && y <= 104) {			// "Lower right Straight ahead"
	        			cursor.setX(cursor.getX() + dt);  			
	        		} else if (x <= 48 && y <= 104) {		// "Lower right corner"	
	        			cursor.setX(cursor.getX() + dt);
	        			cursor.angle = (float) Math.PI;
	        			
	        		} else if (x > 48 && x <= 56 && y <= 104) {		// "Lower right transition point"
	        			cursor.setX(cursor.getX() + dt);
	        			cursor.setY(cursor.getY() - dt);
	        		} else if (x > 56 && x < 96 && y <= 104) {	// "Bottom middle corner"
	        			cursor.angle += turnStep * dt;
	        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerLeftCorner.x);
	        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerLeftCorner.y); 
	        		} else if (x >= 96 && x < 128 && y <= 104) {	// "Bottom middle straight"  
	        			cursor.setX(cursor.getX() + dt);
			        	cursor.angle = (float) ((3f * Math.PI)/2f);
			        } else if (x >= 128 && x < 168 &&  y < 96) {    // lower right corner
	        				cursor.angle += turnStep * dt;
	        				cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerRightCorner.x);
	        				cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerRightCorner.y);	
	              } else if (x >= 168 && y >= 96 && y <= 128) {		// Lower right middle straight right
		        		// Straight run in +y; angle 0 starts the upper-right arc 40 units along +x
		        		// from upperRightCorner.
		        		cursor.setY(cursor.getY() + dt);
		        		cursor.angle = 0;
		        	} else if (x >= 128 && y > 128) {	// Top right corner 
	        			// Uses y > 128 strictly, so a cursor at exactly y 128 with x >= 168 stays
	        			// in the straight branch above.
	        			cursor.angle += turnStep * dt;
	        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperRightCorner.x);
	        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperRightCorner.y); 		
	               } else if (x >= 120 && x <=128 && y > 127 ){  						// Mirrored transition point  
	        		// Steps −x and +y, then the fall-through branch keeps moving in +y.
	        		cursor.setX(cursor.getX() - dt);
	  				cursor.setY(cursor.getY() + dt);
	 			} else {															// Top Right Straight
	 				cursor.setY(cursor.getY() + dt);
	 			}
	        	
	        } else if (bias==4){	        	
	        		
	        		// Bias 4 takes all four arcs, and ends moving in −x.
	        		if (x <= 32 && y <= 104) {			// "Lower right Straight ahead"
	        			cursor.setX(cursor.getX() + dt);  			
	        		} else if (x <= 48 && y <= 104) {		// "Lower right corner"	
	        			cursor.setX(cursor.getX() + dt);
	        			cursor.angle = (float) Math.PI;
	        			
	        		} else if (x > 48 && x <= 56 && y <= 104) {		// "Lower right transition point"
	        			cursor.setX(cursor.getX() + dt);
	        			cursor.setY(cursor.getY() - dt);
	        		} else if (x > 56 && x < 96 && y <= 104) {	// "Bottom middle corner"
	        			cursor.angle += turnStep * dt;
	        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerLeftCorner.x);
	        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerLeftCorner.y); 
	        		} else if (x >= 96 && x < 128 && y <= 104) {	// "Bottom middle straight"  
	        			cursor.setX(cursor.getX() + dt);
			        	cursor.angle = (float) ((3f * Math.PI)/2f);
			        } else if (x >= 128 && x < 168 &&  y < 96) {    // lower right corner
	        				cursor.angle += turnStep * dt;
	        				cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerRightCorner.x);
	        				cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerRightCorner.y);	
	              } else if (x >= 168 && y >= 96 && y <= 128) {// Lower right middle straight right
		        		cursor.setY(cursor.getY() + dt);
		        		cursor.angle = 0;
		        	} else if (x >= 128 && y >= 128 ) {	// upper right corner 
	        			cursor.angle += turnStep * dt;
	        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperRightCorner.x);
	        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperRightCorner.y);
		        	} else if (x < 128 && x >= 96 && y >= 128 ) {	// Top middle right  
	        			cursor.setX(cursor.getX() - dt);
	        			cursor.angle = (float) (Math.PI/2);
	        			// This branch also sets sign to 1, which applyMove already set on entry.
	        			cursor.sign = 1;;
		        	} else if (x >= 56 && y >= 128   ) {	// upper left corner 
	        			// Kept while x >= 56 and y >= 128; the earlier branches already catch x >=
	        			// 96 in this band.
	        			cursor.angle += turnStep * dt;
	        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperLeftCorner.x);
	        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperLeftCorner.y);  
	        		} else if (x <= 56 && y >= 120 && y < 128) {   		// Mirrored transition point  
	        			// Steps −x and −y, bridging the upper-left arc to the last straight.
	        			cursor.setX(cursor.getX() - dt);
	        			cursor.setY(cursor.getY() - dt);
	        		} else {												// Flat left
	        			// Final straight in −x.
	        			cursor.setX(cursor.getX() - dt);
	        		}
	        	}
	        
 	}
	 	  
	    /**
	     * Handles cursors that entered at stepX 240, stepY 144 and start out moving in −x. Here x
	     * falls as the cursor advances, so the early branches test x >= 192 and x >= 176, and
	     * later arcs are picked by boxes on both axes.
	     */
	    private void advanceTrainC(TrackCursor cursor, float x, float y, float dt) {  	
	    	
	    	float bias = cursor.bias;
	    	if (bias == 1) {
	    		
	    		// Bias 1 takes one arc about upperRightCorner and leaves moving in +y.
	    		if (x >= 192) {			// "Lower Right Straight Right"
        			cursor.setX(cursor.getX() - dt);  			
        		} else if (x >= 176) {		// "Lower right corner"	
        			cursor.setX(cursor.getX() - dt);
        			// Angle 0 places the first arc point 40 units along +x from upperRightCorner.
        			cursor.angle = (float) 0;
        			
        		} else if (x  >= 168 && x <= 176) {		// "Lower right transition point"
        			cursor.setX(cursor.getX() - dt);
        			cursor.setY(cursor.getY() + dt);
        		} else if (y >= 128 && y <= 168 && x >= 128) {	// Top right corner
        			// Kept while y is 128 to 168 and x >= 128; when x drops below 128 the mirrored
        			// diagonal takes over.
        			cursor.angle += turnStep * dt;
        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperRightCorner.x);
        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperRightCorner.y); 
                } else if (x >= 120 && x <= 128) {   					 // "Mirrored transition point"
			        	cursor.setX(cursor.getX() - dt);
			        	cursor.setY(cursor.getY() + dt);						   // "Top straight"
                }
        		else {
        			 // Final straight in +y for bias 1.
        			 cursor.setY(cursor.getY() + dt);
        		}
	    		
	    	} else if (bias == 2) {
	    		
	    		// Bias 2 adds an upper-left arc and leaves moving in −x.
	    		if (x >= 192) {			// "Lower Right Straight"
        			cursor.setX(cursor.getX() - dt);  			
        		} else if (x >= 176) {		// "Lower right corner"	
        			cursor.setX(cursor.getX() - dt);
        			cursor.angle = (float) 0;
        			
        		} else if (x  < 176 && x >= 168) {		// "Lower right transition point"
        			cursor.setX(cursor.getX() - dt);
        			cursor.setY(cursor.getY() + dt);
        		} else if (y >= 128 && y <= 168 && x >= 128) {	// Top right corner
        			cursor.angle += turnStep * dt;
        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperRightCorner.x);
        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperRightCorner.y); 
                } else if (x >= 96 && x < 128) {    
                // Straight run in −x. π/2 places the upper-left arc start 40 units along +y from
                // upperLeftCorner.
                cursor.setX(cursor.getX() - dt);
                cursor.angle = (float) (Math.PI/2);
		        } else if (x >= 56 && x < 96 && y >= 128) {		// "Top left corner"
			        	cursor.angle += turnStep * dt;
			        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperLeftCorner.x);
						cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperLeftCorner.y);
                	   } else if (x >= 48 && x <= 56) {   		 	    // transition point
                		   // Steps −x and −y before the last −x straight.
                		   cursor.setX(cursor.getX() - dt);
                		   cursor.setY(cursor.getY() - dt);
                	   }
                else {
        			 cursor.setX(cursor.getX() - dt);
        		}
	    		
	    	}  else if (bias == 3) {
	    		
	    		// Bias 3 picks each stage by a box on both axes, adding a lower-left arc and
	    		// leaving in −y.
	    		if (x >= 192) {			// "Lower Right Straight"
        			cursor.setX(cursor.getX() - dt);  			
        		} else if (x >= 176) {		// "Lower right corner"	
        			cursor.setX(cursor.getX() - dt);
        			cursor.angle = (float) 0;
        			
        		} else if (x >= 168 && x < 176) {		// "Lower right transition point"
        			cursor.setX(cursor.getX() - dt);
        			cursor.setY(cursor.getY() + dt);
        		} else if (x >= 128 && x <= 192 && y >= 128 && y <= 192) {	// Top right corner
        			// This box overlaps the earlier x >= 168 branches; for those x the earlier
        			// branches win because they come first.
        			cursor.angle += turnStep * dt;
        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperRightCorner.x);
        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperRightCorner.y); 
                } else if (x >= 96 && x <= 128 && y >= 160 && y <= 192) {   		    // Top straight
                	cursor.setX(cursor.getX() - dt);
                	cursor.angle = (float) (Math.PI/2);
		        } else if (x >= 32 && x <= 96 && y >= 128 && y <= 192) {		// "Top left corner"
			        	cursor.angle += turnStep * dt;
			        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperLeftCorner.x);
						cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperLeftCorner.y);
                	   } else if (x >= 32 && x <= 64 && y >= 96 && y <= 128) {   // Left middle straight
                		   // Straight run in −y; π starts the lower-left arc 40 units along −x
                		   // from lowerLeftCorner.
                		   cursor.setY(cursor.getY() - dt);
                		   cursor.angle = (float) Math.PI;
                	   }	
        		    else if (x >= 32 && x <= 96 && y >= 32 && y <= 96) {		// Lower Left Corner
			        	cursor.angle += turnStep * dt;
			        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerLeftCorner.x);
						cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerLeftCorner.y);
                		   } else if (x >= 96 && x <= 104 && y <= 64) {   		 	    // transition point
                				   // Steps +x and −y after the lower-left arc.
                				   cursor.setX(cursor.getX() + dt);
                				   cursor.setY(cursor.getY() - dt);
                			   } else {
                				   // Final straight in −y for bias 3, and also the branch for any
                				   // position that matches no box above.
                				   cursor.setY(cursor.getY() - dt);
                			   }
	    	} else if (bias == 4) {
	    		
	    		// Bias 4 adds y >= 120 to its first three branches so they do not catch the cursor
	    		// again when the loop brings it back along the bottom.
	    		if (x >= 192 && y >= 120) {					// "Lower Right Straight Right"
        			cursor.setX(cursor.getX() - dt);  			
        		} else if (x >= 176 && y >= 120) {			// "Lower right corner"	
        			cursor.setX(cursor.getX() - dt);
        			cursor.angle = (float) 0;
        			
        		} else if (x  >= 168 && x < 176 && y >= 120) {		// "Lower right transition point"
        			cursor.setX(cursor.getX() - dt);
        			cursor.setY(cursor.getY() + dt);
        		} else if (x >= 128 && x <= 192 && y >= 128 && y <= 192) {	// Top right corner
        			cursor.angle += turnStep * dt;
        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperRightCorner.x);
        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperRightCorner.y); 
                } else if (x >= 96 && x <= 128 && y >= 160 && y <= 192) { 		// Top Straight left
		        	cursor.setX(cursor.getX() - dt);
		        	cursor.angle = (float) (Math.PI/2);
		        } else if (x >= 32 && x <= 96 && y >= 128 && y <= 192) {		// "Top left corner"
		        	cursor.angle += turnStep * dt;
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperLeftCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperLeftCorner.y);
				} else if (x >= 32 && x <= 64 && y >= 96 && y <= 128) {   // Left middle straight
					cursor.setY(cursor.getY() - dt);
					cursor.angle = (float) Math.PI;
				} else if (x >= 32 && x <= 96 && y >= 32 && y <= 96) {		// "Lower Left Corner"
					cursor.angle += turnStep * dt;
					cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerLeftCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerLeftCorner.y);
				} else if (x >= 96 && x <= 128 && y >= 32 && y <= 64) {   // Bottom middle straight
					// Straight run in +x; 3π/2 starts the lower-right arc 40 units along −y from
					// lowerRightCorner.
					cursor.setX(cursor.getX() + dt);
					cursor.angle = (float) ((3f * Math.PI)/2f);
        	    } else if (x >= 128 && x <= 192 && y >= 32 && y <= 96) {			// "Bottom right corner" 
	        				// Fourth arc, closing the loop.
	        				cursor.angle += turnStep * dt;
				        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerRightCorner.x);
							cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerRightCorner.y);
        	   } else if (x >= 160 && x <= 192 && y >= 96 && y <= 104) {	   // Lower right transition point
	        			// Steps +x and +y, then the fall-through branch moves in +x.
	        			cursor.setX(cursor.getX() + dt);
	        			cursor.setY(cursor.getY() + dt);
	        		     } else {
	  				// Final straight in +x for bias 4.
	  				cursor.setX(cursor.getX() + dt);
	   			  }
	    	}
 	}
          /**
           * Handles cursors that entered at stepX 96, stepY 240 and start out moving in −y. The
           * first stage is limited to x <= 105, and the arcs follow in the order upper-left,
           * lower-left, lower-right, upper-right, with bias setting how many are taken.
           */
          private void advanceTrainD(TrackCursor cursor, float x, float y, float dt) {
	    	
	    	float bias = cursor.bias;
	    	if (bias == 1) {
	    		
	    		// Bias 1 takes one arc about upperLeftCorner and leaves moving in −x.
	    		if (y >= 192 && x <= 105) {			// "Top straight"
        			cursor.setY(cursor.getY() - dt);  			
        		} else if (y >= 176 && x <= 105) {		// "Top left corner"	
        			cursor.setY(cursor.getY() - dt);
        			// π/2 places the first arc point 40 units along +y from upperLeftCorner.
        			cursor.angle = (float) (Math.PI/2);
        			
        		} else if (x  >= 96 && x <= 128 && y >= 168 && y <= 176) {		// "Top left transition point"
        			cursor.setX(cursor.getX() - dt);
        			cursor.setY(cursor.getY() - dt);
        		} else if (x >= 32 && x <= 96 && y >= 128 && y <= 192) {	// upper left corner
        			// Kept within the box x 32 to 96, y 128 to 192.
        			cursor.angle += turnStep * dt;
        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperLeftCorner.x);
        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperLeftCorner.y); 
                } else if (x >= 32 && x <= 64 && y >= 120 && y <= 128) {   		    // Mirrored transition point
                	// Steps −x and −y before the final −x straight.
                	cursor.setX(cursor.getX() - dt);						
                	cursor.setY(cursor.getY() - dt);								   // "Left straight"
                }
		    	else {
        			 // Final straight in −x for bias 1.
        			 cursor.setX(cursor.getX() - dt);
        		}
	    		
	    	} else if (bias == 2) {
	    		
	    		// Bias 2 adds a lower-left arc and leaves moving in −y.
	    		if (y >= 192 && x <= 105) {			// "Upper left Straight"
        			cursor.setY(cursor.getY() - dt);  			
        		} else if (y >= 176 && x <= 105) {		// "Upper left corner"	
        			cursor.setY(cursor.getY() - dt);
        			cursor.angle = (float) (Math.PI/2);
        			
        		} else if (x  >= 96 && x <= 128 && y >= 168 && y <= 176) {		// "Upper left transition point"
        			cursor.setX(cursor.getX() - dt);
        			cursor.setY(cursor.getY() - dt);
        		} else if (x >= 32 && x <= 96 && y >= 128 && y <= 192) {	// upper left corner
        			cursor.angle += turnStep * dt;
        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperLeftCorner.x);
        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperLeftCorner.y); 
                } else if (x >= 32 && x <=64 && y >= 96 && y <= 128) {   		    // Left middle straight
                	cursor.setY(cursor.getY() - dt);
                	cursor.angle = (float) Math.PI;
                	// Sets sign to 1 as well as the start angle for the lower-left arc.
                	cursor.sign = 1;
                } else if (x >= 32 && x <= 96 && y >= 32  && y <= 96) {		// Lower Left corner
        			// Second arc, about lowerLeftCorner, inside the box x 32 to 96, y 32 to 96.
        			cursor.angle += turnStep * dt;
        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerLeftCorner.x);
        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerLeftCorner.y);
                } else if (x >= 96 && x <= 104 && y >= 32 && y <= 64) {   		 	    // transition point
                	// Steps +x and −y after the lower-left arc.
                	cursor.setX(cursor.getX() + dt);
                	cursor.setY(cursor.getY() - dt);
                	} else {
                		cursor.setY(cursor.getY() - dt);
                	}
	    		
	    	}  else if (bias == 3) {
	    		
	    		// Bias 3 adds a lower-right arc and leaves moving in +x.
	    		if (y >= 192 && x <= 105) {			// "Left straight"
        			cursor.setY(cursor.getY() - dt);  			
        		} else if (y >= 176 && x <= 105) {		// "Upper left corner"	
        			cursor.setY(cursor.getY() - dt);
        			cursor.angle = (float) (Math.PI/2);
        			
        		} else if (x  >= 96 && x <= 128 && y >= 168 && y <= 176) {		// "Upper left transition point"
        			cursor.setX(cursor.getX() - dt);
        			cursor.setY(cursor.getY() - dt);
        		} else if (x >= 32 && x <= 96 && y >= 128 && y <= 192) {	// upper left corner
        			cursor.angle += turnStep * dt;
        			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperLeftCorner.x);
        			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperLeftCorner.y); 
                } else if (x >= 32 && x <= 64 && y >= 96 && y <= 128) {   		    // Left middle straight
                	cursor.setY(cursor.getY() - dt);
                	cursor.angle = (float) Math.PI;
                	cursor.sign = 1;
                } else if (x >= 32 && x <= 96 && y >= 32 && y <= 96) { // Lower Left corner
			        	cursor.angle += turnStep * dt;
						cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerLeftCorner.x);
						cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerLeftCorner.y);
                		   } else if (x >= 96 && x <= 128 && y >= 32 && y <= 64) {   		 	    // Bottom middle straight
                			   // Unlike the matching straight runs in the other routines, this one
                			   // sets no angle, so the lower-right arc below goes on from the
                			   // angle the lower-left arc left behind.
                			   cursor.setX(cursor.getX() + dt);
                			  
                		   } else if (x >= 128 && x <= 192 && y >= 32  && y <= 96) {		// Lower Right corner
			        	// Third arc, about lowerRightCorner, inside the box x 128 to 192, y 32 to
			        	// 96.
			        	cursor.angle += turnStep * dt;
			        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerRightCorner.x);
						cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerRightCorner.y);
                } else if (x >= 160 && x <= 192 && y >= 96 && y <= 104) {   		 	    // transition point 
                	// Steps +x and +y before the final +x straight.
                	cursor.setX(cursor.getX() + dt);
                	cursor.setY(cursor.getY() + dt);
                	} else {
    	  				cursor.setX(cursor.getX() + dt);
                	}
	    	} else if (bias == 4) {
	    		
 	   		// Bias 4 takes all four arcs. Its first diagonal covers x 96 to 104, narrower than the
 	   		// 96 to 128 used for biases 1 to 3.
 	   		if (y >= 192 && x <= 105) {			// "Left straight"
     			cursor.setY(cursor.getY() - dt);  			
     		} else if (y >= 176 && x <= 105) {		// "Upper left corner"	
     			cursor.setY(cursor.getY() - dt);
     			cursor.angle = (float) (Math.PI/2);
     			
     		} else if (x  >= 96 && x <= 104 && y >= 168 && y <= 176) {		// "Upper left transition point"
     			// Steps −x and −y into the upper-left arc.
     			cursor.setX(cursor.getX() - dt);
     			cursor.setY(cursor.getY() - dt);
     		} else if (x >= 32 && x <= 96 && y >= 128 && y <= 192) {	// upper left corner
     			cursor.angle += turnStep * dt;
     			cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperLeftCorner.x);
     			cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperLeftCorner.y); 
             } else if (x >= 32 && x <= 64 && y >= 96 && y <= 128) {   		    // Left middle straight
             	cursor.setY(cursor.getY() - dt);
             	cursor.angle = (float) Math.PI;
             	cursor.sign = 1;
             } else if (x >= 32 && x <= 96 && y >= 32 && y <= 96) { // Lower Left corner
		        	cursor.angle += turnStep * dt;
					cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerLeftCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerLeftCorner.y);
             	} else if (x >= 96 && x <= 128 && y >= 32 && y <= 64) {   		 	    // Bottom middle straight
             			   cursor.setX(cursor.getX() + dt);
             		   } else if (x >= 128 && x <= 192 && y >= 32  && y <= 96) {		// Lower Right corner
		        	cursor.angle += turnStep * dt;
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + lowerRightCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + lowerRightCorner.y);
             	} else if (x >= 160 && x <= 192 && y >= 96 && y <= 128) {   		 	    // Right middle straight
                	// Straight run in +y with no angle set, so the upper-right arc continues from
                	// the angle the lower-right arc ended on.
                	cursor.setY(cursor.getY() + dt);
             		   } else if (x >= 128 && x <= 192 && y >= 128  && y <= 192) {		// Top right corner
		        	// Fourth arc, about upperRightCorner, inside the box x 128 to 192, y 128 to
		        	// 192.
		        	cursor.angle += turnStep * dt;
		        	cursor.setX(cursor.offset * (float) Math.cos(cursor.angle) + upperRightCorner.x);
					cursor.setY(cursor.offset * (float) Math.sin(cursor.angle) + upperRightCorner.y);
             	} else if (x >= 120 && x <= 128 && y >= 168 && y <= 192) {   		 	    // transition point 
                	// Steps −x and +y, then the fall-through branch moves in +y.
                	cursor.setX(cursor.getX() - dt);
                	cursor.setY(cursor.getY() + dt);
                } else {
	  				// Final straight in +y for bias 4.
	  				cursor.setY(cursor.getY() + dt);
                 } 
	    	}
	    }
	    
	    /**
	     * Finds the piece under the cursor, checking this piece first, then prev3, next3, prev2
	     * and next2 in that order. Only the first match counts. Returns null when none of them
	     * contain the cursor position, and null neighbours are skipped.
	     */
	    @Override
	    public TrackPiece findPieceAt(TrackCursor tCursor) {
	       // Staying on this piece leaves the cursor state untouched, so the route already chosen
	       // continues.
	       if (this.isOver(tCursor.x, tCursor.y)) {
	            return this;
	        }
	        else if (prev3 != null &&prev3.isOver(tCursor.x, tCursor.y)) {
	        	// Clearing bias, stepX, stepY and phase before handing over means the next piece's
	        	// applyMove sees bias 0 and picks a new route; the same reset is repeated in each
	        	// neighbour branch.
	        	tCursor.bias = 0;
		        tCursor.stepX = 0;
		        tCursor.stepY = 0;
		        tCursor.phase = 0;
	            return prev3;
	        }
	        else if (next3 != null && next3.isOver(tCursor.x, tCursor.y)) {
	        	tCursor.bias = 0;
	        tCursor.stepX = 0;
	        tCursor.stepY = 0;
	        tCursor.phase = 0;
	            return next3;
	        }
	        else if (prev2 != null &&prev2.isOver(tCursor.x, tCursor.y)) {
	        	tCursor.bias = 0;
	        	tCursor.stepX = 0;
	        	tCursor.stepY = 0;
	        	tCursor.phase = 0;
	            return prev2;
	        }
	        else if (next2 != null && next2.isOver(tCursor.x, tCursor.y)) {
	        	tCursor.bias = 0;
		        tCursor.stepX = 0;
		        tCursor.stepY = 0;
		        tCursor.phase = 0;
	            return next2;
	        }
	      // Reached only when the cursor is over none of the five pieces.
	      return null;
	    }

	    /**
	     * Places a 72-unit square marker at one of four spots on this piece, chosen by the
	     * shadowEndA offsets of the given track and falling back to shadowEndB. The four
	     * stepX/stepY pairs are the same entry offsets that applyMove dispatches on.
	     */
	    public Polygon getEndMarker(au.syvedor.traintracks2.decor.TrackPiece trainTrack) {	    	  
			  // Side length of the square, set in the polygon's local vertices.
			  int markerLength = 72;
			  boolean found = false;
			  
			// The square is kept in its own polygon, apart from the one updateExtendedBounds
			// fills. It is built on the first call and only repositioned after that.
			if (endMarker ==null) {
	    		  endMarker = new Polygon(new float[] {0, 0, markerLength, 0, markerLength, markerLength, 0, markerLength});
	    		  endMarker.setOrigin(0, 0);
	    	  }
				
	    	  // Example: shadowEndA at stepX 0, stepY 96 puts the marker's lower-left corner 32
	    	  // right of and 88 above the piece origin.
	    	  if (trainTrack.shadowEndA.stepX == 0 && trainTrack.shadowEndA.stepY == 96) {
	    		  found = true;
	    		  endMarker.setPosition(this.getX() + 32, this.getY() + 88);
	    	  } else if (trainTrack.shadowEndA.stepX == 144 && trainTrack.shadowEndA.stepY == 0) {
	    		  found = true;
	    		  endMarker.setPosition(this.getX() + 64, this.getY() + 32);
	    	  } else if (trainTrack.shadowEndA.stepX == 240 && trainTrack.shadowEndA.stepY == 144) {
	    		  found = true;
	    		  endMarker.setPosition(this.getX() + 120, this.getY() + 64);
	    	  } else if (trainTrack.shadowEndA.stepX == 96 && trainTrack.shadowEndA.stepY == 240) {
	    		  found = true;
	    		  endMarker.setPosition(this.getX() + 88, this.getY() + 120);
	    	  } 
	    	  
	    	  // shadowEndB is only read when shadowEndA matched none of the four pairs. If neither
	    	  // matches, setPosition is never called and the marker keeps the position from the
	    	  // last call, or (0, 0) on the first.
	    	  if (!found) {	  
	    		  if (trainTrack.shadowEndB.stepX == 0 && trainTrack.shadowEndB.stepY == 96) {
	    			  endMarker.setPosition(this.getX() + 32, this.getY() + 88);
		    	  } else if (trainTrack.shadowEndB.stepX == 144 && trainTrack.shadowEndB.stepY == 0) {
		    		  endMarker.setPosition(this.getX() + 64, this.getY() + 32);
		    	  } else if (trainTrack.shadowEndB.stepX == 240 && trainTrack.shadowEndB.stepY == 144) {
		    		  endMarker.setPosition(this.getX() + 120, this.getY() + 64);
		    	  } else if (trainTrack.shadowEndB.stepX == 96 && trainTrack.shadowEndB.stepY == 240) {
		    		  endMarker.setPosition(this.getX() + 88, this.getY() + 120);
		    	  }
			  }
			
	        // Returns the shared instance, so a caller that keeps it will see it move on later
	        // calls.
	        return endMarker;
	    }
    
    /**
     * Moves the cursor one step along this piece and returns the same cursor. The entry block runs
     * only when trackId differs from this piece, so the entry side and bias are fixed on first
     * contact and reused on later calls. If the rounded steps match none of the four pairs, the
     * cursor is returned unmoved.
     */
    @Override
	public TrackCursor applyMove(TrackCursor cursor, float x, float y, float dt) {
    	if (cursor.trackId != this.getId()) {
    	        cursor.trackId = this.getId();	        
    	        // stepX and stepY hold the cursor's distance from the piece origin at the moment
    	        // of entry.
    	        cursor.stepX = Math.abs(this.getX() - cursor.getX());
    	        cursor.stepY = Math.abs(this.getY() - cursor.getY());	 
    	        // Rounds to the nearest multiple of 48 so small position errors still select an
    	        // entry. Example: a distance of 140 gives 140/48 ≈ 2.92, rounds to 3 and becomes
    	        // 144; a distance of 100 gives 2.08, rounds to 2 and becomes 96.
    	        cursor.stepX = Math.round(cursor.stepX/48) * 48;
    	        cursor.stepY = Math.round(cursor.stepY/48) * 48;
    	        cursor.sign = 1;
    	        // Sets angle to −1 on entry; each route's first angle-setting branch replaces it
    	        // before the first arc.
    	        cursor.angle = -1;
    	        	if (cursor.bias == 0) {
    	        		// nextInt(5) + 1 gives 1 to 5, and 5 is folded into 1, so bias 1 comes up
    	        		// two times in five and biases 2 to 4 once in five each.
    	        		cursor.bias = random.nextInt(5) + 1;
    	        		if (cursor.bias == 5) {
    	        			cursor.bias = 1;
    	        	}
    	        		// The chosen bias is copied to cursor.partner only when it is freshly
    	        		// picked; a cursor that arrives with a non-zero bias keeps it and the
    	        		// partner is not touched.
    	        		cursor.partner.bias = cursor.bias;
    	      }
    	        	// Reset on every entry, so each arc uses radius 40 whatever offset the cursor
    	        	// had before.
    	        	cursor.offset = turnRadius;
    	    }
    	
    	    // Recomputed on every call from the current position; these are the x and y the
    	    // advanceTrain routines test their ranges against.
    	    float dxI = Math.abs(this.getX() - cursor.getX());
            float dyI = Math.abs(this.getY() - cursor.getY());
            
    	    // Entry at stepX 0, stepY 96 moves in +x first, so phase is judged on dxI.
    	    if (cursor.stepX == 0 && cursor.stepY == 96) {
    	    	// Phase is only raised while below 2, so once it reaches 2 it stays there until
    	    	// findPieceAt clears it. Example: dxI 33 gives phase 1, dxI 40 gives phase 2, and
    	    	// dxI 20 leaves phase as it was. The partner always gets the same value.
    	    	if (cursor.phase < 2) {
    	    		if (dxI >= 32 && dxI <= 34) {
    	    			cursor.phase = 1;
    	    			cursor.partner.phase = 1;
    	    		} else if (dxI > 34 && dxI <= 56) {  
    					cursor.phase = 2;
    					cursor.partner.phase = 2;
    				}
    	    	}
    	    	// dt is 1 in all four dispatches, so a straight step moves one unit and an arc
    	    	// step turns π/150.
    	    	advanceTrainB(cursor, dxI, dyI, 1);	
    	    }	    
    	    else if (cursor.stepX == 144 && cursor.stepY == 0) {  	    	
    	    	if (cursor.phase < 2) {
    	    		if (dyI >= 32 && dyI <= 34) {
    					cursor.phase = 1;
    					cursor.partner.phase = 1;
    				} else if (dyI > 34 && dyI <= 56) {  
    					cursor.phase = 2;
    					cursor.partner.phase = 2;
    				}	    			    		
    	    	}	    	
    		advanceTrainA(cursor, dxI, dyI, 1);	    
    	    }
    	    else if (cursor.stepX == 240 && cursor.stepY == 144) {   
    	    	if (cursor.phase < 2) {
    	    		// This entry moves in −x from about 240, so the bands are mirrored: dxI 188 to
    	    		// 192 gives phase 1, and 168 up to 188 gives phase 2.
    	    		if (dxI >= 188 && dxI <= 192) {
    					cursor.phase = 1;
    					cursor.partner.phase = 1;
    				} else if (dxI >= 168 && dxI < 188) {  
    					cursor.phase = 2;
    					cursor.partner.phase = 2;
    				}	    		
    	    	}		    	
    	    // advanceTrainC handles the stepX 240, stepY 144 entry.
    	    advanceTrainC(cursor, dxI, dyI, 1);
    	    }
    	    else if (cursor.stepX == 96 && cursor.stepY == 240) {
    	    	if (cursor.phase < 2) {
    				if (dyI >= 188 && dyI <= 192) {
    					cursor.phase = 1;
    					cursor.partner.phase = 1;
    				} else if (dyI >= 168 && dyI < 188) {  
    					cursor.phase = 2;
    					cursor.partner.phase = 2;
    				}	    		
    	    	}	    	    	
    	    // advanceTrainD handles the stepX 96, stepY 240 entry.
    	    advanceTrainD(cursor, dxI, dyI, 1);
    	    }
        return cursor;	    
    }

    /**
     * Builds four points, one margin outside the middle of each side: left, right, bottom and top.
     * Each is passed to rotatePoint with the piece origin and the rotation converted to radians,
     * then the array goes to orderEndpoints before it is returned.
     */
    @Override
    public Vector2[] getEndpoints() {
        Vector2[] result = new Vector2[4];
        result[0] = new Vector2(this.getX() - margin, this.getY() + (this.getHeight()*0.5f));
        // The rotation in degrees is scaled by MathUtils.degRad; for example 90 degrees becomes
        // π/2 ≈ 1.5708.
        TmxMapIo.rotatePoint(result[0], this.getX(), this.getY(), this.getRotation() * MathUtils.degRad);
        
    	  result[1] = new Vector2(this.getX() + (this.getWidth() + margin), this.getY() + (this.getHeight()*0.5f));
    	  TmxMapIo.rotatePoint(result[1], this.getX(), this.getY(), this.getRotation() * MathUtils.degRad);
    	    	  
    	  result[2] = new Vector2(this.getX() + (this.getWidth()*0.5f), this.getY() - margin);
    	  TmxMapIo.rotatePoint(result[2], this.getX(), this.getY(), this.getRotation() * MathUtils.degRad);
    	  
    	  result[3] = new Vector2(this.getX() + (this.getWidth()*0.5f), this.getY() + (this.getHeight() + margin));
    	  TmxMapIo.rotatePoint(result[3], this.getX(), this.getY(), this.getRotation() * MathUtils.degRad);
    	  
    	  // The array is returned after orderEndpoints has had it, so callers should not assume
    	  // left, right, bottom, top order.
    	  orderEndpoints(result);
    	    
        return result;
    }
    
    /**
     * Keeps one polygon 10 units wider and taller than the piece, built on the first call and then
     * repositioned and rotated to match the piece on every call.
     */
    @Override
    public Polygon updateExtendedBounds() {
       if(extendedBounds ==null) {
    	 // setOrigin(0, 0) below makes setRotation turn the polygon about its lower-left vertex.
    	 extendedBounds = new Polygon(new float[] {0, 0, this.getWidth() + 10, 0, this.getWidth() + 10, this.getHeight() + 10, 0, this.getHeight() + 10 });
         extendedBounds.setOrigin(0,0);
       }
       // Both x and y are shifted by cos(rotation)·5. At rotation 0 the box starts 5 left of and 5
       // below the piece origin, so its extra 10 units spread 5 on each side; at 90 degrees the
       // cosine is about 0 and the box sits on the origin; at 180 it is shifted 5 the other way.
       extendedBounds.setPosition(this.getX() - MathUtils.cos(this.getRotation() * MathUtils.degRad) *5, this.getY() -MathUtils.cos(this.getRotation() * MathUtils.degRad) * 5);
       extendedBounds.setRotation(this.getRotation());
       return extendedBounds;
    }

    /**
     * Returns the fixed code 10 for this piece type.
     */
    @Override 
    public int getTypeCode() {
        return 10;
    }
}
