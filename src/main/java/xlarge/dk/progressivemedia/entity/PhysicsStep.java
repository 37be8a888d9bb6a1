/*
 * Runs one physics frame. PhysicsWorld.update moves the bodies first. Each active entry in Bodies
 * then pulls its two bodies into line. Overlaps and object collisions are resolved only after
 * that, so those tests see the constrained positions.
 */
package xlarge.dk.progressivemedia.entity;

/**
 * Top-level physics frame update. Coordinates body constraints and collision detection.
 */
public final class PhysicsStep
{
	public static void step(float dt)
	{
		PhysicsWorld.update(dt);
		
		for (int i = 0; i < Bodies.count; i++)
		{
			if (!Bodies.active[i])
			{
				continue;
			}
			
			// Bodies.hp picks the rule. 0 and 1 copy spriteA's x or y onto spriteB. 5 and 6 keep
			// spriteA at least maxHp away from spriteB on x or y. Any other value goes to
			// Bodies.separate.
			switch (Bodies.hp[i])
			{
				case 0:
					PhysicsWorld.posX[Bodies.spriteB[i]] = PhysicsWorld.posX[Bodies.spriteA[i]];
					break;
					
				case 1:
					PhysicsWorld.posY[Bodies.spriteB[i]] = PhysicsWorld.posY[Bodies.spriteA[i]];
					break;
					
				case 5:
					// With power 0, spriteA is kept on the low side. For example, with spriteB at
					// 100 and maxHp 10, an x of 95 becomes 90.
					if (Bodies.power[i] == 0)
					{
						if (PhysicsWorld.posX[Bodies.spriteA[i]] > PhysicsWorld.posX[Bodies.spriteB[i]] - Bodies.maxHp[i])
						{
							PhysicsWorld.posX[Bodies.spriteA[i]] = PhysicsWorld.posX[Bodies.spriteB[i]] - Bodies.maxHp[i];
						}
					}
					else if (PhysicsWorld.posX[Bodies.spriteA[i]] < PhysicsWorld.posX[Bodies.spriteB[i]] + Bodies.maxHp[i])
					{
						PhysicsWorld.posX[Bodies.spriteA[i]] = PhysicsWorld.posX[Bodies.spriteB[i]] + Bodies.maxHp[i];
					}
					break;
					
				case 6:
					if (Bodies.power[i] == 0)
					{
						if (PhysicsWorld.posY[Bodies.spriteA[i]] > PhysicsWorld.posY[Bodies.spriteB[i]] - Bodies.maxHp[i])
						{
							PhysicsWorld.posY[Bodies.spriteA[i]] = PhysicsWorld.posY[Bodies.spriteB[i]] - Bodies.maxHp[i];
						}
					}
					else if (PhysicsWorld.posY[Bodies.spriteA[i]] < PhysicsWorld.posY[Bodies.spriteB[i]] + Bodies.maxHp[i])
					{
						PhysicsWorld.posY[Bodies.spriteA[i]] = PhysicsWorld.posY[Bodies.spriteB[i]] + Bodies.maxHp[i];
					}
					break;
					
				default:
					Bodies.separate(Bodies.spriteA[i], Bodies.spriteB[i], Bodies.maxHp[i], Bodies.power[i], Bodies.hp[i], false);
					break;
			}
		}
		
		PhysicsWorld.resolveCollisions();
		Objects.checkCollisions();
	}
}
