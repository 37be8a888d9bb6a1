/*
 * Runs one physics step. BodyState.step(dt) integrates the bodies, then each alive ObjectPhysics
 * constraint adjusts its two bodies, then collisions and zones are resolved. The order matters:
 * constraints correct positions after integration, and collisions see the corrected positions.
 */
package zallavel.dk.progressivemedia.ai.steering;

public final class Updater {
  public static void applyConstraints(float dt) {
    BodyState.step(dt);
    for (int i=0; i < ObjectPhysics.count; i++) {
      if (ObjectPhysics.alive[i]) {
        // radii selects the constraint kind. 0 copies A's x to B and 1 copies y. 5 and 6 keep A at
        // least energy before B on x or y, or after B when speedCap is nonzero. Other values go to
        // applyPush.
        switch (ObjectPhysics.radii[i]) {
          case 0: BodyState.posX[ObjectPhysics.targetB[i]] = BodyState.posX[ObjectPhysics.targetA[i]]; break;
          case 1: BodyState.posY[ObjectPhysics.targetB[i]] = BodyState.posY[ObjectPhysics.targetA[i]]; break;
          // Example: B.x 100 and energy 10 with speedCap 0 pull A.x from 95 back to 90.
          case 5: if (ObjectPhysics.speedCap[i] == 0) { if (BodyState.posX[ObjectPhysics.targetA[i]] > BodyState.posX[ObjectPhysics.targetB[i]] - ObjectPhysics.energy[i]) BodyState.posX[ObjectPhysics.targetA[i]] = BodyState.posX[ObjectPhysics.targetB[i]] - ObjectPhysics.energy[i]; }
                  else { if (BodyState.posX[ObjectPhysics.targetA[i]] < BodyState.posX[ObjectPhysics.targetB[i]] + ObjectPhysics.energy[i]) BodyState.posX[ObjectPhysics.targetA[i]] = BodyState.posX[ObjectPhysics.targetB[i]] + ObjectPhysics.energy[i]; } break;
          case 6: if (ObjectPhysics.speedCap[i] == 0) { if (BodyState.posY[ObjectPhysics.targetA[i]] > BodyState.posY[ObjectPhysics.targetB[i]] - ObjectPhysics.energy[i]) BodyState.posY[ObjectPhysics.targetA[i]] = BodyState.posY[ObjectPhysics.targetB[i]] - ObjectPhysics.energy[i]; }
                  else { if (BodyState.posY[ObjectPhysics.targetA[i]] < BodyState.posY[ObjectPhysics.targetB[i]] + ObjectPhysics.energy[i]) BodyState.posY[ObjectPhysics.targetA[i]] = BodyState.posY[ObjectPhysics.targetB[i]] + ObjectPhysics.energy[i]; } break;
          default: ObjectPhysics.applyPush(ObjectPhysics.targetA[i], ObjectPhysics.targetB[i], ObjectPhysics.energy[i], ObjectPhysics.speedCap[i], ObjectPhysics.radii[i], false);
        }
      }}
    BodyState.resolveCollisions();
    ZoneCollider.resolveZones();
  }
}
