/*
 * Runs the once-per-frame service updates, then paces the frame. After the audio, input, effect,
 * message, overlay and music updates, it compares TimeKeeper.now() with the time stored at the end
 * of the previous call. If less than the target gap has passed it sleeps; only then does it record
 * the new frame time, flush text and advance TimeKeeper's smoothed delta.
 */
package large.dk.progressivemedia.rflib.engine;

import android.os.SystemClock;

import large.engine.FrameTimer;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.MessageQueue;
import large.dk.progressivemedia.gameui.MusicPlayer;
import large.dk.progressivemedia.effects.EffectPlayer;
import large.dk.progressivemedia.rflib.audio.AudioManager;
import large.dk.progressivemedia.rflib.texture.TextRenderer;
import large.dk.progressivemedia.rflib.input.Accelerometer;
import large.dk.progressivemedia.rflib.input.KeyState;

public final class FrameLimiter {
    /**
     * Raw clock time in milliseconds from TimeKeeper.now(), taken at the end of the last call. It
     * is shared by every call and is the only state this class keeps.
     */
    private static long lastFrameTime;

    /**
     * Updates the per-frame systems, waits until at least one millisecond
     * has passed since the previous frame and then advances the frame time.
     */
    public static void limitFrameRate()
    {
        AudioManager.refresh();
        Accelerometer.update();
        KeyState.update();
        EffectPlayer.draw();

        MessageQueue.update(FrameTimer.tick());
        MessageQueue.draw();
        OverlayPainter.updateOffset(FrameTimer.tick());
        MusicPlayer.update(FrameTimer.tick());

        final long targetDeltaMillis = 1;

        long now = TimeKeeper.now();

        if ((now - lastFrameTime) < targetDeltaMillis)
        {
            long elapsed = now - lastFrameTime;
            long delay = targetDeltaMillis - elapsed;
            spinSleep( delay );
        }

        // Read after any sleep but before the flush and TimeKeeper.update, so the next call
        // measures its gap from this point.
        lastFrameTime = TimeKeeper.now();
        TextRenderer.flush();
        TimeKeeper.update();
    }

    /**
     * Sleeps in one-millisecond steps, re-reading the clock after each one, and returns once less
     * than one millisecond would remain before the wake-up time.
     */
    private static void spinSleep( long millis )
    {
        long now = TimeKeeper.now();
        long wakeupTime = now + millis;
        while( now + 1 < wakeupTime )
        {
            SystemClock.sleep( 1 );
            now = TimeKeeper.now();
        }
    }
}
