package com.quanenia.solarola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.billing.MarketBillingStandIn;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMAudioAPI;
import dk.torlatro.android.PMGLSurface;
import dk.torlatro.android.store.BillingService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android host's part, under Robolectric: builds the activity at a screen size, runs the
 * surface's renderer calls on its GL thread as the device would, delivers the player's input,
 * lets the market stand-in answer, and collects what the player would notice.
 */
public final class Host {
    /** Answers the GL driver's strings; Robolectric's GL calls return defaults otherwise. */
    @Implements(GLES10.class)
    public static class GlDriver {
        /**
         * Last texture name handed out. It is static, so names keep rising across every host in
         * the same sandbox, and the first name is 1.
         */
        private static int lastName;

        @Implementation
        protected static String glGetString(int name) {
            return "";
        }

        @Implementation
        protected static void glGenTextures(int n, int[] textures, int offset) {
            // Fills n slots from offset with consecutive new names: n 2 at offset 0, when 5 was
            // the last name, gives 6 and 7.
            for (int i = 0; i < n; i++)
                textures[offset + i] = ++lastName;
        }
    }

    /**
     * Each entry is a port's package prefix, then a class, then the public static int field that
     * holds that port's current scene. scene() picks the entry whose text starts with port() and a
     * dot.
     */
    private static final String[] SCENE_FIELDS = {
        "normal.dk.progressivemedia.rflib.timing.SceneManager.currentScene",
        "large.dk.progressivemedia.rflib.engine.GameLoop.currentState",
        "zallavel.dk.progressivemedia.rflib.core.SceneController.currentState",
        "qhd.dk.progressivemedia.rflib.engine.GameLoop.currentStep",
        "xlarge.dk.progressivemedia.rflib.timing.GameLoop.currentState",
    };
    /**
     * 16 ms a frame is about 62 frames a second. Both the looper's clock and the real sleep use
     * it.
     */
    private static final int FRAME_MS = 16;

    public final ActivityController<PMGameActivity> controller;
    public final PMActivity activity;
    public final PMGLSurface surface;
    private final Application app;
    /**
     * Index into ShadowLog's list up to which entries have already been turned into news.
     */
    private int logsSeen;
    /**
     * Whether the vibrator was on at the last frame, so that only a start gets reported.
     */
    private boolean vibrating;
    /**
     * Set by pause() and cleared by resume(); while it is set, frames() skips drawing.
     */
    private boolean paused;
    /**
     * Next mixer voice id not yet looked at.
     */
    private int voicesSeen;
    /**
     * Music state last reported. It starts as stopped, so music that is already running shows up
     * as a change on the first news().
     */
    private String music = "stopped";
    /**
     * Every MediaPlayer created since the last start(), filled by the shadow's create listener.
     */
    private static final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
    /**
     * Lines collected since the last news() call.
     */
    private final List<String> news = new ArrayList<String>();
    /**
     * Everything news() has returned on this host, in order.
     */
    private final List<String> seen = new ArrayList<String>();

    private Host(ActivityController<PMGameActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        app = RuntimeEnvironment.getApplication();
        // The surface is found by a fixed view id. It stays null when the activity adds no such
        // view, as on the default portrait screen.
        surface = (PMGLSurface) activity.findViewById(1337);
        // Starts from the mixer's current counter, so sounds played before this host existed are
        // never reported.
        voicesSeen = (Integer) mixer("nextVoice");
    }

    /** Starts the app on a landscape screen of the given pixels ("800x480"); null: the default screen. */
    public static Host start(String screen) {
        // "800x480" becomes the qualifiers w800dp-h480dp-land-mdpi. At mdpi a dp is one pixel, so
        // the screen is exactly those pixels.
        if (screen != null) {
            String[] size = screen.split("x");
            RuntimeEnvironment.setQualifiers("w" + size[0] + "dp-h" + size[1] + "dp-land-mdpi");
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "MarketBillingService"), new MarketBillingStandIn(app));
        // The silent placeholder clips play for three minutes, as music tracks do, so that a track
        // doesn't end and start again between two looks at the music.
        File[] music = new File("src/main/res/raw").listFiles();
        for (File clip : music) {
            Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/raw/" + clip.getName().replaceFirst("\\..*", ""));
            // The second MediaInfo argument is the preparation delay, zero here, so preparing a
            // clip completes at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        // The list is static, so without this it would still hold the previous host's players.
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // setup() takes the activity through create, start and resume before the host looks up its
        // surface.
        Host host = new Host(Robolectric.buildActivity(PMGameActivity.class).setup());
        if (host.surface != null) {
            String[] size = screen.split("x");
            int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
            // Created first and then changed, the order a real GLSurfaceView uses, with the width
            // and height parsed from the same screen string.
            host.onGl(() -> {
                host.surface.onSurfaceCreated(null, null);
                host.surface.onSurfaceChanged(null, w, h);
            });
        }
        return host;
    }

    /** The port that runs: the package root of the surface's class. */
    public String port() {
        // Cuts the class name at its first dot, so a surface class under the qhd package gives
        // "qhd".
        return surface == null ? "none" : surface.getClass().getName().replaceFirst("\\..*", "");
    }

    public int scene() throws ReflectiveOperationException {
        // Reads the field of the first entry whose prefix matches; getField finds public fields
        // only. When nothing matches, including the "none" port, the loop ends and the method
        // throws.
        for (String field : SCENE_FIELDS) {
            if (field.startsWith(port() + ".")) {
                int dot = field.lastIndexOf('.');
                return Class.forName(field.substring(0, dot)).getField(field.substring(dot + 1)).getInt(null);
            }
        }
        throw new IllegalStateException("no port runs");
    }

    /** Runs one renderer call on the GL thread and waits for it. */
    private void onGl(Runnable call) {
        // The latch lets the calling thread wait for the queued call. The one-slot array carries
        // an exception out of the lambda, which can't assign a local.
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        surface.queueEvent(() -> {
            try {
                call.run();
            } catch (Throwable t) {
                // Catching everything means countDown always runs, so a failing call surfaces as
                // an exception at once instead of after a 60 second wait.
                failure[0] = t;
            }
            done.countDown();
        });
        try {
            if (!done.await(60, TimeUnit.SECONDS))
                throw new IllegalStateException("GL thread hangs");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // Rethrown on the calling thread, with the GL thread's exception as the cause.
        if (failure[0] != null)
            throw new IllegalStateException("GL thread failed", failure[0]);
    }

    /**
     * Draws frames at about 60 a second, letting the UI thread, the clock and the market run.
     * While the activity is paused its surface draws nothing: only the time passes.
     */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            long start = System.currentTimeMillis();
            if (!paused)
                onGl(() -> surface.onDrawFrame(null));
            // Advances Robolectric's clock by one frame and runs the UI work due in it. This comes
            // before billing and the samples, so they see what the frame posted.
            ShadowLooper.idleMainLooper(FRAME_MS, TimeUnit.MILLISECONDS);
            runBillingCommands();
            noteVibration();
            noteSounds();
            // Sleeps out the rest of the real frame: a frame whose work took 5 ms sleeps 11 ms,
            // and one that took 16 ms or more doesn't sleep.
            long left = FRAME_MS - (System.currentTimeMillis() - start);
            // The ports time themselves by the real clock, which Robolectric's SystemClock doesn't move
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Draws frames until the scene is reached; false if it isn't within the frames. */
    public boolean until(int scene, int maxFrames) throws ReflectiveOperationException {
        // The scene is read before each frame, so a scene already reached draws nothing; with
        // maxFrames 0 the method only checks.
        for (int i = 0; i < maxFrames && scene() != scene; i++)
            frames(1);
        return scene() == scene;
    }

    /**
     * Draws frames until the condition holds; false if it doesn't within the frames. The condition
     * is asked once a frame and not again once it holds, so it may read the news.
     */
    public boolean waitFor(BooleanSupplier condition, int maxFrames) {
        // With maxFrames 2, the condition can be asked three times, with two frames drawn between
        // the asks. The result is false only when the third ask also fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == maxFrames)
                return false;
            frames(1);
        }
        return true;
    }

    // The market's broadcasts start the billing service, as the system would.
    private void runBillingCommands() {
        Intent command;
        // Each started service intent runs as a fresh BillingService with flags 0 and start id 1.
        // Idling afterwards lets its replies start further commands, which the loop picks up until
        // none are left.
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(BillingService.class, command).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    private void noteVibration() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        boolean now = shadowOf(vibrator).isVibrating();
        // Reported on the rise only, so a vibration lasting many frames gives one line, with the
        // duration the shadow recorded.
        if (now && !vibrating)
            news.add("vibration " + shadowOf(vibrator).getMilliseconds() + " ms");
        vibrating = now;
    }

    // The sounds that the mixer stand-in started since the last frame, by id.
    private void noteSounds() {
        // Holds PMAudioAPI's class lock while reading the map and the counter, so both are taken
        // at the same moment.
        synchronized (PMAudioAPI.class) {
            Map<?, ?> playing = (Map<?, ?>) mixer("voices");
            int last = (Integer) mixer("nextVoice");
            // Looks at every id handed out since the last frame. An id missing from the map is
            // passed over and, because voicesSeen moves beyond it, is never reported.
            for (; voicesSeen < last; voicesSeen++) {
                if (playing.containsKey(voicesSeen))
                    news.add("sound " + playing.get(voicesSeen));
            }
        }
    }

    /**
     * Reads a static field of PMAudioAPI by name.
     */
    private static Object mixer(String name) {
        return field(PMAudioAPI.class, name, null);
    }

    /** A field that a class keeps to itself, of the object given (null: a static field). */
    public static Object field(Class<?> owner, String name, Object of) {
        try {
            // getDeclaredField sees only the class's own fields, not inherited ones. Any
            // reflection failure becomes an IllegalStateException.
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(of);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // The music is playing while any player plays, paused while one is paused and none plays. A
    // track that ends is started again by the game's next frame, so this is noted only when asked.
    private void noteMusic() {
        // A started player outranks a paused one whatever the order: players PAUSED then STARTED
        // give playing. A player in any other state leaves the result as it was.
        String now = "stopped";
        for (MediaPlayer player : players) {
            ShadowMediaPlayer.State state = shadowOf(player).getState();
            if (state == ShadowMediaPlayer.State.STARTED)
                now = "playing";
            else if (state == ShadowMediaPlayer.State.PAUSED && now.equals("stopped"))
                now = "paused";
        }
        // Only a change is reported, so two news() calls with nothing changed between them add no
        // music line.
        if (!now.equals(music))
            news.add("music " + now);
        music = now;
    }

    public void tap(int x, int y) {
        // Two frames after each edge let the game see the press and the release in separate
        // frames.
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(2);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    public void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        for (int step = 1; step <= 8; step++) {
            // Eight moves split the path using integer division: from 600 to 200 the x runs 550,
            // 500, and so on, ending exactly at 200 on step 8.
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * step / 8, y1 + (y2 - y1) * step / 8);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    /** One touch event at screen pixels, with no frames drawn. */
    public void touch(int action, int x, int y) {
        // Both event times come from Robolectric's uptime clock; the final 0 is the meta state.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        surface.onTouchEvent(event);
        // Recycled once the surface has handled it, so the surface must not keep the event after
        // onTouchEvent returns.
        event.recycle();
    }

    public void key(int keyCode) {
        // As in tap, the press and the release are each followed by two frames.
        hold(keyCode, true);
        frames(2);
        hold(keyCode, false);
        frames(2);
    }

    /** Presses (down) or releases a key, with no frames drawn. */
    public void hold(int keyCode, boolean down) {
        if (down)
            surface.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        else
            surface.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Tilts the device: the accelerometer's values as the game polls them. */
    public void tilt(float x, float y, float z) {
        // Writes into the shared static array in place. The values stay until the next tilt, and
        // the game sees them only when it next polls.
        float[] values = PMActivity.AccelerometerListener.Values;
        values[0] = x;
        values[1] = y;
        values[2] = z;
    }

    public void pause() {
        controller.pause();
        paused = true;
        // Idling runs whatever the pause posted to the main thread, so a news() call right after
        // sees its effects.
        ShadowLooper.idleMainLooper();
    }

    public void resume() {
        controller.resume();
        // With the flag cleared, the next frames() draws again.
        paused = false;
        ShadowLooper.idleMainLooper();
    }

    /** What the player noticed since the last call: analytics, pages opened, vibrations, sounds, music, purchases asked. */
    public List<String> news() {
        // Music is sampled here, when news is asked for, rather than every frame.
        noteMusic();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Only entries added since the last call are read. A Market log of "REQUEST_PURCHASE
        // com.quanenia.solarola.unlock" becomes "purchase asked: com.quanenia.solarola.unlock".
        for (; logsSeen < logs.size(); logsSeen++) {
            ShadowLog.LogItem item = logs.get(logsSeen);
            if (item.tag.equals("FlurryAgent"))
                news.add("analytics: " + item.msg);
            else if (item.tag.equals("Market") && item.msg.startsWith("REQUEST_PURCHASE"))
                news.add("purchase asked: " + item.msg.substring("REQUEST_PURCHASE".length()).trim());
        }
        Intent opened;
        // Drains every activity the game started and reports each one's data URI.
        while ((opened = shadowOf(activity).getNextStartedActivity()) != null)
            news.add("opened: " + opened.getData());
        // A copy is returned so the caller may change it. The same lines move into seen before
        // news is emptied.
        List<String> out = new ArrayList<String>(news);
        seen.addAll(news);
        news.clear();
        return out;
    }

    /** All that the player noticed since the start. */
    public List<String> seen() {
        // Returns the live list, not a copy, so later news() calls keep appending to it.
        news();
        return seen;
    }

    /** What the player noticed after the first mark lines of seen(). */
    public List<String> since(int mark) {
        List<String> all = seen();
        // A view of seen, which news() appends to. Use the view before the next news(), seen() or
        // since() call.
        return all.subList(mark, all.size());
    }

    /** The game's save file as the app last wrote it. */
    public byte[] saveFile() throws IOException {
        // Reads PMDATA from the activity's files directory; it throws an IOException when the game
        // hasn't written the file.
        return Files.readAllBytes(new File(activity.getFilesDir(), "PMDATA").toPath());
    }
}
