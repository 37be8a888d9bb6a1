package xlarge.dk.progressivemedia.entity;

import xlarge.api.FrameSpeed;
import xlarge.api.RandomUtil;
import xlarge.api.SpriteRenderer;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.game.timeline.Easing;
import xlarge.dk.progressivemedia.effects.particles.ParticleEmitter;
import xlarge.dk.progressivemedia.rflib.texture.TextureManager;
import xlarge.dk.progressivemedia.rflib.timing.VibrationService;

/**
 * Drives a short staged intro sequence.
 */
public final class StageSequencer {

    private static float elapsed;
    private static int stage;
    private static int offset;
    private static boolean skipRequested;
    private static int jitter;
    /**
     * Tables are indexed by stage 0 to 4, and stage 5 is the end. Zero-length stages last one
     * update, so stage 2's sound and vibration fire once.
     */
    private static final float[] stageLengths = new float[]{2000.0F, 0.0F, 0.0F, 500.0F, 1000.0F, 0.0F};
    private static final float[] stageSkipTimes = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 1000.0F, 0.0F};
    /**
     * Skippable stages draw with jitter and particles.
     */
    private static final boolean[] skippable = new boolean[]{false, false, true, true, true, true};

    /**
     * Advances the stage timers by the elapsed frame time.
     */
    public static void update() {
        if (!isFinished()) {
            elapsed += FrameSpeed.getFrameSpeed();
            jitter = RandomUtil.nextInRange(-3, 4);
            switch (stage) {
                case 0:
                    // The sprite slides from -220 to 0 over 2000.
                    offset = (int) Easing.ease(2, -220.0F, 0.0F, elapsed, 2000.0F);
                    break;
                case 1:
                    offset = 0;
                    break;
                case 2:
                    offset = 0;
                    SoundEffects.playBonus();
                    VibrationService.vibrate(80);
                    break;
                case 3:
                    offset = 0;
                    break;
                case 4:
                    offset = (int) Easing.ease(1, 0.0F, -220.0F, elapsed, 1000.0F);
            }
            // A stage ends when its length has passed, or after a skip request once its skip time
            // has passed. Stage 4's skip time equals its length, so a skip does not shorten it.
            if (elapsed < stageLengths[stage]
                    && (!skipRequested || elapsed < stageSkipTimes[stage])) {
                return;
            }
            // Any overshoot past the stage length is discarded, not carried into the next stage.
            elapsed = 0.0F;
            stage++;
            if (isFinished()) {
                end();
            }
        }
    }

    /**
     * Draws the stage sprite at the given position, with particles when a
     * frame is given.
     */
    private static void drawStage(int baseX, int baseY, int crackFrame) {
        if (crackFrame < 0) {
            SpriteRenderer.drawSprite(0, baseX, baseY);
        } else {
            ParticleEmitter.emit(12, elapsed, baseX, baseY);
            SpriteRenderer.drawSprite(0, baseX, baseY);
        }
    }

    /**
     * Draws the stage sequence when it is active.
     */
    public static void draw() {
        if (!isFinished()) {
            if (skippable[stage]) {
                // elapsed is never negative here, so skippable stages always take the particle
                // branch.
                drawStage(640 + jitter, offset, (int) elapsed);
            } else {
                drawStage(640, offset, -1);
            }
        }
    }

    public static boolean isFinished() {
        return stage == 5;
    }

    /**
     * Indicates whether the sequence has passed its opening slide.
     */
    public static boolean isAfterIntro() {
        return stage >= 2;
    }

    /**
     * Resets the stage to its beginning without touching assets.
     */
    public static void reset() {
        // offset and jitter keep their old values until the next update.
        stage = 0;
        elapsed = 0.0F;
        skipRequested = false;
    }

    /**
     * Requests that the current sequence should be skipped when possible.
     */
    public static void requestSkip() {
        skipRequested = true;
    }

    /**
     * Immediately marks the sequence as finished.
     */
    public static void jumpToEnd() {
        // Unlike end(), this leaves the loaded textures in place.
        stage = 5;
    }

    public static void start() {
        TextureManager.loadRange(0, 1);
        TextureManager.loadSprite(99);
        reset();
    }

    public static void end() {
        TextureManager.unloadRange(0, 1);
        TextureManager.unloadSprite(99);
        stage = 5;
    }
}
