package normal.dk.progressivemedia.effects2;

/**
 * The order matters: motion first, then projectile constraints, then collision resolution. A later
 * projectile overrides an earlier one that writes to the same body. Collisions can then move
 * bodies off their constraints again.
 */
public final class ObjectUpdater {

    // Moves all bodies, then applies the constraint of every active projectile,
    // then delegates to Bodies.resolveCollisions() and Obstacles.resolveCollisions().
    //
    // Projectiles are processed in array order; each switch(modes[i]) selects the
    // kind of coupling between body A (targetA) and body B (targetB):
    //
    //   case 0 / 1  — set X or Y of B equal to A
    //   case 5 / 6  — enforce a minimum horizontal/vertical gap
    //   default     — Projectiles.applyPhysics with gap lengths[i] and strengths[i]

    public static void update(float dt) {
        Bodies.moveBodies(dt);
        for (int i = 0; i < Projectiles.count; i++) {
            if (!Projectiles.alive[i]) continue;
            switch (Projectiles.modes[i]) {
                case 0:
                    // pin body B's X to body A's X
                    Bodies.xs[Projectiles.targetB[i]] = Bodies.xs[Projectiles.targetA[i]];
                    break;
                case 1:
                    // pin body B's Y to body A's Y
                    Bodies.ys[Projectiles.targetB[i]] = Bodies.ys[Projectiles.targetA[i]];
                    break;
                // strengths[i] only picks the side here: 0 keeps A left of B, and any other value
                // keeps A right of B.
                case 5:
                    // enforce minimum horizontal gap between A and B
                    if (Projectiles.strengths[i] == 0) {
                        // A must stay to the left of B - lengths[i]
                        if (Bodies.xs[Projectiles.targetA[i]] > Bodies.xs[Projectiles.targetB[i]] - Projectiles.lengths[i])
                            Bodies.xs[Projectiles.targetA[i]] = Bodies.xs[Projectiles.targetB[i]] - Projectiles.lengths[i];
                    } else {
                        // A must stay to the right of B + lengths[i]
                        if (Bodies.xs[Projectiles.targetA[i]] < Bodies.xs[Projectiles.targetB[i]] + Projectiles.lengths[i])
                            Bodies.xs[Projectiles.targetA[i]] = Bodies.xs[Projectiles.targetB[i]] + Projectiles.lengths[i];
                    }
                    break;
                case 6:
                    // enforce minimum vertical gap (same logic on Y axis)
                    if (Projectiles.strengths[i] == 0) {
                        if (Bodies.ys[Projectiles.targetA[i]] > Bodies.ys[Projectiles.targetB[i]] - Projectiles.lengths[i])
                            Bodies.ys[Projectiles.targetA[i]] = Bodies.ys[Projectiles.targetB[i]] - Projectiles.lengths[i];
                    } else {
                        if (Bodies.ys[Projectiles.targetA[i]] < Bodies.ys[Projectiles.targetB[i]] + Projectiles.lengths[i])
                            Bodies.ys[Projectiles.targetA[i]] = Bodies.ys[Projectiles.targetB[i]] + Projectiles.lengths[i];
                    }
                    break;
                // Every other mode is passed on to applyPhysics. The false
                // flag sets these calls apart from the collision calls, which pass true.
                default:
                    Projectiles.applyPhysics(
                            Projectiles.targetA[i], Projectiles.targetB[i],
                            Projectiles.lengths[i], Projectiles.strengths[i],
                            Projectiles.modes[i], false);
                    break;
            }
        }
        Bodies.resolveCollisions();
        Obstacles.resolveCollisions();
    }
}
