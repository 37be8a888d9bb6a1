package xlarge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanenia.solarola.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xlarge.api.Fader;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.entity.Emitter;
import xlarge.dk.progressivemedia.rflib.timing.GameLoop;
import xlarge.dk.progressivemedia.script.MusicPlayer;

/** The 1280x752 port: its start, its title music and sound toggle, its level start and rating link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GlDriver.class)
public class XlargePortTest {
    /**
     * The game times itself by the wall clock and advances its timelines by whole milliseconds,
     * so each frame is given the real 16 ms of a 60 Hz display.
     */
    private static void frames(Host host, int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            host.frames(1);
            Thread.sleep(16);
        }
    }

    private static boolean reach(Host host, int scene) throws Exception {
        for (int i = 0; i < 1000 && host.scene() != scene; i++)
            frames(host, 1);
        return host.scene() == scene;
    }

    @Test
    public void showsTheSplashThenTheTitleTogglesItsMusicStartsALevelAndRatesThisApp() throws Exception {
        Host host = Host.start("1024x600");
        assertEquals("xlarge", host.port());
        host.frames(2);
        assertEquals(8, host.scene());
        // The title plays its music from the app's own raw resources.
        assertTrue(reach(host, 1));

        // Each sound toggle stops the title music without a fade and starts it again: the
        // stopped clip must give its player slot back, or the ninth start finds none.
        for (int i = 0; i < 12; i++) {
            Fader.setFadeLevel(0f);
            MusicPlayer.stop(false);
            Fader.setFadeLevel(1f);
            MusicPlayer.play(6);
            frames(host, 1);
        }

        // A level start restarts the emitters' clock, so their start times count from it.
        Emitter.elapsedTime = 1000000f;
        GameLoop.setStage(0, 1);
        frames(host, 3);
        assertEquals(0, host.scene());
        assertTrue(Emitter.elapsedTime < 1000f);

        // At the tenth start the title offers the rating; accepting opens this app's page.
        UnitFlags.turnCount = 10;
        GameLoop.setStage(1, 0);
        frames(host, 30);
        host.news();
        host.tap(512, 353);
        frames(host, 3);
        assertTrue(host.news().contains("opened: market://details?id=com.quanenia.solarola"));
    }
}
