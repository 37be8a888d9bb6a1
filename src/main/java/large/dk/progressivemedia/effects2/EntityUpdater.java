/*
 * Runs one physics step in a fixed order. EntityState.integrate moves every entity, then each
 * enabled tether constrains its pair, and finally entity and obstacle collisions correct what
 * remains. The constraints change posX/posY but not prevX/prevY, so each correction becomes
 * velocity at the next integrate.
 */
package large.dk.progressivemedia.effects2;

public final class EntityUpdater {
   public static void update(float dt) {
      EntityState.integrate(dt);

      for (int idx = 0; idx < Tether.count; idx++) {
         if (Tether.enabled[idx]) {
            switch (Tether.kind[idx]) {
               // Kinds 0 and 1 copy the start's X or Y onto the end outright.
               case 0:
                  EntityState.posX[Tether.endIndex[idx]] = EntityState.posX[Tether.startIndex[idx]];
                  break;
               case 1:
                  EntityState.posY[Tether.endIndex[idx]] = EntityState.posY[Tether.startIndex[idx]];
                  break;
               // Kinds 5 and 6 are one-sided limits on X or Y. With extra 0 the start stays at
               // least strength below the end, and otherwise at least strength above it. Example:
               // end X 100 units, strength 10 units and extra 0 move a start at 95 to 90.
               case 5:
                  if (Tether.extra[idx] == 0) {
                     if (EntityState.posX[Tether.startIndex[idx]] > EntityState.posX[Tether.endIndex[idx]] - Tether.strength[idx]) {
                        EntityState.posX[Tether.startIndex[idx]] = EntityState.posX[Tether.endIndex[idx]] - Tether.strength[idx];
                     }
                  } else if (EntityState.posX[Tether.startIndex[idx]] < EntityState.posX[Tether.endIndex[idx]] + Tether.strength[idx]) {
                     EntityState.posX[Tether.startIndex[idx]] = EntityState.posX[Tether.endIndex[idx]] + Tether.strength[idx];
                  }
                  break;
               case 6:
                  if (Tether.extra[idx] == 0) {
                     if (EntityState.posY[Tether.startIndex[idx]] > EntityState.posY[Tether.endIndex[idx]] - Tether.strength[idx]) {
                        EntityState.posY[Tether.startIndex[idx]] = EntityState.posY[Tether.endIndex[idx]] - Tether.strength[idx];
                     }
                  } else if (EntityState.posY[Tether.startIndex[idx]] < EntityState.posY[Tether.endIndex[idx]] + Tether.strength[idx]) {
                     EntityState.posY[Tether.startIndex[idx]] = EntityState.posY[Tether.endIndex[idx]] + Tether.strength[idx];
                  }
                  break;
               default:
                  // Every other kind goes to Tether.resolve with a final false, unlike the
                  // collision calls in EntityState.
                  Tether.resolve(Tether.startIndex[idx], Tether.endIndex[idx], Tether.strength[idx], Tether.extra[idx], Tether.kind[idx], false);
            }
         }
      }

      EntityState.resolveCollisions();
      Obstacle.collide();
   }
}
