package normal.dk.progressivemedia.effects2;

import normal.util.Gauge;
import normal.util.Random;
import normal.util.Sprite;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.effects.ParticleEmitter;
import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.rflib.timing.VibrationHelper;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;

public final class StageSequencer {

    // Steps through stages 0-4; stage 5 means finished.
    // Each stage has: a duration, a shorter duration used after speedUp(),
    // and whether the drawn sprite gets the jitter offset.

    private static final float[]   stageDurations       = {2000f, 0, 0, 500f, 1000f, 0};
    /**
     * A threshold of 0 means speedUp() ends stages 0-3 on their next tick. Stage 4's threshold
     * equals its duration, so speedUp() leaves it unchanged.
     */
    private static final float[]   stageSpeedThresholds = {0, 0, 0, 0, 1000f, 0};
    private static final boolean[] stageHasOffset       = {false, false, true, true, true, true};

    private static int   stage;       // current stage index
    private static float stageTime;   // elapsed time within current stage
    private static int   stageY;      // computed display Y offset
    private static int   jitter;      // random horizontal jitter (-3..3)
    private static boolean speedUpRequested;   // use the shorter durations when true

    // Advances the sequence by one frame. Randomises jitter each call.
    // Stage 0: eases stageY from -110 to 0.
    // Stage 1: holds still.
    // Stage 2: stops the music and vibrates.
    // Stage 3: holds still again.
    // Stage 4: eases stageY from 0 back to -110.
    public static void tick() {
        if (isFinished()) return;
        stageTime += Gauge.getSpeed();
        jitter = Random.nextInt(-3, 4);
        switch (stage) {
            // The easing lengths match the stage durations, so stageY reaches its end value as
            // each stage ends.
            case 0: stageY = (int) Easing.ease(2, -110f, 0f,   stageTime, 2000f); break;
            case 1: stageY = 0; break;
            case 2: stageY = 0; SoundEffects.playChirp(); VibrationHelper.vibrate(80); break;
            case 3: stageY = 0; break;
            case 4: stageY = (int) Easing.ease(1, 0f,    -110f, stageTime, 1000f); break;
            default: break;
        }
        if (stageTime >= stageDurations[stage] || (speedUpRequested && stageTime >= stageSpeedThresholds[stage])) {
            // Time left over past the limit is dropped, not carried into the next stage.
            stageTime = 0;
            stage++;
            if (isFinished()) complete();
        }
    }

    // Draws sprite 0 at (x, y). With a non-negative offset, particle effect 12
    // is played at the same position first.
    private static void drawStage(int x, int y, int offset) {
        if (offset < 0) {
            Sprite.drawSprite(0, x, y);
        } else {
            ParticleEmitter.play(12, stageTime, x, y);
            Sprite.drawSprite(0, x, y);
        }
    }

    // Draws the current stage sprite at x = 240, with jitter on stages 2-5.
    public static void draw() {
        if (isFinished()) return;
        if (stageHasOffset[stage]) {
            // stageTime is never negative, so stages with the offset always play particle effect
            // 12.
            drawStage(jitter + 240, stageY, (int) stageTime);
        } else {
            drawStage(240, stageY, -1);
        }
    }

    public static boolean isFinished() {
        return stage == 5;
    }

    public static boolean isAdvanced() {
        return stage >= 2;
    }

    public static void reset() {
        stage = 0;
        stageTime = 0;
        speedUpRequested = false;
    }

    public static void speedUp() {
        speedUpRequested = true;
    }

    public static void skipToEnd() {
        stage = 5;
    }

    // Loads the sprite assets and restarts the sequence.
    public static void begin() {
        SpriteStore.loadRange(0, 1);
        SpriteStore.ensureLoaded(99);
        reset();
    }

    // Releases the sprite assets and marks the sequence finished.
    public static void complete() {
        SpriteStore.releaseRange(0, 1);
        SpriteStore.releaseTexture(99);
        stage = 5;
    }
}
