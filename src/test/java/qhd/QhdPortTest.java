package qhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.quanenia.solarola.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game2.Kart;
import qhd.dk.progressivemedia.game2.ParticleEmitter;
import qhd.dk.progressivemedia.rflib.storage.StateSerializer;
import qhd.dk.progressivemedia.script.MusicPlayer;
import qhd.dk.progressivemedia.script.RatingPrompt;
import qhd.dk.progressivemedia.script.ScriptRunner;

/** The 960x540 port: its start, its rating link and save op, and a level played to its end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GlDriver.class)
public class QhdPortTest {
    @Test
    public void showsTheSplashThenTheTitleRatesThisAppAndALevelIsPlayedToItsEnd() throws Exception {
        Host host = Host.start("960x540");
        assertEquals("qhd", host.port());
        host.frames(2);
        assertEquals(8, host.scene());
        assertTrue(host.until(1, 1200));
        host.frames(60);

        // Muting stops the music at once and gives its player back, so toggling never runs out.
        for (int i = 0; i < 9; i++) {
            MusicPlayer.stop(false);
            MusicPlayer.play(6);
        }

        // At a milestone the title offers the rating; accepting opens this app's page.
        ObjectFlags.phase = 10;
        RatingPrompt.checkMilestone();
        host.frames(10);
        host.tap(480, 317);
        host.frames(10);
        assertTrue(host.seen().toString(), host.seen().contains("opened: market://details?id=com.quanenia.solarola"));

        // Script op 42 with 2 resets the progress and saves it, so a later load finds it reset.
        ObjectFlags.count = 5;
        StateSerializer.save();
        short[] reset = {42, 2, 18};
        new ScriptRunner(reset).run(reset, 0, false);
        ObjectFlags.count = 7;
        StateSerializer.load();
        assertEquals(0, ObjectFlags.count);
        host.frames(120);

        // Play, the controls (keys), the chapter, its comic and the level grid each open their
        // own screen; the first level's button starts the game.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(7, 1200));
        host.frames(30);
        host.tap(240, 324);
        assertTrue(host.until(4, 1200));
        host.frames(60);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(6, 1200));
        assertTrue(host.until(3, 1200));
        host.frames(60);
        ParticleEmitter.elapsed = 1000000f;
        host.tap(160, 248);
        assertTrue(host.until(0, 1200));
        // The level start restarts the emitters' clock.
        assertTrue(ParticleEmitter.elapsed < 1000f);
        host.frames(200);

        // A boost is spent one unit a step, not all at once.
        Kart.boostTime = 5 << 16;
        Kart.update(16f);
        assertEquals(4 << 16, Kart.boostTime);
        Kart.boostTime = 0;

        // Holding right brings the player to the goal, whose script ends the level.
        host.surface.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        for (int i = 0; i < 600 && !host.seen().contains("analytics: event Level Complete"); i++)
            host.frames(1);
        assertTrue(host.seen().toString(), host.seen().contains("analytics: event Level Complete"));
    }
}
