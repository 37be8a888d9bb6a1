package xlarge.dk.progressivemedia.game;

import xlarge.api.SpriteRenderer;
import xlarge.api.TextRenderer;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.rflib.texture.BitmapFont;

/**
 * Queue of pending messages shown one at a time. Each is visible for fadeIn + hold + fadeOut =
 * 2500 time units.
 */
public final class MessageQueue
{
    private static String[] messages;
    private static String[] titles;
    private static float elapsed;
    private static float fadeInTime = 250.0f;
    private static float holdTime = 2000.0f;
    private static float fadeOutTime = 250.0f;
    
    public static void init() {
        MessageQueue.messages = new String[5];
        MessageQueue.titles = new String[5];
    }
    
    public static void update(final float n) {
        // The timer advances only while a title sits at the head.
        if (MessageQueue.titles[0] != null) {
            MessageQueue.elapsed += n;
        }
        // After 2500 units the queue shifts left. Slot 4 is never filled by push, so the tail
        // becomes null.
        if (MessageQueue.elapsed >= MessageQueue.fadeInTime + MessageQueue.holdTime + MessageQueue.fadeOutTime) {
            for (int i = 0; i < MessageQueue.messages.length - 1; ++i) {
                MessageQueue.messages[i] = MessageQueue.messages[i + 1];
                MessageQueue.titles[i] = MessageQueue.titles[i + 1];
            }
            MessageQueue.elapsed = 0.0f;
        }
    }
    
    public static void drawBox(final float n, final float n2, final boolean b, final String s, final String str) {
        if (b) {
            SpriteRenderer.drawSprite(626, n, n2);
        }
        else {
            SpriteRenderer.drawSprite(627, n, n2);
        }
        // wrapText only counts lines for vertical centring. Three lines give (77.4 - 83) / 2 ≈
        // -2.8 above 25.8.
        final String string = s + "\n" + str;
        final int[] wrapText = BitmapFont.wrapText(367, string, 3);
        TextRenderer.drawText(n - 262.0f + 104.8f + 25.800001f, (int)(n2 + (77.399994f - (wrapText.length * 27 + 2)) / 2.0f + 25.800001f), 367.6f, 129.0f, string, 3, 9999, false);
    }
    
    /**
     * Fills the first free slot among the first four; a full queue drops the message. The timer
     * restarts only for a new head. Since draw and update test titles[0], a null s2 stalls the
     * queue.
     */
    public static void push(final String s, final String s2) {
        for (int i = 0; i < MessageQueue.messages.length - 1; ++i) {
            if (MessageQueue.messages[i] == null) {
                MessageQueue.messages[i] = s;
                MessageQueue.titles[i] = s2;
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
        if (MessageQueue.titles[0] != null) {
            // The slide offset eases 0 → 154.8 during fade-in, holds, then eases back to 0. The
            // box is drawn at y = 752 - offset.
            float n = 154.8f;
            if (MessageQueue.elapsed < MessageQueue.fadeInTime) {
                n = Easing.ease(2, 0.0f, 154.8f, MessageQueue.elapsed, MessageQueue.fadeInTime);
            }
            else if (MessageQueue.elapsed > MessageQueue.fadeInTime + MessageQueue.holdTime) {
                n = Easing.ease(1, 154.8f, 0.0f, MessageQueue.elapsed - MessageQueue.fadeInTime - MessageQueue.holdTime, MessageQueue.fadeOutTime);
            }
            drawBox(640.0f, 752.0f - n, false, MessageQueue.messages[0], MessageQueue.titles[0]);
        }
    }
}
