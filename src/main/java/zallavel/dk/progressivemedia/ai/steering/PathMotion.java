/*
 * Plays keyframed tracks read from the level file, each moving one target: a body, a zone centre
 * or the camera. init loads the keys and each track's total length, start sets the flags and start
 * position, and updateAll advances every active track by dt. Each update resolves end behaviour,
 * finds the current segment and eases between its two keys before applyPosition writes the result.
 * Keys are in whole world units and become 16.16 fixed point only when applied.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.game.StageRenderer;
import zallavel.dk.progressivemedia.animation.Easing;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.dk.progressivemedia.rflib.storage.BfcFile;
import zallavel.render.FixedMath;

public final class PathMotion {
  private static int count;
  private static short[] types;
  private static float[] positions;
  /**
   * Total run length per track: the summed gaps plus the last key distance.
   */
  private static float[] limits;
  /**
   * Bits: 1 reverses at the end, 2 wraps, 4 starts at the end, 8 holds the start delay, 0x10 runs
   * backward.
   */
  private static short[] flags;
  private static boolean[] active;
  private static float lastX;
  private static float lastY;
  private static float[][] keyXs;
  private static float[][] keyYs;
  /**
   * Strictly increasing per-key distances; keyGaps[j] is a hold spent at key j before moving on.
   */
  private static float[][] keyDists;
  private static float[][] keyGaps;
  private static short[][] keyModes;

  public static void updateAll(float dt) {
    for (int i = 0; i < count; i++) if (active[i]) updateTrack(i, dt);
  }

  public static void updateTrack(int i, float dt) {
    if (active[i]) {
      if ((flags[i] & 0x10) > 0) {
        positions[i] -= dt;
      } else {
        positions[i] += dt;
      }
      // while the start delay (flag 8) is running the end checks are skipped
      bounds:
      {
        if ((flags[i] & 0x08) > 0) {
          if (positions[i] < 0f) break bounds;
          flags[i] &= -9;
        }
        // Past the end, bit 1 reflects the overshoot and turns backward (limit 250 and position
        // 260 give 240), bit 2 wraps (giving 10), and otherwise the track clamps and stops.
        if (positions[i] > limits[i]) {
          if ((flags[i] & 1) > 0) {
            flags[i] |= 0x10;
            positions[i] = limits[i] - (positions[i] - limits[i]);
          } else if ((flags[i] & 2) > 0) {
            positions[i] = positions[i] - limits[i];
          } else {
            positions[i] = limits[i];
            active[i] = false;
          }
          // The last key is applied on every end crossing; if the track is still active, the eased
          // position below overwrites it in the same call.
          float px = keyXs[i][keyXs[i].length - 1];
          float py = keyYs[i][keyYs[i].length - 1];
          applyPosition(types[i], px, py);
        }
        // Below zero with bit 2, the track bounces forward or, with bit 4 but not bit 1, wraps to
        // the end. Bits 4 and 1 without 2 restart forward once from 0 with bit 1 cleared;
        // otherwise the track stops at 0.
        if (positions[i] < 0f) {
          if ((flags[i] & 2) > 0) {
            if ((flags[i] & 4) > 0) {
              if ((flags[i] & 1) > 0) {
                flags[i] &= -17;
                positions[i] *= -1;
              } else {
                positions[i] = limits[i];
              }
            } else {
              positions[i] = -positions[i];
              flags[i] &= -17;
            }
          } else if ((flags[i] & 4) > 0 && (flags[i] & 1) > 0) {
            flags[i] &= -17;
            flags[i] &= -2;
            positions[i] = 0;
          } else {
            positions[i] = 0;
            active[i] = false;
          }
        }
        if (!active[i]) {
          int idx = types[i];
          // A stopped camera track releases the lock that applyPosition set.
          if ((idx & ~0xF000) == 0x00FA1) Camera.setLocked(false);
        }
      }
      if (!active[i]) return;
      // Example: dists 0,100,200 with gaps 0,50,0 give limit 250. Position 120 passes key 1, loses
      // its 50 gap and becomes 70 in segment 1, which is clamped below to 100, so it holds.
      // Position 180 becomes 130 and tt is 0.3. A negative start-delay position is clamped the
      // same way onto the first key.
      float localPos = positions[i] - keyGaps[i][0];
      int seg = 0;
      while (seg < keyDists[i].length - 2 && localPos > keyDists[i][seg + 1]) {
        localPos -= keyGaps[i][seg + 1];
        seg++;
      }
      // A value below the segment's start distance means the position is inside a gap, so it holds
      // at the segment's start key and tt is 0.
      if (localPos < keyDists[i][seg]) localPos = keyDists[i][seg];
      int easing;
      // Mode 1 or 3 on the start key eases in, and 2 or 3 on the end key eases out. In only gives
      // 1, out only gives 2, and any other mix, including (2,0), gives 4.
      if (keyModes[i][seg] == 0 && keyModes[i][seg + 1] == 0) {
        easing = 0;
      } else {
        boolean in = keyModes[i][seg] == 1 || keyModes[i][seg] == 3;
        boolean out = keyModes[i][seg + 1] == 2 || keyModes[i][seg + 1] == 3;
        if (in && !out) easing = 1;
        else if (!in && out) easing = 2;
        else easing = 4;
      }
      // The divisor is never zero because init forces each distance above the one before.
      float tt = (localPos - keyDists[i][seg]) / (keyDists[i][seg + 1] - keyDists[i][seg]);
      float px = Easing.ease(easing, keyXs[i][seg], keyXs[i][seg + 1], tt, 1f);
      float py = Easing.ease(easing, keyYs[i][seg], keyYs[i][seg + 1], tt, 1f);
      applyPosition(types[i], px, py);
    }
  }

  // the high four bits of type select the target kind, the rest is its index
  public static void applyPosition(int type, float fx, float fy) {
    int idx = type & ~0xF000;
    // Key units become 16.16 fixed point, so 2.5 becomes 163840.
    int px = (int) (fx * 65536f);
    int py = (int) (65536f * fy);
    switch (type & 0x0000F000) {
      case 0x00000000:
        // Camera track: the target is led by the step since the last call, scaled by
        // GameUtil.toScaledInt, before moveToward.
        if (idx == 0x00FA1) {
          Camera.setLocked(true);
          int dx = FixedMath.fixedMul(GameUtil.toScaledInt(65536), (int) (px - lastX));
          int dy = FixedMath.fixedMul(GameUtil.toScaledInt(65536), (int) (py - lastY));
          Camera.moveToward(px + dx, py + dy, false);
          lastX = px;
          lastY = py;
        } else {
          // 0xFA0 maps to body 0 once the base is added; other values are offsets from
          // tileBaseIndex.
          if (idx == 0x00FA0) idx = -LevelLoader.tileBaseIndex;
          idx = idx + LevelLoader.tileBaseIndex;
          if (idx == LevelLoader.timeCounter) shiftAll(px, py, BodyState.posX[idx], BodyState.posY[idx]);
          BodyState.posX[idx] = px;
          BodyState.posY[idx] = py;
          // prev is set along with pos, so the moved body keeps no leftover pos−prev displacement.
          BodyState.prevX[idx] = px;
          BodyState.prevY[idx] = py;
          if (BodyState.group[idx] >= 0) StageRenderer.scrollTo(BodyState.group[idx], px, py);
        }
        break;
      // Zone tracks work the same way but write ZoneCollider centres; other high nibbles are
      // ignored.
      case 0x00001000:
        if (idx == LevelLoader.lastLevelId) shiftAll(px, py, ZoneCollider.centersX[idx], ZoneCollider.centersY[idx]);
        ZoneCollider.centersX[idx] = px;
        ZoneCollider.centersY[idx] = py;
        if (ZoneCollider.linkedIds[idx] >= 0) StageRenderer.scrollTo(ZoneCollider.linkedIds[idx], px, py);
        break;
    }
  }

  /**
   * Flag 4 starts at the full length running backward. Otherwise the offset becomes a negative
   * position (3 gives -30) that runs off as a delay, and a nonzero offset sets flag 8 so end
   * checks wait until it reaches 0.
   */
  public static void start(int i, int type, int f, float startOff) {
    types[i] = (short) type;
    flags[i] = (short) f;
    active[i] = true;
    if ((flags[i] & 4) > 0) {
      positions[i] = limits[i];
      flags[i] |= 0x10;
    } else {
      positions[i] = -10f * startOff;
    }
    if (startOff != 0f) flags[i] |= 8;
    // Track 0xFA0 places the car formation at its first key.
    if ((type & ~0xF000) == 0x00000FA0) Car.setFormation((int) (keyXs[i][0] * 65536f), (int) (keyYs[i][0] * 65536f));
  }

  // moves the first nine bodies along with the followed one unless the jump is large
  public static void shiftAll(int newX, int newY, int oldX, int oldY) {
    int dx = newX - oldX;
    int dy = newY - oldY;
    // Example: a step of 5 units in x and 3 in y moves bodies 0 to 8; a total of 30 units or more
    // moves none.
    if (Math.abs(dx) + Math.abs(dy) >= 30 * 65536) return;
    for (int j = 0; j < 9; j++) {
      BodyState.posX[j] += dx;
      BodyState.posY[j] += dy;
      BodyState.prevX[j] += dx;
      BodyState.prevY[j] += dy;
    }
  }

  public static void setLooping(int trackId, boolean loop) {
    if (loop) flags[trackId] |= 2;
    else flags[trackId] &= -3;
  }

  public static boolean isActive(int trackId) {
    return active[trackId];
  }

  public static void stopType(int type) {
    // Turns a body index back into a track type, so only body tracks with high nibble 0 can match.
    int typeValue = type - LevelLoader.tileBaseIndex;
    for (int i = 0; i < count; i++) {
      if (active[i] && types[i] == (short) typeValue) active[i] = false;
    }
  }

  public static void setActive(int trackId, boolean isActive) {
    active[trackId] = isActive;
  }

  public static void init(int version) {
    count = 0;
    types = null;
    flags = null;
    positions = null;
    limits = null;
    active = null;
    keyXs = null;
    keyYs = null;
    keyDists = null;
    keyGaps = null;
    // Track and key counts are single bytes, and all earlier track data is replaced.
    count = BfcFile.readByte();
    types = new short[count];
    flags = new short[count];
    positions = new float[count];
    limits = new float[count];
    active = new boolean[count];
    keyXs = new float[count][];
    keyYs = new float[count][];
    keyDists = new float[count][];
    keyGaps = new float[count][];
    keyModes = new short[count][];
    for (int i = 0; i < count; i++) {
      int keyCount = BfcFile.readByte();
      keyXs[i] = new float[keyCount];
      keyYs[i] = new float[keyCount];
      keyDists[i] = new float[keyCount];
      keyGaps[i] = new float[keyCount];
      keyModes[i] = new short[keyCount];
      limits[i] = 0f;
      for (int j = 0; j < keyCount; j++) {
        keyXs[i][j] = BfcFile.readShort();
        keyYs[i][j] = BfcFile.readShort();
        // Distances are stored ×10, the same scale start uses for its offset.
        keyDists[i][j] = 10 * BfcFile.readShort();
        if (j > 0 && keyDists[i][j] <= keyDists[i][j - 1]) keyDists[i][j] = keyDists[i][j - 1] + 1;
        // Gaps are read only from version 10 and modes only from version 13; older files get 0,
        // meaning no holds and easing 0.
        if (version >= 10) {
          keyGaps[i][j] = 10 * BfcFile.readShort();
        } else {
          keyGaps[i][j] = 0;
        }
        if (version >= 13) {
          keyModes[i][j] = BfcFile.readShort();
        } else {
          keyModes[i][j] = 0;
        }
        limits[i] += keyGaps[i][j];
      }
      limits[i] += keyDists[i][keyCount - 1];
    }
  }
}
