/*
 * Holds per-slot links between pairs of BodyState bodies, draws them as stretched beams, and
 * provides a distance constraint that moves two bodies toward a rest separation. allocate sizes
 * the arrays and caches the beam texture heights, setBody fills one slot, drawContacts renders
 * slots 16 and up that are both active and alive, and deactivateTouching turns off every active
 * link attached to a body. moveBodies works on BodyState entries directly and is also called by
 * Obstacles for corner pushes.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.camera.Camera;
import qhd.dk.progressivemedia.game.GameMath;
import qhd.dk.progressivemedia.game.UnitCollision;
import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.dk.progressivemedia.rflib.texture.TextureManager;
import qhd.game.Renderer;

public final class Bodies
{
    /******************************************************
     * Public Members
     ******************************************************/
    public static int bodyCount;
    public static int[] targetIdA; /* Body A */
    public static int[] targetIdB; /* Body B */
    public static int[] radius;
    public static int[] hitPoints; /* Durability */
    private static int[] scratchSizes;
    public static int[] bodyType;  /* Type constant */
    public static boolean[] alive;
    public static boolean[] active;
    /**
     * Usable heights of beams 177 and 251, set by allocate. drawContacts divides the on-screen
     * link length by these to get the stretch factor, so allocate must run before drawing.
     */
    private static float radiusScaleA;
    private static float radiusScaleB;

    /******************************************************
     * Public Methods
     ******************************************************/
    public static void drawContacts()
    {
        int i;
        float posAX, posAY, posBX, posBY;
        float distance, angle;

        /* Only slots from 16 upwards are drawn */
        i = 16;
        while (i < bodyCount)
        {
            if (active[i] && alive[i])
            {
                posAX = Camera.worldToScreenXf(
					BodyState.posX[targetIdA[i]],
					BodyState.posY[targetIdA[i]]);
                posAY = Camera.worldToScreenYf(
					BodyState.posX[targetIdA[i]],
					BodyState.posY[targetIdA[i]]);
                posBX = Camera.worldToScreenXf(
					BodyState.posX[targetIdB[i]],
					BodyState.posY[targetIdB[i]]);
                posBY = Camera.worldToScreenYf(
					BodyState.posX[targetIdB[i]],
					BodyState.posY[targetIdB[i]]);

                // A link is skipped only when both ends lie past the same edge of the 960 by 540
                // area, so a link crossing the screen is still drawn even when both endpoints are
                // outside it.
                if (!(posAX < 0 && posBX < 0) &&
					!(posAX > 240 * 4 && posBX > 240 * 4) &&
					!(posAY < 0 && posBY < 0) &&
					!(posAY > 135 * 4 && posBY > 135 * 4))
                {
                    distance = qhd.game.MathUtil.sqrt(
						(posAX - posBX) * (posAX - posBX)
						+ (posAY - posBY) * (posAY - posBY));
                    angle = qhd.game.MathUtil.atan2Turns(
						posBY - posAY, posBX - posAX) - 0.25f;

                    // Links with hit points below 200.0 in 16.16 fixed point use beam 177, and
                    // stronger ones use beam 251, each stretched by its own cached height.
                    if (hitPoints[i] < 200 * 65536)
                    {
                        /* Stretch a beam texture between the two endpoints */
                        Renderer.drawSprite(177,
							posAX, posAY,
							false, angle,
							1.0f, Camera.zoom,
							distance / radiusScaleA);
                    }
                    else
                    {
                        Renderer.drawSprite(251,
							posAX, posAY,
							false, angle,
							1.0f, Camera.zoom,
							distance / radiusScaleB);
                    }

                    // End caps are drawn at each endpoint except on bodies of kind 3.
                    if (BodyState.kind[targetIdA[i]] != 3)
                    {
                        Renderer.drawSprite(250,
							posAX, posAY,
							false,
							BodyState.spin[targetIdA[i]], 1.0f,
							Camera.zoom);
                    }

                    if (BodyState.kind[targetIdB[i]] != 3)
                    {
                        Renderer.drawSprite(250,
							posBX, posBY,
							false,
							BodyState.spin[targetIdB[i]], 1.0f,
							Camera.zoom);
                    }
                }
            }

            i++;
        }
    }

    public static void allocate(int count)
    {
        bodyCount = count;
        targetIdA = new int[count];
        targetIdB = new int[count];
        radius = new int[count];
        hitPoints = new int[count];
        scratchSizes = new int[count];
        bodyType = new int[count];
        active = new boolean[count];
        alive = new boolean[count];

        /* Cache the beam texture's usable height */
        radiusScaleA = TextureManager.getHeight(177)
			- (TextureManager.getV(177) * 2.0f);
        radiusScaleB = TextureManager.getHeight(251)
			- (TextureManager.getV(251) * 2.0f);
    }

    public static void setBody(int slot, int idA, int idB, int rad, int hp, int type, boolean isAlive, boolean isActive)
    {
        targetIdA[slot] = idA;
        targetIdB[slot] = idB;
        radius[slot] = rad;
        hitPoints[slot] = hp;
        scratchSizes[slot] = FixedMath.multiply(hp
            , hp);
        bodyType[slot] = type;
        active[slot] = isActive;
        alive[slot] = isAlive;
    }

    /**
     * Pushes two bodies toward or apart from each other, weighted by their
     * scale factors.
     *
     * @param targetA   first body
     * @param targetB   second body
     * @param distance  rest distance
     * @param strength  push strength; 65535 or more applies the full push at once
     * @param direction 3 only pushes when farther than distance, 4 only when closer
     * @param inverted  if true, the pair is reported as a collision afterwards
     */
    public static void moveBodies(int targetA, int targetB, int distance,
		int strength,
		int direction, boolean inverted)
    {
        int dx, dy;
        int mag, dist, magDx, magDy;
        int massA, massB;

        dx = BodyState.posX[targetB] - BodyState.posX[targetA];
        dy = BodyState.posY[targetB] - BodyState.posY[targetA];
        dist = FixedMath.hypot(dx, dy);

        // Direction 3 continues only when dist is at most distance, and direction 4 only when it
        // is at least distance. Pairs closer than 70000 raw units are always skipped, which also
        // keeps dist away from zero in the division below.
        if ((direction == 3 && dist > distance) ||
			(direction == 4 && dist < distance) ||
			dist < 10000 * 7)
        {
            return;
        }

        massA = BodyState.scale[targetA];
        massB = BodyState.scale[targetB];

        // mag is the gap divided by dist times the summed scales. For example, with dist 10,
        // distance 6 and both scales 0.5, mag is 0.4; at full strength along x, dx 10 gives magDx
        // 4, so A moves +2 toward B and B moves -2, leaving them exactly 6 apart. A positive gap
        // pulls the pair together and a negative one pushes it apart.
        mag = FixedMath.divide(
			dist - distance,
			FixedMath.multiply(dist, massA + massB));

        // Strength at or above 65535 snaps to exactly 1.0 and bypasses GameMath.scaleByTime,
        // giving a full one-call correction; weaker strengths get the time scaling.
        if (strength >= 65535)
        {
            strength = 65536;
        }
        else
        {
            mag = GameMath.scaleByTime(mag);
        }

        magDx = FixedMath.multiply(strength,
			FixedMath.multiply(
								  dx, mag));
        magDy = FixedMath.multiply(strength,
			FixedMath.multiply(
								  dy, mag));

        // Each body moves only when it is active, and a kind-1 body at the other end keeps it
        // still unless direction is 2. Each body's share of the correction is its own scale over
        // the summed scales.
        if (BodyState.active[targetA] && (BodyState.kind[targetB] != 1 ||
			direction == 2))
        {
            BodyState.posX[targetA] += FixedMath.multiply(magDx, massA);
            BodyState.posY[targetA] += FixedMath.multiply(magDy, massA);
        }

        if (BodyState.active[targetB] && (BodyState.kind[targetA] != 1 ||
			direction == 2))
        {
            BodyState.posX[targetB] -= FixedMath.multiply(magDx, massB);
            BodyState.posY[targetB] -= FixedMath.multiply(magDy, massB);
        }

        if (inverted)
            UnitCollision.onCollision(targetA, targetB);
    }

    public static void deactivateTouching(int id)
    {
        int i;

        i = 0;

        while (i < bodyCount)
        {
            // Only active links are considered, so a repeated call with the same id changes
            // nothing further.
            if (active[i] &&
				(targetIdA[i] == id || targetIdB[i] == id))
            {
                active[i] = false;
                // Slot 28's B endpoint is compared with both ends of each link being turned off,
                // and a match calls Kart.releaseTarget. The arrays therefore need at least 29
                // entries whenever any link is deactivated.
                if (targetIdB[28] == targetIdA[i]
					|| targetIdB[28] == targetIdB[i])
                {
                    Kart.releaseTarget();
                }
            }
            i++;
        }
    }
}
