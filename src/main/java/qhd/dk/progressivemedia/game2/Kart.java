/*
 * Keeps a kart's state in static fields and moves and draws it each frame from bodies 0 to 8 of
 * BodyState. setPosition lays those bodies out around a centre body 0. update applies boost motion
 * to body 0, lets its sideways motion spin the drawn angle, eases that angle back to the
 * direction's base angle and drops a target that has moved too far away. render reads the spacing
 * between the centre and the edge bodies to stretch four body sprites, then draws a shadow or a
 * held-target marker and two wheels.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.effect.ParticleSystem;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.dk.progressivemedia.tween.Easing;
import qhd.game.Renderer;
import qhd.game.Tint;

public final class Kart {
    /**
     * Spacing used by setPosition between the centre body and the four edge bodies; the corner
     * bodies sit at half of it on each axis.
     */
    public static int offset;
    /**
     * Spin rate added to angle each update. It grows with body 0's horizontal motion while
     * grounded and is scaled to about 88% every update.
     */
    public static int heading;
    /**
     * In state 0, phase 1 plays the particle burst, shrink and fade in render, and phase 2 hides
     * the kart; update eases the angle only while state is above 0.
     */
    public static int state;
    public static int phase;
    public static float deathTime;
    public static int look;
    public static int direction;
    /**
     * Drawn rotation in 16.16 degrees, kept from 0 up to but not including 360 at the end of each
     * update.
     */
    private static int angle;
    private static float fadeLeft;
    public static int turnDir = 1;
    /**
     * Remaining boost as a 16.16 amount; update spends at most 65536 of it per call.
     */
    public static int boostTime = 0;
    public static float hurtCooldown = 0f;
    public static int footBody = 2;
    public static int lastTarget = -1;
    public static int targetIndex = -1;
    private static int[] cooldowns = new int[2];

    private static int[] shadowFrames = {
        42, 43, 44, 45, 46, 47, 48, 49, 73, 72
    };

    private static int[] wheelFramesLeft = {
        55, 57, 56, 53, 58, 50, 54, 51, 70, 69
    };

    private static int[] wheelFramesRight = {
        64, 67, 65, 62, 66, 59, 63, 60, 68, 71
    };

    /**
     * Per direction, the edge body on the side opposite the boost motion: direction 0 moves
     * towards negative y and picks body 2, which setPosition puts at y + offset.
     */
    public static int[] footBodies = {
        2, 1, 4, 3
    };

    private static int[] dirDeltaX = {
        0, 0, -550000, 550000
    };

    private static int[] dirDeltaY = {
        -550000, 550000, 0, 0
    };

    public static int[] dirX = {
        1, -1, 0, 0
    };

    public static int[] dirY = {
        0, 0, -1, 1
    };

    /**
     * Base angle in degrees per direction, which the settling step in update eases back towards.
     */
    private static int[] angleTable = {
        0, 180, 270, 90
    };

    private static float fadeDuration = 700f;

    public static int[][] speedTable = {
        {10, 8, 10, 10},
        {8, 10, 10, 10},
        {10, 10, 10, 8},
        {10, 10, 8, 10}
    };

    public static void showHud() {
        TextureManager.loadRange(41, 33);
    }

    /**
     * fadeLeft and deathTime only advance in state 0. fadeLeft is clamped at 0 and never goes negative.
     */
    public static void update(float dt) {
        if (state == 0) {
            fadeLeft = qhd.game.MathUtil.max(0f, fadeLeft - dt);
            deathTime += dt;
        }
        // Drop the target once it is more than 35 units away (16.16 fixed point)
        if (targetIndex != -1
                && (BodyState.posX[targetIndex]
                    - BodyState.radius[targetIndex]
                    > BodyState.posX[0]
                        + 35 * 65536
                || BodyState.posX[targetIndex]
                    + BodyState.radius[targetIndex]
                    < BodyState.posX[0]
                        - 35 * 65536
                || BodyState.posY[targetIndex]
                    - BodyState.radius[targetIndex]
                    > BodyState.posY[0]
                        + 35 * 65536
                || BodyState.posY[targetIndex]
                    + BodyState.radius[targetIndex]
                    < BodyState.posY[0]
                        - 35 * 65536)) {
            // Reached when the target's box, its centre plus or minus its radius, lies wholly past
            // 35 units from body 0 on any one side; lastTarget is left as it was.
            targetIndex = -1;
        }
        if (boostTime > 0) {
            // Capping each call at 65536 spreads the boost over calls: with boostTime 98304, the
            // first call moves by the full dirDelta, the second by half of it, and then boost
            // ends.
            int step = qhd.game.MathUtil.min(65536, boostTime);
            BodyState.posX[0] +=
                qhd.dk.progressivemedia.game.GameMath.scaleByTime(
                    qhd.dk.progressivemedia.rflib.util.FixedMath.multiply(
                        dirDeltaX[direction], step));
            BodyState.posY[0] +=
                qhd.dk.progressivemedia.game.GameMath.scaleByTime(
                    qhd.dk.progressivemedia.rflib.util.FixedMath.multiply(
                        dirDeltaY[direction], step));
            boostTime -= step;
        }
        // While grounded, heading picks up body 0's horizontal motion since the last
        // step.
        if (LevelLoader.grounded) {
            heading += BodyState.posX[0]
                - BodyState.prevX[0];
        }
        // 57671/65536 is about 0.88, so without new motion the spin loses about 12% per update and
        // winds down.
        heading = qhd.dk.progressivemedia.rflib.util.FixedMath.multiply(
            heading, 57671);
        angle += qhd.dk.progressivemedia.game.GameMath.scaleByTime(heading);
        // Once the spin has settled, ease the angle back towards the direction's base angle
        if (qhd.dk.progressivemedia.game.GameMath.isWithin(heading, 9830)
                && state > 0) {
            // target is a percentage in 16.16. Each settling update keeps 95% of the offset from
            // the base angle on the ground and 90% in the air, so an offset of 40 degrees becomes
            // 38 or 36.
            int target = 95 * 65536;
            if (!LevelLoader.grounded) {
                target = 90 * 65536;
            }
            // Turns the absolute angle into an offset from the base angle; the scaling below
            // shrinks that offset and the addition after it restores the base.
            angle -= angleTable[direction] * 65536;
            // Offsets above 180° or below -180° are moved to the other side, so scaling shrinks
            // them towards the base the short way round.
            if (angle > 180 * 65536) {
                angle -= 360 * 65536;
            } else if (angle < -180 * 65536) {
                angle += 360 * 65536;
            }
            angle = qhd.dk.progressivemedia.rflib.util.FixedMath.divide(
                qhd.dk.progressivemedia.rflib.util.FixedMath.multiply(
                    target, angle), 100 * 65536);
            angle += angleTable[direction] * 65536;
            // Clearing heading keeps the isWithin check true, so settling repeats every update
            // until new motion spins the kart again.
            heading = 0;
        }
        // Brings the angle back into 0..360 degrees; for example, -10 degrees becomes 350.
        while (angle >= 360 * 65536) {
            angle -= 360 * 65536;
        }
        while (angle < 0) {
            angle += 360 * 65536;
        }
        for (int j = 0; j < 2; j++) {
            if (cooldowns[j] > 0) {
                // The cast drops the fraction of dt, so a dt of 16.7 takes off 16; a count at zero
                // or below is treated as expired.
                cooldowns[j] -= (int) dt;
                continue;
            }
            // An expired counter restarts only on an update where the random byte modulo 150
            // equals its own index.
            if (qhd.dk.progressivemedia.rflib.util.SeedRandom.nextByte() % 150 == j) {
                cooldowns[j] = 150;
            }
        }
    }

    /**
     * Places body 0 at (x, y), bodies 1 and 2 at y - offset and y + offset, bodies 3 and 4 at x -
     * offset and x + offset, and bodies 5 to 8 at the corners at half offset, halved as an integer
     * so an offset of 5 gives 2.
     */
    public static void setPosition(int x, int y) {
        int r = offset;
        BodyState.posX[0] = x;
        BodyState.posY[0] = y;
        BodyState.posX[1] = x;
        BodyState.posY[1] = y - r;
        BodyState.posX[2] = x;
        BodyState.posY[2] = y + r;
        BodyState.posX[3] = x - r;
        BodyState.posY[3] = y;
        BodyState.posX[4] = x + r;
        BodyState.posY[4] = y;
        BodyState.posX[5] = x - r / 2;
        BodyState.posY[5] = y - r / 2;
        BodyState.posX[6] = r / 2 + x;
        BodyState.posY[6] = y - r / 2;
        BodyState.posX[7] = x - r / 2;
        BodyState.posY[7] = r / 2 + y;
        BodyState.posX[8] = r / 2 + x;
        BodyState.posY[8] = r / 2 + y;
        // Copying positions into prev leaves no motion from the jump, so update adds nothing to
        // heading for body 0's move.
        for (int i = 0; i < 9; i++) {
            BodyState.prevX[i] =
                BodyState.posX[i];
            BodyState.prevY[i] =
                BodyState.posY[i];
        }
    }

    public static void hideHud() {
        TextureManager.unloadRange(41, 33);
    }

    /**
     * A full fade and direction 0, so footBody starts as footBodies[0], which is 2.
     */
    public static void reset() {
        look = 0;
        state = 3;
        heading = 0;
        lastTarget = -1;
        targetIndex = -1;
        fadeLeft = fadeDuration;
        qhd.dk.progressivemedia.game.GameScreen.deathTimer = 140;
        deathTime = 10000f;
        phase = 0;
        direction = 0;
        footBody = footBodies[direction];
    }

    /**
     * Lets go of the body held in slot 28. The slot is switched off, the body's flags get back the
     * value saved in lastTarget, and the body becomes targetIndex so that update drops it once it
     * is far enough away.
     */
    public static void releaseTarget() {
        Bodies.active[28] = false;
        Bodies.alive[28] = false;
        // Runs before targetIdB[28] and lastTarget are reset, because it reads both.
        BodyState.flags[
            Bodies.targetIdB[28]] = lastTarget;
        lastTarget = -1;
        targetIndex = Bodies.targetIdB[28];
        Bodies.targetIdB[28] = -1;
    }

    public static void render() {
        // Nothing is drawn here and the tint is left alone, since only phase 1 sets it.
        if (state == 0 && phase == 2) {
            return;
        }
        int spriteSet = !LevelLoader.useLargeOffset ? 0 : 1;
        float cx = Camera.worldToScreenXf(
            BodyState.posX[0],
            BodyState.posY[0]);
        float cy = Camera.worldToScreenYf(
            BodyState.posX[0],
            BodyState.posY[0]);
        // Each gap is the distance in units from the centre to one edge body plus radius[1], which
        // all four gaps use; squeezing the kart shortens the gaps and so the body sprites.
        float frontGap = (BodyState.posY[0]
            - BodyState.posY[1]
            + BodyState.radius[1]) / 65536f;
        float rightGap = (BodyState.posX[4]
            - BodyState.posX[0]
            + BodyState.radius[1]) / 65536f;
        float backGap = (BodyState.posY[2]
            - BodyState.posY[0]
            + BodyState.radius[1]) / 65536f;
        float leftGap = (BodyState.posX[0]
            - BodyState.posX[3]
            + BodyState.radius[1]) / 65536f;
        float scale = 1f;
        if (state == 0 && phase == 1) {
            // The second burst starts 700 after the first, because max holds its time at 0 until
            // then; meanwhile the kart shrinks from full size to half over 2000.
            ParticleSystem.drawPreset(18, deathTime,
                cx, cy, 0f, 1.5f, 1.5f);
            ParticleSystem.drawPreset(18,
                qhd.game.MathUtil.max(0f, deathTime - 700f), cx, cy, 0f, 1.5f, 1.5f);
            scale = Easing.interpolate(4,
                1f, 0.5f, deathTime, 2000f);
        }
        float zoom = scale * (Camera.zoom * Camera.maxZoom);
        float ang = Camera.getAngle();
        if (state == 0 && phase == 1) {
            // Darkens towards 0.2 as fadeLeft runs out. For example, 350 of 700 gives 0.6. The
            // tint is reset to white at the end.
            float value = 0.2f + 0.8f * fadeLeft / fadeDuration;
            Tint.setTint(value, value, value);
        }
        float frontSize = frontGap * zoom;
        float rightSize = rightGap * zoom;
        float backSize = backGap * zoom;
        float leftSize = leftGap * zoom;
        if (spriteSet == 0) {
            // Each quadrant sprite is drawn at the kart centre and stretched by its own pair of
            // gaps, so a gap of 33 at zoom 1 gives scale 1: 255 uses left and front, 256 right and
            // front, 253 left and back, 254 right and back.
            float sf = frontSize / 33f;
            float sh = backSize / 33f;
            float sd = leftSize / 33f;
            float sz = rightSize / 33f;
            Renderer.drawSprite(255, cx, cy, false, ang,
                1f, sd, sf);
            Renderer.drawSprite(256, cx, cy, false, ang,
                1f, sz, sf);
            Renderer.drawSprite(253, cx, cy, false, ang,
                1f, sd, sh);
            Renderer.drawSprite(254, cx, cy, false, ang,
                1f, sz, sh);
        } else {
            float sf = frontSize / 33f;
            float sh = backSize / 33f;
            float sd = leftSize / 33f;
            float sz = rightSize / 33f;
            Renderer.drawSprite(259, cx, cy, false, ang,
                1f, sd, sf);
            Renderer.drawSprite(260, cx, cy, false, ang,
                1f, sz, sf);
            Renderer.drawSprite(257, cx, cy, false, ang,
                1f, sd, sh);
            Renderer.drawSprite(258, cx, cy, false, ang,
                1f, sz, sh);
        }
        // The frame tables have 10 entries, with 8 and 9 reserved for the squeezed and state-0
        // looks, so look must stay within 0..9.
        int frame = look;
        if (state == 0) {
            frame = 9;
        } else if (leftGap + rightGap < 24f || frontGap + backGap < 24f) {
            frame = 8;
        }
        // 23592960 is 360 degrees in 16.16 fixed point
        float rotation = angle / 23592960f + ang;
        if (lastTarget >= 0) {
            int targetBody = Bodies.targetIdB[28];
            Renderer.drawSprite(41,
                Camera.worldToScreenXf(
                    BodyState.posX[targetBody],
                    BodyState.posY[targetBody]),
                Camera.worldToScreenYf(
                    BodyState.posX[targetBody],
                    BodyState.posY[targetBody]),
                false, ang, 1f, Camera.zoom);
        } else {
            // The shadow grows from 0.1 to 0.7 as the smaller of width and height rises towards
            // 30. It sits 6 zoomed units out, a quarter turn from the kart's rotation.
            float s = Easing.interpolate(4, 0.1f, 0.7f,
                qhd.game.MathUtil.min(leftGap + rightGap, frontGap + backGap), 30f);
            float ax = 0.25f + rotation;
            int x = (int) (6f * zoom);
            float tx = x * qhd.game.MathUtil.cosTurns(ax) + cx;
            float ty = cy + qhd.game.MathUtil.sinTurns(ax) * x;
            Renderer.drawSprite(shadowFrames[frame],
                tx, ty, false, rotation, 1f, Camera.zoom * s);
        }
        // The wheels sit on a circle round the centre, 20 or 15 zoomed units out depending on the
        // sprite set, at 0.33 and 0.17 turns behind the rotation.
        int wheelBase = spriteSet == 0 ? (int) (zoom * 20f) : (int) (zoom * 15f);
        float wa = rotation - 0.33f;
        float lx = wheelBase * qhd.game.MathUtil.cosTurns(wa) + cx;
        float ly = qhd.game.MathUtil.sinTurns(wa) * wheelBase + cy;
        wa = rotation - 0.17f;
        float rx = cx + wheelBase * qhd.game.MathUtil.cosTurns(wa);
        float ry = cy + wheelBase * qhd.game.MathUtil.sinTurns(wa);
        Renderer.drawSprite(wheelFramesLeft[frame], lx, ly,
            false, rotation, 1f, Camera.zoom);
        Renderer.drawSprite(wheelFramesRight[frame], rx, ry,
            false, rotation, 1f, Camera.zoom);
        // Restores white so later draws are not left darkened by the fade tint.
        Tint.setTint(1f, 1f, 1f);
    }

    public static boolean isBoosting() {
        return boostTime > 0;
    }
}
