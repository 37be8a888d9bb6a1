/*
 * Shows a horizontally paged screen whose content depends on the mode given to enter. Mode 0 shows
 * nine text pages, mode 1 one page, mode 2 achievements three per page, and mode 3 feed entries
 * two per page. Each frame, updateAndDraw eases a back button in or out, forwards drags and flings
 * to a Scroller, and draws the current page plus a neighbour while it snaps. onPress stores a tap
 * point that only mode 3's drawing consumes to open a link.
 */
package zallavel.dk.progressivemedia.level;

import zallavel.dk.progressivemedia.game.Achievements;
import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.MessageQueue;
import zallavel.dk.progressivemedia.game.GraphicsData;
import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.cache.TimelineCache;
import zallavel.dk.progressivemedia.cache.Track;
import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.script.Scroller;
import zallavel.dk.progressivemedia.rflib.browser.Browser;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.dk.progressivemedia.rflib.texture.Font;
import zallavel.dk.progressivemedia.rflib.texture.TextRenderer;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.rflib.core.FrameLimiter;
import zallavel.render.SpriteDraw;
import zallavel.render.TextDraw;
import zallavel.render.FrameSpeed;

public final class LevelSelectScreen {
  /**
   * The length of the back button's slide, in frame-speed units; it is passed with scroll to
   * Easing.ease.
   */
  private static float maxProgress=400.0f;
  /**
   * A touchX of -1 means no tap is waiting; drawPage resets it after drawing a mode 3 page.
   */
  private static float touchX=-1,touchY=-1;
  private static int[] modeZeroIcons=new int[]{
    4325376,
    4325377,
    4325378,
    4325379,
    4325380,
    4325381,
    4325382,
    4325383,
    4325384,
  };
  
  private static int[] tiltIcons=new int[]{
    4194304,
  };
  
  private static int[] keyIcons=new int[]{
    4259840,
  };
  
  private static int[] buttonIcons=new int[]{
    443,
    442,
    444,
    440,
    439,
    441,
    437,
    436,
    438,
  };
  
  /**
   * Sets the card size for text pages and also the spacing of the page dots.
   */
  private static float pageWidth=768.6f,pageHeight=384.0f;

  private static float time;
  private static float scroll;
  
  private static int mode;
  private static int pageCount;
  private static String[] pageLabels;
  private static int[] labelLines;
  /**
   * 0 means the button is sliding in, 1 that it has settled, and 2 that it is sliding out after
   * the back key.
   */
  private static int state;
  private static Scroller pager;
  
  public static void updateAndDraw(){
    time+=FrameSpeed.get();
    switch(state){
    case 0:
      scroll+=FrameSpeed.get();
      if(scroll>=maxProgress){
        scroll=maxProgress;
        state=1;
      }
      break;
    // The slide-out clamps at zero and the state stays 2.
    case 2:
      scroll-=FrameSpeed.get();
      if(scroll<=0){
        scroll=0;
      }
      break;
    }

    if(!EffectPlayer.update()){
      pager.update();
      // Key 4 is the same id given to the back button sprite drawn at the end of this method.
      if(KeyState.isPressed(4)){
        SoundPlayer.playClick();
        EffectPlayer.start(1,0);
        state=2;
      }
    }
    
    GameUtil.drawTiledBackground(-(float)((int)(time*0.3f)%768),0f);

    // The snap offset becomes a pixel shift across the 854-wide screen; at -0.25 the current page
    // sits at -213 and the next page at 640.
    float offset=pager.getSnapOffset()*854f;
    if(pager.getSnapOffset()<0){
      drawPage(pager.getRoundedPosition()+1,(int)(offset+854f));
    }
    drawPage(pager.getRoundedPosition(),(int)offset);
    if(pager.getSnapOffset()>0){
      drawPage(pager.getRoundedPosition()-1,(int)(offset-854f));
    }
    
    // With a page width of 768.6, the spacing is 21.35; nine pages start at (854 - 8 × 21.35) / 2
    // = 341.6, which centres the row of dots.
    float spacing=(854f-pageWidth)/4;
    float start=(854f-(pageCount-1)*spacing)/2;
    for(int i=0;i<pageCount;i++){
      int id=401;
      if(i==pager.getRoundedPosition()){
        id=402;
      }
      SpriteDraw.drawSprite(id,(i*spacing)+start,426.8f);
    }
    GameUtil.drawScaledSprite(393,6,4,67.2f,Easing.ease(2,556f,426.8f,scroll,maxProgress),1f,2f);
    FrameLimiter.tick();
  }

  public static void onPress(float x,float y,int id){
    // A tap is recorded only while the pager is stopped at x, so a drag does not also open an
    // entry.
    if(id==0 && pager.isStopped(x)){
      touchX=x*854f;
      touchY=y*480f;
    }
  }
  
  public static void onDrag(float x,int id){
    if(id==0){
      pager.beginDrag(x);
    }
  }
  
  public static void enter(int mode){
    GraphicsData.loadFrameSet(6);
    LevelSelectScreen.mode=mode;
    int[] ids=null;
    if(LevelSelectScreen.mode==0){
      ids=modeZeroIcons;
    } else if(LevelSelectScreen.mode==1){
      if(EntityFlags.ready){
        ids=keyIcons;
      } else {
        ids=tiltIcons;
      }
    } else if(LevelSelectScreen.mode==2){
      // Rounds up to whole pages of three: 10 achievements give 3 pages, plus 1 for the remainder,
      // so 4.
      pageCount=Achievements.getCount()/3;
      if(Achievements.getCount()%3>0){
        pageCount++;
      }
      pageLabels=null;
      ids=null;
    } else if(LevelSelectScreen.mode==3){
      // Starts with one page; drawPage enlarges the pager once feed tracks are available.
      pageCount=1;
      TimelineCache.clear(StringTable.getString(4063247));
      pageLabels=null;
      ids=null;
    }
    
    if(ids!=null){
      pageLabels=new String[ids.length];
      for(int i=0;i<ids.length;i++){
        pageLabels[i]=StringTable.getString(ids[i]);
      }
      pageCount=pageLabels.length;
    }
    // Holds a cached line count for each page; 0 means not yet measured.
    labelLines=new int[pageCount];
    
    pager=new Scroller(pageCount,false);
    pager.setPosition(0);
    touchX=-1;
    scroll=0;
    state=0;
  }
  
  public static void exit(){
    pageLabels=null;
    pager=null;
  }

  
  public static void onFling(float x,int id){
    if(id==0){
      pager.drag(x);
    }
  }
    
  private static void drawPage(int index,int position){
    // Out-of-range indexes are ignored, so asking for a neighbour of the first or last page draws
    // nothing.
    if(index<0 || index>=pageCount){
      return;
    }
    if(mode==2){
      float xPos=position+427f;
      float yPos=94.5f;
      for(int i=0;i<3;i++){
        // Page 2 holds achievements 6 to 8, so for example i = 1 gives 7.
        int cheeve=index*3+i;
        if(cheeve<Achievements.getCount()){
          MessageQueue.drawMessage(xPos,yPos,!EntityFlags.isLocked(cheeve),Achievements.getTitle(cheeve),Achievements.getDescription(cheeve));
          yPos+=97f;
        } else {
          break;
        }
      }
    } else if(mode==3){
      Track[] entries=TimelineCache.getTracks();
      if(entries==null || entries.length==0){
        TextDraw.drawWrappedText(0f,224f,854f,480f,StringTable.getString(4063233),0,999,true);
      } else {
        float xPos=position+427f;
        // the feed arrived after entering: resize the pager to two entries per page
        if(pageCount==1 && entries.length>2){
          // Ceiling of entries over 2: 5 entries give 2 + 1 = 3 pages. With 1 or 2 entries the
          // pager keeps its single page.
          pageCount=entries.length/2;
          if(entries.length%2>0){
            pageCount++;
          }
          if(pager.getCount()!=pageCount){
            pager=new Scroller(pageCount,false);
            pager.setPosition(0);
          }
        }
        float yPos=27.692307f;
        for(int j=0;j<2;j++){
          int cheeve=index*2+j;
          if(cheeve<entries.length){
            GameUtil.drawNinePatch(buttonIcons,1f,xPos-320.25f,yPos,640.5f,184.61539f);
            
            int icon=entries[cheeve].getIcon();
            if(icon>=0){
              SpriteDraw.drawSpriteScaled(icon,xPos-320.25f+35.2f,35.2f+yPos,70.4f/TextureBank.getWidth(icon));
              TextDraw.drawWrappedText(xPos-320.25f+35.2f+84.48f,yPos+35.2f,492.65997f,147.6923f,entries[cheeve].getTitle()+"\n\n"+entries[cheeve].getBody(),1,9999,false);
            } else {
              TextDraw.drawWrappedText(xPos-320.25f+35.2f,yPos+35.2f,570.1f,147.6923f,entries[cheeve].getTitle()+"\n\n"+entries[cheeve].getBody(),1,9999,false);
            }
            // The stored tap is checked against this card's rectangle in the same 854 × 480 units
            // set by onPress.
            if(touchX>=0 && touchX>(xPos-320.25f) && touchX<(320.25f+xPos) && touchY>yPos && touchY<184.61539f+yPos){
              Browser.openUrl(entries[cheeve].getUrl());
            }
          }
          yPos+=188.61539f;
        }
      }
      // Reset after each mode 3 page, so a tap is tested only in the first mode 3 drawPage call of
      // a frame.
      touchX=-1;
    } else {
      float left=(854f-pageWidth)/2;
      float up=(480f-pageHeight)/4;
      int x=(int)(position+left),y=(int)(0+up),w=(int)pageWidth,h=(int)pageHeight;
      GameUtil.drawNinePatch(buttonIcons,1f,x,y,w,h);
      // The text area is inset on every side by the width of the first nine-patch piece.
      int bw=TextureBank.getWidth(buttonIcons[0]);
      x+=bw;
      y+=bw;
      w-=2*bw;
      h-=2*bw;
      if(labelLines[index]==0){
        labelLines[index]=Font.breakLines(w,pageLabels[index],2).length;
      }
      // the first page is centred vertically
      TextRenderer.drawWrapped(x,index==0?y+(h-labelLines[index]*20)/2:y,w,h,pageLabels[index],2,0,99999,true);
    }
  }
}
