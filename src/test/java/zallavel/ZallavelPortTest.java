package zallavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.quanenia.solarola.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zallavel.dk.progressivemedia.ai.steering.Car;
import zallavel.dk.progressivemedia.ai.steering.Emitter;
import zallavel.dk.progressivemedia.ai.steering.PhaseTimer;
import zallavel.dk.progressivemedia.game.CollisionHandler;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameScene;
import zallavel.dk.progressivemedia.game.HudTimers;
import zallavel.dk.progressivemedia.game.TextScroller;
import zallavel.dk.progressivemedia.script.MusicPlayer;
import zallavel.dk.progressivemedia.script.RatePrompt;
import zallavel.dk.progressivemedia.script.ScriptQueue;

/** The 854x480 port: its start, music toggling, store product and rating link, level start and script gates. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GlDriver.class)
public class ZallavelPortTest {
    /** One game step with a script at the queue's head that sets ready and visible, then waits. */
    private static void stepWithScript(boolean ready, boolean visible) {
        ScriptQueue.enqueue(new short[] {21, (short) (ready ? 1 : 0), 52, (short) (visible ? 1 : 0), 2, 0});
        GameScene.update(16f);
        ScriptQueue.queue[0] = null;
    }

    @Test
    public void showsTheSplashThenTheTitleAsksForItsProductRatesThisAppAndALevelIsPlayedToItsEnd() throws Exception {
        Host host = Host.start("854x480");
        assertEquals("zallavel", host.port());
        host.frames(2);
        assertEquals(8, host.scene());
        assertTrue(host.until(1, 1200));
        host.frames(60);

        // Muting stops the music at once and gives its player back, so toggling never runs out.
        for (int i = 0; i < 9; i++) {
            MusicPlayer.stopTrack(false);
            MusicPlayer.playTrack(6);
        }

        // At a launch-count milestone the title offers the rating; accepting opens this app's page.
        EntityFlags.count = 10;
        RatePrompt.checkMilestone();
        host.frames(10);
        host.tap(427, 290);
        host.frames(10);
        assertTrue(host.seen().toString(), host.seen().contains("opened: market://details?id=com.quanenia.solarola"));

        // The unlock button's dialog asks the store for the product the store sells.
        host.tap(806, 432);
        host.frames(30);
        host.tap(427, 290);
        host.frames(60);
        assertTrue(host.seen().toString(), host.seen().contains("purchase asked: com.quanenia.solarola.unlock"));

        // Play, the controls (keys), the chapter, its comic (skipped) and the level grid each open
        // their own screen; the first level's button starts the game.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(7, 1200));
        host.frames(30);
        host.tap(213, 288);
        assertTrue(host.until(4, 1200));
        host.frames(60);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(6, 1200));
        host.frames(90);
        host.tap(810, 45);
        assertTrue(host.until(3, 1200));
        host.frames(60);
        Emitter.clock = 1000000f;
        host.tap(142, 220);
        assertTrue(host.until(0, 1200));
        // The level start restarts the emitters' clock.
        assertTrue(Emitter.clock < 1000f);
        // The intro runs, then the tutorial text shows and ends.
        for (int i = 0; i < 1200 && !(PhaseTimer.isFinished() && ScriptQueue.queue[0] == null && TextScroller.isFinished()); i++)
            host.frames(1);

        // A script at the head lets the world advance only while it is ready, and the player
        // steer only while it is visible.
        assertTrue(Car.state != 0);
        float before = CollisionHandler.touchSpeed;
        HudTimers.setPulse(1f);
        stepWithScript(true, false);
        assertTrue(CollisionHandler.touchSpeed > before);
        assertEquals(1f, HudTimers.getPulse(), 0f);
        before = CollisionHandler.touchSpeed;
        stepWithScript(false, true);
        assertEquals(before, CollisionHandler.touchSpeed, 0f);
        assertEquals(0f, HudTimers.getPulse(), 0f);

        // Holding right brings the player to the goal, whose script ends the level.
        host.surface.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        for (int i = 0; i < 900 && !host.seen().contains("analytics: event Level Complete"); i++)
            host.frames(1);
        assertTrue(host.seen().toString(), host.seen().contains("analytics: event Level Complete"));
    }
}
