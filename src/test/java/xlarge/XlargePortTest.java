/*
 * Two independent runs through the 1280x752 port shown at 1024x600, each from freshStart, which
 * resets the surface's static state so Host.start loads the game and its save as a new process
 * would. The helpers do three jobs: tap scales layout coordinates to the screen, menuRow opens the
 * title menu and picks a row, and heard polls the log for a line across frames. The first run
 * covers the title menu, text pages, language and the locked chapter's offer. The second covers
 * the comic, level select, a level with its pauses, death and completion, the controls choice and
 * the save read back.
 */
package xlarge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.KeyEvent;

import com.quanenia.solarola.Host;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import xlarge.dk.progressivemedia.entity.Emitter;
import xlarge.dk.progressivemedia.entity.LevelLoader;
import xlarge.dk.progressivemedia.game.TextScroller;
import xlarge.dk.progressivemedia.game.UnitFlags;
import xlarge.dk.progressivemedia.game.progress.GameScreen;
import xlarge.dk.progressivemedia.game.progress.LevelFlow;
import xlarge.dk.progressivemedia.game.progress.PagedListScreen;
import xlarge.dk.progressivemedia.game.progress.Roulette;
import xlarge.dk.progressivemedia.rflib.audio.SoundManager;
import xlarge.dk.progressivemedia.rflib.platform.PMGLSurfaceView;
import xlarge.dk.progressivemedia.rflib.timing.GameLoop;
import xlarge.dk.progressivemedia.script.ChoiceDialog;
import xlarge.dk.progressivemedia.script.MusicPlayer;
import xlarge.dk.progressivemedia.script.ScrollWheel;

/**
 * The 1280x752 port at 1024x600, played through the host: its start and rating link, the title's
 * menu (sound, text pages, language, controls), the chapter carousel and its unlock offer, the
 * comic, the level select, a level with its pause panel, death and completion, the activity's
 * pause, and the save file read back on a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GlDriver.class)
public class XlargePortTest {
    // The port's 1280x752 layout is drawn at 600/752 of its size on this screen, one pixel in.
    private static void tap(Host host, float x, float y) {
        // x gets 1 added before the 600/752 scale: for the menu button, 76.2 × 600 / 752 ≈ 60.8
        // rounds to 61, and y 676.8 × 600 / 752 = 540 exactly.
        host.tap(Math.round((x + 1) * 600 / 752f), Math.round(y * 600 / 752f));
    }

    // The port keeps its start-up state in a static, as a process does: a new process, and so a
    // fresh start, begins it at 0, so the surface loads the game and its save file again.
    private static Host freshStart() throws ReflectiveOperationException {
        Field state = PMGLSurfaceView.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setInt(null, 0);
        return Host.start("1024x600");
    }

    // Whether the line is among what the player noticed since the last news, within the frames.
    private static boolean heard(Host host, String line, int maxFrames) {
        // Starts from the current news, then draws one frame at a time and adds that frame's news,
        // until the line shows or maxFrames frames pass; with 0 frames it checks only what is
        // already there.
        List<String> news = host.news();
        for (int i = 0; i < maxFrames && !news.contains(line); i++) {
            host.frames(1);
            news.addAll(host.news());
        }
        return news.contains(line);
    }

    // Title menu: the button at the bottom left opens it; its rows, top down, are achievements,
    // sound, controls, language, controls help and the text pages.
    private static void menuRow(Host host, int row) {
        // The bottom-left button is tapped only while GameScreen's unlockOpen is false, so an open
        // menu is not tapped again; 40 frames let it open.
        if (!(Boolean) Host.field(GameScreen.class, "unlockOpen", null)) {
            tap(host, 75.2f, 676.8f);
            host.frames(40);
        }
        // Rows lie 68.9 apart from 234.1 in layout units: row 1, sound, is at 303.0 and row 5, the
        // text pages, at 578.6.
        tap(host, 75.2f, 234.1f + 68.9f * row);
    }

    private static String firstPage() {
        // PagedListScreen's static texts array; entry 0 is the first page's text, which changes
        // with the language.
        return ((String[]) Host.field(PagedListScreen.class, "texts", null))[0];
    }

    private static int page() {
        // The pager's slot is the page shown, from 0.
        return ((ScrollWheel) Host.field(PagedListScreen.class, "pager", null)).getSlot();
    }

    @Test
    public void titleMenuSoundTextPagesLanguageAndTheLockedChaptersOffer() throws Exception {
        Host host = freshStart();
        assertEquals("xlarge", host.port());
        // Scene 8 within 60 frames, then the title, scene 1, within 1000.
        assertTrue(host.until(8, 60));
        // The title plays its music from the app's own raw resources.
        assertTrue(host.until(1, 1000));
        host.frames(50);
        assertTrue(host.news().contains("music playing"));

        // The sound toggle mutes and unmutes the title music. Each unmute starts the stopped clip
        // again: a stopped clip must give its player slot back, or the ninth start finds none.
        for (int i = 0; i < 12; i++) {
            // Even rounds mute and odd rounds unmute, so the expected line alternates, starting
            // with stopped; each round reads only its own news.
            menuRow(host, 1);
            List<String> news = host.news();
            assertTrue(news.toString(), news.contains(i % 2 == 0 ? "music stopped" : "music playing"));
        }

        // Switching the music again before the new track has faded in gives that player back too.
        for (int i = 0; i < 9; i++) {
            MusicPlayer.play(7);
            MusicPlayer.play(6);
        }

        // The text pages turn both ways and Back leaves them for the title.
        menuRow(host, 5);
        assertTrue(host.until(5, 300));
        host.frames(40);
        // The English text has no suffix; French adds " fr", as checked after the language choice.
        assertEquals("Text 66.0", firstPage());
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(host.waitFor(() -> page() == 1, 60));
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(host.waitFor(() -> page() == 0, 60));
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(1, 300));

        // French, chosen in the language dialog, is the language of the text read.
        host.frames(50);
        menuRow(host, 3);
        host.frames(10);
        // (640, 251) is the dialog's second choice and sets selectedUnit 1, French; (640, 319)
        // sets 2, German, in the other test.
        tap(host, 640, 251);
        assertEquals(1, UnitFlags.selectedUnit);
        menuRow(host, 5);
        assertTrue(host.until(5, 300));
        assertEquals("Text 66.0 fr", firstPage());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(1, 300));

        // Play, then keys, reaches the chapter carousel. It turns to chapter 2, locked: it offers
        // the unlock at its price, in French, and asks the market, which leaves it unpaid and the
        // chapter locked.
        host.frames(50);
        host.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(7, 300));
        host.frames(20);
        // (320, 451.2) picks keys and (960, 451.2) tilt, as the other test's analytics events
        // show.
        tap(host, 320, 451.2f);
        assertTrue(host.until(4, 300));
        host.frames(40);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        ScrollWheel reel = (ScrollWheel) Host.field(Roulette.class, "reel", null);
        // Enter comes only once the reel rests on slot 1 with no snap offset left, so it confirms
        // chapter 2.
        assertTrue(host.waitFor(() -> reel.getSlot() == 1 && reel.getSnapOffset() == 0, 120));
        host.key(KeyEvent.KEYCODE_ENTER);
        ChoiceDialog offer = (ChoiceDialog) Host.field(Roulette.class, "dialog", null);
        // The offer's title joins the text, the price and the currency.
        assertEquals("Text 61.0 fr 0.99 DKK", Host.field(ChoiceDialog.class, "title", offer));
        host.frames(10);
        tap(host, 640, 442);
        assertTrue(heard(host, "purchase asked: com.quanenia.solarola.unlock", 60));
        host.frames(30);
        assertFalse(UnitFlags.isLocked(10));
        assertEquals(4, host.scene());

        // At the tenth start the title offers the rating; accepting opens this app's page.
        UnitFlags.turnCount = 10;
        // setStage(1, 0) returns straight to the title so that it checks turnCount; (512, 353) is
        // a screen position, not scaled through tap.
        GameLoop.setStage(1, 0);
        host.frames(30);
        host.news();
        host.tap(512, 353);
        host.frames(3);
        assertTrue(host.news().contains("opened: market://details?id=com.quanenia.solarola"));
    }

    @Test
    public void comicLevelSelectLevelsPausesDeathControlsAndTheSaveReadBack() throws Exception {
        Host host = freshStart();
        assertTrue(host.until(8, 60));
        assertTrue(host.until(1, 1000));
        host.frames(50);
        // German, for the save file.
        menuRow(host, 3);
        host.frames(10);
        // The language dialog's third choice.
        tap(host, 640, 319);
        assertEquals(2, UnitFlags.selectedUnit);
        // Play on a first run asks for the controls: keys, kept in the save file.
        host.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(7, 300));
        host.frames(20);
        tap(host, 320, 451.2f);
        // The keys choice is logged and written to byte 20 as 0 before the carousel shows.
        assertTrue(host.seen().contains("analytics: event Controls: Keys"));
        assertEquals(0, host.saveFile()[20]);
        assertTrue(host.until(4, 300));

        // Chapter 1 opens on its comic, whose skip button passes its two panels to the level
        // select; unskipped, each panel holds 8 s.
        host.frames(40);
        host.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(host.until(6, 300));
        // Wall time is measured around the skip loop: up to 60 taps, 6 frames apart, stopping once
        // the scene leaves 6.
        long start = System.currentTimeMillis();
        for (int i = 0; i < 60 && host.scene() == 6; i++) {
            tap(host, 1222.4f, 60.6f);
            host.frames(6);
        }
        assertTrue(host.until(3, 60));
        // Under 10 s, less than the 16 s that two unskipped 8 s panels would hold.
        assertTrue(System.currentTimeMillis() - start < 10000);

        // The level select refuses the locked level 2 and starts level 1.
        host.frames(40);
        // (426.67, 345.92) is level 2's button and (213.33, 345.92) level 1's.
        tap(host, 426.67f, 345.92f);
        host.frames(40);
        assertEquals(3, host.scene());
        // A level start restarts the emitters' clock, so their start times count from it.
        Emitter.elapsedTime = 1000000f;
        // Set high just before the start, so a value under 1000 three frames in shows the restart.
        tap(host, 213.33f, 345.92f);
        assertTrue(host.until(0, 300));
        host.frames(3);
        assertTrue(Emitter.elapsedTime < 1000f);
        assertEquals(0, LevelLoader.currentLevel);

        // The intro's 80 ms vibration, then the tutorial text, which the skip button skips.
        assertTrue(heard(host, "vibration 80 ms", 400));
        assertTrue(host.waitFor(() -> !TextScroller.isFinished(), 300));
        tap(host, 1222.4f, 60.6f);
        // The skip works on the tap itself, and it plays sound 14.
        assertTrue(TextScroller.isFinished());
        assertTrue(host.news().contains("sound 14"));

        // The pause panel: continue closes it, retry starts the level again (its intro again).
        tap(host, 57.6f, 60.6f);
        // (57.6, 60.6) is the pause button; on the panel, (821.8, 486.2) continues or, after a
        // level, goes next, (640, 486.2) retries and (458.2, 486.2) quits.
        assertTrue(LevelFlow.isActive());
        host.frames(30);
        tap(host, 821.8f, 486.2f);
        assertTrue(host.waitFor(() -> !LevelFlow.isActive(), 60));
        tap(host, 57.6f, 60.6f);
        host.frames(30);
        tap(host, 640, 486.2f);
        assertTrue(heard(host, "vibration 80 ms", 400));

        // Held left, the player runs into the hazard: a hit (100 ms), then a death (180 ms).
        host.hold(KeyEvent.KEYCODE_DPAD_LEFT, true);
        // Each heard call drains news, so the death is looked for only after the hit was found.
        assertTrue(heard(host, "vibration 100 ms", 300));
        assertTrue(heard(host, "vibration 180 ms", 300));
        host.hold(KeyEvent.KEYCODE_DPAD_LEFT, false);
        assertTrue(host.seen().contains("analytics: event Waz Died"));

        // After the respawn the right button steers the player over the pickup (its sound, the
        // level marked) to the goal; the panel's next button starts level 2.
        boolean done = false;
        // Each tap presses the right button once, up to 150 times, until Level Complete is logged.
        for (int i = 0; i < 150 && !done; i++) {
            tap(host, 242.5f, 606);
            done = host.seen().contains("analytics: event Level Complete");
        }
        assertTrue(done);
        assertTrue(host.seen().contains("sound 7"));
        assertTrue(host.seen().contains("analytics: event Achievement"));
        assertTrue(UnitFlags.isActive(0));
        host.frames(30);
        tap(host, 821.8f, 486.2f);
        // currentLevel counts from 0, so 1 is level 2.
        assertTrue(host.waitFor(() -> LevelLoader.currentLevel == 1, 200));

        // The activity paused in a level: the pause panel shows, music and mixer pause; resumed,
        // they run again.
        AudioTrack mixer = (AudioTrack) Host.field(SoundManager.class, "audioTrack", null);
        // Read once; the same AudioTrack must report both PAUSED and PLAYING.
        host.frames(10);
        // Drains news so that the music lines below come only from the pause and the resume.
        host.news();
        host.pause();
        assertTrue(LevelFlow.isActive());
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, mixer.getPlayState());
        assertTrue(host.news().contains("music paused"));
        host.frames(20);
        host.resume();
        host.frames(5);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, mixer.getPlayState());
        assertTrue(host.news().contains("music playing"));

        // The pause panel's third button goes back to the level select, whose Back returns to
        // the carousel, and the carousel's to the title.
        host.frames(30);
        tap(host, 458.2f, 486.2f);
        assertTrue(host.until(3, 300));
        assertTrue(host.seen().contains("analytics: event Level Quit"));
        host.frames(40);
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(4, 300));
        host.frames(40);
        host.key(KeyEvent.KEYCODE_BACK);
        // Two Backs: the level select to the carousel, scene 4, then the carousel to the title,
        // scene 1.
        assertTrue(host.until(1, 300));

        // The controls choice from the menu: tilt, kept in the save file, back to the title.
        host.frames(50);
        menuRow(host, 2);
        assertTrue(host.until(7, 300));
        host.frames(20);
        // (960, 451.2) picks tilt; opened from the menu, the controls screen returns to the title.
        tap(host, 960, 451.2f);
        assertTrue(host.seen().contains("analytics: event Controls: Tilt"));
        assertTrue(host.until(1, 300));

        // Progress, controls and language are in the save file...
        byte[] save = host.saveFile();
        // Byte 16 holds 2 and byte 20 the tilt choice 1; bit 0 of byte 70 and bit 3 of byte 71 are
        // set.
        assertEquals(2, save[16]);
        assertEquals(1, save[20]);
        assertEquals(1, save[70] & 1);
        assertEquals(8, save[71] & 8);

        // ... and a fresh start, whose port holds no progress until it reads the file, reads them.
        host.controller.pause().stop().destroy();
        // With the old activity destroyed and UnitFlags reset, the values below can only come from
        // the file: unit 2 selected, changed true, flag 0 active and unit 1 still locked.
        UnitFlags.reset();
        Host again = freshStart();
        assertTrue(again.until(8, 60));
        assertTrue(again.until(1, 1000));
        assertEquals(2, UnitFlags.selectedUnit);
        assertTrue(UnitFlags.changed);
        assertTrue(UnitFlags.isActive(0));
        assertTrue(UnitFlags.isLocked(1));
    }
}
