/*
 * Shows one level's stage-select screen: a 2 × 5 grid of slots, a cutscene button and a back
 * button. Pressing an unlocked slot, the cutscene button or the back key starts a transition
 * effect and sets state 2, which slides the back button out. enter must come first; it loads
 * frames, reads the level tile table once, stores the level and starts its music.
 */
package zallavel.dk.progressivemedia.level;

import com.flurry.android.FlurryAgent;

import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.GraphicsData;
import zallavel.dk.progressivemedia.game.UnitStats;
import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.script.MusicPlayer;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.input.TouchInput;
import zallavel.dk.progressivemedia.rflib.storage.BfcFile;
import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.dk.progressivemedia.rflib.texture.Font;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.rflib.core.FrameLimiter;
import zallavel.render.SpriteDraw;
import zallavel.render.TextDraw;
import zallavel.render.FrameSpeed;

public final class StageScreen {
  private static float maxProgress=400f;
  private static float progress;
  /**
   * These are ten press codes, one for each grid slot in order; the same values are passed as
   * sprite ids when the grid is drawn, so each button matches its check.
   */
  private static int[] keyCodes={-2147483647,-2147483646,-2147483644,-2147483640,-2147483632,-2147483616,-2147483584,-2147483520,-2147483392,-2147483136};
  private static int state;
  private static int levelIndex;
  private static int[] levelTiles;
  
  public static void updateAndDraw(){
    switch(state){
    case 0:
      progress+=FrameSpeed.get();
      if(progress>=maxProgress){
        progress=maxProgress;
        state=1;
      }
      break;
    case 2:
      progress-=FrameSpeed.get();
      if(progress<=0){
        progress=0;
      }
      break;
    }
    if(!EffectPlayer.update()){
      for(int i=0;i<keyCodes.length;i++){
        // Only slots that EntityFlags.isDone reports for the combined level and slot index react
        // to a press.
        if(KeyState.isPressed(keyCodes[i]) && EntityFlags.isDone(UnitStats.combine(levelIndex,i))){
          SoundPlayer.playClick();
          // The effect receives the combined index plus one.
          EffectPlayer.start(0,UnitStats.combine(levelIndex,i)+1);
          state=2;
        }
      }
      if(KeyState.isPressed(-2146959360)){
        SoundPlayer.playClick();
        EffectPlayer.start(6,levelIndex);
        FlurryAgent.logEvent("Pressed Cutscene");
        state=2;
      }
      if(KeyState.isPressed(4)){
        SoundPlayer.playClick();
        EffectPlayer.start(4,levelIndex);
        state=2;
      }
    }
    // levelTiles is indexed by level, so levelIndex must lie within the array read in enter.
    GameUtil.drawFitted(levelTiles[levelIndex]);
    String lvl=StringTable.getString(4063237)+" "+(levelIndex+1);
    TextDraw.drawText(427f-Font.measureWidth(lvl,0)/2,44f,lvl,0);
    String title=UnitStats.getLabel(levelIndex);
    TextDraw.drawText(427f-Font.measureWidth(title,0)/2,76f,title,0);
    for(int y=0;y<2;y++){
      for(int x=0;x<5;x++){
        // Columns sit at sixths of 854: x = 0 gives 142.3 and x = 4 gives 711.7. Rows land at y
        // 220.8 and 316.8.
        float xPos=(x+1)*142.33333f;
        float yPos=(y+2.3f)*96f;
        int index=y*5+x;
        // Slots whose combined index reaches UnitStats.getCount() are not drawn at all.
        if(UnitStats.combine(levelIndex,index)<UnitStats.getCount()){
          if(EntityFlags.isDone(UnitStats.combine(levelIndex,index))){
            GameUtil.drawScaledSprite(394,4,keyCodes[y*5+x],xPos,yPos,1f,1.2f);
            if(EntityFlags.isSolid(UnitStats.combine(levelIndex,index))){
              SpriteDraw.drawSprite(411,xPos,yPos);
            }
            if(EntityFlags.isVisible(UnitStats.combine(levelIndex,index))){
              SpriteDraw.drawSprite(397,xPos,yPos);
            }
            String txt=""+(index+1);
            TextDraw.drawText(xPos-Font.measureWidth(txt,4)/2,yPos-26f,txt,4);
          } else {
            SpriteDraw.drawSprite(395,xPos,yPos);
          }
        }
      }
    }
    GameUtil.drawScaledSprite(410,4,-2146959360,810.8f,45.600002f,1f,1.5f);
    GameUtil.drawScaledSprite(393,4,4,67.2f,Easing.ease(2,556f,426.8f,progress,maxProgress),1f,2f);
    FrameLimiter.tick();
  }

  public static void enter(int levelIndex){
    GraphicsData.loadFrameSet(4);
    TouchInput.clearRegionStates();
    TextureBank.unloadRange(134,31);
    // The tile table is read only on the first entry and then reused.
    if(levelTiles==null){
      levelTiles=BfcFile.readIntArray((short)21602);
    }
    StageScreen.levelIndex=levelIndex;
    progress=0;
    state=0;
    MusicPlayer.playTrack(levelIndex);
  }

}
