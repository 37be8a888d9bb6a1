/*
 * Runs the housekeeping that closes each frame. Audio, accelerometer, key state and effects
 * advance first. The message panel is then updated with the clamped frame time and drawn, and
 * drift and music step by that same time. Next the frame is paced against the previous frame's end
 * time and that end is recorded. Last, the renderer is flushed and FrameTimer is sampled, so the
 * smoothed average covers this frame's work.
 */
package qhd.dk.progressivemedia.rflib.engine;

import android.os.SystemClock;

import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.MessagePanel;
import qhd.dk.progressivemedia.effect.EffectPlayer;
import qhd.dk.progressivemedia.script.MusicPlayer;
import qhd.dk.progressivemedia.rflib.audio.AudioManager;
import qhd.dk.progressivemedia.rflib.texture.Renderer;
import qhd.dk.progressivemedia.rflib.input.Accelerometer;
import qhd.dk.progressivemedia.rflib.input.KeyState;
import qhd.game.FrameTimeClamp;

public final class FrameTicker {

    private static long lastFrameTime;

    public static void tick() {
        AudioManager.updateFrame();
        Accelerometer.update();
        KeyState.advance();
        EffectPlayer.stop();
        
        MessagePanel.update(FrameTimeClamp.get());
        MessagePanel.draw();
        GameMath.updateDrift(FrameTimeClamp.get());
        MusicPlayer.update(FrameTimeClamp.get());
        
        // Make sure that we don't return too fast, we wait for at least one
        // millisecond before returning
        long frameEndTime = FrameTimer.now();
        if (frameEndTime - lastFrameTime < 1) {
            long timeout = 1 - (frameEndTime - lastFrameTime);
            
            frameEndTime = FrameTimer.now();
            long timeToWait = frameEndTime + timeout;
            while (frameEndTime + 1 < timeToWait) {
                SystemClock.sleep(1);
                frameEndTime = FrameTimer.now();
            }
        }
        // Recorded after pacing, so the next frame's gap is measured from this point.
        lastFrameTime = FrameTimer.now();

        Renderer.flush();
        FrameTimer.sample();

    }
}
