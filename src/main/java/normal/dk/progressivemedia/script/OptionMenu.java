/*
 * Draws a vertical menu of up to eight buttons, optionally under a wrapped title, and maps key
 * flags to choice string ids. The constructor loads sprite layout 10. draw lays the menu out on
 * every call and getSelectedChoice polls input, so both rely on choices lining up with buttonFlags
 * by index.
 */
package normal.dk.progressivemedia.script;

import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.game.SpriteTable;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.texture.FontData;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.util.StringTable;
import normal.util.Sprite;
import normal.util.TextDraw;

public final class OptionMenu {

  /**
   * Entry i is the sign bit plus bit i. With 8 entries, choices is capped at eight; a longer array
   * throws in both draw and getSelectedChoice.
   */
  private static int[] buttonFlags = {
		  -2147483647, -2147483646, -2147483644, -2147483640, -2147483632, -2147483616, -2147483584, -2147483520
  };
  private String title;
  private int[] choices;

  public OptionMenu(String title, int[] choices) {
    SpriteTable.loadLayout(10);
    this.title = title;
	  this.choices = choices;
  }

  public static void hideOverlay() {
    SpriteStore.releaseRange(628, 3);
  }

  public final int getSelectedChoice() {
	  int result;
	  for (int i = 0; i < choices.length; i++) {
      if (KeyInput.isPressed(buttonFlags[i])) {
      	result = choices[i];
  	  	return result;
      }
	  }
    result = -1;
	  return result;
  }

  public final void draw() {
    Sprite.drawSprite(421, 0.0F, 0.0F, false, 0.0F, 0.8F, 20.0F);
    // Centres the title block plus the buttons in a 320-high screen. With two choices, (320 - (68
    // + 146 + 12)) / 2 = 47.
    float startY = (320 - (choices.length * 34 + 146 + 12)) / 2.0F;
    float y;
    if (title != null) {
      Sprite.drawSprite(630, 240.0F, startY);
      TextDraw.drawText(117.15F, 94.899994F + startY + (43.800003F - FontData.wrapLines(245, title, 3).length * 15 - -2.0F) / 2.0F, 245.7F, 43.800003F, title, 3, 99999, true);
    y = startY + 146.0F;
			} else {
      y = (320 - (choices.length * 34 + 24)) / 2.0F;
      Sprite.drawSpriteRotated(628, 240.0F, y, 0.5F);
		}
    int i = 0; while (i < choices.length) {
      SceneDraw.drawSprite(629, 10, buttonFlags[i], 240.0F, y);
	    String label = StringTable.getString(choices[i]);
	    TextDraw.drawText(240.0F - FontData.measureWidth(label, 2) / 2.0F, 23.0F + y - 18.0F, label, 2);
      y += 34.0F;
	    i++;
	  }
    Sprite.drawSprite(628, 240.0F, y);
  }
}
