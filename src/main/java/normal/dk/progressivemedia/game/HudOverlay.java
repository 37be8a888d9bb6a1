/*
 * Animates a HUD. update advances four timers by Gauge.getSpeed each frame, and draw feeds those
 * timers to Easing.ease to scale a centre sprite and two side sprites, and to swing two rotated
 * sprites. A press of key 8 or 16 sets pulseTimer or flashTimer back to 0, so the matching side
 * sprite's ease starts again from time 0 while that key is held. startIntro loads sprites from 129
 * and sets introTimer to introLength, and resetIntro sets it back to 0.
 */
package normal.dk.progressivemedia.game;

import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.util.Gauge;
import normal.util.MathUtil;
import normal.util.Sprite;

public final class HudOverlay {
    private static float slide;
    private static float introTimer;
    private static float pulseTimer;
    private static float flashTimer;
    private static float totalTime;
    private static boolean active;
    private static float pulseScale = 1.1f;
    private static float introLength = 400f;
    private static boolean visible = true;

	public static float getSlide() { return slide; }
    public static void setSlide(float value) { slide = value; }

	public static void setActive(boolean value) { active = value; }

	public static void update() {
        float deltaTime = Gauge.getSpeed();
        introTimer += deltaTime;
        pulseTimer += deltaTime;
        flashTimer += deltaTime;
		totalTime += deltaTime;

        if (KeyInput.isPressed(8)) {
			pulseTimer = 0;
		}

        if (KeyInput.isPressed(16)) {
			flashTimer = 0;
		}
	}

	public static void draw() {
		if (visible) {
            // introTimer is the elapsed time and introLength the duration given to an ease between
            // pulseScale and 1.
            float centerScale = Easing.ease(2, pulseScale, 1, introTimer, introLength);
            SceneDraw.drawScaledSprite(131, 0, 1, 439.3f, 279.85f, centerScale, 3f);

			if (!FlagTable.ready) {
                float leftScale = KeyInput.isDown(8)
                        ? Easing.ease(2, 1, 1.3f, pulseTimer, 200)
                        : 1;
                float rightScale = KeyInput.isDown(16)
                        ? Easing.ease(2, 1, 1.3f, flashTimer, 200)
                        : 1;
                SceneDraw.drawScaledSprite(132, 0, 8, 63, 279.85f, leftScale, 2f);
                SceneDraw.drawScaledSprite(133, 0, 16, 69, 279.85f, rightScale, 2f);
			}

			if (active && !TextScroller.isFinished()) {
                // The offset swings between 56.2 and 83.8 (70 ± 13.8) as totalTime grows. It is
                // subtracted from both x and y, so each sprite moves along a diagonal.
                float swingOffset = 70 + 13.8f * MathUtil.cos(totalTime / 1000);
				// Like the side sprites, the left sprite is drawn only while FlagTable.ready is
				// false. The right one is drawn in either case.
				if (!FlagTable.ready) Sprite.drawSpriteRotated(195, 63 + swingOffset, 279.85f - swingOffset, 0.125f);
				Sprite.drawSpriteRotated(195, 439.3f - swingOffset, 279.85f - swingOffset, -0.125f);
			}
		}
	}

	public static void resetIntro() { introTimer = 0; }

	public static void startIntro() {
		SpriteStore.loadRange(129, 5);
		introTimer = introLength;
		active = true;
	}
}
