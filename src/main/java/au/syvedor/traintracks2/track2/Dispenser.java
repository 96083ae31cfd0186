/*
 * A two-state gate piece: open (state 1, the start) lets cursors through, and closed (state 0)
 * holds secondary cursors and starts a ten-second countdown that act turns into message 200. A
 * click in the editor screen flips the state and retints the arms made by createArms. On opening
 * it also cancels the countdown with message 201.
 */
package au.syvedor.traintracks2.track2;

import box2dLight.ConeLight;
import box2dLight.RayHandler;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

public class Dispenser extends TrackPiece
{
	private int state = 0;
	/**
	 * -1 means no countdown, a positive value is seconds left, and 0 means it has fired. Only a
	 * click resets it to -1, so each hold sends 200 once.
	 */
	private float timer = -1;
	private ConeLight[] arms;
	private float dirX, dirY;

	public Dispenser(GameScreen screen, int matchId, float x, float y, TextureRegion region, String angle, float rot)
	{
		super(screen, matchId, x, y, region, angle, 2, rot);
		setDirection(1);
		state = 1;
		if (screen instanceof au.syvedor.traintracks2.editor.GameScreen)
		{
			addListener(new ClickListener()
			{
				@Override
				public void clicked(InputEvent event, float x, float y)
				{
					MessageManager.getInstance().dispatchMessage(22);
					// Opening also sends 201 and resets timer if a countdown is running or has
					// already fired.
					if (state == 0)
					{
						setDirection(++state);
						if (timer != -1)
						{
							MessageManager.getInstance().dispatchMessage(201, "" + getTrackId());
							timer = -1;
						}
					}
					else
						setDirection(--state);
					tintArms(state);
				}
			});
			
			float heading = rot;
			// 180 and -180 count as 0 so dirX stays positive, and abs makes -90 act like 90.
			// Outside the play screen both factors stay 0, so cursors do not move.
			if (rot == 180 || rot == -180)
				heading = 0;
			heading = heading * MathUtils.degreesToRadians;
			dirX = (float)Math.cos(Math.abs(heading));
			dirY = (float)Math.sin(Math.abs(heading));
		}
	}
	
	/**
	 * Green when open, red when closed; it does nothing until createArms has run.
	 */
	private void tintArms(int index)
	{
		if (arms == null)
			return;
		
		if (index == 1)
		{
			arms[0].setColor(Color.GREEN);
			arms[1].setColor(Color.GREEN);
		}
		else
		{
			arms[0].setColor(Color.RED);
			arms[1].setColor(Color.RED);
		}
	}
	
	@Override
	public void act(float delta)
	{
		super.act(delta);
		if (timer != -1 && timer != 0)
		{
			timer -= delta;
			// Setting timer to 0 below keeps act from firing again on later frames.
			if (timer < 0)
			{
				// Data is "id:x:y" with the numbers as float text: rotation 0 at (100, 200) gives
				// "id:100.0:260.0". Any other rotation sends the id alone.
				String data = "" + getTrackId();
				if (getRotation() == 0)
					data = data + ":" + getX() + ":" + (getY() + 60);
				else
				if (getRotation() == 180 || getRotation() == -180)
					data = data + ":" + (getX() - 60) + ":" + (getY() - 120);
				else
				if (getRotation() == 90)
					data = data + ":" + (getX() - 120) + ":" + getY();
				else
				if (getRotation() == -90 || getRotation() == 270)
					data = data + ":" + (getX() + 60) + ":" + (getY() - 60);
				MessageManager.getInstance().dispatchMessage(200, data);
				timer = 0;
			}
		}
	}
	
	public void createArms(RayHandler layer)
	{
		arms = new ConeLight[2];
		// Each offset is rotated with the piece about its corner, then divided by 32 into world
		// units. The two cones face opposite ways along the rotation.
		Vector2 position = new Vector2(getX() + 36, getY() + 50);
		TmxMapIo.rotatePoint(position, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		position.scl(1 / 32f);
		arms[0] = new ConeLight(layer, 3, Color.GREEN, ButtonFactory.toWorldUnits(25), position.x, position.y, getRotation(), 30);
		arms[0].setSoftnessLength(0);
		arms[0].setSoft(false);
		arms[0].setStaticLight(true);
		position.set(getX() + 31, getY() + 50);
		TmxMapIo.rotatePoint(position, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		position.scl(1 / 32f);
		arms[1] = new ConeLight(layer, 3, Color.GREEN, ButtonFactory.toWorldUnits(25), position.x, position.y, getRotation() - 180, 30);
		arms[1].setSoftnessLength(0);
		arms[1].setSoft(false);
		arms[1].setStaticLight(true);
	}

	@Override
	public TrackCursor advance(TrackCursor trackCursor, float speedX, float speedY, float deltaTime)
	{
		// An arriving cursor has its coordinates truncated to whole numbers.
		if (trackCursor.trackId != getTrackId())
		{
			trackCursor.trackId = getTrackId();
			trackCursor.setX((int)trackCursor.getX());
			trackCursor.setY((int)trackCursor.getY());
		}
		
		// A closed gate stops a secondary cursor without moving it. The countdown arms only from
		// -1, not while it is running or after it has fired.
		if (state == 0)
		{
			if (trackCursor.secondary)
			{
				trackCursor.stop = true;
				if (timer == -1)
					timer = 10;
				return trackCursor;
			}
		}
		trackCursor.stop = false;
		trackCursor.setX(trackCursor.getX() + dirX * speedX);
		trackCursor.setY(trackCursor.getY() + dirY * speedY);
		return trackCursor;
	}
	
	@Override
	public Vector2[] getEndpoints()
	{
		Vector2[] ret = new Vector2[2];
		// Both ends sit 16 above the unrotated bottom and margin past each side edge, then are
		// rotated and ordered by sortEnds.
		ret[0] = new Vector2(getX() - margin, getY() + 16);
		TmxMapIo.rotatePoint(ret[0], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		ret[1] = new Vector2(getRight() + margin, getY() + 16);
		TmxMapIo.rotatePoint(ret[1], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		sortEnds(ret);
		return ret;
	}
	
	@Override
	public int getType()
	{
		return 9;
	}
}
