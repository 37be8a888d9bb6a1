/*
 * Hosts the game on a GL surface. The constructor fits an 800x480 layout to the display once.
 * onDrawFrame then drives a static phase counter: the first frame clears to black, the second
 * initialises touch input, the game loop and the trig table, and every later frame runs game-loop
 * steps. Key and touch events are consumed without effect until that setup is done. Pause and
 * resume are forwarded to music, audio, sound effects and the timer, and the activity exits when
 * the game loop reaches state -1.
 */
package large.dk.progressivemedia.rflib.platform;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMGLSurface;
import dk.torlatro.android.PMOS;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import large.dk.progressivemedia.gameui.MusicPlayer;
import large.dk.progressivemedia.scene2.LevelFlow;
import large.dk.progressivemedia.rflib.audio.AudioManager;
import large.dk.progressivemedia.rflib.audio.SoundEffectPlayer;
import large.dk.progressivemedia.rflib.input.KeyState;
import large.dk.progressivemedia.rflib.input.TouchInput;
import large.dk.progressivemedia.rflib.engine.GameLoop;
import large.dk.progressivemedia.rflib.engine.TimeKeeper;
import large.dk.progressivemedia.rflib.render.GlState;
import large.dk.progressivemedia.rflib.tables.TrigTable;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.rflib.texture.TextRenderer;

public class PMGLSurfaceView extends PMGLSurface {

    /**
     * Fixed surface size in layout pixels; it is static so later instances reuse the size computed
     * by the first.
     */
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Holds 0 until the first frame, 1 until setup runs, then 3; it is static so its value
     * outlives a view instance.
     */
    private static int phase = 0;
    /**
     * Read by onDrawFrame, which skips both the clear and the step loop while this is true.
     */
    private boolean paused;

    public PMGLSurfaceView(Context context) {
        super(context);
        setEGLConfigChooser(true);
        setRenderer(this);
        PMOS.determineAPI();

        if (phase == 0) {
            // Fit the 800x480 layout into the display and centre it
            DisplayMetrics dm = new DisplayMetrics();
            PMActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The smaller axis ratio is used so the whole layout fits. For example, 1280x720 gives
            // sx 1.6, sy 1.5 and scale 1.5, which makes a view of 853x480 with offsetX 26, offsetY
            // 0 and a touch scale of about 0.667.
            float sx = (float) dm.widthPixels / (float) 800;
            float sy = (float) dm.heightPixels / (float) 480;
            float scale = sx > sy ? sy : sx;
            viewWidth = Math.round((float) dm.widthPixels / scale);
            viewHeight = Math.round((float) dm.heightPixels / scale);
            TouchInput.offsetX = (viewWidth - 800) / 2;
            TouchInput.offsetY = (viewHeight - 480) / 2;
            TouchInput.scale = 1.0F / scale;
        }

        // The surface buffer keeps this layout size and the system stretches it to the display, so
        // drawing code works in layout pixels.
        getHolder().setFixedSize(viewWidth, viewHeight);

        // Audio is initialised only by the first instance, before any frame has run.
        if (phase == 0) {
            AudioManager.init();
        }
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void onActivityDestroy() {
        AudioManager.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        if (!paused) {
            GlState.clearFrame();
        }

        switch (phase) {
            case 0:
                // The first frame only presents a black screen; setup waits for the next frame.
                phase = 1;
                TextRenderer.setColorRgb(0, 0, 0);
                TextRenderer.present();
                break;
            case 1:
                // Setup runs once and jumps straight to 3, which onSurfaceCreated uses to tell
                // startup apart from a surface created later.
                TouchInput.init();
                GameLoop.initialize();
                TrigTable.init();
                phase = 3;
                break;
            default:
                break;
        }

        if (phase > 1) {
            boolean encounteredProblem = false;

            // Steps the game repeatedly inside this single frame callback until GameLoop.step
            // returns true, the view is paused, or either state slot becomes -1.
            while (true) {
                if (encounteredProblem || paused) {
                    break;
                }

                TouchInput.update();
                encounteredProblem = GameLoop.step();

                if (GameLoop.nextState == -1 || GameLoop.currentState == -1) {
                    PMActivity.exit();
                    break;
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (phase <= 1) {
            return true;
        }

        // 84 is KeyEvent.KEYCODE_SEARCH; its press is consumed without reaching KeyState.
        if (keyCode == 84) {
            return true;
        }

        return KeyState.onKeyDown(msg);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        if (phase <= 1) {
            return true;
        }

        // 82 is KeyEvent.KEYCODE_MENU; its release is consumed here, though its press still
        // reaches KeyState.
        if (keyCode == 82) {
            return true;
        }

        return KeyState.onKeyUp(msg);
    }

    @Override
    public void onPause() {
        super.onPause();
        MusicPlayer.pause();

        // When the game loop is in state 0 and LevelFlow is idle, LevelFlow.start(0) runs before
        // audio and timing are paused.
        if (GameLoop.currentState == 0 && !LevelFlow.isRunning()) {
            LevelFlow.start(0);
        }

        AudioManager.pause();
        SoundEffectPlayer.pauseAll();
        TimeKeeper.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SoundEffectPlayer.resumeAll();
        AudioManager.resume();
        TimeKeeper.resume();
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        // The surface size reported by the system goes to TextRenderer before the GL state is
        // reset and both renderers begin a frame.
        TextRenderer.screenWidth = width;
        TextRenderer.screenHeight = height;
        GlState.resetState();
        TextRenderer.beginFrame();
        GlState.beginFrame();
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        GlState.resetState();

        // Phase 3 means setup has already run, so a newly created surface drops the loaded sprite
        // sheets; before that point, TextRenderer is initialised instead.
        if (phase == 3) {
            SpriteSheet.unloadAll();
        } else {
            TextRenderer.init();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (phase > 1) {
            TouchInput.onTouch(event);

            if (PMOS.API_LEVEL < 5) {
                try {
                    // Throttle touch events on old API levels
                    Thread.sleep(10);
                } catch (InterruptedException ie) {
                }
            }
        }

        return true;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
