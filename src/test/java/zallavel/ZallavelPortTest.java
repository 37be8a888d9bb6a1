/*
 * Drives one long Robolectric run of the game through Host, which taps, drags, sends keys and
 * tilts at screen coordinates and steps frames. After each step it checks the scene number, the
 * game's statics, the lines Host has seen logged and the bytes of the save file. The order is
 * strict: each step starts from the screen the step before left, and the menu's settings (German,
 * tilt, then keys) carry forward into later checks. A log check either takes a mark from
 * seen().size() and searches only what came after it, or calls news() first, so older lines can't
 * satisfy it. At the end the statics are set back and a second Host is started, to prove the save
 * is read back.
 */
package zallavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quanenia.solarola.Host;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import zallavel.dk.progressivemedia.ai.steering.Car;
import zallavel.dk.progressivemedia.ai.steering.Emitter;
import zallavel.dk.progressivemedia.ai.steering.LevelLoader;
import zallavel.dk.progressivemedia.ai.steering.PhaseTimer;
import zallavel.dk.progressivemedia.game.CollisionHandler;
import zallavel.dk.progressivemedia.game.EntityFlags;
import zallavel.dk.progressivemedia.game.GameScene;
import zallavel.dk.progressivemedia.game.HudTimers;
import zallavel.dk.progressivemedia.game.TextScroller;
import zallavel.dk.progressivemedia.level.LevelResult;
import zallavel.dk.progressivemedia.level.LevelScreen;
import zallavel.dk.progressivemedia.level.LevelSelectScreen;
import zallavel.dk.progressivemedia.rflib.audio.SoundManager;
import zallavel.dk.progressivemedia.rflib.input.KeyState;
import zallavel.dk.progressivemedia.rflib.platform.PMGLSurfaceView;
import zallavel.dk.progressivemedia.rflib.util.LanguageDetector;
import zallavel.dk.progressivemedia.rflib.util.StringTable;
import zallavel.dk.progressivemedia.script.MusicPlayer;
import zallavel.dk.progressivemedia.script.RatePrompt;
import zallavel.dk.progressivemedia.script.ScriptQueue;
import zallavel.dk.progressivemedia.script.Scroller;

/**
 * The 854x480 port as a player meets it: the start, the rating link and the store, the title's
 * menu (sound, language, help pages, controls), the carousel, comic and level grid, a level with
 * its intro, tutorial text (in its tilt wording with tilt chosen), pause overlay, hazard, death,
 * pickup and end, and the save read back on a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GlDriver.class)
public class ZallavelPortTest {
    /**
     * X of the menu's entries once the menu button at (48, 432) has opened it; the entries differ
     * only in y: 150 sound, 202 controls, 254 language, 358 help.
     */
    private static final int MENU_X = 48;
    /**
     * Key of a string whose text ends in a language suffix (" en" or " de"), which the language
     * checks read.
     */
    private static final int PLAY_LABEL = 4456448;

    /** One game step with a script at the queue's head that sets ready and visible, then waits. */
    private static void stepWithScript(boolean ready, boolean visible) {
        // The booleans become 0 or 1 shorts in the script, so ready true and visible false gives
        // {21, 1, 52, 0, 2, 0}.
        ScriptQueue.enqueue(new short[] {21, (short) (ready ? 1 : 0), 52, (short) (visible ? 1 : 0), 2, 0});
        GameScene.update(16f);
        // The head slot is emptied by hand so the waiting script doesn't hold later steps; the
        // checks after this expect queue[0] to be null.
        ScriptQueue.queue[0] = null;
    }

    private static boolean waitForNews(Host host, int mark, String line, int maxFrames) {
        // Searches only the lines logged after the mark, checked again each frame for up to
        // maxFrames; false if the line never turns up.
        return host.waitFor(() -> host.since(mark).contains(line), maxFrames);
    }

    /** The page a paged screen or the carousel shows. */
    private static int page(Class<?> screen) {
        // Reads the static field pager by reflection (null instance); it must hold a Scroller, or
        // the cast throws.
        return ((Scroller) Host.field(screen, "pager", null)).getRoundedPosition();
    }

    /** The mixer thread's state: 0 running, 3 paused. */
    private static int mixerState() {
        // Two reflective reads, first the static mixer object and then its own state field; the
        // Integer is unboxed, so a null state would throw.
        Object mixer = Host.field(SoundManager.class, "mixer", null);
        return (Integer) Host.field(mixer.getClass(), "state", mixer);
    }

    /** A number in the save file: selected at bytes 4-7, current (language) at 16-19; ready is byte 20. */
    private static int savedInt(byte[] data, int at) {
        // Little-endian: bytes 02 00 00 00 give 2, and 34 12 00 00 give 0x1234 = 4660; masking
        // with 0xFF stops a byte such as -1 from sign-extending over the higher bytes.
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }

    private static void openMenu(Host host) {
        // The menu button sits bottom-left; the 40 frames let the menu open before its entries are
        // tapped.
        host.tap(MENU_X, 432);
        host.frames(40);
    }

    @Test
    public void aPlayerGoesFromTheTitleThroughTheMenusAndChaptersToALevelAndItsEndAndTheSaveIsReadBack() throws Exception {
        // The size string picks the 854x480 screen that all the coordinates below are given in.
        Host host = Host.start("854x480");
        assertEquals("zallavel", host.port());
        host.frames(2);
        assertEquals(8, host.scene());
        // Scene 1 is the title, which must come within 1200 frames of the start scene, 8.
        assertTrue(host.until(1, 1200));
        host.frames(60);

        // Muting stops the music at once and gives its player back, so toggling never runs out.
        for (int i = 0; i < 9; i++) {
            MusicPlayer.stopTrack(false);
            MusicPlayer.playTrack(6);
        }

        // Switching the music again before the new track has faded in gives that player back too.
        for (int i = 0; i < 9; i++) {
            MusicPlayer.playTrack(7);
            MusicPlayer.playTrack(6);
        }

        // The unlock button's dialog asks the store for the product the store sells.
        host.tap(806, 432);
        host.frames(30);
        // (427, 290) confirms the dialog; the same spot accepts the chapter's offer and the
        // rating's offer below.
        host.tap(427, 290);
        // seen() as the message prints every logged line if the purchase never shows.
        assertTrue(host.seen().toString(), waitForNews(host, 0, "purchase asked: com.quanenia.solarola.unlock", 300));
        // Called here so that the sound checks below see only the lines that come after this
        // point.
        host.news();

        // The menu's sound entry mutes the game and its music, and unmutes them.
        openMenu(host);
        host.tap(MENU_X, 150);
        host.frames(4);
        // Master volume is out of 256, the mixer's full value, so muted means under 25.6 and
        // unmuted at least 25.6.
        assertTrue(SoundManager.getMasterVolume() / 256f < 0.1f);
        assertTrue(host.news().contains("music stopped"));
        host.tap(MENU_X, 150);
        host.frames(4);
        assertTrue(SoundManager.getMasterVolume() / 256f >= 0.1f);
        List<String> news = host.news();
        assertTrue(news.toString(), news.contains("music playing") && news.contains("sound 14"));

        // The language entry's third choice turns the text German.
        String english = StringTable.getString(PLAY_LABEL);
        host.tap(MENU_X, 254);
        host.frames(6);
        host.tap(427, 197);
        host.frames(4);
        String german = StringTable.getString(PLAY_LABEL);
        assertTrue(english + " / " + german, english.endsWith(" en") && german.endsWith(" de"));

        // The help entry opens the paged text; a swipe pages forward, another back, and Back leaves.
        host.tap(MENU_X, 358);
        assertTrue(host.until(5, 1200));
        host.frames(30);
        // The help pages are counted by the pager kept on LevelSelectScreen; page 0 is the first.
        assertEquals(0, page(LevelSelectScreen.class));
        // Dragging right to left pages forward; the reverse drag below pages back.
        host.drag(700, 240, 150, 240);
        assertTrue(host.waitFor(() -> page(LevelSelectScreen.class) == 1, 120));
        host.frames(30);
        host.drag(150, 240, 700, 240);
        assertTrue(host.waitFor(() -> page(LevelSelectScreen.class) == 0, 120));
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(1, 1200));
        host.frames(60);

        // Play, the first time, asks for the controls: tilt, kept, then the carousel.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Scene 7 is the controls choice: (640, 288) picks tilt and (213, 288), used later, picks
        // keys.
        assertTrue(host.until(7, 1200));
        host.frames(30);
        host.tap(640, 288);
        assertTrue(EntityFlags.ready);
        // The choice reaches the save file at once: byte 20 is 1 for tilt and 0 for keys.
        assertEquals(1, host.saveFile()[20]);
        assertTrue(host.seen().contains("analytics: event Controls: Tilt"));
        assertTrue(host.until(4, 1200));
        host.frames(60);

        // The first chapter opens its comic on the first visit; the skip button skips each of its
        // two panels once the pan onto it has ended, and so leads to the grid at once.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(6, 1200));
        for (int panel = 0; panel < 2; panel++) {
            // 90 frames let the pan onto the panel end, since the skip is taken only after it.
            host.frames(90);
            // The size of seen() marks where this tap's lines begin; sound 14 after it shows the
            // skip was taken.
            int comic = host.seen().size();
            host.tap(810, 45);
            assertTrue(host.since(comic).contains("sound 14"));
        }
        // Only 60 frames are allowed, because skipping both panels leads to the grid, scene 3, at
        // once.
        assertTrue(host.until(3, 60));
        host.frames(60);

        // A locked level is refused; Back returns to the carousel.
        host.tap(285, 221);
        host.frames(30);
        assertEquals(3, host.scene());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(4, 1200));
        host.frames(60);

        // The carousel turns to the locked second chapter, which offers the purchase.
        host.drag(650, 240, 250, 240);
        // The carousel's page comes from LevelScreen's pager; page 1 is the second chapter.
        assertTrue(host.waitFor(() -> page(LevelScreen.class) == 1, 120));
        host.frames(40);
        int offers = host.seen().size();
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.frames(10);
        host.tap(427, 290);
        assertTrue(waitForNews(host, offers, "purchase asked: com.quanenia.solarola.unlock", 300));
        assertEquals(4, host.scene());

        // Turned back, the first chapter opens straight to its grid, whose first level starts.
        host.drag(250, 240, 650, 240);
        assertTrue(host.waitFor(() -> page(LevelScreen.class) == 0, 120));
        host.frames(40);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(3, 1200));
        host.frames(60);
        // Set far above 1000 so that a value under 1000 after the tap can only come from the level
        // start.
        Emitter.clock = 1000000f;
        host.tap(142, 220);
        assertTrue(host.until(0, 1200));
        // The level start restarts the emitters' clock.
        assertTrue(Emitter.clock < 1000f);

        // With tilt chosen, the tutorial text takes its tilt wording, and tilting the device holds
        // the steering.
        assertTrue(host.waitFor(() -> !TextScroller.isFinished(), 600));
        // Tilt wording in German, since the language was set to its third choice earlier.
        assertEquals("Text 1.16 de", Host.field(TextScroller.class, "text", null));
        host.tap(810, 45);
        // Tilting 5 on y holds steering key 16; the flat (0, 0, 9) below releases it so it doesn't
        // steer in later steps.
        host.tilt(0, 5, 9);
        host.frames(2);
        assertTrue(KeyState.isHeld(16));
        host.tilt(0, 0, 9);

        // The pause button's overlay: continue closes it, retry restarts the level, and the menu
        // button returns to the level grid.
        host.frames(40);
        host.tap(43, 45);
        assertTrue(host.waitFor(LevelResult::isActive, 60));
        host.frames(40);
        // The overlay's buttons, all at y 323: 563 continue (and next on the result), 427 retry,
        // 290 menu.
        host.tap(563, 323);
        assertTrue(host.waitFor(() -> !LevelResult.isActive(), 120));
        host.tap(43, 45);
        assertTrue(host.waitFor(LevelResult::isActive, 60));
        host.frames(40);
        // Set high again so that the retry's restart shows as the clock dropping under 1000, with
        // the scene still 0.
        Emitter.clock = 1000000f;
        host.tap(427, 323);
        assertTrue(host.waitFor(() -> Emitter.clock < 1000f && !LevelResult.isActive(), 300));
        assertEquals(0, host.scene());
        host.frames(40);
        host.tap(43, 45);
        assertTrue(host.waitFor(LevelResult::isActive, 60));
        host.frames(40);
        host.tap(290, 323);
        assertTrue(host.until(3, 1200));
        assertTrue(host.seen().contains("analytics: event Level Quit"));
        host.frames(60);

        // Back on the title, the menu's controls entry takes keys and keeps them in the save file,
        // with the language. Play, after the rating's offer, then goes straight to the carousel.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(4, 1200));
        host.frames(60);
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(1, 1200));
        host.frames(60);
        openMenu(host);
        host.tap(MENU_X, 202);
        assertTrue(host.until(7, 1200));
        host.frames(30);
        host.tap(213, 288);
        assertFalse(EntityFlags.ready);
        assertEquals(0, host.saveFile()[20]);
        // The language saved at bytes 16-19 is 2, the zero-based index of the third choice,
        // German.
        assertEquals(2, savedInt(host.saveFile(), 16));
        assertTrue(host.seen().contains("analytics: event Controls: Keys"));
        assertTrue(host.until(1, 1200));
        host.frames(60);

        // At a launch-count milestone the title offers the rating; accepting opens this app's page.
        EntityFlags.count = 10;
        RatePrompt.checkMilestone();
        host.frames(10);
        host.tap(427, 290);
        host.frames(10);
        assertTrue(host.seen().toString(), host.seen().contains("opened: market://details?id=com.quanenia.solarola"));

        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(4, 1200));
        host.frames(60);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(3, 1200));
        host.frames(60);
        // Mark taken before the tap so that the vibration search covers only the level's start.
        int entered = host.seen().size();
        host.tap(142, 220);
        assertTrue(host.until(0, 1200));

        // The level's intro gives the 80 ms level-start vibration; the player then falls onto the
        // tutorial text, which the skip button skips.
        assertTrue(waitForNews(host, entered, "vibration 80 ms", 600));
        assertTrue(host.waitFor(() -> !TextScroller.isFinished(), 600));
        host.news();
        host.tap(810, 45);
        assertTrue(TextScroller.isFinished());
        assertTrue(host.news().contains("sound 14"));
        // Waits until the intro's timer ends and the queue's head is empty, so stepWithScript's
        // script is the only one at the head.
        assertTrue(host.waitFor(() -> PhaseTimer.isFinished() && ScriptQueue.queue[0] == null, 600));

        // A script at the head lets the world advance only while it is ready, and the player
        // steer only while it is visible.
        assertTrue(Car.state != 0);
        // The world's advance shows as a rise in touchSpeed; the pulse set to 1 shows whether a
        // step resets it.
        float before = CollisionHandler.touchSpeed;
        HudTimers.setPulse(1f);
        stepWithScript(true, false);
        assertTrue(CollisionHandler.touchSpeed > before);
        assertEquals(1f, HudTimers.getPulse(), 0f);
        // Read again so that the not-ready step is compared with the value left by the ready one.
        before = CollisionHandler.touchSpeed;
        stepWithScript(false, true);
        assertEquals(before, CollisionHandler.touchSpeed, 0f);
        assertEquals(0f, HudTimers.getPulse(), 0f);

        // The activity paused in a level shows the pause overlay and pauses the music and the
        // mixer; resumed, both run again.
        host.frames(10);
        // Marks taken before pause and before resume keep each music check to its own lines.
        int paused = host.seen().size();
        host.pause();
        assertTrue(host.since(paused).contains("music paused"));
        assertTrue(LevelResult.isActive());
        assertEquals(3, mixerState());
        host.frames(30);
        int resumed = host.seen().size();
        host.resume();
        assertEquals(0, mixerState());
        assertTrue(waitForNews(host, resumed, "music playing", 300));
        host.frames(40);
        host.tap(563, 323);
        assertTrue(host.waitFor(() -> !LevelResult.isActive(), 120));

        // Held left, the player runs into the hazard (a hit, 100 ms) and off the level's edge: a
        // death (180 ms).
        int mark = host.seen().size();
        // Sent straight to the surface as a separate down and up, so the left key stays held while
        // the player runs, until the death is logged.
        host.surface.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(waitForNews(host, mark, "analytics: event Waz Died", 600));
        host.surface.onKeyUp(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        List<String> death = host.since(mark);
        assertTrue(death.toString(), death.contains("vibration 100 ms") && death.contains("sound 1") && death.contains("vibration 180 ms"));
        assertTrue(host.waitFor(() -> Car.state == 3, 600));
        // Back at the start, the tutorial text shows again and is skipped.
        assertTrue(host.waitFor(() -> !TextScroller.isFinished(), 600));
        host.tap(810, 45);
        assertTrue(host.waitFor(() -> ScriptQueue.queue[0] == null, 60));

        // Holding the on-screen right button (at its drawn middle, beside the left one) brings the
        // player over the pickup (its sound, the level marked) to the goal, whose script ends the
        // level.
        int run = host.seen().size();
        // (134, 420) is the right button's drawn middle; the touch stays down until the level
        // completes, for up to 900 frames.
        host.touch(MotionEvent.ACTION_DOWN, 134, 420);
        assertTrue(waitForNews(host, run, "analytics: event Level Complete", 900));
        host.touch(MotionEvent.ACTION_UP, 134, 420);
        assertTrue(host.since(run).contains("sound 7"));
        assertTrue(host.since(run).contains("analytics: event Achievement"));
        assertTrue(EntityFlags.isVisible(0));

        // The result's next button starts the next level; the progress is saved.
        assertTrue(host.waitFor(LevelResult::isActive, 60));
        host.frames(40);
        host.tap(563, 323);
        // The next level is id 1, and EntityFlags.selected and the saved int at bytes 4-7 both
        // follow it.
        assertTrue(host.waitFor(() -> LevelLoader.currentLevelId == 1, 300));
        assertEquals(0, host.scene());
        assertEquals(1, EntityFlags.selected);
        assertEquals(1, savedInt(host.saveFile(), 4));

        // A fresh start (a new process: the game's statics start over) reads the progress, the
        // controls and the language back from the save file.
        host.controller.pause().stop().destroy();
        Field state = PMGLSurfaceView.class.getDeclaredField("state");
        state.setAccessible(true);
        // PMGLSurfaceView keeps a static state, set back to 0 as a new process would start it.
        state.setInt(null, 0);
        EntityFlags.reset();
        // Ready and the language are set opposite to what was saved (keys, German), so only
        // reading the save can give false and 2 below.
        EntityFlags.ready = true;
        LanguageDetector.setLanguage(0);
        Host again = Host.start("854x480");
        assertTrue(again.until(1, 1200));
        assertEquals(1, EntityFlags.selected);
        assertTrue(EntityFlags.isDone(1) && EntityFlags.isVisible(0));
        assertFalse(EntityFlags.ready);
        assertEquals(2, EntityFlags.current);
        assertTrue(StringTable.getString(PLAY_LABEL).endsWith(" de"));
    }
}
