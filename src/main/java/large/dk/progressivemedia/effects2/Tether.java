package large.dk.progressivemedia.effects2;

import large.engine.MathUtil;
import large.engine.Sprite;
import large.dk.progressivemedia.game.OverlayPainter;
import large.dk.progressivemedia.game.Interactions;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.texture.SpriteSheet;
import large.dk.progressivemedia.scene.Camera;

/**
 * Tether — links between pairs of sprites: drawing, setup, a
 * point-to-point distance constraint and detaching.
 */
public final class Tether
{
    public static int   count;
    public static int[] startIndex;
    public static int[] endIndex;
    public static int[] kind;
    public static int[] strength;          // 16.16 fixed point
    public static int[] extra;
    public static boolean[] isFixed;
    public static boolean[] enabled;

    private static int[] scale;           // strength squared (fixed-point)
    private static float nearLimit;        // length of sprite 177
    private static float farLimit;         // length of sprite 251

    /**
     * Draw every enabled link from index 16 on whose flag isFixed is set,
     * unless both ends lie beyond the same screen edge.  The link sprite is
     * stretched to the screen distance between the ends.
     */
    public static void applyForces()
    {
        // Links 0 to 15 are never drawn here, even when enabled and fixed.
        for (int i = 16; i < count; i++)
        {
            if (!enabled[i] || !isFixed[i])
                continue;

            // Cull — skip if both endpoints are off-screen (left, right, top, or bottom)
            float _x1 = large.dk.progressivemedia.scene.Camera.worldToScreenXExact(
                EntityState.posX[startIndex[i]], EntityState.posY[startIndex[i]]);
            float _y1 = large.dk.progressivemedia.scene.Camera.worldToScreenYExact(
                EntityState.posX[startIndex[i]], EntityState.posY[startIndex[i]]);
            float _x2 = large.dk.progressivemedia.scene.Camera.worldToScreenXExact(
                EntityState.posX[endIndex[i]], EntityState.posY[endIndex[i]]);
            float _y2 = large.dk.progressivemedia.scene.Camera.worldToScreenYExact(
                EntityState.posX[endIndex[i]], EntityState.posY[endIndex[i]]);
            // 800 and 480 are the screen bounds used for culling. A link is drawn when its ends
            // lie beyond different edges, even if both are off screen.
            if ((_x1 < 0 && _x2 < 0) || (_x1 > 800 && _x2 > 800)
             || (_y1 < 0 && _y2 < 0) || (_y1 > 480 && _y2 > 480))
                continue;

            // Screen distance between endpoints (pixels)
            float _dx = _x1 - _x2, _dy = _y1 - _y2;
            float _dist = MathUtil.sqrt(_dx * _dx + _dy * _dy);
            // The link sprite is stretched by screen distance over sprite length. A sprite length
            // of 50 and a distance of 100 draw it at twice its length.
            float _ang  = MathUtil.atan2Turns(_y2 - _y1, _x2 - _x1) - 0.25f;

            // Strength threshold: 200.0 in 16.16 = 13107200
            if (strength[i] < 200 * 0x10000)
                Sprite.draw(177, _x1, _y1, false, _ang, 1.0f, Camera.scale, _dist / nearLimit);
            else
                Sprite.draw(251, _x1, _y1, false, _ang, 1.0f, Camera.scale, _dist / farLimit);

            // Endpoints of kind 3 get no node sprite
            if (EntityState.kinds[startIndex[i]] != 3)
                Sprite.draw(250, _x1, _y1, false, EntityState.interpolation[startIndex[i]], 1.0f, Camera.scale);
            if (EntityState.kinds[endIndex[i]] != 3)
                Sprite.draw(250, _x2, _y2, false, EntityState.interpolation[endIndex[i]], 1.0f, Camera.scale);
        }
    }

    /**
     * Init tether storage arrays.
     */
    public static void init(int tetherCount)
    {
        // setLink ids, and every index used by detach and applyForces, must be below tetherCount.
        count       = tetherCount;
        startIndex  = new int[tetherCount];
        endIndex    = new int[tetherCount];
        kind        = new int[tetherCount];
        strength    = new int[tetherCount];
        scale       = new int[tetherCount];
        extra       = new int[tetherCount];
        enabled     = new boolean[tetherCount];
        isFixed     = new boolean[tetherCount];

        // Sprite lengths used to stretch the link sprites
        nearLimit = SpriteSheet.getHeight(177) - SpriteSheet.getPivotY(177) * 2.0f;
        farLimit = SpriteSheet.getHeight(251) - SpriteSheet.getPivotY(251) * 2.0f;
    }

    /**
     * Set tether connection data.
     */
    public static void setLink(int id, int startIdx, int endIdx, int type,
                                int str, int extraVal, boolean fixed, boolean ench)
    {
        startIndex[id]  = startIdx;
        endIndex[id]    = endIdx;
        kind[id]        = type;
        strength[id]    = str;
        // Pre-compute squared strength
        scale[id]       = Label.fixedMultiply(str, str);
        extra[id]       = extraVal;
        enabled[id]     = ench;
        isFixed[id]     = fixed;
    }

    /**
     * Pull or push two sprites toward the given rest length.
     */
    public static void resolve(int sprtIndex1, int sprtIndex2, int restLength, int strength, int kind, boolean ench)
    {
        // The difference points from sprite 1 to sprite 2, so a positive correction pulls sprite 1
        // toward sprite 2 and sprite 2 back toward sprite 1.
        int _diff0 = EntityState.posX[sprtIndex2] - EntityState.posX[sprtIndex1];
        int _diff1 = EntityState.posY[sprtIndex2] - EntityState.posY[sprtIndex1];

        int _len = Label.fixedLength(_diff0, _diff1);

        // kind 3 (upper limit): only apply if compressed (dist <= restLength)
        if (kind == 3 && _len > restLength)
            return;
        // kind 4 (lower limit): only apply if stretched (dist >= restLength)
        if (kind == 4 && _len < restLength)
            return;

        // correction divides by the length, so a near-zero separation is skipped rather than
        // producing a huge push.
        if (_len < 70000)
            return;

        // Worked case at full strength: length 10, rest length 8 and both scales 0.5 give a
        // correction of 2 / (10 × 1) = 0.2. Each sprite moves 0.1 of the difference, which is 1
        // unit, and the new length is 8.
        int _scaleA = EntityState.scales[sprtIndex1];
        int _scaleB = EntityState.scales[sprtIndex2];

        // Deviation from the rest length relative to length times the combined scales
        int correction = Label.fixedDivide(_len - restLength,
            Label.fixedMultiply(_len, _scaleA + _scaleB));

        // Full strength counts as exactly 1.0; weaker links scale the correction
        if (strength >= 65535)
            strength = 65536;
        else
            correction = OverlayPainter.scaleInt(correction);

        // Correction vector
        int tx = Label.fixedMultiply(strength, Label.fixedMultiply(_diff0, correction));
        int ty = Label.fixedMultiply(strength, Label.fixedMultiply(_diff1, correction));

        // Move the first sprite unless the second is of kind 1 (kind 2 always moves)
        if (EntityState.alive[sprtIndex1] && (EntityState.kinds[sprtIndex2] != 1 || kind == 2))
        {
            EntityState.posX[sprtIndex1] += Label.fixedMultiply(tx, _scaleA);
            EntityState.posY[sprtIndex1] += Label.fixedMultiply(ty, _scaleA);
        }
        // Move the second sprite unless the first is of kind 1 (kind 2 always moves)
        if (EntityState.alive[sprtIndex2] && (EntityState.kinds[sprtIndex1] != 1 || kind == 2))
        {
            EntityState.posX[sprtIndex2] -= Label.fixedMultiply(tx, _scaleB);
            EntityState.posY[sprtIndex2] -= Label.fixedMultiply(ty, _scaleB);
        }

        // Notify the interaction handler
        if (ench)
            Interactions.resolveCollision(sprtIndex1, sprtIndex2);
    }

    /**
     * Disable all tethers connected to the given child index.
     */
    public static void detach(int sprtIndex)
    {
        for (int i = 0; i < count; i++)
        {
            if (!enabled[i])
                continue;

            if (startIndex[i] == sprtIndex || endIndex[i] == sprtIndex)
            {
                enabled[i] = false;

                // A link touching the end sprite of link 28 releases the spinner lock
                if (endIndex[28] == startIndex[i] || endIndex[28] == endIndex[i])
                {
                    Spinner.releaseLock();
                }
            }
        }
    }
}
