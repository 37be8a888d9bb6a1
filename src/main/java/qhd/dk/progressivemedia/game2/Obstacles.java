/*
 * Stores the level's axis-aligned boxes as 16.16 fixed-point centers and half-extents with one
 * kind bit each, reads them from a bundle in load, and pushes bodies out of them in
 * resolveCollisions. For every active body without flag 0x20, resolveCollisions tests each box and
 * records kart ground contact and surface damping in LevelLoader. It hands gust boxes to
 * EffectSystem instead of pushing, lowers LevelTables.extension for moving boxes, and then
 * separates the body along an edge or away from a corner. Animator resizes these same halfWidths
 * and halfHeights between calls.
 */
package qhd.dk.progressivemedia.game2;

import qhd.dk.progressivemedia.game.SceneRenderer;
import qhd.dk.progressivemedia.game.ShapeDrawer;
import qhd.dk.progressivemedia.rflib.util.FixedMath;
import qhd.dk.progressivemedia.rflib.storage.BundleFile;

public final class Obstacles
{
    /******************************************************
     * Public Constants
     ******************************************************/
    public static final int TYPE_SOLID = 0x1;
    public static final int TYPE_ANIMATED = 0x2;
    public static final int TYPE_MOVING = 0x4;
    public static final int TYPE_TURBO = 0x8;
    public static final int TYPE_OIL = 0x10;
    public static final int TYPE_GUST = 0x20;
    /**
     * Each corner push moves this slot to the contact corner and then to (0,0), overwriting its
     * position.
     */
    public static int playerIndex; /* Scratch body slot used for corner pushes */
    public static int count;
    public static int[] centerX;
    public static int[] centerY;
    public static int[] halfWidths;
    public static int[] halfHeights;
    /**
     * load stores 1 << type per box, so resolveCollisions compares kinds with == while
     * drawObstacles tests them against a mask.
     */
    public static byte[] kinds; /* TYPE_* bit */
    public static int[] ids;

    /******************************************************
     * Public Methods
     ******************************************************/
    public static void resolveCollisions()
    {
        int i;
        int j;
        int minX, maxX, minY, maxY;
        int contactX, contactY;
        int distance;
        boolean resolved;
        boolean xyOverlap;

        // Reset on every call. Afterwards it holds the index of the last box Kart.footBody touched, or
        // -1. grounded is only ever set true here.
        LevelLoader.groundObstacle = -1;

        j = 0;
        while (j < BodyState.count)
        {
            // (flags & 0x20) is either 0 or 0x20, so only bodies with that bit clear are tested.
            if (BodyState.active[j]
				&& (BodyState.flags[j]
				& 0x20) <= 0)
            {
                i = 0;
                // The body is tested as a square of half side radius. The strict comparisons mean
                // a body exactly touching an edge is not in contact.
                while (i < count)
                {
                    /* AABB test against obs half-extents. */
                    if (BodyState.posY[j] + BodyState.radius[j] >
						centerY[i] - halfHeights[i]
						&& BodyState.posY[j] - BodyState.radius[j] <
						centerY[i] + halfHeights[i]
						&& BodyState.posX[j] + BodyState.radius[j] >
						centerX[i] - halfWidths[i]
						&& BodyState.posX[j] - BodyState.radius[j] <
						centerX[i] + halfWidths[i])
                    {
                        resolved = false;

                        // True when the body's center lies within the box's vertical span or its
                        // horizontal span, so it sits beside an edge. When false, the center is
                        // diagonally outside and only a corner can be hit.
                        xyOverlap = (BodyState.posY[j] > centerY[i] -
									   halfHeights[i]
									   && BodyState.posY[j] <
									   centerY[i] +
									   halfHeights[i])
									|| (BodyState.posX[j] > centerX[i] -
										halfWidths[i]
										&& BodyState.posX[j] <
										centerX[i] +
										halfWidths[i]);

                        contactX = centerX[i];
                        contactY = centerY[i];

                        if (!xyOverlap)
                        {
                            /* Corner case: snap physics center to the nearest corner */
                            if (BodyState.posY[j] < centerY[i])
                            {
                                contactY -= halfHeights[i];
                            }
                            else
                            {
                                contactY += halfHeights[i];
                            }
                            if (BodyState.posX[j] < centerX[i])
                            {
                                contactX -= halfWidths[i];
                            }
                            else
                            {
                                contactX += halfWidths[i];
                            }

                            // For a box centered at (0,0) with half-extents 10, a body at (13,13)
                            // with radius 5 passes the square test; its corner (10,10) is about
                            // 4.24 away, so it collides. At (14,14) the distance is about 5.66, so
                            // the box is skipped.
                            distance = FixedMath.hypot(contactX - BodyState.posX[j],
								contactY - BodyState.posY[j]);

                            /* Use circle-edge test for corner collisions */
                            if (distance > BodyState.radius[j])
                            {
                                // Each continue must advance i itself, because the increment sits
                                // at the end of the loop body.
                                i++;
                                continue;
                            }
                        }

                        // Ground contact is recorded before the gust check, so touching a gust box
                        // also sets grounded and groundObstacle.
                        if (j == Kart.footBody)
                        {
                            /* Record if the player is colliding with an obstacle */
                            LevelLoader.grounded = true;
                            LevelLoader.groundObstacle = i;
                        }

                        /* Gust obstacles only apply their force, they do not push the body out */
                        resolved = true;

                        if (kinds[i] == TYPE_GUST)
                        {
                            // Gust boxes also skip the damping and extension updates below.
                            EffectSystem.applyForce(j, i);
                            resolved = false;
                        }
                        else
                        {
                            if (j == Kart.footBody)
                            {
                                // For Kart.footBody, every non-gust box first resets groundDamping from
                                // damping, then oil and turbo override it.
                                LevelLoader.groundDamping
									= LevelLoader.damping;
                                if (kinds[i] == TYPE_OIL)
                                {
                                    LevelLoader.groundDamping
										= LevelLoader.oilDamping;
                                }
                                else if (kinds[i] == TYPE_TURBO)
                                {
                                    LevelLoader.groundDamping
										= LevelLoader.turboDamping;
                                }
                            }

                            /* Lower the matching table entry while the kart state is positive */
                            if (kinds[i] == TYPE_MOVING
								&& Kart.state > 0)
                            {
                                int k;

                                k = 0;

                                // Only the first table entry naming box i changes. It drops by
                                // 65536 per contacting body per call and is floored at -32769; for
                                // example, 40000 becomes -25536, then -91072, which is floored to
                                // -32769.
                                while (k < LevelTables.obstacle.length)
                                {

                                    if (i == LevelTables.obstacle[k])
                                    {
                                        LevelTables
                                        .extension[k] -= 65536;
                                        if (LevelTables
                                        .extension[k] < (-32768))
                                        {
                                            LevelTables
                                            .extension[k] = -32768
                                                            - 1;
                                        }
                                        break;
                                    }
                                    k += 1;
                                }
                            }
                        }

                        if (resolved)
                        {
                            if (xyOverlap)
                            {
                                /* Edge contact: bodies 1-4 are clamped to the edge when it lies past body 0; others are pushed out along the nearest edge. */
                                boolean computeY;

                                // computeY is true when the center lies within the box's vertical
                                // span, meaning the body is left or right of it, so that case
                                // pushes along X and the other along Y.
                                computeY = BodyState.posY[j] > centerY[i]
										   - halfHeights[i]
										   && BodyState.posY[j] <
										   centerY[i] +
										   halfHeights[i];

                                // These clamps compare against body 0. Body 2 snaps to centerY -
                                // halfHeights - radius when that exceeds body 0's Y, and body 1 to
                                // centerY + halfHeights + radius when that is below it. Body 3
                                // snaps to centerX + halfWidths + radius when below body 0's X,
                                // and body 4 to centerX - halfWidths - radius when above it.
                                // Otherwise, and for bodies 5 to 8, the normal push applies.
                                if (j < 9
									&& j != 0)
                                {

                                    if (j == 2)
                                    {
                                        minY = centerY[i] -
											   halfHeights[i]
											   - BodyState.radius[j];
                                        if (minY > BodyState.posY[0])
                                        {
                                            BodyState
                                            .posY[j] = minY;
                                            // Matching the previous Y to the new one leaves no gap
                                            // between the two after the snap.
                                            BodyState.prevY[j]
											= BodyState
											  .posY[j];
                                            i++;
                                            continue;
                                        }
                                    }
                                    else if (j == 1)
                                    {
                                        minY = centerY[i] +
											   halfHeights[i]
											   + BodyState.radius[j];
                                        if (minY < BodyState.posY[0])
                                        {
                                            BodyState
                                            .posY[j] = minY;
                                            BodyState.prevY[j]
											= BodyState
											  .posY[j];
                                            i++;
                                            continue;
                                        }
                                    }
                                    else if (j == 3)
                                    {
                                        minX = centerX[i] +
											   halfWidths[i]
											   + BodyState.radius[j];
                                        if (minX < BodyState.posX[0])
                                        {
                                            BodyState
                                            .posX[j] = minX;
                                            BodyState.prevX[j]
											= BodyState
											  .posX[j];
                                            i++;
                                            continue;
                                        }
                                    }
                                    else if (j == 4)
                                    {
                                        minX = centerX[i] -
											   halfWidths[i]
											   - BodyState.radius[j];
                                        if (minX > BodyState.posX[0])
                                        {
                                            BodyState
                                            .posX[j] = minX;
                                            BodyState.prevX[j]
											= BodyState
											  .posX[j];
                                            i++;
                                            continue;
                                        }
                                    }
                                }

                                if (computeY)
                                {
                                    minX = centerX[i] +
										   halfWidths[i]
										   + BodyState.radius[j];
                                    if (BodyState.posX[j] <
										centerX[i])
                                    {
                                        minX = centerX[i] -
											   halfWidths[i]
											   - BodyState.radius[j];
                                    }
                                    // The body moves 90% of the way to the near edge, truncated
                                    // toward zero. For example, center 0, half width 10, radius 5
                                    // and posX 12 give a target of 15 and a move of 2.7, ending at
                                    // 14.7.
                                    BodyState.posX[j] +=
										(int) ((minX -
										 BodyState.posX[j]) *
										0.9f);
                                }
                                else
                                {
                                    // In this branch minX holds the Y target, taken on the side of
                                    // the center the body is on.
                                    minX = centerY[i] +
										   halfHeights[i]
										   + BodyState.radius[j];
                                    if (BodyState.posY[j] <
										centerY[i])
                                    {
                                        minX = centerY[i] -
											   halfHeights[i]
											   - BodyState.radius[j];
                                    }
                                    BodyState.posY[j] +=
										(int) ((minX -
										 BodyState.posY[j]) *
										0.9f);
                                }
                            }
                            else //corner case
                            {
                                /* Snap playerIndex body to corner then use moveBodies for mass-proportional separation. */
                                BodyState.posX[playerIndex] = contactX;
                                BodyState.posY[playerIndex] = contactY;

                                // Strength 0x10000 applies the full push without time scaling, and
                                // direction 3 with distance radius acts only while the corner is
                                // within the radius. moveBodies skips corners closer than 70000
                                // raw units to the center, and the body's share depends on its
                                // scale and the scratch slot's.
                                Bodies.moveBodies(j, playerIndex, BodyState
                                .radius[j],
									0x10000, 3, false);

                                BodyState.posX[playerIndex] = 0;
                                BodyState.posY[playerIndex] = 0;
                            }
                        }
                    }

                    i++;
                }
            }

            j++;
        }
    }

    public static void load(int version)
    {
        int i;
        int halfWidth, halfHeight;
        int typeId, layerId;

        // Each field is an unsigned 16-bit value shifted into 16.16, so raw values of 32768 or
        // more become negative; for example, 65526 becomes -655360, which is -10.0.
        count = BundleFile.readUnsignedShort();
        centerX = new int[count];
        centerY = new int[count];
        halfWidths = new int[count];
        halfHeights = new int[count];
        kinds = new byte[count];
        ids = new int[count];

        i = 0;

        while (i < count)
        {
            centerX[i] = BundleFile.readUnsignedShort() << 16;
            centerY[i] = BundleFile.readUnsignedShort() << 16;
            halfWidth = BundleFile.readUnsignedShort() << 16;
            halfHeight = BundleFile.readUnsignedShort() << 16;
            typeId = -1;
            layerId = -1;

            // Files of version 4 and later carry a type id per box, and version 12 and later also
            // a layer id. Boxes without a type get their kind from the sign of the extents.
            if (version >= 4)
            {
                typeId = BundleFile.readUnsignedShort();
            }

            // Because of the short-circuit, the layer id is read only from version 12 on. A read
            // value of 0 lands in the else branch as -1, and a nonzero id is mapped by
            // SceneRenderer.sampleLayer, whose layer is moved to the box center when found.
            if (version >= 12
				&& (layerId = BundleFile.readUnsignedShort()) != 0)
            {
                layerId = SceneRenderer.sampleLayer(layerId);
                if (layerId != -1)
                {
                    SceneRenderer.setOffset(layerId, centerX[i],
						centerY[i]);
                }
            }
            else
            {
                layerId = -1;
            }
            ids[i] = layerId;

            if (typeId == -1)
            {
                // A negative width marks oil and a negative height marks turbo, each stored as its
                // absolute value; the width is checked first.
                if (halfWidth < 0)
                {
                    halfWidths[i] = -halfWidth;
                    halfHeights[i] = halfHeight;
                    kinds[i] = TYPE_OIL;
                }
                else if (halfHeight < 0)
                {
                    halfWidths[i] = halfWidth;
                    halfHeights[i] = -halfHeight;
                    kinds[i] = TYPE_TURBO;
                }
                else
                {
                    halfWidths[i] = halfWidth;
                    halfHeights[i] = halfHeight;
                    kinds[i] = TYPE_SOLID;
                }
            }
            else
            {
                halfWidths[i] = halfWidth;
                halfHeights[i] = halfHeight;
                // For example, typeId 5 gives 0x20, TYPE_GUST. The cast keeps only the low 8 bits
                // of the shift.
                kinds[i] = (byte)(1 << typeId);
            }

            i++;
        }
    }

    public static void drawObstacles(int kindMask, int color)
    {
        int i;
        ShapeDrawer.setColorRgb(0, 0, 0);
        i = 0;
        while (i < count)
        {
            // A box is drawn when it shares any bit with the mask, so TYPE_OIL | TYPE_TURBO draws
            // both kinds.
            if ((kinds[i] & kindMask) > 0)
            {
                ShapeDrawer.drawQuad(centerX[i], centerY[i],
					halfWidths[i], halfHeights[i]);
            }
            i++;
        }
        // The colored pass repeats the same boxes after every black quad, so each colored quad
        // lands over the black ones.
        ShapeDrawer.setColor(color);
        i = 0;
        while (i < count)
        {
            if ((kinds[i] & kindMask) > 0)
            {
                ShapeDrawer.drawQuad(centerX[i], centerY[i],
					halfWidths[i], halfHeights[i]);
            }
            i++;
        }
    }
}
