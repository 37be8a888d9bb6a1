/*
 * Runs the per-frame work that scenes share. Audio, input, timeline, message queue, scene offset
 * and music advance in that fixed order; then the frame is throttled, flushed to the renderer and
 * fed to the frame-time averager.
 */
package normal.dk.progressivemedia.rflib.timing;

import android.os.SystemClock;

import normal.dk.progressivemedia.effects.Timeline;
import normal.dk.progressivemedia.game.MessageQueue;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.rflib.input.Accelerometer;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.sound.AudioManager;
import normal.dk.progressivemedia.rflib.texture.Renderer;
import normal.dk.progressivemedia.script.MusicPlayer;
import normal.util.Gauge;

public final class FrameUpdater {
    private static long lastFrameTime;

    public static void runFrame() {
        AudioManager.update();
        Accelerometer.updateAxes();
        KeyInput.update();
        Timeline.draw();
        MessageQueue.tick(Gauge.getSpeed());
        MessageQueue.draw();
        SceneDraw.advanceOffset(Gauge.getSpeed());
        MusicPlayer.update(Gauge.getSpeed());

        // Wait out the rest of the minimum frame time
        long now = FrameTimeAverager.now();
        // Milliseconds since the previous frame's mark; only a frame that finishes within the same
        // millisecond enters the wait.
        long remaining = now - lastFrameTime;
        if (remaining < 1) {
            long delay = 1 - remaining;
            long lastCheck = FrameTimeAverager.now();
            long until = delay + lastCheck;
            while (lastCheck + 1 < until) {
                SystemClock.sleep(1);
                lastCheck = FrameTimeAverager.now();
            }
        }

        // The mark is taken before the flush so the next frame's wait measures from here; the
        // averager updates last so its sample spans the whole call.
        lastFrameTime = FrameTimeAverager.now();
        Renderer.flush();
        FrameTimeAverager.update();
    }

}
