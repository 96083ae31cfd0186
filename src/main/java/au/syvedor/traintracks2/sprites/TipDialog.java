/*
 * Shows a text tip in a padded, non-scrolling pane with a nine-patch background, placed at a given
 * point with z index 15. In editor use, a press outside modes 1 and 5 dispatches message 33 and
 * starts a drag. hit chooses which touches the tip takes, using bounds sized once from the packed
 * layout.
 */
package au.syvedor.traintracks2.sprites;

import au.syvedor.traintracks2.editor.MapEditor;
import au.syvedor.traintracks2.ui.GameManager;
import au.syvedor.traintracks2.ui.GameScreen;
import au.syvedor.traintracks2.ui.TmxMapIo;

import com.badlogic.gdx.ai.msg.MessageManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;

/**
 * A fixed-size tip box. Tips can be dragged only when the screen is a MapEditor, and they ignore
 * touches on the play screen.
 */
public class TipDialog extends ScrollPane
{
    private int index;
    private String text;
    private GameScreen game;
    /**
     * -1 idle, 0 pressed, 1 moving.
     */
    private int dragState;
    private Vector2 dragStart;
    private Vector2 dragPosition;
    private Rectangle bounds;
    
    public TipDialog(final GameScreen game, int index, String text, Skin gameSkin, float initX, float initY)
    {
        super(new Table(gameSkin));
        this.index = index;
        this.text = text;
        this.game = game;

        dragState = -1;
        dragStart = new Vector2(0,0);
        dragPosition = new Vector2(0,0);

        Table tipTable = (Table)getActor();
        tipTable.setBackground(new NinePatchDrawable(createBackground()));
        tipTable.setColor(Color.GRAY);
        tipTable.pad(10);
        // <BR> markers in the text become line breaks.
        String formattedText = text.replaceAll("<BR>", "\n");
        tipTable.add(new Label(formattedText, gameSkin));
        
        setScrollingDisabled(true, true);
        setFadeScrollBars(false);
        
        // Packing before the bounds are read sizes the pane to its label and padding.
        pack();
        layout();
        
        setPosition(initX, initY);
        setZIndex(15);
        
        // Local coordinates, fixed at construction; later size changes are not reflected here.
        bounds = new Rectangle(0, 0, getWidth(), getHeight());
        
        if (this.game instanceof MapEditor)
        {
            addListener(new InputListener() 
            {
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) 
                {
                    boolean retVal = false;
                    
                    // The mode is read on every press, so a mode change takes effect on the next
                    // touch.
                    final int mode = ((MapEditor)game).getMode();

                    if ((mode != 5) && (mode != 1))
                    {
                        MessageManager.getInstance().dispatchMessage(33);
                        dragStart.x = x;
                        dragStart.y = y;
                        // Touch points are turned through the tip's rotation, converted from
                        // degrees to radians, so drag deltas follow the rotated axes.
                        TmxMapIo.rotatePoint(dragStart, 0, 0, getRotation() * 0.017453292f);
                        dragState = 0;
                        retVal = true;
                    }
                    
                    return retVal; 
                }
                
                public void touchDragged(InputEvent event, float x, float y, int pointer) 
                {
                    dragPosition.x = x;
                    dragPosition.y = y;
                    TmxMapIo.rotatePoint(dragPosition, 0, 0, getRotation() * 0.017453292f);

                    if ((dragState == 0) || (dragState == 1))
                    {
                        dragState = 1;
                        
                        // x and y are local to the tip, so moving by the difference from the press
                        // point keeps that point under the pointer. A drag without an accepted
                        // press is ignored because dragState stays -1.
                        float px = getX() + dragPosition.x - dragStart.x;
                        float py = getY() + dragPosition.y - dragStart.y;
                        setPosition(px, py);
                    }
                }
                
                public void touchUp(InputEvent event, float x, float y, int pointer, int button)
                {
                    super.touchUp(event, x, y, pointer, button);
                    
                    // Ending any touch returns to idle.
                    dragState = -1;
                }
            });
        }
    }
    
    private NinePatch createBackground()
    {
        TextureRegion backgroundBaseTexture = GameManager.getInstance().getTexture("textlabel");
        // Trims one pixel from each side of the source texture before slicing 10-pixel borders.
        final TextureRegion backgroundTexture = new TextureRegion(backgroundBaseTexture, 1, 1,
            backgroundBaseTexture.getRegionWidth() - 2, backgroundBaseTexture.getRegionHeight() - 2);

        return new NinePatch(backgroundTexture, 10, 10, 10, 10);
    }
    
    public int getIndex()
    {
        return index;
    }
    
    public String getText()
    {
        return text;
    }

    public Actor hit(float x, float y, boolean touchable) 
    {
        Actor hitRegion = null;

        // Tips on the editor package's GameScreen return null and take no touches. Otherwise a
        // touchable tip takes any point inside its bounds and falls back to the pane's own hit
        // test.
        if (game instanceof au.syvedor.traintracks2.editor.GameScreen)
        {
            hitRegion = null;
        } else
        {
            hitRegion = (touchable && bounds.contains(x, y)) ? this : super.hit(x, y, touchable);
        }
        
        return hitRegion;
    }
    
    public int getZIndex() 
    {
        // Always 15, matching the value set in the constructor.
        return 15;
    }
}
