package normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanenia.solarola.Host;

import java.lang.reflect.Field;

import normal.dk.progressivemedia.effects2.Bodies;
import normal.dk.progressivemedia.effects2.Projectiles;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.UnlockManager;
import normal.dk.progressivemedia.script.MusicPlayer;
import normal.dk.progressivemedia.rflib.timing.FrameTimeAverager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The 480x320 port: its start, the unlock it sells, its rating link, and its soft links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GlDriver.class)
public class NormalPortTest {
    @Test
    public void showsTheSplashThenTheTitleSellsItsUnlockAndRatesThisApp() throws Exception {
        Host host = Host.start("480x320");
        assertEquals("normal", host.port());
        host.frames(2);
        assertEquals(8, host.scene());
        assertTrue(host.until(1, 1200));
        host.frames(75);

        // Muting stops the music at once and gives its player back, so toggling never runs out.
        for (int i = 0; i < 9; i++) {
            MusicPlayer.stop(false);
            MusicPlayer.play(6);
        }

        // The store answers the price of the product the menu asks for: amount and currency.
        for (int i = 0; i < 100 && UnlockManager.getPurchasedId().isEmpty(); i++)
            host.frames(2);
        assertEquals("DKK", UnlockManager.getPurchasedId());
        assertEquals("0.99", UnlockManager.getFirstPurchase(0));

        host.tap(448, 288);                 // buy, then the offer's first choice
        host.frames(19);
        host.tap(240, 193);
        host.frames(32);
        assertTrue(host.seen().toString(), host.seen().contains("purchase asked: com.quanenia.solarola.unlock"));

        // At the tenth start the title offers the rating; accepting opens this app's page.
        FlagTable.turnCount = 10;
        host.tap(32, 288);                  // the panel, then its info page, and back to the title
        host.frames(44);
        host.tap(32, 238);
        assertTrue(host.until(5, 1200));
        host.frames(38);
        host.key(android.view.KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(1, 1200));
        host.frames(63);
        host.tap(240, 193);
        host.frames(19);
        assertTrue(host.seen().toString(), host.seen().contains("opened: market://details?id=com.quanenia.solarola"));
    }

    @Test
    public void aSoftLinkPullsByTheFrameTimeAndStopsShortOfItsRestLength() throws Exception {
        Field estimate = FrameTimeAverager.class.getDeclaredField("latestEstimate");
        estimate.setAccessible(true);
        estimate.setInt(null, 16 << 16);    // a 16 ms frame: the time factor is 16 * 0.02
        Bodies.allocate(2);
        Bodies.setBody(0, 0, 0, 65536, 4, 0, 0, true, 0, 0);
        Bodies.setBody(1, 10 << 16, 0, 65536, 4, 0, 0, true, 0, 0);
        // Rest length 6, half strength: each body takes 0.5 * 10 * 0.2 * 0.32 of the stretch.
        Projectiles.applyPhysics(0, 1, 6 << 16, 32768, 0, false);
        assertEquals(9.36, (Bodies.xs[1] - Bodies.xs[0]) / 65536.0, 0.01);
    }
}
