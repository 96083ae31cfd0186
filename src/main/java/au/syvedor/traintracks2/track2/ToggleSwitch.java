/*
 * An animated switch piece: its first frame is drawn while idle and its other frames loop while
 * active. Starting or stopping sets owner.locked and, for three-frame switches, sends 23 or 24 and
 * tints the lights from createParts. In the editor screen a short tap flips locked and toggles the
 * animation, while a one-second hold instead sends 110 or 111 with the track id and swallows the
 * release. triggered comes from messages 112 to 115 through handleMessage. activate and deactivate
 * let other code start or stop the switch, and deactivate is refused while locked.
 */
package au.syvedor.traintracks2.track2;

import box2dLight.ConeLight;
import box2dLight.RayHandler;
import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.ai.msg.Telegram;
import com.badlogic.gdx.ai.msg.Telegraph;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Polygon;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import au.syvedor.traintracks2.entities.TrackCursor;
import au.syvedor.traintracks2.ui.ButtonFactory;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

public class ToggleSwitch extends TrackPiece implements Telegraph
{
	/**
	 * After construction it is changed only by handleMessage, and it picks which of 110 or 111 a
	 * hold sends.
	 */
	private boolean triggered;
	/**
	 * Seconds left before a press counts as a hold: touchDown sets 1, act counts it down, and
	 * touchUp clears it.
	 */
	private float pressTimer;
	private ConeLight[] parts;
	private float dirX, dirY;
	/**
	 * Flipped by each short tap. While set, deactivate does nothing, though a tap still stops the
	 * animation.
	 */
	private boolean locked = false;
	private boolean idle = true;
	/**
	 * Set when a hold fires, so the matching touchUp skips the tap handling once.
	 */
	private boolean suppressClick = false;
	private boolean threeWay = false;
	private MessageManager messages;
	private TextureRegion staticFrame;
	
	public ToggleSwitch(GameScreen screen, int matchId, float x, float y, TextureRegion region, String angle, int frames, float rot)
	{
		super(screen, matchId, x, y, region, angle, frames, rot);
		triggered = false;
		
		if (frames == 3)
			threeWay = true;
		
		// The tile height is the full region height, so this gives one row of frames columns.
		// Column 0 becomes the still frame and the other frames - 1 form animation2; frames = 3
		// gives one still and two animated frames.
		TextureRegion[][] srcFrames = region.split(region.getRegionWidth() / frames, region.getRegionHeight());
		int frameTotal = srcFrames.length * srcFrames[0].length;
		TextureRegion[] dstFrames = new TextureRegion[frameTotal - 1];
		staticFrame = srcFrames[0][0];
		int s = 0;
		for (int i = 0; i < srcFrames.length; i++)
		{
			for (int j = 1; j < srcFrames[0].length; j++)
				dstFrames[s++] = new TextureRegion(srcFrames[i][j]);
		}
		// The tiny frame duration is replaced by 0.4 seconds whenever looping starts.
		animation2 = new Animation(0.0001f, dstFrames);
		setDirection(1);
		
		if (screen instanceof au.syvedor.traintracks2.editor.GameScreen)
		{
			pressTimer = 0;
			addListener(new InputListener()
			{
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button)
				{
					pressTimer = 1f;
					return true;
				}
				
				@Override
				public void touchUp(InputEvent event, float x, float y, int pointer, int button)
				{
					if (suppressClick)
					{
						suppressClick = false;
						return;
					}
					
					// Released before the one-second hold elapsed, so this counts as a tap and
					// flips locked.
					if (pressTimer > 0)
					{
						locked = !locked;
					}
					
					// Each tap toggles the animation whatever locked now holds, going through
					// setActive so the owner and lights follow.
					if (!isLooping())
					{
						animation2.setFrameDuration(0.4f);
						animation2.setPlayMode(Animation.PlayMode.LOOP);
						setLooping(true);
						setActive(true);
					}
					else
					{
						setLooping(false);
						setActive(false);
					}
					pressTimer = 0;
				}
			});
			
			double radians = rot * MathUtils.degreesToRadians;
			dirX = Math.round(Math.abs((float)Math.cos(radians)));
			dirY = Math.round(Math.abs((float)Math.sin(radians)));
			messages = MessageManager.getInstance();
			messages.addListeners(this, 112, 113, 113, 113, 114, 115);
		}
	}
	
	/**
	 * Only a three-way switch sends 23 on start and 24 on stop. 24 goes out only if it was active,
	 * so repeated stops send it once. locked on the owner follows the state either way.
	 */
	private void setActive(boolean active)
	{
		if (active)
		{
			if (threeWay)
			{
				messages.dispatchMessage(23);
				tintParts(1);
			}
			owner.locked = true;
			idle = false;
		}
		else
		{
			if (!idle && threeWay)
			{
				messages.dispatchMessage(24);
				tintParts(0);
			}
			owner.locked = false;
			idle = true;
		}
	}
	
	/**
	 * Red while active, green while idle. It does nothing before createParts or on a switch that
	 * is not three-way.
	 */
	private void tintParts(int index)
	{
		if (parts == null)
			return;
		
		if (!threeWay)
			return;
		
		if (index == 1)
		{
			parts[0].setColor(Color.RED);
			parts[1].setColor(Color.RED);
			parts[2].setColor(Color.RED);
			parts[3].setColor(Color.RED);
		}
		else
		{
			parts[0].setColor(Color.GREEN);
			parts[1].setColor(Color.GREEN);
			parts[2].setColor(Color.GREEN);
			parts[3].setColor(Color.GREEN);
		}
	}
	
	@Override
	public Polygon getCollisionPolygon()
	{
		// Built once and cached: a full-width band between two and four tiles below the top,
		// shrunk by the inset. For example, height 96 with zero inset spans y 32 to 64.
		if (collisionPolygon == null)
		{
			collisionPolygon = new Polygon(new float[] { 
					0, getHeight() - 2 * 16 - inset.y * 2,
					getWidth() - inset.x * 2, getHeight() - 2 * 16 - inset.y * 2,
					getWidth() - inset.x * 2, getHeight() - 4 * 16 - inset.y * 2,
					0, getHeight() - 4 * 16 - inset.y *2 
					});
			collisionPolygon.setOrigin(0, 0);
		}
		// Each call moves the polygon by the inset along the rotation (cos on x, sin on y) and
		// applies the current rotation.
		collisionPolygon.setPosition(getX() + MathUtils.cos(getRotation() * MathUtils.degreesToRadians) * inset.x, getY() +  MathUtils.sin(getRotation() * MathUtils.degreesToRadians) * inset.y);
		collisionPolygon.setRotation(getRotation());
		return collisionPolygon;
	}
	
	@Override
	public void act(float delta)
	{
		super.act(delta);
		if (pressTimer > 0)
		{
			pressTimer -= delta;
			// Hold completed: the countdown is zeroed so it fires once, and suppressClick makes
			// the coming release skip the tap.
			if (pressTimer <= 0)
			{
				pressTimer = 0;
				suppressClick = true;
				if (!triggered)
					messages.dispatchMessage(110, "" + getTrackId());
				else
					messages.dispatchMessage(111, "" + getTrackId());
			}
		}
	}
	
	@Override
	public void draw(Batch batch, float alpha)
	{
		super.draw(batch, alpha);
		// The parent draws the animation. When not looping, the still frame is drawn over it with
		// the same colour, origin, scale and rotation.
		if (!this.looping)
		{
			batch.setColor(getColor());
			batch.draw(staticFrame, getX(), getY(), getOriginX(), getOriginY(), getWidth(), getHeight(), getScaleX(), getScaleY(), getRotation());
		}
	}
	
	public void createParts(RayHandler layer)
	{
		// Each light offset is rotated with the piece about its corner, then divided by 32 into
		// world units.
		parts = new ConeLight[4];
		Vector2 position = null;
		// A three-way switch gets green lights: two at y + 28 facing rotation - 90, and two at y +
		// 67 facing rotation + 90, so tintParts can recolour them. Otherwise there are four
		// diagonal 45-degree cones, three white and one green.
		if (threeWay)
		{
			position = new Vector2(getX() + 24, getY() + 28);
			TmxMapIo.rotatePoint(position, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
			position.scl(1 / 32f);
			parts[0] = new ConeLight(layer, 3, Color.GREEN, ButtonFactory.toWorldUnits(25), position.x, position.y, getRotation() - 90, 60);
			parts[0].setSoftnessLength(0);
			parts[0].setSoft(false);
			parts[0].setStaticLight(true);
			
			position.set(getX() + 72, getY() + 28);
			TmxMapIo.rotatePoint(position, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
			position.scl(1 / 32f);
			parts[1] = new ConeLight(layer, 3, Color.GREEN, ButtonFactory.toWorldUnits(25), position.x, position.y, getRotation() - 90, 60);
			parts[1].setSoftnessLength(0);
			parts[1].setSoft(false);
			parts[1].setStaticLight(true);
			
			position.set(getX() + 24, getY() + 67);
			TmxMapIo.rotatePoint(position, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
			position.scl(1 / 32f);
			parts[2] = new ConeLight(layer, 3, Color.GREEN, ButtonFactory.toWorldUnits(25), position.x, position.y, getRotation() + 90, 60);
			parts[2].setSoftnessLength(0);
			parts[2].setSoft(false);
			parts[2].setStaticLight(true);
			
			position.set(getX() + 72, getY() + 67);
			TmxMapIo.rotatePoint(position, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
			position.scl(1 / 32f);
			parts[3] = new ConeLight(layer, 3, Color.GREEN, ButtonFactory.toWorldUnits(25), position.x, position.y, getRotation() + 90, 45);
			parts[3].setSoftnessLength(0);
			parts[3].setSoft(false);
			parts[3].setStaticLight(true);
		}
		else
		{
			position = new Vector2(getX() + 30, getY() + 29);
			TmxMapIo.rotatePoint(position, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
			position.scl(1 / 32f);
			parts[0] = new ConeLight(layer, 3, Color.WHITE, ButtonFactory.toWorldUnits(25), position.x, position.y, getRotation() + 45, 45);
			parts[0].setSoftnessLength(0);
			parts[0].setSoft(false);
			parts[0].setStaticLight(true);
			
			position.set(getX() + 66, getY() + 29);
			TmxMapIo.rotatePoint(position, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
			position.scl(1 / 32f);
			parts[1] = new ConeLight(layer, 3, Color.WHITE, ButtonFactory.toWorldUnits(25), position.x, position.y, getRotation() + 135, 45);
			parts[1].setSoftnessLength(0);
			parts[1].setSoft(false);
			parts[1].setStaticLight(true);
			
			position.set(getX() + 30, getY() + 67);
			TmxMapIo.rotatePoint(position, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
			position.scl(1 / 32f);
			parts[2] = new ConeLight(layer, 3, Color.WHITE, ButtonFactory.toWorldUnits(25), position.x, position.y, getRotation() - 45, 45);
			parts[2].setSoftnessLength(0);
			parts[2].setSoft(false);
			parts[2].setStaticLight(true);
			
			position.set(getX() + 66, getY() + 67);
			TmxMapIo.rotatePoint(position, getX(), getY(), getRotation() * MathUtils.degreesToRadians);
			position.scl(1 / 32f);
			parts[3] = new ConeLight(layer, 3, Color.GREEN, ButtonFactory.toWorldUnits(25), position.x, position.y, getRotation() - 135, 45);
			parts[3].setSoftnessLength(0);
			parts[3].setSoft(false);
			parts[3].setStaticLight(true);
		}
	}
	
	@Override
	public boolean handleMessage(Telegram msg)
	{
		// 112/113 carry the id of a single track, 114/115 apply to every switch
		switch (msg.message)
		{
			case 112:
			{
				// extraInfo must be a numeric String, since Integer.parseInt throws otherwise. A
				// message for another track returns false and leaves triggered alone.
				int trackId = Integer.parseInt((String)msg.extraInfo);
				if (trackId == getTrackId())
					triggered = true;
				else
					return false;
			}
			break;
			case 113:
			{
				int trackId = Integer.parseInt((String)msg.extraInfo);
				if (trackId == getTrackId())
					triggered = false;
				else
					return false;
			}
			break;
			// 114 and 115 carry no id and set triggered on this switch whatever its id.
			case 114:
				triggered = true;
				break;
			case 115:
				triggered = false;
				break;
			default:
				return false;
		}
		return true;
	}
	
	public boolean isTriggered()
	{
		return triggered;
	}
	
	/**
	 * Starts looping only when idle and ignores locked, so calling it while looping does nothing.
	 */
	public void activate()
	{
		if (!isLooping())
		{
			animation2.setFrameDuration(0.4f);
			animation2.setPlayMode(Animation.PlayMode.LOOP);
			setLooping(true);
			setActive(true);
		}
	}
	
	/**
	 * Refused while locked; a tap still stops a locked switch through the listener.
	 */
	public void deactivate()
	{
		if (locked)
			return;
		
		setLooping(false);
		setActive(false);
	}

	@Override
	public TrackCursor advance(TrackCursor trackCursor, float speedX, float speedY, float deltaTime)
	{
		// An arriving cursor gets the same snapping as SnapRunner: the cross-axis coordinate is
		// rounded to a multiple of 16 when it is off-grid.
		if (trackCursor.trackId != getTrackId())
		{
			trackCursor.trackId = getTrackId();
			if (dirY == 0)
			{
				if (trackCursor.getY() % 16 != 0)
					trackCursor.setY(Math.round((int)trackCursor.getY() / 16f) * 16);
			}
			else
			if (dirX == 0 && trackCursor.getX() % 16 != 0)
				trackCursor.setX(Math.round((int)trackCursor.getX() / 16f) * 16);
		}
		trackCursor.setX(trackCursor.getX() + speedX * dirX);
		trackCursor.setY(trackCursor.getY() + speedY * dirY);
		return trackCursor;
	}
	
	@Override
	public Vector2[] getEndpoints()
	{
		Vector2[] ret = new Vector2[2];
		// Both ends sit three tiles above the unrotated bottom, past both side edges, rotated with
		// the piece and then ordered.
		ret[0] = new Vector2(getX() - margin, getY() + 3 * 16);
		TmxMapIo.rotatePoint(ret[0], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		ret[1] = new Vector2(getRight() + margin, getY() + 3 * 16);
		TmxMapIo.rotatePoint(ret[1], getX(), getY(), getRotation() * MathUtils.degreesToRadians);
		sortEnds(ret);
		return ret;
	}
	
	@Override
	public int getType()
	{
		return 8;
	}
}
