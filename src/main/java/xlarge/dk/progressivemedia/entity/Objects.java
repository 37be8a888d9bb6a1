package xlarge.dk.progressivemedia.entity;

import xlarge.dk.progressivemedia.game.SceneRenderer;
import xlarge.dk.progressivemedia.game.ShapeRenderer;

/**
 * Axis-aligned rectangular zones of the current level, and the collision
 * response of physics bodies against them.
 */
public final class Objects {
    /** Scratch physics slot placed on a zone corner to push bodies off that corner. */
    public static int playerSlot;
    /** Number of zones. */
    public static int size;
    /** X centre (fixed-point world units) of each zone. */
    public static int[] centerX;
    /** Y centre (fixed-point world units) of each zone. */
    public static int[] centerY;
    /** Horizontal half extent (fixed-point world units) of each zone. */
    public static int[] halfWidth;
    /** Vertical half extent (fixed-point world units) of each zone. */
    public static int[] halfHeight;
    /** Kind of each zone, a single set bit. */
    public static byte[] kinds;
    /** Frame from {@link SceneRenderer#getFrameFor} for each zone, or {@code -1}. */
    public static int[] spriteIds;

    /**
     * Resolves every active physics body without flag 32 against every zone it
     * overlaps.
     * <p>
     * The zone touched by the {@link Spinner#turn} body is recorded in
     * {@link LevelLoader#contactZone} (-1 if none). Kind 32 zones are handed to
     * {@link Trails#applyEffect}. Any other zone pushes the body out: along the
     * nearer axis if the body's centre lies within the zone's width or height,
     * otherwise off the nearest corner through {@link Bodies#separate}. Bodies
     * 1 to 4 are instead placed on one zone side when that side lies beyond
     * body 0.
     */
    public static void checkCollisions() {
        // Reset every pass, so -1 means the Spinner.turn body touched no zone this pass. inContact
        // is only ever set to true here.
        LevelLoader.contactZone = -1;
        for (int p1 = 0; p1 < PhysicsWorld.count; p1++) {
            // Bodies with flag 32 ignore zones entirely.
            if (PhysicsWorld.active[p1] && ((PhysicsWorld.flags[p1] & 32) <= 0)) {
                for (int p2 = 0; p2 < size; p2++) {
                    // bounding box overlap of the body's circle and the zone
                    if (PhysicsWorld.posY[p1] + PhysicsWorld.radius[p1] > centerY[p2] - halfHeight[p2] && PhysicsWorld.posY[p1] - PhysicsWorld.radius[p1] < centerY[p2] + halfHeight[p2] && PhysicsWorld.posX[p1] + PhysicsWorld.radius[p1] > centerX[p2] - halfWidth[p2] && PhysicsWorld.posX[p1] - PhysicsWorld.radius[p1] < centerX[p2] + halfWidth[p2]) {
                        // True when the body's centre lies within the zone's vertical or
                        // horizontal span; then an axis push applies. Otherwise the centre is
                        // diagonally outside and only the nearest corner can touch.
                        boolean borderHit = ((PhysicsWorld.posY[p1] > centerY[p2] - halfHeight[p2] && PhysicsWorld.posY[p1] < centerY[p2] + halfHeight[p2]) || (PhysicsWorld.posX[p1] > centerX[p2] - halfWidth[p2] && PhysicsWorld.posX[p1] < centerX[p2] + halfWidth[p2]));
                        int cX = centerX[p2];
                        int cY = centerY[p2];
                        if (!borderHit) {
                            // nearest corner of the zone; skip if the circle does not reach it
                            if (PhysicsWorld.posY[p1] < centerY[p2]) {
                                cY -= halfHeight[p2];
                            } else {
                                cY += halfHeight[p2];
                            }
                            if (PhysicsWorld.posX[p1] < centerX[p2]) {
                                cX -= halfWidth[p2];
                            } else {
                                cX += halfWidth[p2];
                            }
                            if (xlarge.dk.progressivemedia.rflib.core.FixedMath.hypot(cX - PhysicsWorld.posX[p1], cY - PhysicsWorld.posY[p1]) > PhysicsWorld.radius[p1]) {
                                continue;
                            }
                        }
                        // If the body overlaps several zones, the last one in zone order is
                        // recorded.
                        if (p1 == Spinner.turn) {
                            LevelLoader.inContact = true;
                            LevelLoader.contactZone = p2;
                        }
                        boolean notStanding = false;
                        byte kind = kinds[p2];
                        // Kind 32 zones never push the body; Trails.applyEffect handles them
                        // instead.
                        switch (kind) {
                            case 32:
                                Trails.applyEffect(p1, p2);
                                break;
                            default:
                                notStanding = true;
                                if (p1 == Spinner.turn) {
                                    // contactFriction takes gravity for kind 16, drag for kind 8,
                                    // and freeFriction for any other pushing kind.
                                    LevelLoader.contactFriction = LevelLoader.freeFriction;
                                    if (kind == 16) {
                                        LevelLoader.contactFriction = LevelLoader.gravity;
                                    } else if (kind == 8) {
                                        LevelLoader.contactFriction = LevelLoader.drag;
                                    }
                                }
                                // Applied on every pass while any body overlaps the zone, not only
                                // the Spinner.turn body.
                                if (kind == 4 && Spinner.state > 0) {
                                    for (int s = 0; s < ResourceTables.shortTable.length; s++) {
                                        if (p2 == ResourceTables.shortTable[s]) {
                                            // Subtracts 65536 per pass, with a floor of -32769: an
                                            // entry of 0 becomes -65536 and is clamped. Only the
                                            // first table entry naming this zone is changed.
                                            ResourceTables.intTableE[s] -= 65536;
                                            if (ResourceTables.intTableE[s] < -32768) {
                                                ResourceTables.intTableE[s] = -32769;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                        }
                        if (notStanding) {
                            if (borderHit) {
                                boolean withinY = ((PhysicsWorld.posY[p1] > centerY[p2] - halfHeight[p2]) && (PhysicsWorld.posY[p1] < centerY[p2] + halfHeight[p2]));
                                // bodies 1 to 4 snap onto one zone side if that side lies beyond body 0
                                if (p1 < 9 && p1 != 0) {
                                    // Bodies 5 to 8 pass the test above but match no branch, so
                                    // they take the general push. Each continue moves on to the
                                    // next zone and skips that push.
                                    if (p1 == 2) {
                                        cY = centerY[p2] - halfHeight[p2] - PhysicsWorld.radius[p1];
                                        if (cY > PhysicsWorld.posY[0]) {
                                            PhysicsWorld.posY[p1] = cY;
                                            PhysicsWorld.prevY[p1] = PhysicsWorld.posY[p1];
                                            continue;
                                        }
                                    } else if (p1 == 1) {
                                        cY = centerY[p2] + halfHeight[p2] + PhysicsWorld.radius[p1];
                                        if (cY < PhysicsWorld.posY[0]) {
                                            PhysicsWorld.posY[p1] = cY;
                                            PhysicsWorld.prevY[p1] = PhysicsWorld.posY[p1];
                                            continue;
                                        }
                                    } else if (p1 == 3) {
                                        cX = centerX[p2] + halfWidth[p2] + PhysicsWorld.radius[p1];
                                        if (cX < PhysicsWorld.posX[0]) {
                                            PhysicsWorld.posX[p1] = cX;
                                            PhysicsWorld.prevX[p1] = PhysicsWorld.posX[p1];
                                            continue;
                                        }
                                    } else if (p1 == 4) {
                                        cX = centerX[p2] - halfWidth[p2] - PhysicsWorld.radius[p1];
                                        if (cX > PhysicsWorld.posX[0]) {
                                            PhysicsWorld.posX[p1] = cX;
                                            PhysicsWorld.prevX[p1] = PhysicsWorld.posX[p1];
                                            continue;
                                        }
                                    }
                                }
                                // The side is chosen by comparing the body centre with the zone
                                // centre, not by which overlap is smaller.
                                if (withinY) {
                                    cX = centerX[p2] + halfWidth[p2] + PhysicsWorld.radius[p1];
                                    if (PhysicsWorld.posX[p1] < centerX[p2]) {
                                        cX = centerX[p2] - halfWidth[p2] - PhysicsWorld.radius[p1];
                                    }
                                    // Moves 90% of the way to the outside edge on each pass: an
                                    // overlap of 10 units leaves 1.
                                    PhysicsWorld.posX[p1] += (int) ((cX - PhysicsWorld.posX[p1]) * 0.9f);
                                } else {
                                    cY = centerY[p2] + halfHeight[p2] + PhysicsWorld.radius[p1];
                                    if (PhysicsWorld.posY[p1] < centerY[p2]) {
                                        cY = centerY[p2] - halfHeight[p2] - PhysicsWorld.radius[p1];
                                    }
                                    PhysicsWorld.posY[p1] += (int) ((cY - PhysicsWorld.posY[p1]) * 0.9f);
                                }
                            } else { // corner
                                // playerSlot is borrowed as a point on the corner. Mode 3 with the
                                // body's radius as distance pushes the body only while the corner
                                // is inside its circle.
                                PhysicsWorld.posX[playerSlot] = cX;
                                PhysicsWorld.posY[playerSlot] = cY;
                                Bodies.separate(p1, playerSlot, PhysicsWorld.radius[p1], 65536, 3, false);
                                // Reset to 0,0 after use, so playerSlot holds no position between
                                // collisions.
                                PhysicsWorld.posX[playerSlot] = 0;
                                PhysicsWorld.posY[playerSlot] = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the zones of a level stored in format {@code version}: kind
     * indices are present from version 4 on, frame ids from version 12 on.
     * Without a kind index, a negative half width marks kind 16, a negative
     * half height kind 8, and anything else kind 1.
     */
    public static void load(int version) {
        // Record fields are read in a fixed order, and optional fields only when version allows,
        // so version must match the data.
        int count = xlarge.dk.progressivemedia.rflib.storage.AssetArchive.readUnsignedShort();
        Objects.size = count;
        Objects.centerX = new int[count];
        Objects.centerY = new int[count];
        Objects.halfWidth = new int[count];
        Objects.halfHeight = new int[count];
        Objects.kinds = new byte[count];
        Objects.spriteIds = new int[count];
        for (int i = 0; i < Objects.size; i++) {
            // Each value is shifted left 16. A read value of 32768 or more wraps to a negative
            // int, which is how the negative half extents tested below arise.
            int x = (xlarge.dk.progressivemedia.rflib.storage.AssetArchive.readUnsignedShort() << 16);
            int y = (xlarge.dk.progressivemedia.rflib.storage.AssetArchive.readUnsignedShort() << 16);
            int hW = (xlarge.dk.progressivemedia.rflib.storage.AssetArchive.readUnsignedShort() << 16);
            int hH = (xlarge.dk.progressivemedia.rflib.storage.AssetArchive.readUnsignedShort() << 16);
            int type = -1;
            if (version >= 4) {
                type = xlarge.dk.progressivemedia.rflib.storage.AssetArchive.readUnsignedShort();
            }
            int sprite = -1;
            int id = -1;
            // Frame id 0 means no sprite. From version 12 on the id is read for every record, even
            // when it is 0.
            if (version >= 12 && (id = xlarge.dk.progressivemedia.rflib.storage.AssetArchive.readUnsignedShort()) != 0) {
                sprite = SceneRenderer.getFrameFor(id);
                if (sprite != -1) {
                    SceneRenderer.scrollTo(sprite, x, y);
                }
            }
            Objects.centerX[i] = x;
            Objects.centerY[i] = y;
            Objects.spriteIds[i] = sprite;
            // If both half extents are negative, only the width is flipped, giving kind 16 with a
            // negative half height.
            if (type == -1) {
                if (hW < 0) {// a negative half extent selects the kind; the stored extent is positive
                    halfWidth[i] = -hW;
                    halfHeight[i] = hH;
                    kinds[i] = 16;
                } else if (hH < 0) {
                    halfWidth[i] = hW;
                    halfHeight[i] = -hH;
                    kinds[i] = 8;
                } else {
                    halfWidth[i] = hW;
                    halfHeight[i] = hH;
                    kinds[i] = 1;
                }
            } else {
                halfWidth[i] = hW;
                halfHeight[i] = hH;
                // The type index becomes a single bit: type 2 gives 4, type 5 gives 32. Type 7
                // gives -128 in the byte, and types 8 to 31 lose their bit and give kind 0, which
                // no mask matches.
                kinds[i] = (byte) (1 << type);
            }
        }
    }

    /**
     * Draws every zone whose kind matches {@code mask} in two passes: first
     * with colour (0, 0, 0), then with {@code color}.
     */
    public static void drawLayer(int mask, int color) {
        // All black quads are drawn before any coloured one, so each colour is set only once per
        // call.
        ShapeRenderer.setColorRgb(0, 0, 0);
        for (int i = 0; i < size; i++) {
            if ((kinds[i] & mask) > 0) {
                ShapeRenderer.drawQuad(centerX[i], centerY[i], halfWidth[i], halfHeight[i]);
            }
        }
        ShapeRenderer.setColor(color);
        for (int i = 0; i < size; i++) {
            if ((kinds[i] & mask) > 0) {
                ShapeRenderer.drawQuad(centerX[i], centerY[i], halfWidth[i], halfHeight[i]);
            }
        }
    }
}
