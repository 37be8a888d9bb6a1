package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.game.GameScene;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.effects.ParticleEmitter;
import normal.dk.progressivemedia.world.Camera;
import normal.dk.progressivemedia.rflib.texture.SpriteStore;
import normal.dk.progressivemedia.rflib.util.FixedMath;
import normal.dk.progressivemedia.rflib.util.LcgRandom;
import normal.util.ColorSetter;
import normal.util.MathUtil;
import normal.util.Sprite;

/**
 * Player state: the nine body points around the player, spin, queued movement,
 * lives and the death sequence, plus drawing of the player sprites.
 */
public final class Walker {
    public static int speedLevel = 1;
    public static int spinSpeed; // Spin speed (16.16 fixed point)
    public static int moveSteps = 0; // Remaining queued movement (16.16 fixed point)
    public static float moveFraction = 0;
    public static int lastDirection = 2;
    public static int targetId = -1; // -1 = none
    public static int hoverId = -1; // Body slot kept until it leaves range (-1 = none)
    private static int[] idleFrames = {42, 43, 44, 45, 46, 47, 48, 49, 73, 72}; // Centre sprite IDs per frame index
    public static int[] turnOrder = {2, 1, 4, 3};
    public static int phase; // Death sequence phase
    private static float fadeLevel; // Fade level during the death sequence, counts down from fadeMax
    public static int tileSize; // Distance of the outer body points from the centre
    private static int orbitPhase; // Spin angle in 16.16 fixed-point degrees
    public static float elapsedTime; // Death sequence timer in milliseconds
    public static int frameIndex; // Index into the sprite frame tables
    public static int dirIndex; // Index into the direction tables
    private static int[] offsetX = {0, 0, -550000, 550000}; // Per-direction X movement
    private static int[] offsetY = {-550000, 550000, 0, 0}; // Per-direction Y movement
    public static int[] stepX = {1, -1, 0, 0};
    public static int[] stepY = {0, 0, -1, 1};
    private static int[] headings = {0, 180, 270, 90}; // Heading in degrees per direction index
    public static int lives; // Remaining lives (0 = dead)
    private static int[] leftFrames = {55, 57, 56, 53, 58, 50, 54, 51, 70, 69};
    private static int[] rightFrames = {64, 67, 65, 62, 66, 59, 63, 60, 68, 71};
    private static int[] cooldowns = new int[2]; // Countdown timers, restarted at random
    private static float fadeMax = 700;
    public static int[][] hitBoxes = {
            {10, 8, 10, 10},
            {8, 10, 10, 10},
            {10, 10, 10, 8},
            {10, 10, 8, 10}
    };

    /** Loads the player sprites. */
    public static void startLoop() {
        // Loads ids 41..73, covering the target sprite and every id in the idle, left and right
        // frame tables.
        SpriteStore.loadRange(41, 33);
    }

    /** Advances queued movement, damps the spin and snaps it to the heading once it slows down. */
    public static void updateMotion(float elapsed) {
        // Only while dead do the dim level and the death timer advance.
        if (lives == 0) {
            fadeLevel = MathUtil.max(0, fadeLevel - elapsed);
            elapsedTime += elapsed;
        }

        // Forget the hover target once it is more than 35 units (16.16) away
        if (hoverId != -1) {
            // Box tests per axis: the body is dropped once its edge is more than 35 units past
            // body 0 on any single axis.
            if (Bodies.xs[hoverId] - Bodies.radii[hoverId] > Bodies.xs[0] + 2293760
                    || Bodies.xs[hoverId] + Bodies.radii[hoverId] < Bodies.xs[0] - 2293760
                    || Bodies.ys[hoverId] - Bodies.radii[hoverId] > Bodies.ys[0] + 2293760
                    || Bodies.ys[hoverId] + Bodies.radii[hoverId] < Bodies.ys[0] - 2293760)
                hoverId = -1;
        }

        if (moveSteps > 0) {
            // At most 1.0 of queued movement is used per call, whatever the elapsed time. For
            // example, 1.5 queued moves a full 550000 step, then a half step on the next call.
            int fp = MathUtil.min(65536, moveSteps);
            Bodies.xs[0] += SceneDraw.toScaledInt(FixedMath.multiply(offsetX[dirIndex], fp));
            Bodies.ys[0] += SceneDraw.toScaledInt(FixedMath.multiply(offsetY[dirIndex], fp));
            moveSteps -= fp;
        }

        // While LevelLoader.inContact is set, the horizontal movement of body 0 since the last frame
        // adds to the spin.
        if (LevelLoader.inContact)
            spinSpeed += Bodies.xs[0] - Bodies.previousXs[0];
        // Damps the spin to 57671/65536 (about 0.88) per call, not per millisecond.
        spinSpeed = FixedMath.multiply(spinSpeed, 57671);
        orbitPhase += SceneDraw.toScaledInt(spinSpeed);

        // Once the spin is slower than 9830 (about 0.15) and the player is alive, the angle is
        // pulled toward the heading. Because spinSpeed is then zeroed, this repeats every call
        // until it converges.
        if (SceneDraw.isWithin(spinSpeed, 9830) && lives > 0) {
            // 95 or 90 percent in 16.16 fixed point
            int keepPercent = 6225920;
            if (!LevelLoader.inContact)
                keepPercent = 5898240;
            orbitPhase -= headings[dirIndex] * 65536;

            // Wrap to -180..180 degrees
            if (orbitPhase > 11796480)
                orbitPhase -= 23592960;
            else if (orbitPhase < -11796480)
                orbitPhase += 23592960;
            orbitPhase = FixedMath.divide(FixedMath.multiply(keepPercent, orbitPhase), 6553600);
            orbitPhase += headings[dirIndex] * 65536;
            spinSpeed = 0;
        }

        // Keep the angle within 0..360 degrees
        while (orbitPhase >= 23592960) orbitPhase -= 23592960;
        while (orbitPhase < 0) orbitPhase += 23592960;

        // Cooldowns drop by whole elapsed ms and may go below zero. A new one starts only when the
        // random byte modulo 150 equals the slot index.
        for (int i = 0; i < 2; i++) {
            if (cooldowns[i] > 0)
                cooldowns[i] -= (int) elapsed;
            else if (LcgRandom.nextByte() % 150 == i)
                cooldowns[i] = 150;
        }
    }

    /** Resets all walker state for a new game or level retry. */
    public static void reset() {
        frameIndex = 0;
        lives = 3;
        spinSpeed = 0;
        targetId = -1;
        hoverId = -1;
        // The death dim starts at full brightness.
        fadeLevel = fadeMax;
        GameScene.deathTimer = 140;
        elapsedTime = 10000;
        phase = 0;
        dirIndex = 0;
        lastDirection = turnOrder[dirIndex];
    }

    /** Detaches projectile 28, hands its body the current target id and keeps that body as hover target. */
    public static void clearTarget() {
        Projectiles.alive[28] = false;
        Projectiles.active[28] = false;
        // targetB[28] must be read before it is reset to -1.
        Bodies.flags[Projectiles.targetB[28]] = targetId;
        targetId = -1;
        hoverId = Projectiles.targetB[28];
        Projectiles.targetB[28] = -1;
    }

    /** Positions the player body points around the given world coordinates. */
    public static void placeAt(int x, int y) {
        // Body 0 is the centre, bodies 1..4 sit tileSize away up, down, left and right, and 5..8
        // sit half that on each axis on the diagonals. With tile 10, the diagonals are at (±5,
        // ±5).
        int tile = tileSize;
        Bodies.xs[0] = x;
        Bodies.ys[0] = y;
        Bodies.xs[1] = x;
        Bodies.ys[1] = y - tile;
        Bodies.xs[2] = x;
        Bodies.ys[2] = y + tile;
        Bodies.xs[3] = x - tile;
        Bodies.ys[3] = y;
        Bodies.xs[4] = x + tile;
        Bodies.ys[4] = y;
        Bodies.xs[5] = x - tile / 2;
        Bodies.ys[5] = y - tile / 2;
        Bodies.xs[6] = tile / 2 + x;
        Bodies.ys[6] = y - tile / 2;
        Bodies.xs[7] = x - tile / 2;
        Bodies.ys[7] = tile / 2 + y;
        Bodies.xs[8] = tile / 2 + x;
        Bodies.ys[8] = tile / 2 + y;
        // Previous positions equal the new ones, so the placement carries no implied velocity.
        for (int i = 0; i < 9; i++) {
            Bodies.previousXs[i] = Bodies.xs[i];
            Bodies.previousYs[i] = Bodies.ys[i];
        }
    }

    /** Releases the player sprites. */
    public static void stopLoop() {
        SpriteStore.releaseRange(41, 33);
    }

    /** Renders the player sprites and the death effect. */
    public static void render() {
        // Hidden only in death phase 2.
        if (lives != 0 || phase != 2) {
            int spriteSet = !LevelLoader.hasExtendedHeader ? 0 : 1;

            float screenX = Camera.toScreenXExact(Bodies.xs[0], Bodies.ys[0]);
            float screenY = Camera.toScreenYExact(Bodies.xs[0], Bodies.ys[0]);

            // Extents of the body measured from the centre to the outer points
            float playerUp = (Bodies.ys[0] - Bodies.ys[1] + Bodies.radii[1]) / 65536f;
            float playerRight = (Bodies.xs[4] - Bodies.xs[0] + Bodies.radii[1]) / 65536f;
            float playerDown = (Bodies.ys[2] - Bodies.ys[0] + Bodies.radii[1]) / 65536f;
            float playerLeft = (Bodies.xs[0] - Bodies.xs[3] + Bodies.radii[1]) / 65536f;
            float shrink = 1;
            // Death phase 1 plays two bursts 700 ms apart and shrinks the player to half size over
            // 2000 ms.
            if (lives == 0 && phase == 1) {
                ParticleEmitter.playScaled(18, elapsedTime, screenX, screenY, 0, 1.5f, 1.5f);
                ParticleEmitter.playScaled(18, MathUtil.max(0, elapsedTime - 700), screenX, screenY, 0, 1.5f, 1.5f);
                shrink = Easing.ease(4, 1f, 0.5f, elapsedTime, 2000);
            }
            float drawScale = shrink * (Camera.zoom * Camera.scale);
            float rotation = Camera.getRotation();

            // Dim the player while the death sequence runs
            if (lives == 0 && phase == 1) {
                // Brightness goes from 1.0 down to 0.2 as fadeLevel reaches 0; for example, 350 of
                // 700 gives 0.6.
                float brightness = 0.2f + 0.8f * fadeLevel / fadeMax;
                ColorSetter.setColor(brightness, brightness, brightness);
            }

            float up = playerUp * drawScale;
            float right = playerRight * drawScale;
            float down = playerDown * drawScale;
            float left = playerLeft * drawScale;

            // ======= Four quarter sprites, each stretched to its extent =======
            if (spriteSet == 0) {
                // An extent of 22 draws the quarter sprite at scale 1.
                float xUP = up / 22f;
                float xDOWN = down / 22f;
                float xLEFT = left / 22f;
                float xRIGHT = right / 22f;
                Sprite.drawSpriteFull(255, screenX, screenY, false, rotation, 1, xLEFT, xUP);
                Sprite.drawSpriteFull(256, screenX, screenY, false, rotation, 1, xRIGHT, xUP);
                Sprite.drawSpriteFull(253, screenX, screenY, false, rotation, 1, xLEFT, xDOWN);
                Sprite.drawSpriteFull(254, screenX, screenY, false, rotation, 1, xRIGHT, xDOWN);
            } else {
                float xUP = up / 22f;
                float xDOWN = down / 22f;
                float xLEFT = left / 22f;
                float xRIGHT = right / 22f;
                Sprite.drawSpriteFull(259, screenX, screenY, false, rotation, 1, xLEFT, xUP);
                Sprite.drawSpriteFull(260, screenX, screenY, false, rotation, 1, xRIGHT, xUP);
                Sprite.drawSpriteFull(257, screenX, screenY, false, rotation, 1, xLEFT, xDOWN);
                Sprite.drawSpriteFull(258, screenX, screenY, false, rotation, 1, xRIGHT, xDOWN);
            }

            // ======= Orbiting sprites =======
            int frame = Walker.frameIndex;
            // All frame tables have 10 entries, so frameIndex must stay within 0..7. Frame 9 is
            // the dead frame, and 8 is shown when the body is squashed below 24 in width or
            // height.
            if (lives == 0)
                frame = 9;
            else if (playerLeft + playerRight < 24 || playerUp + playerDown < 24) {
                frame = 8;
            }
            // Spin angle as a fraction of a full turn plus the camera rotation
            float rot = orbitPhase / 2.359296E07F + rotation;
            // While a target is held, the centre sprite is drawn on the targeted body instead of
            // orbiting.
            if (targetId >= 0) {
                final int targetBody = Projectiles.targetB[28];
                Sprite.drawSprite(41, Camera.toScreenXExact(Bodies.xs[targetBody], Bodies.ys[targetBody]),
                        Camera.toScreenYExact(Bodies.xs[targetBody], Bodies.ys[targetBody]), false, rotation, 1, Camera.zoom);
            } else {
                // Grows from 0.1 to 0.7 as the smaller of width and height goes from 0 to 30.
                float pop = Easing.ease(4, 0.1f, 0.7f,
                        MathUtil.min(playerLeft + playerRight, playerUp + playerDown), 30);
                float orbit = 0.25f + rot;
                int orbitRadius = (int) (6f * drawScale);
                float x = orbitRadius * MathUtil.cos(orbit) + screenX;
                float y = screenY + MathUtil.sin(orbit) * orbitRadius;
                Sprite.drawSprite(idleFrames[frame], x, y, false, rot, 1, Camera.zoom * pop);
            }

            int orbitRadius;
            if (spriteSet == 0) {
                orbitRadius = (int) (drawScale * 20f);
            } else {
                orbitRadius = (int) (drawScale * 15f);
            }
            float leftAngle = rot - 0.33f;
            float x = orbitRadius * MathUtil.cos(leftAngle) + screenX;
            float y = MathUtil.sin(leftAngle) * orbitRadius + screenY;

            float rightAngle = rot - 0.17f;
            float x2 = screenX + orbitRadius * MathUtil.cos(rightAngle);
            float y2 = screenY + orbitRadius * MathUtil.sin(rightAngle);
            Sprite.drawSprite(leftFrames[frame], x, y, false, rot, 1, Camera.zoom);
            Sprite.drawSprite(rightFrames[frame], x2, y2, false, rot, 1, Camera.zoom);
            // Restores full colour so later draws are not dimmed.
            ColorSetter.setColor(1f, 1f, 1f);
        }
    }

    public static boolean isMoving() {
        return moveSteps > 0;
    }
}
