package large;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.quanenia.solarola.Host;

import java.util.ArrayList;
import java.util.List;

import large.dk.progressivemedia.game.effects2.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The large port at 800x480. The port keeps its state in static fields, which live on from one
 * test to the next in the same sandbox, so this is one test that walks from the start onward.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = Host.GlDriver.class)
public class LargePortTest {
    private final List<String> news = new ArrayList<String>();

    private void play(Host host, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
            host.frames(1);
        news.addAll(host.news());
    }

    private boolean reach(Host host, int scene) throws ReflectiveOperationException {
        long end = System.currentTimeMillis() + 20000;
        while (host.scene() != scene && System.currentTimeMillis() < end)
            host.frames(1);
        news.addAll(host.news());
        return host.scene() == scene;
    }

    @Test
    public void startsOnTheSplashReachesTheTitleAndPlaysALevel() throws ReflectiveOperationException {
        Host host = Host.start("800x480");
        assertEquals("large", host.port());
        host.frames(2);
        assertEquals(8, host.scene());
        assertTrue(reach(host, 1));

        // Muting stops the music and gives its player back: eight mute and unmute rounds take
        // more players than there are.
        play(host, 1000);
        host.tap(48, 432);
        play(host, 1000);
        for (int i = 0; i < 16; i++)
            host.tap(48, 150);
        host.tap(48, 432);

        // The unlock asks the store for the product it sells.
        play(host, 1000);
        host.tap(752, 432);
        play(host, 300);
        host.tap(400, 300);
        play(host, 300);
        assertTrue(news.toString(), news.contains("purchase asked: com.quanenia.solarola.unlock"));

        // Play, keys, then the chapter wheel: a drag turns it to chapter 2, which is locked, so
        // fire opens the unlock dialog instead of the comic.
        host.tap(400, 432);
        assertTrue(reach(host, 7));
        play(host, 300);
        host.tap(200, 288);
        assertTrue(reach(host, 4));
        play(host, 1500);
        host.drag(600, 240, 300, 240);
        play(host, 1000);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        play(host, 1500);
        assertEquals(4, host.scene());

        // No closes the dialog. Back on chapter 1, a tap on the settled wheel opens its comic,
        // then its levels; level 1 starts with nothing absorbed, whatever the last level left, and
        // runs the gameplay to its end.
        host.tap(400, 360);
        play(host, 300);
        host.drag(300, 240, 600, 240);
        play(host, 1000);
        host.tap(400, 300);
        assertTrue(reach(host, 6));
        play(host, 1200);
        host.tap(756, 45);
        assertTrue(reach(host, 3));
        play(host, 500);
        Config.pendingCount = 8192;
        host.tap(133, 221);
        assertTrue(reach(host, 0));
        play(host, 300);
        assertEquals(0, Config.pendingCount);
        play(host, 8000);
        assertTrue(news.toString(), news.contains("analytics: event Level Complete"));
    }
}
