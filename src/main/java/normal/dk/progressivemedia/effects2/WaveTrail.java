/*
 * Keeps parallel arrays for wave obstacles, one slot per wave, and allocate must run before any
 * other call. addWave fills a slot with its obstacle index, absolute amplitude, direction code and
 * particle emitter. update advances the shared timers and each slot's phase. When the level
 * loader's last index turns to a new wave obstacle, update plays a sound and spawns particles at
 * body 0. applyForce lifts and pushes a body that is in a wave. drawWaves fills each visible wave
 * with a moving top edge and emits its particles.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.effects.ParticleEmitter;
import normal.dk.progressivemedia.effects.ParticlePool;
import normal.dk.progressivemedia.world.Camera;
import normal.dk.progressivemedia.rflib.util.FixedMath;
import normal.util.MathUtil;
import normal.util.Screen;

public final class WaveTrail
{
	private static short[] ids;
	private static short[] directions;
	private static int[] amplitudes;
	private static ParticleEmitter[] renderers;
	private static float[] phases;
	private static float elapsed = 0f;
	
	private static int ticks = 0;
	private static int startValue = 0;
	private static int hitCount = 0;
	private static int stepCount = 0;
	private static int activeIndex = -1;
	
	private static float time;
	
	public static void draw() {
		drawWaves();		
	}

	/**
	 * Does nothing until allocate has given the slots a nonzero length. time feeds the emitters
	 * and elapsed drives the top-edge motion, and both add up dtMs.
	 */
	public static void update(float dtMs) {
		if(ids==null) return;
		if (ids.length == 0) return;
		
		time += dtMs;

		if (activeIndex!=-1) {
			hitCount++;
			stepCount++;
			ticks++;
		}

		// 0x20 flags an obstacle as a wave
		if (LevelLoader.lastIndex!=-1 && LevelLoader.lastIndex!=activeIndex && (Obstacles.kinds[LevelLoader.lastIndex] & 0x20) > 0) {
			// The check against activeIndex makes this run once per new wave index. It resets the
			// counters and records body 0's x as startValue.
			activeIndex = LevelLoader.lastIndex;
			ticks = 0;
			startValue = Bodies.xs[0];
			hitCount = 0;
			stepCount = 0;
			
			SoundEffects.playPositionalSound(Bodies.xs[0], Bodies.ys[0]);

			final int start = Bodies.xs[0];
			
			// Particles start at the wave's top edge, offset by body 0's radius.
			ParticlePool.spawn(19, start, 
				Obstacles.centerY[activeIndex] - Obstacles.halfHeight[activeIndex] + Bodies.radii[0], 1F);
		}
		else if(LevelLoader.lastIndex==-1) {
			activeIndex = -1;
			ticks = 0;						
		}	
		elapsed += dtMs;
		
		// Each call shifts a phase by amplitude/1.5E6, so an amplitude of 3,000,000 moves it by 2.
		// Codes 1 and 2 add and code 0 subtracts.
		for(int i=0; i<ids.length; i++) {
			if(directions[i]>0) {
				phases[i] += amplitudes[i]/1.5E6f;
			} else {
				phases[i] -= amplitudes[i]/1.5E6f;
			}	
		}
	}
	
	public static void allocate(int count) {
		ids = new short[count];
		directions = new short[count];
		amplitudes = new int[count];		
		phases = new float[count];
		renderers = new ParticleEmitter[count];
		// Clearing lastIndex stops a stale index from triggering a wave in update.
		LevelLoader.lastIndex = -1;
	}
	
	// Pushes the body sideways while it is inside a wave obstacle
	public static void applyForce(int playerIndex, int obstacleIndex) {
		int index = -1;
		
		// A linear search finds the slot for the obstacle, and obstacles that were never added
		// return with no effect.
		for(int i=0; i<ids.length; i++) {
			if(ids[i]==obstacleIndex) {
				index = i;
				break;
			}
		}
		
		if(index==-1) return;
		
		final int top = Obstacles.centerY[obstacleIndex] - Obstacles.halfHeight[obstacleIndex];
	
		if(Bodies.ys[playerIndex] > top)
			Bodies.ys[playerIndex] -= SceneDraw.toScaledInt(0x10000);
		
		// pct is the body's distance from the top edge divided by the full height. The multiplier
		// pct*2+32768 grows with depth: a pct of 32768 gives 98304.
		final int pct = FixedMath.divide(
			Math.abs(Bodies.ys[playerIndex]-top), Obstacles.halfHeight[obstacleIndex]*2);

		final int amp = FixedMath.multiply(amplitudes[index], pct*2+32768);
		
		// Direction code 2 matches no case, so a still wave only lifts the body.
		switch(directions[index]) {
			case 0:
				Bodies.xs[playerIndex] += SceneDraw.toScaledInt(amp);
				break;
			case 1:
				Bodies.xs[playerIndex] -= SceneDraw.toScaledInt(amp);
				break;
		}
	}
	
	/**
	 * index must lie inside the allocated range. The sign of amp picks the direction and its
	 * magnitude is stored.
	 */
	public static void addWave(int index, int obstacleIndex, int amp) {
		ids[index] = ((short)obstacleIndex);
		amplitudes[index] = Math.abs(amp);		
		
		// 0 = right, 1 = left, 2 = still
		if(amp>0)
			directions[index] = 0;
		else if(amp<0)
			directions[index] = 1;
		else
			directions[index] = 2;
		
		phases[index] = 0f;
		ParticleEmitter[] r = renderers;
		
		final float w = Camera.scaleToScreen(Obstacles.halfWidth[obstacleIndex]);
		final float h = Camera.scaleToScreen(Obstacles.halfHeight[obstacleIndex]);
		
		ParticleEmitter p;
		
		// Both branches make about w*h*0.002 particles, so w=100 and h=50 give 10. For a still
		// wave the second position array spans h to -h. Otherwise the first spans -w·dir to w·dir,
		// so its sign follows the direction.
		if(directions[index]==2)
			p = new ParticleEmitter(95, h/200000f, (int)(w*h * 0.002f), 1f,
				new float[]{0f,0f,0f,0f}, new float[]{h,h*0.3f,-h*0.3f,-h},
				new float[]{w*2-40,80,80,20}, new float[]{1f,10f,10f,1f},
				new float[]{1f,1f,0.8f,0f}, new float[]{0f,0f,0f,0f},
				new float[]{0.1f,0.25f,0.4f,0.6f}, 
				new int[]{-1,0,0,0});
		else
		{
			float dir = 1f;
			
			if(directions[index]==1)
				dir = -1f;
			
			p = new ParticleEmitter(95, amplitudes[index]/100000000f, (int)(w*h * 0.002f), 1f,
				new float[]{-w*dir,-w*0.3f*dir,0.3f*w*dir,dir*w}, new float[]{0f,0f,0f,0f},
				new float[]{1f,20f,20f,1f}, new float[]{h*2-40,60,60,1},
				new float[]{0.1f,0.8f,0.8f,0.1f}, new float[]{0f,0f,0f,0f},
				new float[]{0.4f,0.5f,0.4f,0.5f},
				new int[]{-1,0,0,0});
		}

		r[index] = p;
	}
	
	public static void drawWaves()
	{
		if(ids==null) return;
		Screen.setColor(0x1e5dab);
		for(int i=0; i<ids.length; i++)
		{
			final short id = ids[i];		
			// The four corners go top-left, top-right, bottom-right, bottom-left, each mapped to
			// screen x and y.
			final int v0 = Camera.toScreenX(
				Obstacles.centerX[id]-Obstacles.halfWidth[id],
				Obstacles.centerY[id]-Obstacles.halfHeight[id]);
			
			final int v0y = Camera.toScreenY(
				Obstacles.centerX[id]-Obstacles.halfWidth[id],
				Obstacles.centerY[id]-Obstacles.halfHeight[id]);
			
			final int v1 = Camera.toScreenX(
				Obstacles.centerX[id]+Obstacles.halfWidth[id],
				Obstacles.centerY[id]-Obstacles.halfHeight[id]);

			final int v1y = Camera.toScreenY(
				Obstacles.centerX[id]+Obstacles.halfWidth[id],
				Obstacles.centerY[id]-Obstacles.halfHeight[id]);
			
			final int v2 = Camera.toScreenX(
				Obstacles.centerX[id]+Obstacles.halfWidth[id],
				Obstacles.centerY[id]+Obstacles.halfHeight[id]);
			
			final int v2y = Camera.toScreenY(
				Obstacles.centerX[id]+Obstacles.halfWidth[id],
				Obstacles.centerY[id]+Obstacles.halfHeight[id]);

			final int v3 = Camera.toScreenX(
				Obstacles.centerX[id]-Obstacles.halfWidth[id],
				Obstacles.centerY[id]+Obstacles.halfHeight[id]);
			
			final int v3y = Camera.toScreenY(
				Obstacles.centerX[id]-Obstacles.halfWidth[id],
				Obstacles.centerY[id] + Obstacles.halfHeight[id]);
			
			// skip waves that lie entirely off screen
			if(v0<0 && v1<0 && v2<0 && v3<0) continue;
			// These bounds assume a 480 by 320 screen.
			if(v0>480 && v1>480 && v2>480 && v3>480) continue;
			if(v0y<0 && v1y<0 && v2y<0 && v3y<0) continue;
			if(v0y>320 && v1y>320 && v2y>320 && v3y>320) continue;
			
			// Two cosines with zoom-scaled heights 5.5 and 4.5 and wavelengths 101.3 and 59 drift
			// slowly as elapsed grows.
			final float wt0 = Camera.zoom * 5.5f*MathUtil.cos((float) elapsed/1500f);
			final float ws0 = Camera.zoom * 101.3f;

			final float wt1 = Camera.zoom * 4.5f*MathUtil.cos(0.25f+(float) elapsed/1500f);
			final float ws1 = Camera.zoom * 59f;
			
			int y = 0;
			int ls = 15;
			int v=0;
			// top edge drawn as a sum of two sine waves in 15px strips
			for(v=v0; v+ls<v1; v+=ls)
			{
				// Each strip runs from the previous height y to the new y0, so the edge stays
				// unbroken. The first strip starts at 0.
				int y0 = (int)(wt0*MathUtil.cos(phases[i]+(v-v0)/ws0) + wt1*MathUtil.cos(phases[i]+0.17f+(v-v0)/ws1));				
				
				Screen.fillTriangle(v,v0y+y, v+ls,v1y+y0, v+ls,v2y);
				Screen.fillTriangle(v+ls,v2y, v,v3y, v,v0y+y);
				y = y0;
			}
			
			// rs is the leftover width up to v1. The last strip ends at the top-right corner with
			// no offset.
			final int rs = v1-v;
			
			Screen.fillTriangle(v,v0y+y, v+rs,v1y+0, v+rs,v2y);
			Screen.fillTriangle(v+rs,v2y, v,v3y, v,v0y+y);
			
			// Particles are emitted at the screen center of the wave's quad.
			renderers[i].emit(time, 
				v0+(v1-v0)*0.5f,v0y+(v2y-v0y)*0.5f, 
				Camera.getRotation(), Camera.getZoom(), Camera.getZoom());
		}						
	}
}
