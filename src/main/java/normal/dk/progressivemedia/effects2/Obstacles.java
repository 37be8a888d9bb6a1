/*
 * Stores axis-aligned boxes as centers and half extents, read from the asset archive, each tagged
 * with a one-bit kind, and pushes bodies out of them. load reads the boxes, plus a kind bit and a
 * tile link in newer data versions. resolveCollisions tests each live body without flag bit 32
 * against each box, records contact for the body numbered Walker.lastDirection, applies the box
 * kind's effect, then corrects the body's position. Wobblers rewrites halfWidth and halfHeight
 * between steps, so sizes are read fresh every pass. drawLayer draws the boxes that match a kind
 * mask.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.game.Level;
import normal.dk.progressivemedia.game.ShapeRenderer;
import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.rflib.util.FixedMath;

public final class Obstacles {
    /**
     * Body slot borrowed as a temporary point for corner contact: the corner is written into it,
     * Projectiles.applyPhysics runs, then its position is zeroed again.
     */
    public static int spare;
    public static int count;
    public static int[] centerX;
    public static int[] centerY;
    public static int[] halfWidth;
    public static int[] halfHeight;
    /**
     * One bit per box. Old data yields 1, 8 or 16, newer data 1 << bitIndex. Kind 32 goes to
     * WaveTrail, 16 and 8 choose contact friction, 4 drains a SpriteTables entry, and Wobblers
     * sets 2.
     */
    public static byte[] kinds;
    /**
     * Tile id linked to each box, or -1 when no code was read or the lookup found no tile.
     */
    public static int[] ids;

    public static void resolveCollisions() {
        // Reset on every call, so lastIndex names a box only if the tracked body touched one
        // during this pass; this method only ever sets inContact to true.
        LevelLoader.lastIndex = -1;
        for (int body = 0; body < Bodies.bodyCount; body++) {
            if (!Bodies.alive[body] || (Bodies.flags[body] & 32) > 0) {
                continue;
            }

            for (int obstacle = 0; obstacle < count; obstacle++) {
                // Broad test: the body's bounding square (radius on each side) overlaps the box.
                // The comparisons are strict, so touching edges count as no contact.
                if (Bodies.ys[body] + Bodies.radii[body] > centerY[obstacle] - halfHeight[obstacle]
                        && Bodies.ys[body] - Bodies.radii[body] < centerY[obstacle] + halfHeight[obstacle]
                        && Bodies.xs[body] + Bodies.radii[body] > centerX[obstacle] - halfWidth[obstacle]
                        && Bodies.xs[body] - Bodies.radii[body] < centerX[obstacle] + halfWidth[obstacle]) {

                    boolean faceContact;

                    // Face contact means the body center lies inside the box's vertical span or
                    // its horizontal span, so the nearest box point is on an edge; otherwise the
                    // center lies diagonally past a corner.
                    if ((Bodies.ys[body] > centerY[obstacle] - halfHeight[obstacle] && Bodies.ys[body] < centerY[obstacle] + halfHeight[obstacle])
                            || (Bodies.xs[body] > centerX[obstacle] - halfWidth[obstacle] && Bodies.xs[body] < centerX[obstacle] + halfWidth[obstacle])) {
                        faceContact = true;
                    } else {
                        faceContact = false;
                    }

                    int obsX = centerX[obstacle];
                    int obsY = centerY[obstacle];

                    // For corner cases obsX and obsY move to the nearest corner, and the contact
                    // is dropped if that corner is farther than the radius, which trims the square
                    // test to a circle. Example: box center (0,0), half extents 10, body at
                    // (12,12) with radius 3 gives corner (10,10) at about 2.8, so the contact
                    // stands.
                    if (!faceContact) {
                        if (Bodies.ys[body] < centerY[obstacle]) {
                            obsY -= halfHeight[obstacle];
                        } else {
                            obsY += halfHeight[obstacle];
                        }
                        if (Bodies.xs[body] < centerX[obstacle]) {
                            obsX -= halfWidth[obstacle];
                        } else {
                            obsX += halfWidth[obstacle];
                        }
                        if (FixedMath.sqrt(obsX - Bodies.xs[body], obsY - Bodies.ys[body]) > Bodies.radii[body]) {
                            continue;
                        }
                    }

                    // Only the body whose index equals Walker.lastDirection records contact, and
                    // the last touching box in loop order wins lastIndex.
                    if (body == Walker.lastDirection) {
                        LevelLoader.inContact = true;
                        LevelLoader.lastIndex = obstacle;
                    }

                    boolean kindProcessed;

                    // Kind 32 boxes only hand the contact to WaveTrail.applyForce; kindProcessed
                    // stays false, so no position correction follows for them.
                    if (kinds[obstacle] == 32) {
                        WaveTrail.applyForce(body, obstacle);
                        kindProcessed = false;
                    } else {
                        if (body == Walker.lastDirection) {
                            // The value chosen depends on the box kind: 16 selects gravityFactor,
                            // 8 selects airFriction, and any other kind keeps baseFriction.
                            LevelLoader.contactFriction = LevelLoader.baseFriction;
                            if (kinds[obstacle] == 16) {
                                LevelLoader.contactFriction = LevelLoader.gravityFactor;
                            } else if (kinds[obstacle] == 8) {
                                LevelLoader.contactFriction = LevelLoader.airFriction;
                            }
                        }

                        // While Walker.lives is positive, each contact with a kind 4 box lowers by
                        // 65536 the first intTableE entry whose shortTable entry holds this box
                        // index, clamping to -32769 once it falls below -32768.
                        if (kinds[obstacle] == 4 && Walker.lives > 0) {
                            for (int k = 0; k < SpriteTables.shortTable.length; k++) {
                                if (obstacle == SpriteTables.shortTable[k]) {
                                    SpriteTables.intTableE[k] -= 65536;
                                    if (SpriteTables.intTableE[k] < -32768) {
                                        SpriteTables.intTableE[k] = -32769;
                                    }
                                    break;
                                }
                            }
                        }
                        kindProcessed = true;
                    }

                    if (kindProcessed) {
                        if (faceContact) {
                            // 1 means the center lies inside the vertical span, so the soft push
                            // below works on x; 0 means it lies only inside the horizontal span,
                            // so the push works on y.
                            int inYRange = (Bodies.ys[body] > centerY[obstacle] - halfHeight[obstacle]
                                    && Bodies.ys[body] < centerY[obstacle] + halfHeight[obstacle]) ? 1 : 0;

                            // Bodies 1 to 4 get a hard clamp tied to body 0. Body 2 goes to the
                            // box's low-y side, body 1 to the high-y side, body 3 to the high-x
                            // side and body 4 to the low-x side. This happens only while that spot
                            // is still beyond body 0 on that axis; otherwise they fall through to
                            // the soft push.
                            if (body < 9 && body != 0) {
                                if (body == 2) {
                                    int limit = centerY[obstacle] - halfHeight[obstacle] - Bodies.radii[body];
                                    if (limit > Bodies.ys[0]) {
                                        Bodies.ys[body] = limit;
                                        // Writing the previous coordinate too leaves no difference
                                        // between current and previous on this axis, and continue
                                        // skips the soft push for this box.
                                        Bodies.previousYs[body] = Bodies.ys[body];
                                        continue;
                                    }
                                } else if (body == 1) {
                                    int limit = centerY[obstacle] + halfHeight[obstacle] + Bodies.radii[body];
                                    if (limit < Bodies.ys[0]) {
                                        Bodies.ys[body] = limit;
                                        Bodies.previousYs[body] = Bodies.ys[body];
                                        continue;
                                    }
                                } else if (body == 3) {
                                    int limit = centerX[obstacle] + halfWidth[obstacle] + Bodies.radii[body];
                                    if (limit < Bodies.xs[0]) {
                                        Bodies.xs[body] = limit;
                                        Bodies.previousXs[body] = Bodies.xs[body];
                                        continue;
                                    }
                                } else if (body == 4) {
                                    int limit = centerX[obstacle] - halfWidth[obstacle] - Bodies.radii[body];
                                    if (limit > Bodies.xs[0]) {
                                        Bodies.xs[body] = limit;
                                        Bodies.previousXs[body] = Bodies.xs[body];
                                        continue;
                                    }
                                }
                            }

                            // Soft push: move 90 percent of the way to the box side on the
                            // center's side, so deep overlaps clear over several steps. Example:
                            // limit 100 and x 80 move x by (int)(20 * 0.9) = 18 to 98. A center
                            // exactly on the box center goes to the high side.
                            if (inYRange != 0) {
                                int limit = centerX[obstacle] + halfWidth[obstacle] + Bodies.radii[body];
                                if (Bodies.xs[body] < centerX[obstacle]) {
                                    limit = centerX[obstacle] - halfWidth[obstacle] - Bodies.radii[body];
                                }
                                Bodies.xs[body] += (int) ((limit - Bodies.xs[body]) * 0.9f);
                            } else {
                                int limit = centerY[obstacle] + halfHeight[obstacle] + Bodies.radii[body];
                                if (Bodies.ys[body] < centerY[obstacle]) {
                                    limit = centerY[obstacle] - halfHeight[obstacle] - Bodies.radii[body];
                                }
                                Bodies.ys[body] += (int) ((limit - Bodies.ys[body]) * 0.9f);
                            }
                        } else {
                            // Corner contact parks the corner in the spare slot, and applyPhysics
                            // in mode 3 with strength 65536 acts only when the body is within its
                            // radius, pushing it away; the last argument false skips Interaction.
                            Bodies.xs[spare] = obsX;
                            Bodies.ys[spare] = obsY;
                            Projectiles.applyPhysics(body, spare, Bodies.radii[body], 65536, 3, false);
                            Bodies.xs[spare] = 0;
                            Bodies.ys[spare] = 0;
                        }
                    }
                }
            }
        }
    }

    public static void load(int version) {
        // Every field is read with readUnsignedShort4. Coordinates and sizes are shifted left by
        // 16, so a raw value of 32768 or more turns negative, which old data uses as a kind
        // marker. Example: raw width 65535 becomes -65536, giving half width 65536 and kind 16.
        int total = AssetArchive.readUnsignedShort4();
        count = total;
        centerX = new int[total];
        centerY = new int[total];
        halfWidth = new int[total];
        halfHeight = new int[total];
        kinds = new byte[total];
        ids = new int[total];

        for (int i = 0; i < count; i++) {
            int x = AssetArchive.readUnsignedShort4() << 16;
            int y = AssetArchive.readUnsignedShort4() << 16;
            int w = AssetArchive.readUnsignedShort4() << 16;
            int h = AssetArchive.readUnsignedShort4() << 16;

            int bitIndex;
            // Version 4 and later add a kind bit index per box; older data leaves it -1, and the
            // kind is inferred from the signs of w and h.
            if (version >= 4) {
                bitIndex = AssetArchive.readUnsignedShort4();
            } else {
                bitIndex = -1;
            }

            int tileCode;
            int tileId;
            // The && reads a tile code only from version 12 on. A non-zero code is looked up, and
            // when a tile is found, Level.scrollTo gets it with the box center; a zero code or
            // older data leaves the id at -1.
            if (version >= 12 && (tileCode = AssetArchive.readUnsignedShort4()) != 0) {
                tileId = Level.getTileAt(tileCode);
                if (tileId != -1) {
                    Level.scrollTo(tileId, x, y);
                }
            } else {
                tileId = -1;
            }

            centerX[i] = x;
            centerY[i] = y;
            ids[i] = tileId;

            if (bitIndex == -1) {
                if (w < 0) {
                    halfWidth[i] = -w;
                    halfHeight[i] = h;
                    kinds[i] = 16;
                } else if (h < 0) {
                    halfWidth[i] = w;
                    halfHeight[i] = -h;
                    kinds[i] = 8;
                } else {
                    halfWidth[i] = w;
                    halfHeight[i] = h;
                    kinds[i] = 1;
                }
            } else {
                halfWidth[i] = w;
                halfHeight[i] = h;
                kinds[i] = (byte) (1 << bitIndex);
            }
        }
    }

    public static void drawLayer(int kindMask, int lineColor) {
        // Two passes: all matching boxes first in black, then the same boxes again in lineColor,
        // so every black quad is drawn before any colored one.
        ShapeRenderer.setColorRgb(0, 0, 0);
        for (int i = 0; i < count; i++) {
            if ((kinds[i] & kindMask) > 0) {
                ShapeRenderer.drawQuad(centerX[i], centerY[i], halfWidth[i], halfHeight[i]);
            }
        }

        ShapeRenderer.setColor(lineColor);
        for (int i = 0; i < count; i++) {
            if ((kinds[i] & kindMask) > 0) {
                ShapeRenderer.drawQuad(centerX[i], centerY[i], halfWidth[i], halfHeight[i]);
            }
        }
    }
}
