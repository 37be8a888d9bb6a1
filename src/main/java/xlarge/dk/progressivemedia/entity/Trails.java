/*
 * Keeps push areas, each tied to an object index and holding a direction mode and a strength.
 * allocate sizes the arrays, and configure fills one slot. advance watches LevelLoader.contactZone
 * to detect body 0 entering an area, and scrolls each area's wave offset. applyEffect moves a body
 * sideways while it lies in a configured object. render draws each area that is not fully off
 * screen as a wavy strip with its emitter.
 */
package xlarge.dk.progressivemedia.entity;

import xlarge.api.Canvas;
import xlarge.dk.progressivemedia.game.SoundEffects;
import xlarge.dk.progressivemedia.effects.motion.Camera;
import xlarge.dk.progressivemedia.effects.particles.ParticleEmitter;
import xlarge.dk.progressivemedia.effects.particles.ParticlePool;
import xlarge.dk.progressivemedia.rflib.core.FixedMath;
import xlarge.dk.progressivemedia.game.BackgroundTiler;

/**
 * Push areas attached to level objects. Shifts bodies inside them sideways and renders an animated
 * surface with particle effects.
 */
public final class Trails
{
	/**
	 * Object index for each slot. It is stored as short, so indices must fit that range.
	 */
	private static short[] targets;
	/**
	 * 0 pushes toward +x, 1 toward -x, and 2 means zero strength: no push, and a vertical emitter.
	 */
	private static short[] modes;
	/**
	 * Push strength, always non-negative; its sign lives in modes.
	 */
	private static int[] amounts;
	/**
	 * Wave phase in turns, moved by each advance call.
	 */
	private static float[] offsets;
	private static ParticleEmitter[] emitters;
	private static float time;
	private static float elapsed = 0.0F;
	/**
	 * Object whose area body 0 last entered, or -1 when outside every area.
	 */
	private static int lastTarget = -1;
	/**
	 * These counters grow once per advance call while lastTarget is set, and are zeroed on each
	 * entry.
	 */
	private static int frames = 0;
	private static int anchorX = 0;
	private static int sinceMove = 0;
	private static int sinceSpawn = 0;

	public static void reset()
	{
		render();
	}
	
	/**
	 * Updates counters, reacts to a newly entered area and advances the animation offsets.
	 */
	public static void advance(float dt)
	{
		// Before any area exists, this returns before time or elapsed can grow.
		if (targets == null || targets.length == 0)
		{
			return;
		}
		
		time += dt;
		
		if (lastTarget != -1)
		{
			sinceMove++;
			sinceSpawn++;
			frames++;
		}
		
		// An entry counts only when the zone changes and the object's kind has bit 0x20. Staying
		// in the same zone repeats nothing. The sound and particle effect 19 start at body 0's x,
		// on the object's top edge offset by body 0's radius.
		if (LevelLoader.contactZone != -1 && LevelLoader.contactZone != lastTarget && (Objects.kinds[LevelLoader.contactZone] & 0x20) > 0)
		{
			lastTarget = LevelLoader.contactZone;
			frames = 0;
			anchorX = PhysicsWorld.posX[0];
			sinceMove = 0;
			sinceSpawn = 0;
			SoundEffects.playShotAt(PhysicsWorld.posX[0], PhysicsWorld.posY[0]);
			ParticlePool.spawn(19, anchorX, Objects.centerY[LevelLoader.contactZone] - Objects.halfHeight[LevelLoader.contactZone] + PhysicsWorld.radius[0], 1.0F);
		}
		else if (LevelLoader.contactZone == -1)
		{
			lastTarget = -1;
			frames = 0;
		}
		
		elapsed += dt;
		
		for (int i = 0; i < targets.length; i++)
		{
			// Mode 2 falls into this branch, but its amount is 0, so its phase does not move. A
			// strength of 1500000 shifts the phase by one full turn per call.
			if (modes[i] > 0)
			{
				offsets[i] += amounts[i] / 1500000.0F;
			}
			else
			{
				offsets[i] -= amounts[i] / 1500000.0F;
			}
		}
	}
	
	/**
	 * Allocates trail arrays.
	 */
	public static void allocate(int count)
	{
		Trails.targets = new short[count];
		Trails.modes = new short[count];
		Trails.amounts = new int[count];
		Trails.offsets = new float[count];
		Trails.emitters = new ParticleEmitter[count];
		// Cleared so that advance does not react to a zone left from an earlier level.
		LevelLoader.contactZone = -1;
	}
	
	/**
	 * Pushes a body horizontally if the given object carries an area, scaled by the body's depth in it.
	 */
	public static void applyEffect(int trail, int target)
	{
		// Takes the first slot naming this object. A body over an object without an area is left
		// alone.
		int found = -1;
		
		for (int i = 0; i < targets.length; i++)
		{
			if (targets[i] == target)
			{
				found = i;
				break;
			}
		}
		
		if (found == -1)
		{
			return;
		}
		
		int targetY = Objects.centerY[target] - Objects.halfHeight[target];
		
		// A body below the top edge is moved up by toScaledInt(65536) on each call.
		if (PhysicsWorld.posY[trail] > targetY)
		{
			PhysicsWorld.posY[trail] -= BackgroundTiler.toScaledInt(65536);
		}
		
		// The push grows with the body's distance from the top edge relative to the area's height.
		// At the edge itself, progress is 0 and scaled is 32768.
		int progress = FixedMath.divide(Math.abs(PhysicsWorld.posY[trail] - targetY), Objects.halfHeight[target] * 2);
		int scaled = (progress * 2) + 32768;
		int rotation = FixedMath.multiply(amounts[found], scaled);
		
		// Mode 2 matches neither case, so zero-strength areas never push.
		switch (modes[found])
		{
			case 0:
				PhysicsWorld.posX[trail] += BackgroundTiler.toScaledInt(rotation);
				break;
				
			case 1:
				PhysicsWorld.posX[trail] -= BackgroundTiler.toScaledInt(rotation);
				break;
		}
	}
	
	/**
	 * Configures an area on an object with a signed strength and creates its particle emitter.
	 */
	public static void configure(int trail, int target, int direction)
	{
		targets[trail] = (short) target;
		amounts[trail] = Math.abs(direction);
		
		// The sign of direction alone chooses the mode, and the magnitude goes to amounts.
		if (direction > 0)
		{
			modes[trail] = 0;
		}
		else if (direction < 0)
		{
			modes[trail] = 1;
		}
		else
		{
			modes[trail] = 2;
		}
		
		offsets[trail] = 0.0F;
		
		ParticleEmitter emitter;
		float halfWidth = Camera.scaleToScreen(Objects.halfWidth[target]);
		float halfHeight = Camera.scaleToScreen(Objects.halfHeight[target]);
		
		// The zero-strength emitter spreads its four points vertically across the area and takes
		// its second argument from the height. Moving areas spread them horizontally, mirrored for
		// mode 1, and take it from the strength.
		if (modes[trail] == 2)
		{
			emitter = new ParticleEmitter(
				95,
				halfHeight / 200000.0F,
				(int) (halfWidth * halfHeight * 0.002F),
				1.0F,
				new float[] { 0.0F, 0.0F, 0.0F, 0.0F },
				new float[] { halfHeight, halfHeight * 0.3F, -halfHeight * 0.3F, -halfHeight },
				new float[] { (halfWidth * 2.0F) - 40.0F, 80.0F, 80.0F, 20.0F },
				new float[] { 1.0F, 10.0F, 10.0F, 1.0F },
				new float[] { 1.0F, 1.0F, 0.8F, 0.0F },
				new float[] { 0.0F, 0.0F, 0.0F, 0.0F },
				new float[] { 0.1F, 0.25F, 0.4F, 0.6F },
				new int[] { -1, 0, 0, 0 }
			);
		}
		else
		{
			float direction2;
			
			if (modes[trail] == 1)
			{
				direction2 = -1.0F;
			}
			else
			{
				direction2 = 1.0F;
			}
			
			emitter = new ParticleEmitter(
				95,
				amounts[trail] / 100000000.0F,
				(int) (halfWidth * halfHeight * 0.002F),
				1.0F,
				new float[] { -halfWidth * direction2, (-halfWidth * 0.3F) * direction2, halfWidth * 0.3F * direction2, halfWidth * direction2 },
				new float[] { 0.0F, 0.0F, 0.0F, 0.0F },
				new float[] { 1.0F, 20.0F, 20.0F, 1.0F },
				new float[] { (halfHeight * 2.0F) - 40.0F, 60.0F, 60.0F, 1.0F },
				new float[] { 0.1F, 0.8F, 0.8F, 0.1F },
				new float[] { 0.0F, 0.0F, 0.0F, 0.0F },
				new float[] { 0.4F, 0.5F, 0.4F, 0.5F },
				new int[] { -1, 0, 0, 0 }
			);
		}
		
		emitters[trail] = emitter;
	}
	
	/**
	 * Renders each visible area as an animated strip of triangles plus its particle emitter.
	 */
	public static void render()
	{
		// render, and reset through it, do nothing until allocate has run.
		if (targets == null)
		{
			return;
		}
		
		Canvas.setColorHex(1990059);
		
		for (int i = 0; i < targets.length; i++)
		{
			short target = targets[i];
			
			// Each corner goes through both camera calls, since screen x and y can each depend on
			// both world coordinates.
			int x1 = Camera.toScreenX(Objects.centerX[target] - Objects.halfWidth[target], Objects.centerY[target] - Objects.halfHeight[target]);
			int y1 = Camera.toScreenY(Objects.centerX[target] - Objects.halfWidth[target], Objects.centerY[target] - Objects.halfHeight[target]);
			int x2 = Camera.toScreenX(Objects.centerX[target] + Objects.halfWidth[target], Objects.centerY[target] - Objects.halfHeight[target]);
			int y2 = Camera.toScreenY(Objects.centerX[target] + Objects.halfWidth[target], Objects.centerY[target] - Objects.halfHeight[target]);
			int x3 = Camera.toScreenX(Objects.centerX[target] + Objects.halfWidth[target], Objects.centerY[target] + Objects.halfHeight[target]);
			int y3 = Camera.toScreenY(Objects.centerX[target] + Objects.halfWidth[target], Objects.centerY[target] + Objects.halfHeight[target]);
			int x4 = Camera.toScreenX(Objects.centerX[target] - Objects.halfWidth[target], Objects.centerY[target] + Objects.halfHeight[target]);
			int y4 = Camera.toScreenY(Objects.centerX[target] - Objects.halfWidth[target], Objects.centerY[target] + Objects.halfHeight[target]);
			
			// An area is culled only when all four corners lie beyond the same side of the 1280 by
			// 752 screen.
			if (x1 < 0 && x2 < 0 && x3 < 0 && x4 < 0)
			{
				continue;
			}
			
			if (x1 > 1280 && x2 > 1280 && x3 > 1280 && x4 > 1280)
			{
				continue;
			}
			
			if (y1 < 0 && y2 < 0 && y3 < 0 && y4 < 0)
			{
				continue;
			}
			
			if (y1 > 752 && y2 > 752 && y3 > 752 && y4 > 752)
			{
				continue;
			}
			
			// Two cosine waves with different wavelengths give the top edge its shape. Their
			// amplitudes swing over time, a quarter turn apart.
			float amplitude = Camera.scale * 5.5F * xlarge.api.MathUtil.cosTurns(elapsed / 1500.0F);
			float scale1 = Camera.scale * 101.3F;
			float amplitude2 = Camera.scale * 4.5F * xlarge.api.MathUtil.cosTurns(0.25F + (elapsed / 1500.0F));
			float scale2 = Camera.scale * 59.0F;
			
			int animOffset = 0;
			int cx = x1;
			
			// Top edge is drawn as a wave of 15 px wide segments
			while (cx + 15 < x2)
			{
				// Each segment's right-hand height is reused as the next segment's left, which
				// keeps the wave continuous. The bottom corners stay fixed.
				int animOffset2 = (int) (xlarge.api.MathUtil.cosTurns(offsets[i] + ((cx - x1) / scale1)) * amplitude + xlarge.api.MathUtil.cosTurns(offsets[i] + 0.17F + ((cx - x1) / scale2)) * amplitude2);
				Canvas.fillTriangle(cx, y1 + animOffset, cx + 15, y2 + animOffset2, cx + 15, y3);
				Canvas.fillTriangle(cx + 15, y3, cx, y4, cx, y1 + animOffset);
				animOffset = animOffset2;
				cx += 15;
			}
			
			// The last partial segment ends with offset 0, so the strip meets the right corner
			// exactly.
			int remaining = x2 - cx;
			Canvas.fillTriangle(cx, y1 + animOffset, cx + remaining, y2 + 0, cx + remaining, y3);
			Canvas.fillTriangle(cx + remaining, y3, cx, y4, cx, y1 + animOffset);
			
			// The emitter is centred at the midpoint of x1 to x2 and y1 to y3.
			emitters[i].render(time, x1 + (x2 - x1) * 0.5F, y1 + (y3 - y1) * 0.5F, Camera.getRotation(), Camera.getScale(), Camera.getScale());
		}
	}
}
