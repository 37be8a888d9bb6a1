/*
 * Runs the end-of-level panel from static state. start picks the mode and title and loads layout
 * 7. update slides the panel in, handles three buttons and slides it out. draw renders the panel,
 * and finish restores layout 0. Mode 1 is the completion case, with a sound, analytics events and
 * a bouncing mark; any other mode uses a single other title. scroll, from 0 to 400, drives both
 * slides, and elapsed drives the mark's bounce.
 */
package normal.dk.progressivemedia.game.screen;

import com.flurry.android.FlurryAgent;

import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.effects.ParticleEmitter;
import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.effects2.LevelLoader;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.game.SpriteTable;
import normal.dk.progressivemedia.game.Stats;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.texture.FontData;
import normal.dk.progressivemedia.rflib.util.StringTable;
import normal.util.Gauge;
import normal.util.Sprite;
import normal.util.TextDraw;

public final class LevelEndScreen
{
    private static int mode;
    private static int phase;
    private static float elapsed;
    private static float scroll;
    private static String label;
    private static boolean chapterEnd;
    /**
     * Starts true so update and draw do nothing until start is called.
     */
    private static boolean finished = true;
    
    public static void start(int type)
    {
        SpriteTable.loadLayout(7);
        // 400 shows the bounce as already settled. Only mode 1 with LevelLoader.loaded false
        // starts it at 0, so the bounce and particles play.
        elapsed = 400.0F;
        scroll = 0.0F;
        mode = type;
        phase = 0;
        
        if (!LevelLoader.loaded && mode == 1)
        {
            elapsed = 0.0F;
        }
        
        int world = Stats.toTens(LevelLoader.levelId);
        // True when the level id equals Stats.compose(world, 9) for its own world.
        chapterEnd = LevelLoader.levelId == Stats.compose(world, 9);
        
        if (mode != 1)
        {
            label = StringTable.getString(4063234);
        }
        else if (chapterEnd)
        {
            label = StringTable.getString(4063236);
        }
        else
        {
            label = StringTable.getString(4063235);
        }
        
        if (mode == 1)
        {
            SoundEffects.playPop();
            FlurryAgent.logEvent("Level Complete");
            
            if (chapterEnd)
            {
                FlurryAgent.logEvent("Chapter Complete");
            }
        }
        
        finished = false;
    }
    
    /**
     * Returns whether the screen is still showing.
     */
    public static boolean update()
    {
        if (finished)
        {
            return false;
        }
        
        switch (phase)
        {
            // While sliding in, the early return skips advancing elapsed and all button handling.
            case 0:
            {
                scroll += Gauge.getSpeed();
                
                if (scroll >= 400.0F)
                {
                    phase = 1;
                    scroll = 400.0F;
                }
                
                return true;
            }
            
            // Slides out, then finishes. Input is still handled in this phase, and the call
            // returns false on the frame it finishes. Phase 1 has no case and goes straight to
            // input.
            case 2:
            {
                scroll -= Gauge.getSpeed();
                
                if (scroll <= 0.0F)
                {
                    finish();
                    scroll = 0.0F;
                }
                
                break;
            }
        }
        
        elapsed += Gauge.getSpeed();
        
        // The three key codes match the three buttons placed in draw.
        if (KeyInput.isPressed(-2147483647))
        {
            // Starts timeline 0 with levelId + 1.
            Timeline.start(0, LevelLoader.levelId + 1);
            SoundEffects.playClick();
        }
        
        if (KeyInput.isPressed(-2147483646))
        {
            if (mode == 0)
            {
                FlurryAgent.logEvent("Level Quit");
            }
            
            Timeline.start(3, Stats.toTens(LevelLoader.levelId));
            SoundEffects.playClick();
        }
        
        // Continue in mode 1: special levels go to timeline 6, the chapter's last level to
        // timeline 4, and others to timeline 0 with levelId + 2.
        if (KeyInput.isPressed(-2147483644) && mode == 1)
        {
            SoundEffects.playClick();
            int world = Stats.toTens(LevelLoader.levelId);
            
            if (Stats.isSpecial(LevelLoader.levelId))
            {
                Timeline.start(6, -1);
            }
            else if (LevelLoader.levelId == Stats.compose(world, 9))
            {
                if (FlagTable.locked || FlagTable.isDone(world))
                {
                    Timeline.start(4, world);
                }
                else
                {
                    // The negative value marks the other case, e.g. world 2 gives -3.
                    Timeline.start(4, -1 - world);
                }
            }
            else
            {
                Timeline.start(0, LevelLoader.levelId + 1 + 1);
            }
        }
        
        // In any other mode this button only starts the slide out.
        if (KeyInput.isPressed(-2147483644) && mode == 0)
        {
            phase = 2;
            SoundEffects.playClick();
        }
        
        return !finished;
    }
    
    public static void draw()
    {
        if (finished)
        {
            return;
        }
        
        // The backdrop's sixth argument eases with type 1 from 0 to 0.5 as scroll goes from 0 to
        // 400.
        Sprite.drawSprite(445, 240.0F, 160.0F, false, 0.0F, Easing.ease(1, 0.0F, 0.5F, scroll, 400.0F), 16.0F);
        // Runs from 64.5 - 320 = -255.5 at scroll 0 to 64.5 at scroll 400, so the panel and
        // everything placed by it slide together.
        float panelOffset = (64.5F - Easing.ease(2, 320.0F, 0.0F, scroll, 400.0F));
        Sprite.drawSprite(406, 240.0F, panelOffset);
        int labelWidth = FontData.measureWidth(label, 0);
        // Centred on x 240; the integer division drops half a unit for odd widths.
        TextDraw.drawText(240.0F - (float) (labelWidth / 2), 19.1F + panelOffset, label, 0);
        SceneDraw.drawSprite(408, 7, -2147483646, 149.091F, 191.0F + panelOffset - 40.8F);
        SceneDraw.drawSprite(407, 7, -2147483647, 240.0F, 191.0F + panelOffset - 40.8F);
        SceneDraw.drawSprite(404, 7, -2147483644, 330.909F, 191.0F + panelOffset - 40.8F);
        
        if (FlagTable.isMarked(LevelLoader.levelId))
        {
            if (!LevelLoader.loaded && mode == 1)
            {
                ParticleEmitter.play(16, elapsed - 400.0F, 240.0F, 95.0F + panelOffset);
            }
            
            // elapsed / 400 goes from 0 at the start to 1 after 400 units; the particles are
            // shifted by the same 400 so both begin together.
            float bounce = SceneDraw.cubicInterpolate((elapsed / 400.0F), 0.01F, 0.5F, 1.8F, 1.0F);
            Sprite.drawSprite(409, 240.0F, panelOffset + 95.0F, false, 0.0F, 1.0F, bounce);
        }
    }
    
    public static boolean isActive()
    {
        return !finished;
    }
    
    public static void finish()
    {
        // Pairs with loadLayout(7) in start.
        SpriteTable.loadLayout(0);
        // update and draw stay idle from here until start is called again.
        finished = true;
    }
}
