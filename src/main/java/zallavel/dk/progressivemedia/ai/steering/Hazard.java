/*
 * Drives hazard bodies held in parallel per-slot arrays. spawn reads one slot from the level file,
 * tick moves its owner body by timed vertical steps or a side-to-side wobble around an anchor, and
 * draw renders it from the owner's BodyState position and radius. Kind 2 slots also carry a second
 * target body. allocate must run first, since every slot array comes from it, and loadSprites and
 * unloadSprites bracket the textures draw uses.
 */
package zallavel.dk.progressivemedia.ai.steering;

import zallavel.dk.progressivemedia.game.GameUtil;
import zallavel.dk.progressivemedia.scene.Camera;
import zallavel.dk.progressivemedia.rflib.storage.BfcFile;
import zallavel.dk.progressivemedia.rflib.texture.TextureBank;
import zallavel.render.SpriteDraw;
import zallavel.render.RandomUtil;
import zallavel.render.FixedMath;

public final class Hazard {
  private static int[] kinds; private static int[] ages; private static int[] ticks; private static int[] lifetimes;
  private static int[] owners; private static int[] targets;
  private static boolean[] homing; private static int[] homingPeriods; private static int[] homingAmps;
  private static boolean[] wobble; private static int[] wobblePeriods; private static int[] wobbleAmps;
  private static int[] wobbleRanges; private static int[] wobbleDirs;
  private static int[] anchorXs; private static int[] anchorYs; private static int[] initTicks; private static boolean[] bounce;
  /**
   * A killed slot keeps alive false, yet draw still renders it with dead sprites while the owner's
   * radius allows.
   */
  private static boolean[] alive; private static int[] phases;
  /**
   * Sprite ids for kinds 1 to 3, walked forward and back and indexed by ages/5.
   */
  private static int[] frames = new int[]{74,75,76,77,79,80,79,77,76,75};
  /**
   * Owner body drawn with the highlighted sprites; -1 matches no body.
   */
  private static int selected = -1;
  public static void loadSprites() {
    TextureBank.ensureLoadedRange(74, 9);
    TextureBank.ensureLoadedRange(83, 10);
  }
  public static void tick(float dt) {
    for (int i=0; i < owners.length; i++) {
      if (alive[i]) {
        // Both counters grow by dt truncated to int, so a dt of 0.8 adds nothing; ages counts
        // calls.
        ticks[i] += (int)dt; lifetimes[i] += (int)dt; ages[i]++;
        if (homing[i]) {
          // Subtracting the period instead of zeroing keeps any overshoot, so later steps stay on
          // schedule.
          if (ticks[i] >= homingPeriods[i]) { BodyState.posY[owners[i]] -= FixedMath.fixedMul(homingAmps[i], 43253); ticks[i] -= homingPeriods[i]; }
        } else if (wobble[i]) {
          if (ticks[i] >= wobblePeriods[i]) { ticks[i] -= wobblePeriods[i]; BodyState.posX[owners[i]] += wobbleDirs[i] * wobbleAmps[i];
            // With bounce set, each step has a small random chance to reverse direction early.
            if (bounce[i] && RandomUtil.randomInt(100) < 2) wobbleDirs[i] = -wobbleDirs[i]; }
          // These checks run every tick, not only on a step, so the wobble turns back once it
          // passes anchor ± range.
          if (BodyState.posX[owners[i]] > anchorXs[i] + wobbleRanges[i]) wobbleDirs[i] = -1;
          if (BodyState.posX[owners[i]] < anchorXs[i] - wobbleRanges[i]) wobbleDirs[i] = 1;
          // Kinds other than 0 drift back toward the anchor height by a fifth of the facing delta
          // per tick.
          if (kinds[i] != 0 && BodyState.posY[owners[i]] != anchorYs[i]) {
            int spd = LevelLoader.facingDeltaY / 5;
            if (kinds[i] == 3 && ObjectPhysics.targetB[28] == targets[i] && LevelLoader.lastLevelId == -1) spd += LevelLoader.facingDeltaY / 4;
            if (BodyState.posY[owners[i]] > anchorYs[i]) BodyState.posY[owners[i]] -= GameUtil.toScaledInt(spd);
            else BodyState.posY[owners[i]] += GameUtil.toScaledInt(spd);
          }
        }
        // kind 2 carries a second body below the owner; it shrinks away once the player comes near
        if (kinds[i] == 2) {
          int target = targets[i];
          if (phases[i] > 0) { phases[i]++;
            // Integer division truncates toward zero: phases 101 and 102 keep radius 10<<16, 103
            // gives 9<<16, and 130 gives (100−130)/3 = −10, radius 0, which resets the cycle and
            // reattaches the target.
            if (phases[i] > 100) { int g = (100 - phases[i]) / 3; BodyState.radius[target] = (10 + g) << 16;
              if (BodyState.radius[target] == 0) { phases[i] = 0; BodyState.radius[target] = 10 << 16;
                BodyState.posX[target] = BodyState.posX[owners[i]]; BodyState.posY[target] = BodyState.posY[owners[i]] + (BodyState.radius[owners[i]] << 1);
                BodyState.prevX[target] = BodyState.posX[owners[i]]; BodyState.prevY[target] = BodyState.posY[owners[i]] + (BodyState.radius[owners[i]] << 1); } }
          } else { BodyState.posX[target] = BodyState.posX[owners[i]]; BodyState.posY[target] = BodyState.posY[owners[i]] + (BodyState.radius[owners[i]] << 1);
            BodyState.prevX[target] = BodyState.posX[owners[i]]; BodyState.prevY[target] = BodyState.posY[owners[i]] + (BodyState.radius[owners[i]] << 1); }
          // Body 0 within 20 units either side in x starts the cycle; phases then only grows, so
          // the target is left free until the reset.
          if (phases[i] == 0 && BodyState.posX[0] > BodyState.posX[owners[i]] - (20 << 16) && BodyState.posX[0] < BodyState.posX[owners[i]] + (20 << 16)) phases[i]++;
        }
      }}
  }
  /**
   * Sizes every per-slot array to n; any earlier slot data is discarded.
   */
  public static void allocate(int n) {
    owners = new int[n]; targets = new int[n]; kinds = new int[n];
    homing = new boolean[n]; homingPeriods = new int[n]; homingAmps = new int[n];
    wobble = new boolean[n]; wobblePeriods = new int[n]; wobbleAmps = new int[n];
    wobbleRanges = new int[n]; bounce = new boolean[n];
    alive = new boolean[n]; initTicks = new int[n]; ages = new int[n];
    wobbleDirs = new int[n]; anchorXs = new int[n]; anchorYs = new int[n]; phases = new int[n];
    ticks = new int[n]; lifetimes = new int[n];
  }
  /**
   * Ends the first alive slot owned by owner: stops its path tracks, sets flag bit 1 on the owner
   * and zeroes a kind 2 target's radius. For kind 2, passing its own target leaves the slot alive.
   */
  public static void kill(int owner, int target) {
    for (int i=0; i < owners.length; i++) {
      if (owners[i] == owner && alive[i]) {
        if (kinds[i] == 2) { if (targets[i] == target) return; else BodyState.radius[targets[i]] = 0; }
        PathMotion.stopType(owner); alive[i] = false; BodyState.flags[owner] |= 1; break;
      }}
  }
  /**
   * Fields are read in fixed file order; target and kind exist only from version 5 and are -1
   * before. Periods scale by 100/3 (raw 30 gives 1000), amplitudes shift by 14 and ranges by 16
   * into fixed point. The anchor is the owner's position now, so the owner must be placed first.
   */
  public static void spawn(int i, int offset, int version) {
    owners[i] = BfcFile.readUnsignedByte() + offset; targets[i] = -1; kinds[i] = -1;
    if (version >= 5) { targets[i] = BfcFile.readUnsignedByte() + offset; kinds[i] = BfcFile.readUnsignedByte(); }
    homing[i] = BfcFile.readByte() == 1; homingPeriods[i] = BfcFile.readUnsignedShort3() * 100 / 3; homingAmps[i] = BfcFile.readUnsignedShort3() << 14;
    wobble[i] = BfcFile.readByte() == 1; wobblePeriods[i] = BfcFile.readUnsignedShort3() * 100 / 3; wobbleAmps[i] = BfcFile.readUnsignedShort3() << 14;
    wobbleRanges[i] = BfcFile.readUnsignedShort3() << 16; bounce[i] = BfcFile.readByte() == 1;
    initTicks[i] = BfcFile.readUnsignedShort3() * 100 / 3; alive[i] = true; wobbleDirs[i] = 1;
    // Random ages and lifetimes keep hazards from animating in step.
    ages[i] = RandomUtil.randomInt(100); anchorXs[i] = BodyState.posX[owners[i]]; anchorYs[i] = BodyState.posY[owners[i]];
    phases[i] = 0; ticks[i] = initTicks[i]; lifetimes[i] = (int)(RandomUtil.randomFloat() * 1000f);
  }
  public static void unloadSprites() { TextureBank.unloadRange(74, 9); TextureBank.unloadRange(83, 10); }
  public static void setSelected(int i) { selected = i; }
  /**
   * Owners with radius under 30000 are skipped. Scale divides radius by 983040 (15<<16), so a
   * 15-unit radius draws at Camera.scale.
   */
  public static void draw() {
    for (int i=0; i < owners.length; i++) {
      int o = owners[i]; if (BodyState.radius[o] >= 30000) {
        float sx = Camera.worldToScreenXFloat(BodyState.posX[o], BodyState.posY[o]);
        float sy = Camera.worldToScreenYFloat(BodyState.posX[o], BodyState.posY[o]);
        if (kinds[i] == 3 || kinds[i] == 2 || kinds[i] == 1) {
          // For example ages 23 gives 23/5 = 4 and frame 79; the sprite flips while prevX exceeds
          // posX.
          int frame = frames[(ages[i] / 5) % frames.length];
          if (!alive[i]) frame = 78;
          SpriteDraw.drawSpriteScaledEx(frame, sx, sy, BodyState.prevX[o] > BodyState.posX[o], 0f, 1f, Camera.scale * (BodyState.radius[o] / 983040f));
        } else {
          int spriteCover; int spriteCircle;
          if (o == selected && Car.speed >= 0f) { spriteCover = 87; spriteCircle = 92; } else { spriteCircle = 91; spriteCover = 86; }
          // The circle switches to sprite 88 for one 200-step window in every eight, for example
          // lifetimes 1600 to 1799.
          if (lifetimes[i] / 200 % 8 == 0) spriteCircle = 88;
          if (!alive[i]) { spriteCover = 86; spriteCircle = 89; }
          float scale = Camera.scale * (BodyState.radius[o] / 983040f);
          if (alive[i]) SpriteDraw.drawSpriteScaledEx(90, sx, sy, false, lifetimes[i] / 850f, 1f, scale);
          SpriteDraw.drawSpriteScaled(83, sx, sy, scale);
          SpriteDraw.drawSpriteScaled(spriteCircle, sx, sy, scale);
          SpriteDraw.drawSpriteScaled(spriteCover, sx, sy, scale);
        }
      }}
  }
  public static boolean hasOwner(int o) {
    // Only the first slot with this owner counts; false if none matches.
    for (int i=0; i < owners.length; i++) if (owners[i] == o) return alive[i]; return false;
  }
}
