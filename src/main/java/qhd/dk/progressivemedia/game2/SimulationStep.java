/*
 * Runs one physics step: integrate every body, enforce each active link's constraint on positions,
 * then resolve body and obstacle collisions, so collisions have the last say on where bodies sit
 * this frame.
 */
package qhd.dk.progressivemedia.game2;

/**
 * Coordinates the physics timestep for dynamic bodies and applies constraints between them.
 */
public final class SimulationStep {
    public static void step(float deltaTime) {
        BodyState.integrate(deltaTime);
        for (int i = 0; i < Bodies.bodyCount; i++) {
            if (!Bodies.active[i]) {
                continue;
            }
            // Bodies.radius picks the constraint type. Cases 0 and 1 copy body A's coordinate onto
            // body B; cases 5 and 6 move only A; other values go to moveBodies.
            switch (Bodies.radius[i]) {
                case 0: // horizontal alignment
                    BodyState.posX[Bodies.targetIdB[i]] = BodyState.posX[Bodies.targetIdA[i]];
                    break;
                case 1: // vertical alignment
                    BodyState.posY[Bodies.targetIdB[i]] = BodyState.posY[Bodies.targetIdA[i]];
                    break;
                case 5: // horizontal range
                    if (Bodies.bodyType[i] == 0) {
                        // bodyType 0 keeps A at least hitPoints below B's coordinate, any other
                        // value at least hitPoints above. For example, with B at 1000, hitPoints
                        // 200 and type 0, A at 900 is set to 800 while A at 700 is left alone.
                        if (BodyState.posX[Bodies.targetIdA[i]] > BodyState.posX[Bodies.targetIdB[i]] - Bodies.hitPoints[i]) {
                            BodyState.posX[Bodies.targetIdA[i]] = BodyState.posX[Bodies.targetIdB[i]] - Bodies.hitPoints[i];
                        }
                    } else {
                        if (BodyState.posX[Bodies.targetIdA[i]] < BodyState.posX[Bodies.targetIdB[i]] + Bodies.hitPoints[i]) {
                            BodyState.posX[Bodies.targetIdA[i]] = BodyState.posX[Bodies.targetIdB[i]] + Bodies.hitPoints[i];
                        }
                    }
                    break;
                case 6: // vertical range
                    if (Bodies.bodyType[i] == 0) {
                        if (BodyState.posY[Bodies.targetIdA[i]] > BodyState.posY[Bodies.targetIdB[i]] - Bodies.hitPoints[i]) {
                            BodyState.posY[Bodies.targetIdA[i]] = BodyState.posY[Bodies.targetIdB[i]] - Bodies.hitPoints[i];
                        }
                    } else {
                        if (BodyState.posY[Bodies.targetIdA[i]] < BodyState.posY[Bodies.targetIdB[i]] + Bodies.hitPoints[i]) {
                            BodyState.posY[Bodies.targetIdA[i]] = BodyState.posY[Bodies.targetIdB[i]] + Bodies.hitPoints[i];
                        }
                    }
                    break;
                default:
                    // hitPoints, bodyType and radius fill the third to fifth arguments, with false
                    // where resolveCollisions passes true.
                    Bodies.moveBodies(Bodies.targetIdA[i], Bodies.targetIdB[i], Bodies.hitPoints[i], Bodies.bodyType[i], Bodies.radius[i], false);
                    break;
            }
        }
        // Clears LevelLoader.grounded before testing overlaps, and the next step's integrate reads
        // that flag to choose damping.
        BodyState.resolveCollisions();
        Obstacles.resolveCollisions();
    }
}
