/*
 * Two independent runs through the 960x540 port with the Host harness, each starting from a
 * simulated new process through startAfresh. One covers the title, the controls, the chapters, the
 * comic and the level grid; the other covers the language, a level's play and pauses, the next
 * level and the save. Taps, drags, keys and held buttons move the game, and host.until waits for a
 * scene number. Progress is checked by marking host.seen()'s size and reading host.since(mark),
 * and by reading game statics directly or through Host.field. Each run ends by starting afresh and
 * checking what the save restored.
 */
package qhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.quanenia.solarola.Host;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import qhd.dk.progressivemedia.game.ObjectFlags;
import qhd.dk.progressivemedia.game.TextScroller;
import qhd.dk.progressivemedia.game2.BodyState;
import qhd.dk.progressivemedia.game2.Kart;
import qhd.dk.progressivemedia.game2.LevelLoader;
import qhd.dk.progressivemedia.game2.ParticleEmitter;
import qhd.dk.progressivemedia.game2.PhaseSequencer;
import qhd.dk.progressivemedia.rflib.audio.AudioManager;
import qhd.dk.progressivemedia.rflib.platform.PMGLSurfaceView;
import qhd.dk.progressivemedia.rflib.storage.StateSerializer;
import qhd.dk.progressivemedia.rflib.util.StringTable;
import qhd.dk.progressivemedia.screen.BoardScreen;
import qhd.dk.progressivemedia.screen.LevelCompleteScreen;
import qhd.dk.progressivemedia.screen.LevelSelectScreen;
import qhd.dk.progressivemedia.screen.PagedMenu;
import qhd.dk.progressivemedia.script.MusicPlayer;
import qhd.dk.progressivemedia.script.RatingPrompt;
import qhd.dk.progressivemedia.script.ScrollPhysics;
import qhd.dk.progressivemedia.script.ScriptRunner;
import qhd.dk.progressivemedia.tween.SpriteLayer;
import qhd.dk.progressivemedia.tween.Timeline;

/**
 * The 960x540 port, as a player meets it. One flow: the title's rating link, sound and pages, the
 * controls choice (read back on a fresh start), the chapters and their offer, the comic and the
 * level grid. The other: the language, a level with its tutorial text, pause panel, activity
 * pause, death, pickup and hit, the next level, and the save read back on a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.GlDriver.class)
public class QhdPortTest {
    // The title's rail buttons (x 54) and the level's pause panel buttons (y 352).
    private static final int RAIL = 54, MUTE = 204, LANGUAGE = 308, HELP = 412;
    /**
     * The pause panel's buttons share the y PANEL; QUIT, RETRY and GO_ON are their x positions.
     */
    private static final int PANEL = 352, QUIT = 343, RETRY = 480, GO_ON = 616;

    @Test
    public void theTitleTheControlsTheChaptersTheComicAndTheLevelGrid() throws Exception {
        // startAfresh resets the surface's state first, so neither test depends on the other
        // having run before it.
        Host host = startAfresh();
        assertEquals("qhd", host.port());
        host.frames(2);
        // Scene 8 comes before the title, scene 1.
        assertEquals(8, host.scene());
        assertTrue(host.until(1, 1200));
        host.frames(60);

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

        // At a milestone the title offers the rating; accepting opens this app's page.
        ObjectFlags.phase = 10;
        // Setting phase to 10 and calling checkMilestone raises the rating prompt without waiting
        // for real starts; (480, 317) accepts it.
        RatingPrompt.checkMilestone();
        host.frames(10);
        host.tap(480, 317);
        host.frames(10);
        assertTrue(host.seen().toString(), host.seen().contains("opened: market://details?id=com.quanenia.solarola"));

        // Script op 42 with 2 resets the progress and saves it, so a later load finds it reset.
        ObjectFlags.count = 5;
        // The file first takes count 5; op 42 with 2 then resets and saves, and count 7 is set
        // only in memory. A load that returns 0, not 5 or 7, shows the reset reached the file.
        StateSerializer.save();
        short[] reset = {42, 2, 18};
        // run(reset, 0, false) starts at index 0 of the same array.
        new ScriptRunner(reset).run(reset, 0, false);
        ObjectFlags.count = 7;
        StateSerializer.load();
        assertEquals(0, ObjectFlags.count);
        host.frames(100);

        // The rail's sound button mutes (the music stops) and unmutes (it plays again).
        host.tap(RAIL, 486);
        // (RAIL, 486) opens the rail, so its buttons below can be tapped.
        host.frames(30);
        // seen() keeps growing and is never drained; its size marks a point, and since(mark)
        // returns only later entries.
        int mark = host.seen().size();
        host.tap(RAIL, MUTE);
        // 0 is muted and 256 full.
        assertEquals(0, AudioManager.getMasterVolume());
        assertTrue(host.since(mark).contains("music stopped"));
        mark = host.seen().size();
        host.tap(RAIL, MUTE);
        assertEquals(256, AudioManager.getMasterVolume());
        assertTrue(host.since(mark).contains("music playing"));

        // Help pages turn forward and back by swipes, and back leaves them for the title.
        host.tap(RAIL, HELP);
        assertTrue(host.until(5, 300));
        host.frames(40);
        // A 500-pixel leftward swipe turns to page 1, and the same swipe rightward returns to page
        // 0.
        host.drag(700, 270, 200, 270);
        host.frames(30);
        assertEquals(1, page());
        host.drag(200, 270, 700, 270);
        host.frames(30);
        assertEquals(0, page());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(1, 300));
        host.frames(60);

        // The first Play asks for the controls; tilt is taken and kept in the save file.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(7, 300));
        host.frames(30);
        // x 720 picks tilt; byte 20 of the save is 1 for tilt and 0 for keys, as the other test
        // shows.
        host.tap(720, 324);
        assertTrue(host.until(4, 300));
        assertEquals(1, host.saveFile()[20]);

        // The carousel turns to chapter 2, locked: its offer asks the market, which leaves it
        // locked. Turned back, chapter 1 opens its comic, whose first panel fades in over half a
        // second (ten frames in, it is part way), and which skips to the level grid.
        host.frames(40);
        host.drag(700, 270, 300, 270);
        // Called at once after the drag, while the carousel is still moving.
        assertTurnsFromStartToEnd(host);
        host.frames(40);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        host.frames(20);
        // (480, 300) accepts the offer; chapter flag 10 stays unmarked and the scene stays the
        // carousel, 4.
        host.tap(480, 300);
        host.frames(20);
        assertTrue(host.seen().contains("purchase asked: com.quanenia.solarola.unlock"));
        assertEquals(4, host.scene());
        assertFalse(ObjectFlags.isMarked(10));
        host.drag(300, 270, 700, 270);
        host.frames(40);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(6, 300));
        host.frames(10);
        // BoardScreen's static tiles hold the comic's panels; the first panel's first SpriteLayer
        // carries the alpha that the fade raises.
        Object panel = ((Timeline[]) Host.field(BoardScreen.class, "tiles", null))[0];
        Object layer = ((SpriteLayer[]) Host.field(Timeline.class, "parts", panel))[0];
        short alpha = (Short) Host.field(SpriteLayer.class, "alpha", layer);
        // Strictly between 0 and 255 ten frames in: not jumped to full, not still invisible; the
        // message shows the value.
        assertTrue(String.valueOf(alpha), alpha > 0 && alpha < 255);
        host.frames(30);
        // (916, 45) is the skip button, for the comic here and for the tutorial text later.
        host.tap(916, 45);
        assertTrue(host.until(3, 150));

        // The grid refuses the locked second level, and back returns to the chapters.
        host.frames(40);
        // (320, 248) is the second level's button and (160, 248) the first's.
        host.tap(320, 248);
        host.frames(70);
        assertEquals(3, host.scene());
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.until(4, 300));

        // A fresh start reads the tilt choice back.
        ObjectFlags.dirty = false;
        // dirty is cleared first, so only the new start's load can set it; a save holding tilt
        // sets it, and the keys save in the other test leaves it false.
        host = startAfresh();
        assertTrue(host.until(1, 1200));
        assertTrue(ObjectFlags.dirty);
    }

    @Test
    public void theLanguageALevelItsPausesADeathTheNextLevelAndTheSaveOnAFreshStart() throws Exception {
        Host host = startAfresh();
        host.frames(2);
        assertTrue(host.until(1, 1200));
        host.frames(70);

        // The language popup's second choice turns the text French.
        host.tap(RAIL, 486);
        host.frames(30);
        // The Play string is read before the language choice, so it can be compared afterwards
        // with the French suffix.
        String play = StringTable.getString(4456448);
        host.tap(RAIL, LANGUAGE);
        host.frames(5);
        host.tap(480, 176);
        assertEquals(play + " (fr)", StringTable.getString(4456448));

        // Play, the controls (keys), the chapter, its comic (skipped) and the level grid each open
        // their own screen; the first level's button starts the game.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(7, 1200));
        host.frames(30);
        // x 240 picks keys, where x 720 picks tilt in the other test.
        host.tap(240, 324);
        assertTrue(host.until(4, 1200));
        host.frames(60);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.until(6, 1200));
        host.frames(40);
        host.tap(916, 45);
        assertTrue(host.until(3, 1200));
        host.frames(60);
        // Far above anything a short start could reach, so a value under 1000 can only come from a
        // restart.
        ParticleEmitter.elapsed = 1000000f;
        host.tap(160, 248);
        assertTrue(host.until(0, 1200));
        // The level start restarts the emitters' clock.
        assertTrue(ParticleEmitter.elapsed < 1000f);

        // The intro's vibration, then the tutorial text, which holds the steering too (right held
        // through it, once the intro has ended, leaves the player in place), and which the skip
        // button skips.
        host.waitFor(() -> !TextScroller.isFinished(), 600);
        // Waits up to 600 frames for the text to begin; the intro's 80 ms vibration is already
        // logged by then.
        assertTrue(host.seen().contains("vibration 80 ms"));
        // The intro sequencer must end within 60 frames, so the held key below comes after it
        // while the text is still up.
        assertTrue(host.waitFor(PhaseSequencer::isFinished, 60));
        assertFalse(TextScroller.isFinished());
        // posX is read before and after 20 frames of held right; equal values show the text blocks
        // steering.
        int x = BodyState.posX[0];
        host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, true);
        host.frames(20);
        host.hold(KeyEvent.KEYCODE_DPAD_RIGHT, false);
        assertEquals(x, BodyState.posX[0]);
        assertFalse(TextScroller.isFinished());
        host.tap(916, 45);
        assertTrue(TextScroller.isFinished());

        // A boost is spent one unit a step, not all at once.
        Kart.boostTime = 5 << 16;
        // update gets 16 ms, yet boostTime, in 16.16 fixed point, drops only from 5 << 16 to 4 <<
        // 16, one unit per call; setting it back to 0 keeps the boost out of the rest of the run.
        Kart.update(16f);
        assertEquals(4 << 16, Kart.boostTime);
        Kart.boostTime = 0;

        // The pause button's panel: continue goes on, retry restarts the level (its intro
        // vibrates again), and the activity paused shows the panel and pauses music and mixer.
        host.tap(43, 45);
        // (43, 45) is the pause button; LevelCompleteScreen also serves as the pause panel, so
        // isActive is true at once.
        assertTrue(LevelCompleteScreen.isActive());
        host.frames(40);
        host.tap(GO_ON, PANEL);
        host.frames(40);
        assertFalse(LevelCompleteScreen.isActive());
        host.tap(43, 45);
        host.frames(40);
        // A final local, so the lambda below can use it; the wait ends when the restarted intro
        // vibrates.
        int retry = host.seen().size();
        host.tap(RETRY, PANEL);
        host.waitFor(() -> host.since(retry).contains("vibration 80 ms"), 600);
        assertTrue(host.since(retry).contains("vibration 80 ms"));
        int mark = host.seen().size();
        // The activity pause must show the panel at once, log the music paused and leave the
        // mixer's AudioTrack, read by reflection, PAUSED.
        host.pause();
        assertTrue(LevelCompleteScreen.isActive());
        assertTrue(host.since(mark).toString(), host.since(mark).contains("music paused"));
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track().getPlayState());
        host.frames(20);
        mark = host.seen().size();
        host.resume();
        host.frames(40);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        host.tap(GO_ON, PANEL);
        host.frames(40);
        // The mark was taken before resume, so the music line can be checked after continue.
        assertTrue(host.since(mark).toString(), host.since(mark).contains("music playing"));
        assertFalse(LevelCompleteScreen.isActive());

        // Held left, the player leaves the level: a death.
        host.hold(KeyEvent.KEYCODE_DPAD_LEFT, true);
        // 180 ms is the death's vibration, and the death's analytics event follows in the log.
        host.waitFor(() -> host.seen().contains("vibration 180 ms"), 600);
        host.hold(KeyEvent.KEYCODE_DPAD_LEFT, false);
        assertTrue(host.seen().contains("analytics: event Waz Died"));

        // Holding the on-screen right button brings the player past the pickup (its sound) and
        // the hazard (a hit) to the goal, whose script ends the level; continue starts the next.
        host.waitFor(() -> Kart.state != 0, 600);
        // The press waits until Kart.state is no longer 0 after the death.
        mark = host.seen().size();
        // The touch at (200, 480), the on-screen right button, stays down until Level Complete is
        // logged or 900 frames pass; since(mark) then holds just this run.
        host.touch(MotionEvent.ACTION_DOWN, 200, 480);
        host.waitFor(() -> host.seen().contains("analytics: event Level Complete"), 900);
        host.touch(MotionEvent.ACTION_UP, 200, 480);
        List<String> run = host.since(mark);
        assertTrue(run.toString(), run.contains("analytics: event Level Complete"));
        assertTrue(run.contains("sound 7"));
        assertTrue(run.contains("analytics: event Achievement"));
        assertTrue(ObjectFlags.isActive(0));
        assertTrue(run.contains("vibration 100 ms"));
        host.frames(40);
        host.tap(GO_ON, PANEL);
        // levelIndex counts from 0, so continue makes it 1, and scene 0 is still the game.
        host.waitFor(() -> LevelLoader.levelIndex != 0, 300);
        assertEquals(1, LevelLoader.levelIndex);
        assertEquals(0, host.scene());

        // Quit goes back to the level grid.
        host.tap(43, 45);
        host.frames(40);
        // QUIT returns to the level grid, scene 3.
        host.tap(QUIT, PANEL);
        assertTrue(host.until(3, 300));

        // A fresh start reads the save back: the level done, the controls and the language.
        assertEquals(0, host.saveFile()[20]);
        // Keys were chosen in this run, so byte 20 is 0; reset clears ObjectFlags in memory, so
        // count 1, mark 1, the selection and the French text can only come from the file.
        ObjectFlags.reset();
        Host again = startAfresh();
        assertTrue(again.until(1, 1200));
        assertEquals(1, ObjectFlags.count);
        assertTrue(ObjectFlags.isMarked(1));
        assertFalse(ObjectFlags.dirty);
        assertEquals(1, ObjectFlags.selected);
        assertEquals(play + " (fr)", StringTable.getString(4456448));
    }

    // A new process: the game starts again and reads what the last one saved.
    private static Host startAfresh() throws ReflectiveOperationException {
        // gameState is the surface's static start-up state; 0, as in a new process, makes
        // Host.start load the game and its save again.
        Field state = PMGLSurfaceView.class.getDeclaredField("gameState");
        state.setAccessible(true);
        state.setInt(null, 0);
        return Host.start("960x540");
    }

    // The carousel's turn, read during its motion, lies between where it starts and where it ends
    // and moves on toward the end.
    private static void assertTurnsFromStartToEnd(Host host) {
        // animFrom, animTo and position are read from the static carousel's ScrollPhysics, then
        // position again three frames later.
        Object carousel = Host.field(LevelSelectScreen.class, "carousel", null);
        float from = (Float) Host.field(ScrollPhysics.class, "animFrom", carousel);
        float to = (Float) Host.field(ScrollPhysics.class, "animTo", carousel);
        float first = (Float) Host.field(ScrollPhysics.class, "position", carousel);
        host.frames(3);
        float then = (Float) Host.field(ScrollPhysics.class, "position", carousel);
        String turn = from + " " + first + " " + then + " " + to;
        // first must be strictly between from and to, which makes the product of the two gaps
        // positive, and then must be nearer to to; for example, from 0, to 1, first 0.3 and then
        // 0.5 give 0.3 × 0.7 > 0 and 0.5 < 0.7.
        assertTrue(turn, (first - from) * (to - first) > 0 && Math.abs(to - then) < Math.abs(to - first));
    }

    private static int page() throws ReflectiveOperationException {
        // PagedMenu's static pager is reached by reflection, and getIndex is called reflectively
        // because its type is not imported here.
        Object scroll = Host.field(PagedMenu.class, "pager", null);
        return (Integer) scroll.getClass().getMethod("getIndex").invoke(scroll);
    }

    private static AudioTrack track() {
        // AudioManager's static audioTrack is the mixer whose play state the pause checks read.
        return (AudioTrack) Host.field(AudioManager.class, "audioTrack", null);
    }
}
