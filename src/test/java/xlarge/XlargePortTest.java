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
    @Test
    public void showsTheSplashThenTheTitleTogglesItsMusicStartsALevelAndRatesThisApp() throws Exception {
        Host host = Host.start("1024x600");
        assertEquals("xlarge", host.port());
        host.frames(2);
        assertEquals(8, host.scene());
        // The title plays its music from the app's own raw resources.
        assertTrue(host.until(1, 1000));

        // Each sound toggle stops the title music without a fade and starts it again: the
        // stopped clip must give its player slot back, or the ninth start finds none.
        for (int i = 0; i < 12; i++) {
            Fader.setFadeLevel(0f);
            MusicPlayer.stop(false);
            Fader.setFadeLevel(1f);
            MusicPlayer.play(6);
            host.frames(1);
        }

        // A level start restarts the emitters' clock, so their start times count from it.
        Emitter.elapsedTime = 1000000f;
        GameLoop.setStage(0, 1);
        host.frames(3);
        assertEquals(0, host.scene());
        assertTrue(Emitter.elapsedTime < 1000f);

        // At the tenth start the title offers the rating; accepting opens this app's page.
        UnitFlags.turnCount = 10;
        GameLoop.setStage(1, 0);
        host.frames(30);
        host.news();
        host.tap(512, 353);
        host.frames(3);
        assertTrue(host.news().contains("opened: market://details?id=com.quanenia.solarola"));
    }
}
