package xlarge.dk.progressivemedia.entity;

import xlarge.dk.progressivemedia.game.BackgroundTiler;
import xlarge.dk.progressivemedia.game.CombatResolver;
import xlarge.dk.progressivemedia.game.GameScene;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.rflib.core.LcgRandom;

/**
 * Physics world state: per-body arrays for position, previous position, radius, flags and related
 * properties.
 */
public final class PhysicsWorld
{
	public static int count;
	public static int[] posX;
	public static int[] posY;
	public static int[] radius;
	public static int[] baseRadius;
	public static int[] prevX;
	public static int[] prevY;
	public static int[] flags;
	public static int[] speed;
	public static byte[] kind;
	public static boolean[] active;
	public static int[] group;
	public static int[] spriteIndex;
	public static float[] phase;
	
	/**
	 * spawn indexes this with groupParam, so a non-negative groupParam must be below 6.
	 */
	private static int[] SPRITE_IDS = new int[] { 176, 173, 174, 193, 194, 244 };
	
	/**
	 * Detects overlapping bodies and separates them or hands them to the combat resolver.
	 */
	public static void resolveCollisions()
	{
		// Cleared before the pair tests. update reads inContact on the next frame, so that read
		// reflects only what happens after this point.
		LevelLoader.inContact = false;
		LevelLoader.contactBody = -1;

		// The first nine bodies against all later bodies
		for (int i = 0; i < 9; i++)
		{
			// Overlap is a box test with half-size radius on both axes. Strict comparisons mean
			// boxes that only touch do not count. Only flag bit 2 on j is checked; active is not
			// checked for j.
			for (int j = i + 1; j < count; j++)
			{
				if ((flags[j] & 2) > 0)
				{
					if (posX[i] - radius[i] < posX[j] + radius[j])
					{
						if (posX[i] + radius[i] > posX[j] - radius[j])
						{
							if (posY[i] - radius[i] < posY[j] + radius[j])
							{
								if (posY[i] + radius[i] > posY[j] - radius[j])
								{
									// Flag 0x20 marks j as selected instead of pushed.
									// Spinner.lastTarget is never pushed by these nine bodies.
									if ((flags[j] & 0x20) > 0)
									{
										GameScene.selectedIndex = j;
									}
									else if (Spinner.lastTarget != j)
									{
										Bodies.separate(i, j, radius[i] + radius[j], 65535, 3, true);
									}
								}
							}
						}
					}
				}
			}
		}

		// Remaining active bodies against later bodies
		for (int i = 9; i < count; i++)
		{
			if (active[i])
			{
				for (int j = i + 1; j < count; j++)
				{
					if ((flags[j] & 2) > 0)
					{
						if (posX[i] - radius[i] < posX[j] + radius[j])
						{
							if (posX[i] + radius[i] > posX[j] - radius[j])
							{
								if (posY[i] - radius[i] < posY[j] + radius[j])
								{
									if (posY[i] + radius[i] > posY[j] - radius[j])
									{
										// Flag 32 bodies are skipped here. Flag 16 bodies go to
										// combat instead of being pushed apart, and other bodies
										// are separated with strength 55000 instead of 65535.
										if ((flags[j] & 32) == 0)
										{
											if ((flags[j] & 16) > 0)
											{
												CombatResolver.resolveCollision(i, j);
											}
											else
											{
												Bodies.separate(i, j, radius[i] + radius[j], 55000, 3, true);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Advances all active bodies by their previous-frame motion scaled by a damping factor, and clamps
	 * the movement of the first nine bodies.
	 */
	public static void update(float dt)
	{
		Spinner.update(dt);
		
		// There is no lower bound on y; only x outside 0..originX or y beyond originY resets the
		// spinner.
		if (posX[0] < 0 || posX[0] > LevelLoader.originX || posY[0] > LevelLoader.originY)
		{
			Spinner.state = 0;
		}
		
		// With no pending target, an x move smaller than 8192 either way is cancelled for the
		// first nine bodies, which zeroes their x velocity.
		if (Spinner.pendingTarget < 0)
		{
			for (int i = 0; i < 9; i++)
			{
				if (posX[i] - prevX[i] < 8192 && posX[i] - prevX[i] > -8192)
				{
					posX[i] = prevX[i];
				}
			}
		}
		
		// Caps each axis's frame displacement at ±983040 (15 × 65536) before it is reused as
		// velocity.
		for (int i = 0; i < 9; i++)
		{
			if (posX[i] - prevX[i] > 983040)
			{
				posX[i] = prevX[i] + 983040;
			}
			
			if (posX[i] - prevX[i] < -983040)
			{
				posX[i] = prevX[i] - 983040;
			}
			
			if (posY[i] - prevY[i] > 983040)
			{
				posY[i] = prevY[i] + 983040;
			}
			
			if (posY[i] - prevY[i] < -983040)
			{
				posY[i] = prevY[i] - 983040;
			}
		}
		
		// Position-based step: new = pos + (pos - prev) * multiplier, so the multiplier scales the
		// carried velocity. Bodies 9 and above use freeFriction.
		for (int i = 0; i < count; i++)
		{
			if (!active[i])
			{
				continue;
			}
			
			int previousX = posX[i];
			int previousY = posY[i];
			float multiplier = LevelLoader.freeFriction;
			
			if (i < 9)
			{
				if (LevelLoader.inContact)
				{
					if (Spinner.boostTime == 0)
					{
						multiplier = LevelLoader.contactFriction;
					}
					else
					{
						multiplier = LevelLoader.friction;
					}
				}
				else if (Spinner.pendingTarget >= 0)
				{
					multiplier = LevelLoader.damping;
				}
				else
				{
					multiplier = LevelLoader.bounce;
				}
			}
			
			// Kind 3 overrides every other choice, including for the first nine bodies.
			if (kind[i] == 3)
			{
				multiplier = LevelLoader.angularDamping;
			}
			
			// The int cast truncates toward zero, so small velocities decay to exactly 0.
			posX[i] = (int) (posX[i] + (posX[i] - prevX[i]) * multiplier);
			posY[i] = (int) (posY[i] + (posY[i] - prevY[i]) * multiplier);
			
			if ((flags[i] & 1) > 0)
			{
				if (i < 9)
				{
					if (HomingTracker.hasTarget())
					{
						posX[i] += BackgroundTiler.toScaledInt(HomingTracker.getDirX());
						posY[i] += BackgroundTiler.toScaledInt(HomingTracker.getDirY());
					}
					else
					{
						posX[i] += BackgroundTiler.toScaledInt(LevelLoader.scrollX);
						posY[i] += BackgroundTiler.toScaledInt(LevelLoader.scrollY);
					}
				}
				else
				{
					posX[i] += BackgroundTiler.toScaledInt(LevelLoader.scrollX);
					posY[i] += BackgroundTiler.toScaledInt(LevelLoader.scrollY);
				}
			}
			
			// prev keeps the position from before integration, so the drift added above becomes
			// part of the next frame's velocity.
			prevX[i] = previousX;
			prevY[i] = previousY;
			// Example: dx 65536 with radius 32768 advances phase by 0.25. A radius of 0 gives an
			// infinite or NaN phase rather than an exception.
			phase[i] += (posX[i] - prevX[i]) / (8.0F * radius[i]);
		}
	}
	
	/**
	 * Allocates all object and body arrays.
	 */
	public static void allocate(int count)
	{
		PhysicsWorld.count = count;
		posX = new int[count];
		posY = new int[count];
		radius = new int[count];
		baseRadius = new int[count];
		prevX = new int[count];
		prevY = new int[count];
		flags = new int[count];
		speed = new int[count];
		kind = new byte[count];
		active = new boolean[count];
		group = new int[count];
		spriteIndex = new int[count];
		phase = new float[count];
	}
	
	/**
	 * Spawns an entity at the specified position with given properties.
	 */
	public static void spawn(int pos, int x, int y, int speed, int velocity, int radius, int hp, boolean isActive, int groupId, int groupParam)
	{
		if (hp == 3)
		{
			radius -= radius & 4;
		}
		
		// Flag 0x1000 forces kind 0 whatever hp is. For hp 3, flag bit 4 was already cleared.
		int actualHp = (radius & 0x1000) != 0 ? 0 : hp;
		
		posX[pos] = x;
		posY[pos] = y;
		prevX[pos] = x;
		prevY[pos] = y;
		// Argument roles: speed fills radius and baseRadius, radius is the flag word, and velocity
		// sets speed.
		PhysicsWorld.radius[pos] = speed;
		baseRadius[pos] = speed;
		flags[pos] = radius;
		active[pos] = isActive;
		kind[pos] = (byte) actualHp;
		PhysicsWorld.speed[pos] = FixedMath.divide(65536, velocity << 14);
		group[pos] = groupId;
		phase[pos] = LcgRandom.nextShort() / 65535.0F;
		
		// A negative groupParam or flag 8 falls back to sprite 174.
		if (groupParam >= 0 && (radius & 8) == 0)
		{
			spriteIndex[pos] = SPRITE_IDS[groupParam];
		}
		else
		{
			spriteIndex[pos] = 174;
		}
	}
}
