/*
 * Drives the 480x320 port through one long run with the Host harness. Taps, drags, keys, tilts and
 * frame counts move the game from scene to scene, and host.until waits for a scene number.
 * host.seen() is the whole log of what the player noticed, while host.news() returns only what is
 * new since its last call. Game statics, read directly or through reflection, check state between
 * steps, and each step starts on the screen the step before it left. The end tears the activity
 * down and clears statics so a second start must read the save; a separate test checks one
 * soft-link step on its own.
 */
package normal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.KeyEvent;

import com.quanenia.solarola.Host;

import dk.torlatro.android.PMAudioAPI;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.function.BooleanSupplier;

import normal.dk.progressivemedia.effects2.Bodies;
import normal.dk.progressivemedia.effects2.LevelLoader;
import normal.dk.progressivemedia.effects2.Projectiles;
import normal.dk.progressivemedia.effects2.Walker;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.TextScroller;
import normal.dk.progressivemedia.game.UnlockManager;
import normal.dk.progressivemedia.game.screen.LevelEndScreen;
import normal.dk.progressivemedia.game.screen.ListMenu;
import normal.dk.progressivemedia.rflib.platform.PMGLSurfaceView;
import normal.dk.progressivemedia.rflib.sound.AudioManager;
import normal.dk.progressivemedia.rflib.util.StringTable;
import normal.dk.progressivemedia.script.MusicPlayer;
import normal.dk.progressivemedia.script.Scroller;
import normal.dk.progressivemedia.rflib.timing.FrameTimeAverager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The 480x320 port, played from a fresh install: its start, the unlock it sells, its rating link,
 * the menu's sound, language, help and controls, the chapter carousel, comic and level select,
 * two levels with their pickup, hazard, tutorial text, pause overlay, activity pause and death,
 * and the save read back on the next start; and its soft links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GlDriver.class)
public class NormalPortTest {
    private static final float RIGHT = 6;   // the accelerometer's y, tilting the landscape device right
    /**
     * Shared by waitFor and heard; the second start near the end replaces it, and from then on
     * those helpers act on the new instance.
     */
    private Host host;

    @Test
    public void playsEveryJobFromAFreshInstallAndReadsItsSaveOnTheNextStart() throws Exception {
        // Host.start launches the port at this screen size, and port() reports which port
        // answered.
        host = Host.start("480x320");
        assertEquals("normal", host.port());
        host.frames(2);
        // Two frames in, the port is still on scene 8; until then waits at most 1200 frames for
        // scene 1, the title.
        assertEquals(8, host.scene());
        assertTrue(host.until(1, 1200));
        host.frames(75);

        // Muting stops the music at once and gives its player back, so toggling never runs out.
        for (int i = 0; i < 9; i++) {
            MusicPlayer.stop(false);
            MusicPlayer.play(6);
        }

        // Switching the music again before the new track has faded in gives that player back too.
        for (int i = 0; i < 9; i++) {
            MusicPlayer.play(7);
            MusicPlayer.play(6);
        }

        // The store answers the price of the product the menu asks for: amount and currency.
        host.waitFor(() -> !UnlockManager.getPurchasedId().isEmpty(), 200);
        // Polls frames for up to 200 until the store's answer arrives: getPurchasedId then holds
        // the currency and getFirstPurchase(0) the amount.
        assertEquals("DKK", UnlockManager.getPurchasedId());
        assertEquals("0.99", UnlockManager.getFirstPurchase(0));

        host.tap(448, 288);                 // buy, then the offer's first choice
        host.frames(19);
        host.tap(240, 193);
        host.frames(32);
        // The failure message is the whole log, so a miss shows what was asked instead.
        assertTrue(host.seen().toString(), host.seen().contains("purchase asked: com.quanenia.solarola.unlock"));

        // The panel's sound button mutes the mixer and stops the music, and unmutes both.
        host.news();
        host.tap(32, 288);                  // the panel
        host.frames(30);
        host.tap(32, 98);
        // news() was drained just before the panel tap, so heard() below sees only what these taps
        // produced; master volume 0 is muted and 256 is full.
        assertEquals(0, PMAudioAPI.GetMasterVolume());
        heard("music stopped");
        host.tap(32, 98);
        assertEquals(256, PMAudioAPI.GetMasterVolume());
        heard("music playing");

        // The language popup's second choice gives the French text.
        assertEquals("Text 62.5", StringTable.getString(4063237));
        // The same text id is read before and after the popup, so only the language changes,
        // adding the (fr) suffix to the same entry.
        host.tap(32, 168);
        host.frames(10);
        host.tap(240, 97);
        host.frames(10);
        assertEquals("Text 62.5 (fr)", StringTable.getString(4063237));

        // The panel's controls button takes keys and returns to the title, saving the choice at
        // once.
        host.tap(32, 133);
        assertTrue(host.until(7, 1200));
        host.frames(30);
        // x 120 picks keys: byte 20 of the save file is 0 as soon as the title returns, before any
        // level is played; the tilt choice at x 360 later writes 1.
        host.tap(120, 192);
        assertTrue(host.until(1, 1200));
        assertEquals(0, host.saveFile()[20]);
        host.frames(60);

        // At the tenth start the title offers the rating; accepting opens this app's page. The
        // info pages turn both ways on the way, and back leaves them.
        FlagTable.turnCount = 10;
        host.tap(32, 288);                  // the panel, then its info page, and back to the title
        host.frames(44);
        host.tap(32, 238);
        assertTrue(host.until(5, 1200));
        host.frames(38);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // page() reads the info menu's scroller by reflection, and waitFor lets each turn finish
        // before the next key.
        waitFor(() -> page() == 1);
        host.frames(50);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor(() -> page() == 2);
        host.frames(50);
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        waitFor(() -> page() == 1);
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(1, 1200));
        host.frames(63);
        // Back on the title, the rating offer shows; its accept button sits at the same spot as
        // the unlock offer's first choice.
        host.tap(240, 193);
        host.frames(19);
        assertTrue(host.seen().toString(), host.seen().contains("opened: market://details?id=com.quanenia.solarola"));

        // The first Play asks for the controls again; tilt is taken and saved.
        host.tap(240, 288);
        assertTrue(host.until(7, 1200));
        host.frames(30);
        // x 360 picks tilt; the carousel, scene 4, follows, and byte 20 is now 1.
        host.tap(360, 192);
        assertTrue(host.until(4, 1200));
        assertEquals(1, host.saveFile()[20]);

        // The carousel turns to chapter 2, which is locked: confirming offers the unlock. Turned
        // back, chapter 1 opens its comic, whose skip leads to the level select at once.
        host.frames(60);
        host.news();
        // A 240-pixel right-to-left drag turns the carousel forward to chapter 2; the opposite
        // drag turns it back to chapter 1.
        host.drag(400, 160, 160, 160);
        host.frames(60);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.frames(20);
        host.tap(240, 193);
        host.frames(32);
        heard("purchase asked: com.quanenia.solarola.unlock");
        // The purchase request leaves the game on the carousel, scene 4.
        assertEquals(4, host.scene());
        host.drag(160, 160, 400, 160);
        host.frames(60);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(6, 1200));
        host.frames(80);
        host.news();
        // The comic's skip button plays sound 14, and the level select, scene 3, must follow
        // within 60 frames.
        host.tap(451, 30);
        heard("sound 14");
        assertTrue(host.until(3, 60));

        // The level select refuses the locked level 2, goes back to the carousel, and from there
        // (the comic seen) straight back; level 1 starts.
        host.frames(60);
        host.news();
        // x 160 is level 2's button and x 80 level 1's; the locked one keeps scene 3 and, unlike
        // the comic skip, plays no sound 14.
        host.tap(160, 147);
        host.frames(60);
        assertEquals(3, host.scene());
        assertFalse(host.news().contains("sound 14"));
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(4, 1200));
        host.frames(60);
        // Confirming on the carousel now goes straight to scene 3 with no comic, since chapter 1's
        // comic has been seen.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(3, 1200));
        host.frames(60);
        host.tap(80, 147);
        assertTrue(host.until(0, 1200));
        // levelId counts from 0, so 0 is level 1 and later 1 is level 2.
        assertEquals(0, LevelLoader.levelId);

        // The level's intro vibrates; the tutorial text shows once the player lands, and its skip
        // button ends it.
        waitFor(() -> host.seen().contains("vibration 80 ms"));
        // The text only counts as unfinished once it has started, so this waits for it to show
        // before the skip.
        waitFor(() -> !TextScroller.isFinished());
        host.tap(451, 30);
        host.frames(2);
        assertTrue(TextScroller.isFinished());

        // Tilted right, the player rolls under the hazard; a jump there hits it (one life, a
        // 100 ms vibration). Rolling on picks up the item (its sound, the level marked) and
        // reaches the goal.
        host.news();
        host.tilt(0, RIGHT, 8);
        // Bodies.xs is fixed point with 16 fraction bits: 118 << 16 = 7733248 is x 118, the spot
        // under the hazard where the jump is pressed.
        waitFor(() -> Bodies.xs[0] >= 118 << 16);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Either a lost life or the level end stops the wait, so a missed hit fails on the lives
        // check rather than timing out; the 3 lives become 2.
        waitFor(() -> Walker.lives < 3 || LevelEndScreen.isActive());
        assertEquals(2, Walker.lives);
        heard("vibration 100 ms");
        waitFor(() -> LevelEndScreen.isActive());
        host.tilt(0, 0, 10);
        // seen() is read after the level end, so it holds the pickup's sound and the events of the
        // whole run.
        List<String> seen = host.seen();
        assertTrue(seen.toString(), seen.contains("sound 7"));
        assertTrue(seen.contains("analytics: event Achievement"));
        assertTrue(FlagTable.isMarked(0));
        assertTrue(seen.contains("analytics: event Level Complete"));

        // Next leads to level 2, whose intro runs again.
        host.frames(40);
        // (331, 215) is the overlay's right button: next here, continue in the pause overlay.
        host.tap(331, 215);
        waitFor(() -> LevelLoader.levelId == 1);
        waitFor(() -> host.news().contains("vibration 80 ms"));

        // The pause overlay continues, and retries the level from its intro.
        host.tap(29, 31);
        host.frames(40);
        // The pause button at (29, 31) opens the same LevelEndScreen, so isActive is true while
        // paused as well as at a level's end.
        assertTrue(LevelEndScreen.isActive());
        host.tap(331, 215);
        waitFor(() -> !LevelEndScreen.isActive());
        host.tap(29, 31);
        host.frames(40);
        // (240, 215), the middle button, retries: the intro's 80 ms vibration comes again and
        // levelId stays 1.
        host.tap(240, 215);
        waitFor(() -> host.news().contains("vibration 80 ms"));
        assertEquals(1, LevelLoader.levelId);
        assertFalse(LevelEndScreen.isActive());

        // Paused, the activity shows the overlay and pauses the music and the mixer; resumed, both
        // run again, and continue returns to the game.
        host.pause();
        host.frames(10);
        assertTrue(LevelEndScreen.isActive());
        heard("music paused");
        // host.pause drives the activity's pause; the overlay opens by itself, and the mixer's
        // AudioTrack, read by reflection, reports PAUSED until resume.
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, mixer().getPlayState());
        host.resume();
        host.frames(40);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, mixer().getPlayState());
        heard("music playing");
        host.tap(331, 215);
        waitFor(() -> !LevelEndScreen.isActive());

        // Tilted left off the level's edge, the player dies: the 180 ms vibration.
        host.tilt(0, -RIGHT, 8);
        // A negative y tilts left, the opposite of RIGHT, for the same 8.
        waitFor(() -> host.news().contains("vibration 180 ms"));
        host.tilt(0, 0, 10);

        // The overlay's quit goes back to the level select.
        host.frames(20);
        host.tap(29, 31);
        host.frames(40);
        // (149, 215), the overlay's left button, quits to scene 3.
        host.tap(149, 215);
        assertTrue(host.until(3, 1200));

        // The save holds the progress (level 2 reached and open), tilt and French.
        byte[] save = host.saveFile();
        // Read as little-endian ints, the int at byte 4 and the int at byte 16 both hold 1; byte
        // 20 is 1 for the tilt chosen earlier.
        assertEquals(1, ByteBuffer.wrap(save).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
        assertEquals(1, save[20]);
        assertEquals(1, ByteBuffer.wrap(save).order(ByteOrder.LITTLE_ENDIAN).getInt(16));

        // A fresh start reads it back: Play goes straight to the carousel, text is French, and
        // level 2 is open.
        host.controller.pause().stop().destroy();
        // The old activity is destroyed first; then the surface's static phase goes back to 0 and
        // FlagTable's statics to a new process's state, so the next Host.start loads the game and
        // its save rather than reusing memory.
        Field phase = PMGLSurfaceView.class.getDeclaredField("phase");
        phase.setAccessible(true);
        phase.setInt(null, 0);
        FlagTable.select(0);                // what a new process holds: English, nothing loaded
        FlagTable.reset();
        FlagTable.hasLoaded = false;
        // From here host is the new instance, and the helpers use it.
        host = Host.start("480x320");
        assertTrue(host.until(1, 1200));
        // Set only by loading, since the reset above cleared FlagTable, so these prove the file
        // was read.
        assertTrue(FlagTable.ready);
        assertTrue(FlagTable.isDone(1));
        assertEquals("Text 62.5 (fr)", StringTable.getString(4063237));
        host.frames(60);
        host.tap(240, 288);
        // Play skips the controls screen, scene 7, this time, because the saved choice was read
        // back.
        assertTrue(host.until(4, 1200));
    }

    @Test
    public void aSoftLinkPullsByTheFrameTimeAndStopsShortOfItsRestLength() throws Exception {
        Field estimate = FrameTimeAverager.class.getDeclaredField("latestEstimate");
        estimate.setAccessible(true);
        // 16 << 16 is 16 ms in 16.16 fixed point.
        estimate.setInt(null, 16 << 16);    // a 16 ms frame: the time factor is 16 * 0.02
        Bodies.allocate(2);
        // Body 0 is at x 0 and body 1 at x 10 (10 << 16): 10 apart against a rest length of 6.
        Bodies.setBody(0, 0, 0, 65536, 4, 0, 0, true, 0, 0);
        Bodies.setBody(1, 10 << 16, 0, 65536, 4, 0, 0, true, 0, 0);
        // Rest length 6, half strength: each body takes 0.5 * 10 * 0.2 * 0.32 of the stretch.
        Projectiles.applyPhysics(0, 1, 6 << 16, 32768, 0, false);
        // Each body moves 0.32 toward the other, so the gap is 10 − 2 × 0.32 = 9.36, still above
        // the rest length 6.
        assertEquals(9.36, (Bodies.xs[1] - Bodies.xs[0]) / 65536.0, 0.01);
    }

    // Draws frames until the condition holds, at most about 20 s of them.
    private void waitFor(BooleanSupplier condition) {
        // Fails with the whole log, so a stalled run shows the last thing the player saw.
        if (!host.waitFor(condition, 1200))
            throw new AssertionError("not reached; the player saw " + host.seen());
    }

    // The info pages' page, as their marks show it.
    private static int page() {
        // ListMenu's static browse field is a Scroller whose index is the page shown, counting
        // from 0.
        return ((Scroller) Host.field(ListMenu.class, "browse", null)).getIndex();
    }

    private static AudioTrack mixer() {
        // The mixer is AudioManager's static AudioTrack, read by reflection so that its play state
        // can be checked.
        return (AudioTrack) Host.field(AudioManager.class, "track", null);
    }

    // Asserts that the player noticed this since the last look.
    private void heard(String line) {
        // news() returns only what is new since its last call, so each check reads it once; the
        // list is the failure message.
        List<String> news = host.news();
        assertTrue(news.toString(), news.contains(line));
    }
}
