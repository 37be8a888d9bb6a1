package large.dk.progressivemedia.effects2;

import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.game.LevelRenderer;
import large.dk.progressivemedia.game.Renderer;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.rflib.storage.BfcFile;

/**
 * Obstacle — axis-aligned rectangles read from the level data, their
 * collision with sprites, and drawing.
 *
 * Centre and half extents are 16.16 fixed point.  Without a stored type
 * the flag is 16 for a negative width, 8 for a negative height and 1
 * otherwise; with a stored type it is 1 << type.
 */
public final class Obstacle
{
    public static int   slot;
    public static int   count;
    public static int[] centerX, centerY;
    public static int[] halfWidth, halfHeight;
    public static byte[]  flags;
    public static int[] linkedId;

    /**
     * Push live sprites out of obstacles and apply the obstacles' contact effects.
     */

    public static void collide()
    {
        // Reset on every call. Afterwards it holds the last obstacle touched by sprite
        // Spinner.turnRate, or -1 if none.
        Config.lastIndex = -1;
        for (int i = 0; i < EntityState.count; i++)
        {
            // Dead sprites and sprites with flag 0x20 never collide with obstacles.
            if (!EntityState.alive[i] || (EntityState.flags[i] & 0x20) > 0) continue;

            // The box test uses <= and >=, so a sprite exactly touching an edge counts as no
            // contact.
            for (int j = 0; j < Obstacle.count; j++)
            {
                // Bounding box test
                if (EntityState.posY[i] + EntityState.radius[i] <= centerY[j] - halfHeight[j]
                 || EntityState.posY[i] - EntityState.radius[i] >= centerY[j] + halfHeight[j]
                 || EntityState.posX[i] + EntityState.radius[i] <= centerX[j] - halfWidth[j]
                 || EntityState.posX[i] - EntityState.radius[i] >= centerX[j] + halfWidth[j])
                    continue;

                // Sprite centre within the obstacle's span on either axis
                boolean _canSnap = (EntityState.posY[i] > centerY[j] - halfHeight[j] && EntityState.posY[i] < centerY[j] + halfHeight[j])
                                || (EntityState.posX[i] > centerX[j] - halfWidth[j] && EntityState.posX[i] < centerX[j] + halfWidth[j]);
                // If the centre lies inside the span on either axis, the sprite is pushed out
                // along one axis. Otherwise it is treated as touching a corner.
                int _ptX = centerX[j], _ptY = centerY[j];
                if (!_canSnap)
                {
                    // Corner case: use the nearest corner for the distance test
                    if (EntityState.posY[i] < centerY[j]) _ptY -= halfHeight[j];
                    else _ptY += halfHeight[j];
                    if (EntityState.posX[i] < centerX[j]) _ptX -= halfWidth[j];
                    else _ptX += halfWidth[j];
                    // Skip when the corner lies farther away than the radius
                    int _dsq = Label.fixedLength(_ptX - EntityState.posX[i],_ptY - EntityState.posY[i]);
                    // fixedLength is compared directly with the radius, so this is a true distance
                    // check and not a squared one.
                    if (_dsq > EntityState.radius[i]) continue;
                }

                // Per-flag contact effects
                boolean _doResolve = true;

                // Spinner.turnRate is used here as a sprite index.
                if (i == Spinner.turnRate) {
                    Config.flagP = true;
                    Config.lastIndex = j;
                }

                if (flags[j] == 32)
                    { // flag 32: handled by WaveEffect, no push-out
                    WaveEffect.applyImpulse(i, j);
                    _doResolve = false;
                }
                else if (i == Spinner.turnRate)
                {
                    Config.targetFriction = Config.currentFriction;
                    if (flags[j] == 16) Config.targetFriction = Config.bounceRatio;
                    else if (flags[j] == 8) Config.targetFriction = Config.speedDecay;
                }

                // Flag 4 while the spinner is active
                if (flags[j] == 4 && Spinner.state > 0)
                {
                    for (int k = 0; k < ByteTables.shortTable.length; k++) {
                        if (j == ByteTables.shortTable[k])
                        {
                            // Step the matching entry down by one, clamped to -32769
                            ByteTables.intTableA[k] -= 65536;
                            if (ByteTables.intTableA[k] < -0x8000)
                                ByteTables.intTableA[k] = -32769;
                            break;
                        }
                    }
                }

                // Wave obstacles have already applied their contact effects above and get no
                // push-out.
                if (!_doResolve) continue;

                // ── Resolution ──
                //
                // Within a span: push the sprite out along one axis.
                // At a corner: constrain the sprite against a point at the corner.

                if (_canSnap)
                {
                    // cond1 means the sprite is inside the vertical span, so the push is
                    // horizontal. Otherwise the push is vertical.
                    boolean cond1;
                    if (EntityState.posY[i] > centerY[j] - halfHeight[j]
                     && EntityState.posY[i] < centerY[j] + halfHeight[j])
                        cond1 = true;
                    else
                        cond1 = false;

                    // Sprites 1 to 8 are placed on the obstacle's side facing sprite 0 when that side lies beyond it
                    if (i < 9 && i != 0)
                    {
                        // Sprites 1 to 4 each snap fully to one obstacle side, set their previous
                        // position to match, and skip the push. Sprites 5 to 8 take the normal
                        // push.
                        if (i == 2)
                        {
                            int y = centerY[j] - halfHeight[j] - EntityState.radius[i];
                            if (y > EntityState.posY[0])
                            {
                                EntityState.posY[i] = y;
                                EntityState.prevY[i] = EntityState.posY[i];
                                continue;
                            }
                        }
                        else if (i == 1)
                        {
                            int y = centerY[j] + halfHeight[j] + EntityState.radius[i];
                            if (y < EntityState.posY[0])
                            {
                                EntityState.posY[i] = y;
                                EntityState.prevY[i] = EntityState.posY[i];
                                continue;
                            }
                        }
                        else if (i == 3)
                        {
                            int x = centerX[j] + halfWidth[j]+EntityState.radius[i];
                            if (x < EntityState.posX[0])
                            {
                                EntityState.posX[i] = x;
                                EntityState.prevX[i] = EntityState.posX[i];
                                continue;
                            }
                        }
                        else if (i == 4)
                        {
                            int x = centerX[j] - halfWidth[j] - EntityState.radius[i];
                            if (x > EntityState.posX[0])
                            {
                                EntityState.posX[i] = x;
                                EntityState.prevX[i] = EntityState.posX[i];
                                continue;
                            }
                        }
                    }

                    if (cond1)
                    {
                        int x = centerX[j] + halfWidth[j] + EntityState.radius[i];
                        if (EntityState.posX[i] < centerX[j])
                            x = centerX[j] - halfWidth[j] - EntityState.radius[i];
                        // The sprite moves 90% of the way out, so an overlap of 10 units leaves 1
                        // unit.
                        EntityState.posX[i] += (int)((x - EntityState.posX[i]) * 0.9f);
                    }
                    else
                    {
                        int y = centerY[j] + halfHeight[j] + EntityState.radius[i];
                        if (EntityState.posY[i] < centerY[j])
                            y = centerY[j] - halfHeight[j] - EntityState.radius[i];
                            EntityState.posY[i] += (int)((y - EntityState.posY[i]) * 0.9f);
                    }
                }
                else
                {
                    // Corner contact: constrain against a temporary point at the corner
                    EntityState.posX[Obstacle.slot] = _ptX;
                    // Obstacle.slot is borrowed as a temporary point. Kind 3 with rest length
                    // equal to the radius only pushes when the sprite is closer than its radius.
                    // Strength 65536 is full strength, and false skips Interactions.
                    EntityState.posY[Obstacle.slot] = _ptY;
                    Tether.resolve(i, Obstacle.slot, EntityState.radius[i], 65536, 3, false);
                    // Zero is written back afterwards, not the slot's previous position.
                    EntityState.posX[Obstacle.slot] = 0;
                    EntityState.posY[Obstacle.slot] = 0;
                }
            }
        }
    }

    /**
     * Read obstacle data from the level file: a count, then per obstacle
     * centre, half extents, a type from version 4 and a tile id from version 12.
     */
    public static void init(int version)
    {
        count = BfcFile.readUnsignedShort2();
        centerX = new int[count];
        centerY = new int[count];
        halfWidth = new int[count];
        halfHeight = new int[count];
        flags = new byte[count];
        linkedId = new int[count];

        for (int i = 0; i < count; i++)
        {
            int ox = BfcFile.readUnsignedShort2() << 16;
            int oy = BfcFile.readUnsignedShort2() << 16;
            // A raw value with its top bit set shifts into a negative int. Negating it gives 65536
            // minus the raw value, so 65526 becomes a half width of 10 units.
            int w = BfcFile.readUnsignedShort2() << 16;
            int h = BfcFile.readUnsignedShort2() << 16;
            int mappedIdx;
            if (version >= 4) mappedIdx = BfcFile.readUnsignedShort2();
            else mappedIdx = -1;

            int obsId;

            // Optional tile, placed at the obstacle centre
            int friendlyVar;
            // Short-circuiting means the tile id is only read from version 12 on, and a tile id of
            // 0 means no tile.
            if (version >= 12 && (friendlyVar = BfcFile.readUnsignedShort2()) != 0)
            {
                obsId = LevelRenderer.getState(friendlyVar);
                if (obsId != -1) LevelRenderer.setOffset(obsId, ox, oy);
            }
            else obsId = -1;

            centerX[i] = ox;
            centerY[i] = oy;
            linkedId[i] = obsId;

            if (mappedIdx == -1)
            {
                if (w < 0)
                {
                    halfWidth[i] = -w;
                    halfHeight[i] = h;
                    flags[i] = 16;
                }
                else if (h < 0)
                {
                    halfWidth[i] = w;
                    halfHeight[i] = -h;
                    flags[i] = 8;
                }
                else
                {
                    halfWidth[i] = w;
                    halfHeight[i] = h;
                    flags[i] = 1;
                }
            }
            else
            {
                halfWidth[i] = w;
                halfHeight[i] = h;
                // Only types 0 to 6 give a positive byte. Type 7 gives -128 and types 8 to 31 give
                // 0, so drawLayer's > 0 test never matches them.
                flags[i] = (byte)(1 << mappedIdx);
            }
        }
    }

    /**
     * Draw the obstacles matching typeFlag twice: in black, then in the given colour.
     */
    public static void drawLayer(int typeFlag, int color)
    {
        // All matching obstacles are drawn in black first, then all again in the colour.
        Renderer.setRgb(0, 0, 0);
        for (int i = 0; i < count; i++)
            if ((flags[i] & typeFlag) > 0)
                Renderer.drawBeam(centerX[i], centerY[i], halfWidth[i], halfHeight[i]);
        Renderer.setColor(color);
        for (int i = 0; i < count; i++)
            if ((flags[i] & typeFlag) > 0)
                Renderer.drawBeam(centerX[i], centerY[i], halfWidth[i], halfHeight[i]);
    }
}
