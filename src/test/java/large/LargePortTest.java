/*
 * Plays the large port at 800x480 through one long session, asserting scenes, news lines, static
 * game state and the save file. Input goes through Host as taps, drags, keys and tilts, with
 * frames between them so the port's timers run. Each section leaves the state that the next one
 * starts from, so the sections can't be reordered. The test ends by resetting some statics and
 * starting a second host, which must read back the settings saved by the first.
 */
package large;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.KeyEvent;

import com.quanenia.solarola.Host;

import java.lang.reflect.Field;
import java.util.List;

import large.dk.progressivemedia.effects2.EntityState;
import large.dk.progressivemedia.effects2.StageController;
import large.dk.progressivemedia.game.TextScroller;
import large.dk.progressivemedia.game.UnitFlags;
import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.gameui.MusicPlayer;
import large.dk.progressivemedia.rflib.audio.AudioManager;
import large.dk.progressivemedia.rflib.platform.PMGLSurfaceView;
import large.dk.progressivemedia.rflib.tables.StringTable;
import large.dk.progressivemedia.scene2.LevelFlow;
import large.dk.progressivemedia.scene2.ListScreen;
import large.dk.progressivemedia.scene2.PlayScreen;
import large.dk.progressivemedia.scene2.RaceScene;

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
    /**
     * Key passed to StringTable.getString for the label whose text shows the chosen language.
     */
    private static final int PLAY_LABEL = 4456448;

    @Test
    public void startsOnTheSplashReachesTheTitleAndPlaysALevel() throws Exception {
        Host host = Host.start("800x480");
        assertEquals("large", host.port());
        host.frames(2);
        // 8 is the scene the port starts in, and the title, 1, must follow within 1200 frames.
        assertEquals(8, host.scene());
        assertTrue(host.until(1, 1200));

        // The sound toggle in the menu mutes and unmutes. Muting stops the music and gives its
        // player back: eight mute and unmute rounds take more players than there are.
        host.frames(63);
        // Coordinates are pixels on the 800x480 surface: 48,432 opens the menu, and 48,150 is the
        // sound toggle in it.
        host.tap(48, 432);
        host.frames(63);
        // Empties the news, so the next call holds only what the toggle did.
        host.news();
        host.tap(48, 150);
        assertTrue(host.news().contains("music stopped"));
        host.tap(48, 150);
        List<String> news = host.news();
        assertTrue(news.toString(), news.contains("music playing") && news.contains("sound 14"));
        // With the two taps above and the one after, that makes sixteen taps, the eight rounds.
        // Thirteen is odd, so the music ends stopped.
        for (int i = 0; i < 13; i++)
            host.tap(48, 150);
        assertTrue(host.news().contains("music stopped"));
        host.tap(48, 150);
        assertTrue(host.news().contains("music playing"));

        // Switching the music again before the new track has faded in gives that player back too.
        for (int i = 0; i < 9; i++) {
            // Called directly on the test thread, with no frames between, so each switch comes
            // before the previous track could fade in.
            MusicPlayer.playTrack(7);
            MusicPlayer.playTrack(6);
        }

        // The language choice changes the text read: the second row is French.
        host.tap(48, 254);
        host.frames(10);
        host.tap(400, 146);
        host.frames(10);
        // The assertion message shows the actual text when it doesn't end in " fr".
        assertTrue(StringTable.getString(PLAY_LABEL), StringTable.getString(PLAY_LABEL).endsWith(" fr"));
        host.tap(48, 432);

        // The unlock offer shows the price and asks the store for the product it sells.
        host.frames(40);
        host.tap(752, 432);
        host.frames(19);
        // PlayScreen keeps the offer dialog in a static field, and assertPrice reads its title.
        assertPrice(Host.field(PlayScreen.class, "dialog", null));
        host.tap(400, 300);
        host.frames(19);
        assertTrue(host.seen().toString(), host.seen().contains("purchase asked: com.quanenia.solarola.unlock"));

        // The help pages: a swipe turns to the next page, a swipe back to the first, back leaves.
        host.tap(48, 432);
        host.frames(40);
        host.tap(48, 358);
        host.tap(48, 432);
        // 5 is the help scene.
        assertTrue(host.until(5, 1200));
        host.frames(30);
        host.drag(600, 240, 200, 240);
        host.frames(40);
        // A leftward swipe from 600 to 200 turns to page 1; page() reads the pager's rounded
        // position.
        assertEquals(1, page());
        host.drag(200, 240, 600, 240);
        host.frames(40);
        assertEquals(0, page());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(1, 1200));

        // Play, the first time, asks for the controls: tilt is taken and saved, then the wheel.
        host.frames(63);
        host.tap(400, 432);
        assertTrue(host.until(7, 1200));
        host.frames(19);
        host.tap(600, 288);
        assertTrue(host.until(4, 1200));
        assertTrue(host.seen().contains("analytics: event Controls: Tilt"));
        // Byte 20 of the save is 1 after tilt is chosen and 0 after keys, as the fresh start at
        // the end shows.
        assertEquals(1, host.saveFile()[20]);

        // The chapter wheel: a drag turns it to chapter 2, which is locked, so fire opens the
        // unlock offer, with its price, instead of the comic.
        host.frames(94);
        host.drag(600, 240, 300, 240);
        host.frames(63);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.frames(94);
        // Still scene 4: the locked chapter opened the offer instead of moving to the comic, which
        // is scene 6.
        assertEquals(4, host.scene());
        assertPrice(Host.field(RaceScene.class, "popup", null));

        // No closes the offer. Back on chapter 1, a tap on the settled wheel opens its comic;
        // skip turns its two panels, long before they turn by themselves, and leads to the levels.
        host.tap(400, 360);
        host.frames(19);
        host.drag(300, 240, 600, 240);
        host.frames(63);
        host.tap(400, 300);
        assertTrue(host.until(6, 1200));
        host.frames(75);
        host.tap(756, 45);
        host.frames(75);
        host.tap(756, 45);
        // Only 150 frames are allowed, so reaching the levels, scene 3, depends on the two skip
        // taps.
        assertTrue(host.until(3, 150));

        // The level select: level 2 is locked and refused, back returns to the wheel, and chapter
        // 1 opened again leads straight to its levels.
        host.frames(32);
        host.news();
        host.tap(267, 221);
        host.frames(60);
        assertEquals(3, host.scene());
        // The refused level stays on scene 3 and plays no sound 14, which the skip tap below does
        // play.
        assertFalse(host.news().contains("sound 14"));
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(4, 1200));
        host.frames(94);
        host.tap(400, 300);
        assertTrue(host.until(3, 1200));
        host.frames(32);

        // Level 1 starts with nothing absorbed, whatever the last level left. Its tutorial text
        // holds the player (tilted right through it, once the intro has ended, it stays in place)
        // and shows the skip button, which skips it; tilting right rolls the player over the
        // pickup onto the goal, and the next level follows.
        Config.pendingCount = 8192;
        host.tap(133, 221);
        assertTrue(host.until(0, 1200));
        host.frames(19);
        assertEquals(0, Config.pendingCount);
        assertEquals(0, Config.currentLevelId);
        // Waits for the tutorial text to begin, then up to 60 frames for the intro to finish, so
        // the tilt only comes after the intro.
        host.waitFor(() -> !TextScroller.isFinished(), 400);
        assertTrue(host.waitFor(StageController::isFinished, 60));
        int x = EntityState.posX[0];
        host.tilt(0, 5, 9);
        host.frames(30);
        // The player's x hasn't moved under the tilt while the text is showing.
        assertEquals(x, EntityState.posX[0]);
        assertFalse(TextScroller.isFinished());
        host.news();
        host.tap(756, 45);
        assertTrue(host.news().contains("sound 14"));
        // Waits up to 600 frames for the level to end; the assertions after it repeat the check
        // and carry messages.
        host.waitFor(() -> host.seen().contains("analytics: event Level Complete"), 600);
        host.tilt(0, 0, 9);
        assertTrue(host.seen().toString(), host.seen().contains("sound 7"));
        assertTrue(host.seen().contains("analytics: event Achievement"));
        assertTrue(host.seen().toString(), host.seen().contains("analytics: event Level Complete"));
        assertTrue(UnitFlags.isMarked(0));
        host.frames(30);
        host.tap(537, 323);
        // 537,323 is the next-level button; level id 1 must then be running in the play scene, 0.
        host.waitFor(() -> Config.currentLevelId == 1, 200);
        assertEquals(1, Config.currentLevelId);
        assertEquals(0, host.scene());

        // The activity paused in a level shows the pause overlay and pauses the music and the
        // mixer; resumed, the mixer runs, and continue closes the overlay.
        host.frames(20);
        host.news();
        host.pause();
        assertTrue(host.news().contains("music paused"));
        assertTrue(LevelFlow.isRunning());
        // AudioManager keeps the mixer's AudioTrack in a static field, and its play state shows
        // the mixer paused and then resumed.
        AudioTrack track = (AudioTrack) Host.field(AudioManager.class, "track", null);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        host.frames(30);
        host.resume();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        host.frames(30);
        host.tap(537, 323);
        host.frames(30);
        assertFalse(LevelFlow.isRunning());
        assertTrue(host.news().contains("music playing"));

        // Once its tutorial text is skipped, tilting left rolls the player into the hazard, which
        // costs a hit, and on off the level: a death.
        host.waitFor(() -> !TextScroller.isFinished(), 400);
        host.tap(756, 45);
        news = host.news();
        host.tilt(0, -5, 9);
        // news is a copy returned by news(), so each frame's lines are appended to it until the
        // death event appears or 600 frames pass.
        for (int i = 0; i < 600 && !news.contains("analytics: event Waz Died"); i++) {
            host.frames(1);
            news.addAll(host.news());
        }
        host.tilt(0, 0, 9);
        assertTrue(news.toString(), news.contains("vibration 100 ms"));
        assertTrue(news.toString(), news.contains("vibration 180 ms"));
        // The y position is compared in units shifted 16 bits: 380 << 16 is 24903680.
        assertTrue(EntityState.posY[0] > 380 << 16);

        // The pause button opens the overlay: retry starts the level again, intro and all, and
        // back to the menu leads to the levels.
        host.frames(60);
        host.tap(43, 45);
        host.frames(30);
        host.tap(400, 323);
        // The restarted level gives an 80 ms vibration; waitFor reports whether it came within 400
        // frames.
        assertTrue(host.waitFor(() -> host.news().contains("vibration 80 ms"), 400));
        assertEquals(1, Config.currentLevelId);
        host.tap(43, 45);
        host.frames(30);
        // 263,323 is the back-to-menu button on the overlay, which leads to the level select,
        // scene 3.
        host.tap(263, 323);
        assertTrue(host.until(3, 1200));

        // The save file holds the progress, the controls and the language.
        byte[] save = host.saveFile();
        assertEquals(1, save[4]);
        assertEquals(1, save[16]);
        assertEquals(1, save[20]);
        // The flag bytes start at 26 plus the value of byte 22. With save[22] at 3, bits 1 and 4
        // are checked in byte 33 and bit 8 in byte 34.
        int flags = 26 + save[22];
        assertEquals(1 | 4, save[flags + 4] & (1 | 4));
        assertEquals(8, save[flags + 4 + 1] & 8);

        // A fresh start reads them back: the text is French, tilt is the control, level 2 is
        // open. Keys, taken from the title's menu, are saved in turn.
        UnitFlags.reset();
        Field phase = PMGLSurfaceView.class.getDeclaredField("phase");
        phase.setAccessible(true);
        phase.setInt(null, 0);
        Host again = Host.start("800x480");
        assertTrue(again.until(1, 1200));
        assertTrue(StringTable.getString(PLAY_LABEL), StringTable.getString(PLAY_LABEL).endsWith(" fr"));
        assertTrue(UnitFlags.skipRender);
        assertTrue(UnitFlags.isVisited(1));
        again.frames(63);
        again.tap(48, 432);
        again.frames(63);
        // 48,202 in the menu leads to the control choice, scene 7. There, 200,288 takes keys,
        // where 600,288 took tilt the first time.
        again.tap(48, 202);
        assertTrue(again.until(7, 1200));
        again.frames(19);
        again.tap(200, 288);
        assertTrue(again.until(1, 1200));
        assertTrue(again.seen().contains("analytics: event Controls: Keys"));
        assertEquals(0, again.saveFile()[20]);
    }

    /**
     * Reads the dialog's title through reflection. The amount and currency placeholders must be
     * filled in, and the price must be in DKK.
     */
    private static void assertPrice(Object dialog) throws ReflectiveOperationException {
        String offer = (String) Host.field(dialog.getClass(), "title", dialog);
        assertTrue(offer, !offer.contains("{AMOUNT}") && !offer.contains("{CURRENCY}") && offer.contains("DKK"));
    }

    private int page() throws ReflectiveOperationException {
        Object pager = Host.field(ListScreen.class, "pager", null);
        // Calls the pager's public getRounded method by reflection and unboxes the page number it
        // returns.
        return (Integer) pager.getClass().getMethod("getRounded").invoke(pager);
    }
}
