package large;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.quanenia.solarola.Host;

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
    @Test
    public void startsOnTheSplashReachesTheTitleAndPlaysALevel() throws ReflectiveOperationException {
        Host host = Host.start("800x480");
        assertEquals("large", host.port());
        host.frames(2);
        assertEquals(8, host.scene());
        assertTrue(host.until(1, 1200));

        // Muting stops the music and gives its player back: eight mute and unmute rounds take
        // more players than there are.
        host.frames(63);
        host.tap(48, 432);
        host.frames(63);
        for (int i = 0; i < 16; i++)
            host.tap(48, 150);
        host.tap(48, 432);

        // The unlock asks the store for the product it sells.
        host.frames(63);
        host.tap(752, 432);
        host.frames(19);
        host.tap(400, 300);
        host.frames(19);
        assertTrue(host.seen().toString(), host.seen().contains("purchase asked: com.quanenia.solarola.unlock"));

        // Play, keys, then the chapter wheel: a drag turns it to chapter 2, which is locked, so
        // fire opens the unlock dialog instead of the comic.
        host.tap(400, 432);
        assertTrue(host.until(7, 1200));
        host.frames(19);
        host.tap(200, 288);
        assertTrue(host.until(4, 1200));
        host.frames(94);
        host.drag(600, 240, 300, 240);
        host.frames(63);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.frames(94);
        assertEquals(4, host.scene());

        // No closes the dialog. Back on chapter 1, a tap on the settled wheel opens its comic,
        // then its levels; level 1 starts with nothing absorbed, whatever the last level left, and
        // runs the gameplay to its end.
        host.tap(400, 360);
        host.frames(19);
        host.drag(300, 240, 600, 240);
        host.frames(63);
        host.tap(400, 300);
        assertTrue(host.until(6, 1200));
        host.frames(75);
        host.tap(756, 45);
        assertTrue(host.until(3, 1200));
        host.frames(32);
        Config.pendingCount = 8192;
        host.tap(133, 221);
        assertTrue(host.until(0, 1200));
        host.frames(19);
        assertEquals(0, Config.pendingCount);
        // The goal lies right of the start: once the tutorial text is skipped, holding right
        // rolls the player onto it.
        host.frames(200);
        host.tap(756, 45);
        host.surface.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        for (int i = 0; i < 600 && !host.seen().contains("analytics: event Level Complete"); i++)
            host.frames(1);
        host.surface.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(host.seen().toString(), host.seen().contains("analytics: event Level Complete"));
    }
}
