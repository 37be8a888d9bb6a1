/*
 * Runs a screen that offers two control choices and remembers the one picked. update reads a press
 * on either of two sprites drawn by draw, stores the choice in EntityFlags.ready, saves state,
 * logs an analytics event and starts a transition effect. setMode must be called first, since it
 * loads the frame set and decides where that transition leads.
 */
package zallavel.dk.progressivemedia.level;

import com.flurry.android.FlurryAgent;

import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.GraphicsData;
import zallavel.dk.progressivemedia.game.UnitStats;
import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.render.TextDraw;
import zallavel.render.FrameSpeed;
import zallavel.dk.progressivemedia.game.SaveState;

public final class ControlsScreen {
  /**
   * Grows by frame speed on every update while no effect is running, and only drives the
   * background scroll.
   */
  private static float scrollX;
  /**
   * Set by setMode; when true, a choice starts effect 1 with argument 0 instead of effect 4 for
   * the selected unit's level.
   */
  private static boolean autoAdvance;

  public static void update(){
    // Input is ignored while EffectPlayer.update reports that an effect is running, so a choice
    // cannot fire again during the transition.
    if(!EffectPlayer.update()){
      scrollX+=FrameSpeed.get();
      // The code checked here is the same id draw passes for sprite 420, so this branch answers
      // the sprite on the right; the branch below answers sprite 419.
      if(KeyState.isPressed(-2147483647)){
        SoundPlayer.playClick();
        EntityFlags.ready=true;
        // Saved right after the flag changes, so the choice persists before the transition starts.
        SaveState.saveState();
        FlurryAgent.logEvent("Controls: Tilt");
        if(autoAdvance){
          EffectPlayer.start(1,0);
        } else {
          EffectPlayer.start(4,UnitStats.levelOf(EntityFlags.selected));
        }
      }
      if(KeyState.isPressed(-2147483646)){
        SoundPlayer.playClick();
        EntityFlags.ready=false;
        SaveState.saveState();
        FlurryAgent.logEvent("Controls: Keys");
        if(autoAdvance){
          EffectPlayer.start(1,0);
        } else {
          EffectPlayer.start(4,UnitStats.levelOf(EntityFlags.selected));
        }
      }
    }    
  }
  
  public static void setMode(int mode){
    GraphicsData.loadFrameSet(11);
    autoAdvance=mode==1;
  }
  
  public static void draw(){
    // The background moves left at 0.3 of the scroll and wraps every 768 units: scrollX 3000 gives
    // 900, and 900 % 768 = 132, so x is -132.
    GameUtil.drawTiledBackground(-(float)((int)(scrollX*0.3f)%768),0f);
    TextDraw.drawWrappedText(85.4f,72f,683.2f,480f,StringTable.getString(4063239),0,9999,true);
    GameUtil.drawSprite(420,11,-2147483647,640.5f,288f);
    TextDraw.drawWrappedText(463.5f,376.5f,354f,177f,StringTable.getString(4063241),0,9999,true);
    GameUtil.drawSprite(419,11,-2147483646,213.5f,288f);
    TextDraw.drawWrappedText(36.5f,376.5f,354f,177f,StringTable.getString(4063240),0,9999,true);
  }
}
