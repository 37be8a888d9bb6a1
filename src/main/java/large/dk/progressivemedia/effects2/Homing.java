package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.effects2.Config;
import large.engine.MathUtil;

/**
 * Homing — turns the player's direction toward the nearest homing object
 * within its range, and restores the saved deltas once none is in range.
 */
public final class Homing
{
    private static int[] ids;
    private static int[] radiiSquared;
    private static int[] distances;
    private static float time;

    private static int nearest = -1;
    /**
     * The loop below declares locals named dx and dy that hide these fields. The fields change
     * only when a target is in range.
     */
    private static int dx = -1, dy = -1, savedDeltaX = -1, savedDeltaY = -1;

    public static int getDy() { return dy; }

    // Picks the nearest object in range, sets a 0.61 unit direction toward it
    // (16.16 fixed point) and the matching spinner direction.
    public static void update(float dt)
    {
        if (ids == null || ids.length <= 0) return;
        time += dt;

        // Working in whole units keeps the squared distances within int range up to about 46340
        // units apart.
        int px = EntityState.posX[0] >> 16;
        int py = EntityState.posY[0] >> 16;
        int bestDist = Integer.MAX_VALUE;
        boolean hadTarget = nearest != -1;

        for (int i = 0; i < ids.length; i++)
        {
            int id = ids[i];
            int dx = (EntityState.posX[id] >> 16) - px;
            int dy = (EntityState.posY[id] >> 16) - py;
            int d = dx * dx + dy * dy;
            // The range test is inclusive. On equal distances the earlier entry wins.
            if (d <= radiiSquared[i] && d < bestDist)
            {
                nearest = id;
                bestDist = d;
            }
        }

        // nearest carries over between calls, but it is only trusted when a target was found in
        // this call.
        if (bestDist != Integer.MAX_VALUE)
        {
            int tx = (EntityState.posX[nearest] >> 16) - px;
            int ty = (EntityState.posY[nearest] >> 16) - py;

            float invLen = 1f / MathUtil.sqrt(tx * tx + ty * ty);
            // The result is a 0.61-long direction. In 16.16 fixed point that is 0.61 × 65536,
            // which truncates to 39976.
            float nx = tx * invLen * 0.61f;
            float ny = ty * invLen * 0.61f;

            // This is saved when a target is first taken, so the restore uses the deltas from the
            // last tick before homing unless a retarget has set new ones.
            if (!hadTarget)
            {
                savedDeltaX = Config.lastDeltaX;
                savedDeltaY = Config.lastDeltaY;
            }
            dx = (int)(nx * 65536.0f);
            dy = (int)(ny * 65536.0f);

            // Directions: 0 for +y, 1 for -y, 2 for +x, 3 for -x. When |nx| equals |ny| the
            // vertical direction is chosen.
            if (Math.abs(nx) > Math.abs(ny)) {
                if (nx < 0) Spinner.direction = 3;
                else Spinner.direction = 2;
            } else {
                if(ny<0) Spinner.direction=1;
                else Spinner.direction=0;
            }
            Spinner.turnRate = Spinner.turnOrder[Spinner.direction];

            // Links 12 to 15 follow the cell sizes of the chosen direction
            if (Tether.extra != null && Tether.extra.length >= 16)
            {
                for (int i = 0; i < 4; i++) {
                    // The multiplication runs before the division, so a cell size of 4 gives
                    // 10000, and sizes above 85899 overflow.
                    Tether.extra[i + 12] = Spinner.cellSizes[Spinner.direction][i]
                        * 25000 / 10;
                }
            }
        }

        // The saved deltas are restored once, on the first tick with no target in range.
        if (bestDist==Integer.MAX_VALUE && nearest!=-1)
        {
            nearest=-1;
            Config.setCameraOffset(savedDeltaX, savedDeltaY);
        }
    }
    /**
     * Init homing arrays.
     */
    public static void init(int count)
    {
        ids = new int[count];
        radiiSquared = new int[count];
        distances = new int[count];
        nearest = -1;
    }

    /**
     * Set homing parameters: the object and the range added to its radius.
     */
    public static void set(int index, int objIdx, int inverseFlag)
    {
        ids[index] = objIdx;
        // The range is added as whole units to a 16.16 radius. A radius of 131072 (2 units) with a
        // range of 3 gives 5 units, so radiiSquared is 25.
        distances[index] = (inverseFlag << 16) + EntityState.radius[objIdx];
        int sum = (EntityState.radius[objIdx] >> 16) + inverseFlag;
        radiiSquared[index] = sum * sum;
    }

    /**
     * While a homing target is active, store the given deltas for restoring
     * later and return true; otherwise return false.
     */
    public static boolean lockTarget(int sx, int sy)
    {
        if (nearest == -1) return false;
        savedDeltaX = sx;
        savedDeltaY = sy;
        return true;
    }

    public static int getDx() { return dx; }

    /**
     * Draw all homing objects at their world positions.
     */
    public static void draw()
    {
        if (ids == null || ids.length <= 0) return;

        for (int i = 0; i < ids.length; i++)
        {
            int id = ids[i];
            float screenX = large.dk.progressivemedia.scene.Camera.worldToScreenXExact(EntityState.posX[id], EntityState.posY[id]);
            float screenY = large.dk.progressivemedia.scene.Camera.worldToScreenYExact(EntityState.posX[id], EntityState.posY[id]);
            // The effect is scaled by the on-screen diameter over 100.
            float d = large.dk.progressivemedia.scene.Camera.scaleLength(distances[i] * 2) / 100f;
            large.dk.progressivemedia.effects.Emitter.playScaled(7, time, screenX, screenY, large.dk.progressivemedia.scene.Camera.getAngle(), d, large.dk.progressivemedia.scene.Camera.scale);
        }
    }

    public static boolean hasTarget()
    {
        return nearest != -1;
    }
}
