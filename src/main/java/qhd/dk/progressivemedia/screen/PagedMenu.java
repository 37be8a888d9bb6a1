/*
 * Shows a set of pages that can be swiped sideways, in one of four modes chosen by enter. Mode 0
 * shows text pages from string ids, mode 1 shows a tilt or keys text picked by ObjectFlags.dirty,
 * mode 2 shows achievements three per page, and mode 3 shows TimelineStore entries two per page
 * that open their URL when tapped. A ScrollPhysics pager, fed by onScroll, onRelease and onPress,
 * supplies the current page index and fractional offset. update draws the current page, plus its
 * neighbour while it slides, followed by page dots and an animated back button. enter must run
 * before update or any input handler because it builds the pager.
 */
package qhd.dk.progressivemedia.screen;

import qhd.dk.progressivemedia.game.Achievements;
import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.MessagePanel;
import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game.SoundEffects;
import qhd.dk.progressivemedia.game.SpriteTable;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.dk.progressivemedia.store.StoreEntry;
import qhd.dk.progressivemedia.store.TimelineStore;
import qhd.dk.progressivemedia.effect.EffectPlayer;
import qhd.dk.progressivemedia.script.ScrollPhysics;
import qhd.dk.progressivemedia.rflib.texture.Font;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.dk.progressivemedia.rflib.engine.FrameTicker;
import qhd.dk.progressivemedia.rflib.util.StringTable;
import qhd.dk.progressivemedia.rflib.web.UrlLauncher;
import qhd.game.Renderer;
import qhd.game.Text;
import qhd.game.FrameTimeClamp;

public final class PagedMenu {
   /**
    * touchX and touchY hold the last tap in screen units; touchX of -1 means no tap is pending,
    * and a mode-3 page consumes the tap when it is drawn.
    */
   private static float touchY = -1.0F;
   /**
    * Cached wrapped line count for each text page, where 0 means not yet measured.
    */
   private static int[] pageLengths;
   private static int[] keysLabelIds = new int[]{4194304};
   private static String[] labels;
   private static int state;
   private static float time;
   private static float touchX = -1.0F;
   private static float scrollPosition;
   private static int[] tiltLabelIds = new int[]{4259840};
   private static int mode;
   private static int pageCount;
   private static float scrollMax = 400.0F;
   private static int[] mainLabelIds = new int[]{4325376, 4325377, 4325378, 4325379, 4325380, 4325381, 4325382, 4325383, 4325384};
   private static ScrollPhysics pager;
   /**
    * Nine sprite ids for the nine-slice page frame; the texture width of the first one is used as
    * the frame border.
    */
   private static int[] frameSpriteIds = new int[]{443, 442, 444, 440, 439, 441, 437, 436, 438};
   private static float itemWidth = 864.0F;
   private static float itemHeight = 432.0F;

   public static void update() {
      time += FrameTimeClamp.get();
      switch(state) {
      case 0:
         scrollPosition += FrameTimeClamp.get();
         if(scrollPosition >= scrollMax) {
            scrollPosition = scrollMax;
            state = 1;
         }
         break;
      case 2:
         scrollPosition -= FrameTimeClamp.get();
         if(scrollPosition <= 0.0F) {
            scrollPosition = 0.0F;
         }
      // State 2 falls into the empty case 1, so once the slide-out reaches 0 it stays clamped
      // there.
      case 1:
      }

      if(!EffectPlayer.update()) {
         pager.update();
         if(KeyState.isPressed(4)) {
            SoundEffects.playSlotFourteen();
            EffectPlayer.start(1, 0);
            state = 2;
         }
      }

      GameMath.drawTiledBackground(-(float)((int)(0.3F * time) % 768), 0.0F);
      // A negative fraction means the next page is coming in from the right and a positive one
      // means the previous page is coming in from the left, each drawn one screen width (960)
      // away.
      float pageOffset = pager.getFraction() * 960.0F;
      if(pager.getFraction() < 0.0F) {
         drawPage(1 + pager.getIndex(), (int)(pageOffset + 960.0F));
      }

      drawPage(pager.getIndex(), (int)pageOffset);
      if(pager.getFraction() > 0.0F) {
         drawPage(pager.getIndex() - 1, (int)(pageOffset - 960.0F));
      }

      // With itemWidth 864 the dots are 24 apart and centred: 9 pages start at (960 - 192) / 2 =
      // 384 and end at 576.
      float dotSpacing = (960.0F - itemWidth) / 4.0F;
      float dotStart = (960.0F - dotSpacing * (float)(pageCount - 1)) / 2.0F;

      for(int dot = 0; dot < pageCount; ++dot) {
         int spriteId = 401;
         if(dot == pager.getIndex()) {
            spriteId = 402;
         }

         Renderer.drawSprite(spriteId, (float)dot * dotSpacing + dotStart, 486.8F);
      }

      GameMath.drawScaledSprite(393, 6, 4, 67.2F, Easing.interpolate(2, 616.0F, 486.8F, scrollPosition, scrollMax), 1.0F, 2.0F);
      FrameTicker.tick();
   }

   public static void onPress(float x, float y, int pointer) {
      // A tap is recorded only when the pager's release check accepts it, and x and y are scaled
      // by the 960 by 540 screen size.
      if(pointer == 0 && pager.release(x)) {
         touchX = 960.0F * x;
         touchY = 540.0F * y;
      }

   }

   public static void onScroll(float x, int pointer) {
      if(pointer == 0) {
         pager.beginDrag(x);
      }

   }

   public static void enter(int newMode) {
      SpriteTable.loadSprite(6);
      mode = newMode;
      int[] labelIds = null;
      if(mode == 0) {
         labelIds = mainLabelIds;
      } else if(mode == 1) {
         if(ObjectFlags.dirty) {
            labelIds = tiltLabelIds;
         } else {
            labelIds = keysLabelIds;
         }
      } else if(mode == 2) {
         // Three achievements per page, rounded up, so 7 achievements give 2 + 1 = 3 pages.
         pageCount = Achievements.getCount() / 3;
         if(Achievements.getCount() % 3 > 0) {
            ++pageCount;
         }

         labels = null;
         labelIds = null;
      } else if(mode == 3) {
         // Mode 3 starts with one page, and drawPage enlarges the count once the timelines are
         // available.
         pageCount = 1;
         TimelineStore.resetTimelines(StringTable.getString(4063247));
         labels = null;
         labelIds = null;
      }

      if(labelIds != null) {
         labels = new String[labelIds.length];

         for(int index = 0; index < labelIds.length; ++index) {
            labels[index] = StringTable.getString(labelIds[index]);
         }

         pageCount = labels.length;
      }

      // The page cache, the pager, any pending tap and the slide-in all restart for the new mode.
      pageLengths = new int[pageCount];
      pager = new ScrollPhysics(pageCount, false);
      pager.setPosition(0.0F);
      touchX = -1.0F;
      scrollPosition = 0.0F;
      state = 0;
   }

   private static void drawPage(int page, int offsetX) {
      if(page >= 0 && page < pageCount) {
         if(mode == 2) {
            float centerX = offsetX + 480.0F;
            float rowY = 124.5F;

            for(int row = 0; row < 3; ++row) {
               int achievement = page * 3 + row;
               if(achievement >= Achievements.getCount()) {
                  // The last page can hold fewer than three rows, so drawing stops at the first
                  // index past the end.
                  return;
               }

               MessagePanel.drawMessage(centerX, rowY, !ObjectFlags.isFrozen(achievement), Achievements.getTitle(achievement), Achievements.getDescription(achievement));
               rowY += 97.0F;
            }
         } else if(mode == 3) {
            StoreEntry[] timelines = TimelineStore.getTimelines();
            if(timelines != null && timelines.length != 0) {
               float centerX = offsetX + 480.0F;
               // the entry count is only known once the timelines have arrived
               if(pageCount == 1 && timelines.length > 2) {
                  // Two entries per page, rounded up, so 5 timelines give 3 pages; the pager is
                  // rebuilt only if its count differs, which also returns it to page 0.
                  pageCount = timelines.length / 2;
                  if(timelines.length % 2 > 0) {
                     ++pageCount;
                  }

                  if(pager.getItemCount() != pageCount) {
                     pager = new ScrollPhysics(pageCount, false);
                     pager.setPosition(0.0F);
                  }
               }

               int row = 0;
               float rowY = 31.15384F;

               while(row < 2) {
                  int entry = page * 2 + row;
                  if(entry < timelines.length) {
                     GameMath.drawNineSlice(frameSpriteIds, 1.0F, centerX - 360.0F, rowY, 720.0F, 207.69232F);
                     int imageId = timelines[entry].getImageId();
                     if(imageId >= 0) {
                        Renderer.drawSprite(imageId, centerX - 360.0F + 35.2F, 35.2F + rowY, 70.4F / TextureManager.getWidth(imageId));
                        Text.drawWrappedText(centerX - 360.0F + 35.2F + 84.48F, rowY + 35.2F, 572.16F, 166.15385F, timelines[entry].getTitle() + "\n\n" + timelines[entry].getBody(), 1, 9999, false);
                     } else {
                        Text.drawWrappedText(centerX - 360.0F + 35.2F, rowY + 35.2F, 649.6F, 166.15385F, timelines[entry].getTitle() + "\n\n" + timelines[entry].getBody(), 1, 9999, false);
                     }

                     // The tap opens the entry's URL only if it falls inside that entry's 720 by
                     // about 208 frame.
                     if(touchX >= 0.0F && touchX > centerX - 360.0F && touchX < 360.0F + centerX && touchY > rowY && touchY < 207.69232F + rowY) {
                        UrlLauncher.openUrl(timelines[entry].getUrl());
                     }
                  }

                  ++row;
                  rowY = 211.69232F + rowY;
               }
            } else {
               Text.drawWrappedText(0.0F, 254.0F, 960.0F, 540.0F, StringTable.getString(4063233), 0, 999, true);
            }

            // The tap is cleared after every mode-3 page draw, so it is acted on at most once, by
            // the first such page drawn in a frame.
            touchX = -1.0F;
         } else {
            // Frame margins are (960 - 864) / 2 = 48 horizontally and (540 - 432) / 4 = 27 from
            // the top.
            float marginX = (960.0F - itemWidth) / 2.0F;
            float marginY = (540.0F - itemHeight) / 4.0F;
            int left = (int)((float)offsetX + marginX);
            int top = (int)(0.0F + marginY);
            int width = (int)itemWidth;
            int height = (int)itemHeight;
            GameMath.drawNineSlice(frameSpriteIds, 1.0F, left, top, width, height);
            // The text box is shrunk by the frame border on every side.
            int border = TextureManager.getWidth(frameSpriteIds[0]);
            left += border;
            top += border;
            width -= 2 * border;
            height -= 2 * border;
            // The line count is measured once per page and reused, but a page that wraps to zero
            // lines is measured again on every draw.
            if(pageLengths[page] == 0) {
               pageLengths[page] = Font.wrapText((int)((float)width), labels[page], 2).length;
            }

            // Page 0 is centred vertically on the assumption of 20 units per line; other pages
            // start at the top of the text box.
            qhd.dk.progressivemedia.rflib.texture.Renderer.drawWrappedText(left, page == 0 ? top + (height - pageLengths[page] * 20) / 2 : top, width, height, labels[page], 2, 0, 99999, true);
         }

      }
   }

   public static void reset() {
      labels = null;
      pager = null;
   }

   public static void onRelease(float x, int pointer) {
      if(pointer == 0) {
         pager.drag(x);
      }

   }
}
