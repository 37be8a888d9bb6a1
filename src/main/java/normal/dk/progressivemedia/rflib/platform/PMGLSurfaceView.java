/*
 * Hosts the game's GL surface. The constructor fits a 480x320 virtual screen into the display and
 * sets up the touch mapping. onDrawFrame moves a static phase from a black first frame, through
 * one-time subsystem setup, into the scene loop. The lifecycle callbacks pause and resume audio
 * and frame timing. Because phase is static, a view created after the first frame skips measuring
 * the display, reuses the stored size and does not initialize audio again.
 */
package normal.dk.progressivemedia.rflib.platform;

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

import normal.dk.progressivemedia.game.screen.LevelEndScreen;
import normal.dk.progressivemedia.script.MusicPlayer;
import normal.dk.progressivemedia.rflib.sound.AudioManager;
import normal.dk.progressivemedia.rflib.sound.SoundPlayer;
import normal.dk.progressivemedia.rflib.timing.FrameTimeAverager;
import normal.dk.progressivemedia.rflib.timing.SceneManager;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.gl.GlState;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.input.TouchInput;
import normal.dk.progressivemedia.rflib.util.TrigTable;

public class PMGLSurfaceView extends PMGLSurface {
	private static int surfaceWidth;
	private static int surfaceHeight;
	/**
	 * 0 until the first frame is drawn, 1 while subsystems still need setup, and 3 afterwards;
	 * touch events are ignored and key events consumed while it is 1 or less.
	 */
	private static int phase = 0;
	private boolean paused;

	public PMGLSurfaceView(Context ctx) {
		super(ctx);
		setEGLConfigChooser(true);
		setRenderer(this);
		PMOS.determineAPI();

		if (phase == 0) {
			DisplayMetrics metrics = new DisplayMetrics();
			PMActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			// Takes the smaller of the two ratios so the whole 480x320 area fits. On an 800x480
			// display scale is min(1.667, 1.5) = 1.5, which gives a 533x320 surface, touch offsets
			// (26, 0) and a touch scale of 1/1.5.
			float scale = metrics.widthPixels / 480.0F;
			float altScale = metrics.heightPixels / 320.0F;
			if (scale > altScale) {
				scale = altScale;
			}

			surfaceWidth = Math.round(metrics.widthPixels / scale);
			surfaceHeight = Math.round(metrics.heightPixels / scale);
			TouchInput.offsetX = (surfaceWidth - 480) / 2;
			TouchInput.offsetY = (surfaceHeight - 320) / 2;
			TouchInput.scale = 1.0F / scale;
		}

		getHolder().setFixedSize(surfaceWidth, surfaceHeight);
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
		AudioManager.shutdown();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		if (!paused) {
			GlState.clear();
		}

		// The first frame only draws black and advances the phase; the second runs the one-time
		// setup; every later frame goes straight to the scene loop.
		switch (phase) {
			default:
				break;
			case 0:
				phase = 1;
				normal.dk.progressivemedia.rflib.texture.Renderer.setColorRgb(0, 0, 0);
				normal.dk.progressivemedia.rflib.texture.Renderer.endFrame();
				break;
			case 1:
				TouchInput.initialize();
				SceneManager.init();
				TrigTable.init();
				phase = 3;
				break;
		}

		if (phase > 1) {
			boolean shouldStop = false;
			// Keeps stepping scenes until SceneManager.update returns true or the view is paused;
			// a current or next scene of -1 ends the activity instead.
			while (!shouldStop && !paused) {
				TouchInput.updateFrame();
				shouldStop = SceneManager.update();
				if (SceneManager.nextScene == -1 || SceneManager.currentScene == -1) {
					PMActivity.exit();
					return;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (phase <= 1) {
			return true;
		}
		// 84 is the Android search key; pressing it is consumed and does nothing.
		if (keyCode == 84) {
			return true;
		}
		return KeyInput.onKeyDown(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (phase <= 1) {
			return true;
		}
		// 82 is the Android menu key; its release is consumed and does nothing.
		if (keyCode == 82) {
			return true;
		}
		return KeyInput.onKeyUp(event);
	}

	@Override
	public void onPause() {
		super.onPause();
		MusicPlayer.pause();

		// Pausing during scene 0 starts LevelEndScreen with 0, unless that screen is already
		// active.
		if (SceneManager.currentScene == 0 && !LevelEndScreen.isActive()) {
			LevelEndScreen.start(0);
		}

		AudioManager.pauseAll();
		SoundPlayer.pauseAll();
		FrameTimeAverager.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		SoundPlayer.resumeAll();
		AudioManager.resumeAll();
		FrameTimeAverager.resume();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Stores the size the surface reports, then resets GL state and starts a frame for the new
		// dimensions.
		normal.dk.progressivemedia.rflib.texture.Renderer.viewWidth = width;
		normal.dk.progressivemedia.rflib.texture.Renderer.viewHeight = height;
		GlState.resetStates();
		normal.dk.progressivemedia.rflib.texture.Renderer.beginFrame();
		GlState.beginFrame();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GlState.resetStates();
		// After initialization a new surface means a new GL context, so sprites are unloaded
		// instead of running Renderer.init again.
		if (phase == 3) {
			SpriteStore.unloadAll();
		} else {
			normal.dk.progressivemedia.rflib.texture.Renderer.init();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (phase > 1) {
			TouchInput.onTouch(event);
			// On API levels below 5, each handled touch event blocks the delivering thread for 10
			// ms.
			if (PMOS.API_LEVEL < 5) {
				try {
					Thread.sleep(10L);
				} catch (InterruptedException ignored) {
				}
			}
		}
		return true;
	}

	@Override
	public void setPaused(boolean value) {
		paused = value;
	}
}
