/*
 * Shows queued title and text notices one at a time in a box that slides up from the bottom edge.
 * push stores a message in the first free slot. update advances one shared elapsed timer while a
 * head text exists, and shifts the queue forward after 2500 units (250 fade in, 2000 hold, 250
 * fade out). draw renders slot 0 only. init must run first, because both arrays start null.
 */
package xlarge.dk.progressivemedia.game;

import xlarge.api.SpriteRenderer;
import xlarge.api.TextRenderer;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.rflib.texture.BitmapFont;

public final class MessageQueue
{
    private static String[] titles;
    private static String[] texts;
    private static float elapsed;
    private static float fadeInTime = 250.0f;
    private static float holdTime = 2000.0f;
    private static float fadeOutTime = 250.0f;
    
    public static void init() {
        MessageQueue.titles = new String[5];
        MessageQueue.texts = new String[5];
    }
    
    public static void update(final float frameSpeed) {
        // The timer advances only while a text sits at the head.
        if (MessageQueue.texts[0] != null) {
            MessageQueue.elapsed += frameSpeed;
        }
        // push never fills the fifth slot, so each shift copies null into slot 3 and clears the
        // tail of the queue.
        if (MessageQueue.elapsed >= MessageQueue.fadeInTime + MessageQueue.holdTime + MessageQueue.fadeOutTime) {
            for (int i = 0; i < MessageQueue.titles.length - 1; ++i) {
                MessageQueue.titles[i] = MessageQueue.titles[i + 1];
                MessageQueue.texts[i] = MessageQueue.texts[i + 1];
            }
            MessageQueue.elapsed = 0.0f;
        }
    }
    
    public static void drawBox(final float x, final float y, final boolean unearned, final String title, final String text) {
        // unearned picks sprite 626 for the box background; otherwise sprite 627 is used.
        if (unearned) {
            SpriteRenderer.drawSprite(626, x, y);
        }
        else {
            SpriteRenderer.drawSprite(627, x, y);
        }
        final String string = title + "\n" + text;
        // The title and text are joined with a newline and wrapped at width 367 in font 3. The
        // resulting line count sets the text height: 27 per line plus 2.
        final int[] wrapText = BitmapFont.wrapText(367, string, 3);
        // The text is centred in a 77.4-high band. For two lines, (77.4 - 56) / 2 + 25.8 = 36.5,
        // so the text sits about 36 below y once truncated to int.
        TextRenderer.drawText(x - 262.0f + 104.8f + 25.800001f, (int)(y + (77.399994f - (wrapText.length * 27 + 2)) / 2.0f + 25.800001f), 367.6f, 129.0f, string, 3, 9999, false);
    }
    
    /**
     * Fills the first free slot among the first four; a full queue drops the message. The timer
     * restarts only for a new head. Since draw and update test texts[0], a null text stalls the
     * queue.
     */
    public static void push(final String title, final String text) {
        for (int i = 0; i < MessageQueue.titles.length - 1; ++i) {
            if (MessageQueue.titles[i] == null) {
                MessageQueue.titles[i] = title;
                MessageQueue.texts[i] = text;
                SoundEffects.stopEngine();
                if (i == 0) {
                    MessageQueue.elapsed = 0.0f;
                    break;
                }
                break;
            }
        }
    }
    
    public static void draw() {
        if (MessageQueue.texts[0] != null) {
            // offset is how far the box has risen above y = 752. It eases from 0 to 154.8 during
            // fade-in, stays at 154.8 during the hold, and eases back to 0 during fade-out.
            float offset = 154.8f;
            if (MessageQueue.elapsed < MessageQueue.fadeInTime) {
                offset = Easing.ease(2, 0.0f, 154.8f, MessageQueue.elapsed, MessageQueue.fadeInTime);
            }
            else if (MessageQueue.elapsed > MessageQueue.fadeInTime + MessageQueue.holdTime) {
                offset = Easing.ease(1, 154.8f, 0.0f, MessageQueue.elapsed - MessageQueue.fadeInTime - MessageQueue.holdTime, MessageQueue.fadeOutTime);
            }
            drawBox(640.0f, 752.0f - offset, false, MessageQueue.titles[0], MessageQueue.texts[0]);
        }
    }
}
