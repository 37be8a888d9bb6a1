/*
 * Runs the per-frame housekeeping in one fixed order: sound frame start, tilt and key updates, and
 * effect drawing. Message, timer and music updates follow, all given the same FrameSpeed.get()
 * value. A short wait, a text flush and a FrameTimer sample close the frame. SceneController calls
 * tick at the end of each timer-screen and controls-screen frame.
 */
package zallavel.dk.progressivemedia.rflib.core;

import android.os.SystemClock;

import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.MessageQueue;
import zallavel.dk.progressivemedia.particles.EffectPlayer;
import zallavel.dk.progressivemedia.script.MusicPlayer;
import zallavel.dk.progressivemedia.rflib.texture.TextRenderer;
import zallavel.dk.progressivemedia.rflib.input.Accelerometer;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.audio.SoundManager;

import zallavel.render.FrameSpeed;

public final class FrameLimiter {
    private static long lastFrameTime;

    public static void tick() {
        SoundManager.beginFrame();
        Accelerometer.updateTilt();
        KeyState.endFrame();
        EffectPlayer.draw();
        MessageQueue.update(FrameSpeed.get());
        MessageQueue.draw();
        GameUtil.advanceTimer(FrameSpeed.get());
        MusicPlayer.update(FrameSpeed.get());
        long now = FrameTimer.now();
        // The wait applies only when less than one millisecond has passed since the previous tick;
        // the loop then sleeps in 1 ms steps while the clock is more than a millisecond short of
        // the deadline.
        if (now - lastFrameTime < 1L) {
            long targetDelay = 1L - (now - lastFrameTime);
            long after = FrameTimer.now();
            long deadline = targetDelay + after;
            while (after + 1L < deadline) {
                SystemClock.sleep(1L);
                after = FrameTimer.now();
            }
        }
        lastFrameTime = FrameTimer.now();
        TextRenderer.flush();
        // Sampling last makes FrameTimer measure the whole span between consecutive ticks,
        // including the wait.
        FrameTimer.sample();
    }
}
