/*
 * Runs one body, at the BodyState slot chosen by activate, that spawns beside a source body and
 * lives for a fixed span of game ticks. When that span ends, the body freezes in place, plays a
 * hit sound and particles, and grows while a short countdown runs before it is cleared. spawn is
 * gated by a cooldown measured from lastActivationTime. update advances the shared timer and
 * drives expiry, while draw and drawTrail read the same timing state to pick sprites. activate
 * must run before any other call, since every body access uses idx.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.render.MathUtil;
import zallavel.render.SpriteDraw;
import zallavel.dk.progressivemedia.game.GameScene;
import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.SoundPlayer;
import zallavel.dk.progressivemedia.particles.ParticlePool;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.render.FrameSpeed;

public final class Boost {

	private static int idx;
	private static int posX;
	private static int posY;
	private static int timer;
	private static int nextEffectTick;
	private static int effectEndTick;
	private static boolean effectToggle;
	private static int deactivateTimer;

	public static void activate() {
		idx = 9;
	}

	private static final int EFFECT_PERIOD_TICKS = 66;
	private static final int BOOST_COOLDOWN_TICKS = 100;

	private static int lastActivationTime;

	static {
		// Starting far in the past lets the first spawn pass the cooldown check as soon as
		// timeTick exceeds -3400 (-10000 + 6600).
		lastActivationTime = -10000;
		nextEffectTick = -1;
		effectToggle = false;
		deactivateTimer = 0;
	}

	public static void spawn(int source, int dir) {
		// The cooldown is 66 * 100 = 6600 ticks after the last activation; calls inside that
		// window do nothing.
		if (lastActivationTime + EFFECT_PERIOD_TICKS * BOOST_COOLDOWN_TICKS < GameScene.timeTick) {
			timer = 0;
			lastActivationTime = GameScene.timeTick;
			// The first trail flicker is due 1072 ticks (67 * 16) after activation.
			nextEffectTick = GameScene.timeTick + 67 * 16;
			effectToggle = false;
			// The body starts 1310720 units from the source along dir, then moves a further
			// toScaledInt(196608) units the same way.
			BodyState.initBody(idx, BodyState.posX[source] + 1310720 * dir, BodyState.posY[source], 655360, 15, 71, 0, true, 0, -1);
			BodyState.posX[idx] += GameUtil.toScaledInt(196608) * dir;
		}
	}

	private static final int[] CHASE_FRAMES = { 38, 39, 40, 39 };
	private static final int[] EXPLODE_FRAMES = { 35, 36, 37 };
	private static final int TIMER_SPEED = 100;

	public static void draw(int x, int y, boolean explode) {
		float screenX = Camera.worldToScreenXFloat(x, y);
		float screenY = Camera.worldToScreenYFloat(x, y);
		float zoom = Camera.getZoomVelocity();
		int frame;
		if (explode) {
			SpriteDraw.drawSpriteScaledEx(34, screenX, screenY, false, zoom, 1f, Camera.scale);
		} else {
			SpriteDraw.drawSpriteScaledEx(33, screenX, screenY, false, zoom, 1f, Camera.scale);
		}
		// Within the 6600-tick cooldown the explode frames play once and stay on the last one;
		// afterwards the chase frames loop. Example: timer 250 gives frame min(2, 2) = 2 on the
		// explode path, and 250 / 100 % 4 = 2 (sprite 40) on the chase path.
		if (lastActivationTime + EFFECT_PERIOD_TICKS * BOOST_COOLDOWN_TICKS > GameScene.timeTick) {
			frame = MathUtil.min(EXPLODE_FRAMES.length - 1, timer / TIMER_SPEED);
			SpriteDraw.drawSpriteScaledEx(EXPLODE_FRAMES[frame], screenX, screenY, false, zoom, 1f, Camera.scale);
		} else {
			frame = timer / TIMER_SPEED % CHASE_FRAMES.length;
			SpriteDraw.drawSpriteScaledEx(CHASE_FRAMES[frame], screenX, screenY, false, zoom, 1f, Camera.scale);
		}
	}

	public static boolean isBoostBody(int body) {
		return idx == body;
	}

	public static void clear() {
		deactivateTimer = 0;
		BodyState.active[idx] = false;
		BodyState.posX[idx] = -13107200;
	}

	public static void update() {
		timer += FrameSpeed.get();
		// Expiry fires once, 4290 ticks after activation; requiring deactivateTimer to be zero
		// stops it repeating while the countdown runs.
		if (BodyState.active[idx] && deactivateTimer == 0 && GameScene.timeTick > lastActivationTime + 4290) {
			posX = BodyState.posX[idx];
			posY = BodyState.posY[idx];
			deactivateTimer = 165;
			BodyState.scale[idx] = 12000;
			SoundPlayer.playHitAt(posX, posY);
			ParticlePool.spawn(15, posX, posY, 1.2f);
			ParticlePool.spawn(14, posX, posY, 1.2f);
			ParticlePool.spawn(10, posX, posY, 1.2f);
		}
		if (deactivateTimer > 0) {
			// Pinning both current and previous position to the saved point keeps the body still
			// during the countdown, whatever other steps moved it.
			BodyState.posX[idx] = posX;
			BodyState.posY[idx] = posY;
			BodyState.prevX[idx] = posX;
			BodyState.prevY[idx] = posY;
			// The countdown drops by the frame speed, so 165 lasts fewer updates on slow frames;
			// the radius grows by 983040 per update until the countdown reaches zero or below, and
			// then clear deactivates the body.
			deactivateTimer -= (int) FrameSpeed.get();
			if (deactivateTimer > 0) {
				BodyState.radius[idx] += 983040;
			} else {
				clear();
			}
		}
	}

	public static void loadSprites() {
		// The range starting at 32 with 9 entries matches the sprite ids 32 to 40 that draw and
		// drawTrail use.
		TextureBank.ensureLoadedRange(32, 9);
	}

	public static void unloadSprites() {
		TextureBank.unloadRange(32, 9);
	}

	public static boolean isBoosting() {
		// True only during the post-expiry countdown, not during the normal active span.
		return BodyState.active[idx] && deactivateTimer > 0;
	}

	public static void drawTrail() {
		if (BodyState.active[idx] && deactivateTimer <= 0) {
			float boostAlphaBoost = 1;
			float scale = (float) Camera.scaleToPixels(BodyState.radius[idx] * 2) / 44.0f;
			if (lastActivationTime != -1 && GameScene.timeTick > nextEffectTick) {
				effectToggle = !effectToggle;
				// The half-alpha, 1.3x look applies only on the update where the toggle turns
				// true; every other frame draws at full alpha and normal scale.
				if (effectToggle) {
					boostAlphaBoost = 0.5f;
					scale *= 1.3f;
				}
				// Each flicker is scheduled a quarter of the ticks left before expiry, so flickers
				// come faster near the end. Example: at the first flicker, 1072 ticks after
				// activation, 3218 ticks remain and the next flicker comes 804 ticks later.
				nextEffectTick = GameScene.timeTick + (lastActivationTime + 4290 - GameScene.timeTick) / 4;
			}
			SpriteDraw.drawSpriteScaledEx(32, Camera.worldToScreenXFloat(BodyState.posX[idx], BodyState.posY[idx]), Camera.worldToScreenYFloat(BodyState.posX[idx], BodyState.posY[idx]), false, BodyState.spin[idx],
					boostAlphaBoost, scale * Camera.scale);
		}
	}
}
