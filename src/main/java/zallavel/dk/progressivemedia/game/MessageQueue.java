package zallavel.dk.progressivemedia.game;

import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.rflib.texture.Font;
import zallavel.render.SpriteDraw;
import zallavel.render.TextDraw;

/** Queue of on-screen messages, shown one at a time with a slide-in, a hold and a
    slide-out.
*/
public final class MessageQueue {

    private static String[] messages;
    private static String[] senders;
    private static float   elapsed = 0;
    private static float showTime = 250f;
    private static float holdTime = 2000f;
    private static float fadeTime = 250f;

    /** Initialize backing arrays. */
    public static void init() {
        messages = new String[5];
        senders  = new String[5];
    }

    /** Per-frame: advance the head message's timer and drop it from the queue when it has
        finished animating out. */
    public static void update(float dt)
    {
        // The timer runs only while the head slot has a sender.
        if (senders[0] != null) elapsed += dt;
        // With the defaults the head leaves after 250 + 2000 + 250 = 2500 ms.
        if (elapsed >= showTime + holdTime + fadeTime)
        {
            // push never fills the last slot, so it stays null and the shift empties slot 3.
            for (int i = 0; i < messages.length - 1; i++)
            {
                messages[i] = messages[i + 1];
                senders[i]  = senders[i + 1];
            }
            elapsed = 0;
        }
    }

    /** Render a message box at {@code (x,y)} with the two text lines below each other.
        @param mirror {@code true} -> sprite 626,
                       {@code false} -> sprite 627. */
    public static void drawMessage(float x, float y, boolean mirror, String msg, String speaker)
    {
        int frame = mirror ? 626 : 627;
        SpriteDraw.drawSprite(frame, x, y);

        String combined = msg + "\n" + speaker;
        int w = 275;
        // The lines are used only to centre the text vertically: 2 lines give (58.2 - 42) / 2 +
        // 19.4 = 27.5 below y.
        int[] lines = Font.breakLines(w, combined, 3);
        // The x offsets add up to -98.5.
        TextDraw.drawWrappedText(
                x - 196.5f + 78.6f + 19.4f, (int)(y + (58.2f -
                        (lines.length * 20 - -2)) / 2f + 19.4f),
                275.6f, 97f, combined, 3, 9999, false);
    }

    /** Add a message in the first free slot; the last slot is never filled. */
    public static void push(String msg, String speaker)
    {
        for (int i = 0; i < messages.length -1; i++)
        {
            if (messages[i] == null) {
                messages[i] = msg;
                senders[i] = speaker;
                SoundPlayer.playAlarm();
                // The timer restarts only when the new message becomes the head; messages queued
                // behind it leave the head's timing alone.
                if (i == 0) elapsed = 0;
                break;
            }
        }
    }

    /** Draw the active enter/hold/exit animation of the head message (if any). */
    public static void draw()
    {
        if (senders[0] != null)
        {
            float h;
            if (elapsed < showTime)                                                    // ease in
                h = Easing.ease(2, 0f, 116.4f, elapsed, showTime);
            else if (elapsed > showTime + holdTime)                                    // ease out
                h = Easing.ease(1, 116.4f, 0f, elapsed - showTime - holdTime, fadeTime);
            else                                                                // steady
                h = 116.4f;
            // The box slides up from the bottom edge and rests at y 363.6 while h is 116.4.
            drawMessage(427f, 480f - h, false, messages[0], senders[0]);
        }
    }
}
