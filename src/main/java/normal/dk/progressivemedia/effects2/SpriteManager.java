/*
 * Manages a fixed table of effect sprites: each slot holds a 16.16 position, an optional link to a
 * Bodies entry whose position it copies, and a primary and optional secondary animation. allocate
 * sizes all arrays; slots are then filled by initSprite, configureSlot or spawnEffects, and
 * loadSprite creates their animations. updateSprites advances animations and collects moving
 * sprites that touch Bodies entry 0, switching them to the secondary animation or shrinking them
 * away. drawVisible draws the non-fixed slots and drawStatic the fixed ones, both with the
 * camera's rotation and zoom.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.animation.SpriteAnimation;
import normal.dk.progressivemedia.effects.ParticlePool;
import normal.dk.progressivemedia.game.AchievementList;
import normal.dk.progressivemedia.game.FlagTable;
import normal.dk.progressivemedia.game.GameScene;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.game.SoundEffects;
import normal.dk.progressivemedia.rflib.util.FixedMath;
import normal.dk.progressivemedia.rflib.util.TrigTable;
import normal.dk.progressivemedia.world.Camera;

public final class SpriteManager {

////////////////////////////////////////////////////////////////////////////////////////////////
//
//                  Static member variables
//

	private static int []              xs, ys, sourceIndex;
	/**
	 * spriteIds 0 marks a slot with nothing to load; altIds 0 means no secondary animation.
	 */
	private static short []            spriteIds = null, altIds;
	/**
	 * fixed picks drawStatic over drawVisible; alternate shows the secondary animation, or with
	 * none starts the shrink-away in updateSprites; moving enables the pickup test.
	 */
	private static boolean []          fixed = null, alternate, moving;
	/**
	 * scales has two uses: for a slot bound to a Bodies entry it holds that entry's radius at bind
	 * time, otherwise a 16.16 scale where 65536 is 1.0. angles holds degrees over 360, so 90 is
	 * stored as 0.25.
	 */
	private static float []            scales = null, angles = null;
	private static SpriteAnimation []  primary = null, secondary = null;
	/**
	 * Per effect type, how many consecutive slots spawnEffects fills.
	 */
	public  static int []              counts = new int [ 0 ];
//
//                  Static member functions
//
////////////////////////////////////////////////////////////////////////////////////////////////

	public static void releaseSprites () {
		for (int c = 0; c < xs.length; ++c) {
			if ( primary [ c ] != null) primary [ c ] . applyForward();
			if (secondary [ c ] != null) secondary [ c ] . applyForward();
		}
	}

    /**
     * Per-frame update for all effect sprites. Advances each sprite's
     * animation frame and, for moving sprites, checks for collision with
     * the walker (sprite table entry 0) to collect them.
     *
     * @param pElapsedFrames frame delta for sprite animation timing
     */
	public static void updateSprites ( float pElapsedFrames ) {

		// Screen coordinates of Bodies entry 0, the point tested against each moving sprite's
		// bounds.
		final int worldX = Camera .toScreenX ( Bodies . xs [ 0 ] , Bodies . ys [ 0 ] );
		final int worldY = Camera .toScreenY ( Bodies . xs [ 0 ] , Bodies . ys [ 0 ] );

		for (int i = 0; i < xs.length; ++i) {

			SpriteAnimation anim = primary [i];
			if (alternate [i] && secondary[i] != null) anim = secondary [i];

			if (anim != null) {

				// The cast drops the fraction, so an elapsed value of 0.8 is passed as 0.
				anim.update ( (int)pElapsedFrames );

				// A source index of -1 marks a free-standing sprite. Any other value makes the
				// slot copy that Bodies entry's position every frame.
				if (sourceIndex[i] != -1) {
					xs[i] = Bodies.xs [ sourceIndex[i] ];
					ys[i] = Bodies.ys [ sourceIndex[i] ];
				}

			//  Only check collision for sprite that are moving ..
		    //
				if (moving[i]) {

					final int spriteX = Camera . toScreenX ( xs[i] , ys[i] );
					final int spriteY = Camera . toScreenY ( xs[i] , ys[i] );
					// Bounds come from the primary animation even when the secondary is shown,
					// offset by the sprite's screen position.
					final int [] bounds = primary [i] . getBounds ();
					bounds [0] += spriteX;
					bounds [1] += spriteY;

					if ( SceneDraw . containsPoint ( bounds , worldX , worldY ) ) {

						// Collected: with a secondary animation the slot now shows it; without
						// one, later updates take the shrink branch below.
						moving[ i ] = false;
						alternate[i] = true;
						scales[i] = 1 << 16;

						if (spriteIds [i] == 7566) {

							// Pickup and hide the item, give points or whatever ..
					//
							SoundEffects . playChime ();

							GameScene . bonusCount++;

							FlagTable . mark ( LevelLoader . levelId );
							AchievementList . checkAchievements ();
								
							ParticlePool . spawn (16, xs[i], ys[i], 1.0f);
						}
					}
				}
				else
				if (alternate[i] && secondary[i] == null) {
					// Shrinks by 5000 per call regardless of elapsed time: from 65536 it reaches
					// -4464 after 14 calls, and the 15th frees the primary animation and clears
					// alternate.
					if (scales[i] <= 0) {
						primary[i].applyForward();
						primary[i] = null;
						alternate[i] = false;
					}
					scales[i] -= 5000;
				}
			}
		}
	}

	/**
	 * Replaces every array, dropping earlier slots and animations; it must precede the other
	 * methods, which loop to xs.length.
	 */
	public static void allocate ( int pCount ) {
		primary      = new SpriteAnimation [ pCount ];
		secondary    = new SpriteAnimation [ pCount ];
		spriteIds    = new short [ pCount ];
		altIds       = new short [ pCount ];
		fixed        = new boolean [ pCount ];
		moving       = new boolean [ pCount ];
		alternate    = new boolean [ pCount ];
		scales       = new float   [ pCount ];
		xs           = new int     [ pCount ];
		ys           = new int     [ pCount ];
		sourceIndex  = new int     [ pCount ];
		angles       = new float   [ pCount ];
	}

	public static void spawnEffects ( int pType, int pIndex) {

		// Fills counts[pType] slots from pIndex on, each with up to 101 random tries.
		// isPositionFree returns true when the spot is taken, so true retries and false places the
		// sprite and ends the tries; a slot whose tries all fail is left as it was.
		for (int count = counts [ pType ] , c = pIndex; count > 0; ) {
			
			boolean free = true;

			for (int l = 100; l >= 0 && free; l--) {

				// Even odds between the edge of an obstacle and a point on a static body's circle.
				if (SceneDraw . randomRange ( 0 , 1 ) == 0) {
					free = true;

					int obs = Obstacles . count;
					// With no obstacles, free becomes false and the tries end without placing; the
					// same holds below when there are no statics.
					if (obs > 0) {

						int num = SceneDraw . randomRange ( 0 , obs - 1 );
						// Obstacles with kind bit 0x20 are skipped, still using up a try.
						if ((Obstacles . kinds [ num ] & 0x20) > 0)
							continue;

						// x is picked in whole units, then shifted to 16.16: half-width 10 units
						// gives -10 to 10 around the center.
						int x = SceneDraw . randomRange ( - Obstacles . halfWidth [ num ] >> 16 ,
								Obstacles . halfWidth [ num ] >> 16 );

						int y = Obstacles . centerY [ num ] - Obstacles . halfHeight [ num ];
						x = (x << 16) + Obstacles . centerX [ num ];

						free = isPositionFree ( false , num , x , y , c, pIndex );

						if ( ! free ) {
							placeSprite ( x , y , c , 0 );
						}
					}
					else free = false;
				}

				else {

					int stat = LevelLoader . staticIndices . length;

					if (stat > 0) {

						int num =  SceneDraw . randomRange ( 0 , stat - 1 );

						// A point at the body's radius, angle 200 to 340 as given to TrigTable,
						// sine on x and cosine on y; the sprite is turned by the angle plus 90.
						int ang = SceneDraw . randomRange ( 200 , 340 );
						int x = Bodies . xs [ LevelLoader . staticIndices [ num ] ]
								+ FixedMath . multiply ( Bodies . radii [ LevelLoader . staticIndices [ num ] ] ,
										TrigTable . getSin ( ang ) );
						int y = Bodies . ys [ LevelLoader . staticIndices [ num ] ]
								+ FixedMath . multiply ( Bodies . radii [ LevelLoader . staticIndices [ num ] ] ,
										TrigTable . getCos ( ang ) );

						free = isPositionFree( true , num , x , y , c , pIndex );

						if (!free) {
							ang += 90;
							placeSprite( x , y , c , ang );
						}
					}
					else free = false;
				}
			}

			count--;
			c++;
		}
	}

	/**
	 * loadSprite skips a slot that already holds a primary animation, so a reused slot keeps its
	 * old one despite the new random id.
	 */
	private static void placeSprite ( int pX , int pY , int pIndex , int pDeg ) {
		initSprite ( pIndex ,
				LevelLoader . spriteIds [ SceneDraw . randomRange ( 0 , LevelLoader . spriteIds . length -1 ) ] ,
					false ,
						false,
							(short) 0,
								pX , pY , pDeg );
		loadSprite ( pIndex );
	}

	/**
	 * Binds the slot to Bodies entry pOffset. scales keeps the radius at bind time, so the
	 * drawn scale is current radius over that value: 1.0 at first, 2.0 once the radius doubles.
	 * altIds and loaded animations are left as they are.
	 */
	public static void configureSlot ( int pIndex, short pSpriteId , int pOffset ) {
		spriteIds[pIndex] = pSpriteId;
		xs[pIndex] = Bodies . xs [ pOffset ];
		ys[pIndex] = Bodies . ys [ pOffset ];
		fixed[pIndex] = false;
		sourceIndex[pIndex] = pOffset;
		moving[pIndex] = false;
		alternate[pIndex] = false;
		scales[pIndex] = Bodies . radii [ pOffset ];
		angles[pIndex] = 0;
	}

	/**
	 * Sets up a free-standing slot (sourceIndex -1) at scale 1.0, leaving any loaded animations in
	 * place.
	 */
	public static void initSprite ( int pIndex , short pSpriteId , boolean pFixed ,
			boolean pMoving , short pAltId, int pX , int pY , int pAngle ) {
		spriteIds[pIndex] = pSpriteId;
		xs[pIndex] = pX;
		ys[pIndex] = pY;
		fixed[pIndex] = pFixed;
		altIds[pIndex] = pAltId;
		sourceIndex[pIndex] = -1;
		moving[pIndex] = pMoving;
		alternate[pIndex] = false;
		scales[pIndex] = 1 << 16;
		angles [ pIndex ] = ((float) pAngle) / 360;
	}

	/**
	 * Returns true when the point is taken: inside any obstacle box (edges included), inside any
	 * static body's radius square (edges excluded), or within 30 units on both axes of a sprite in
	 * slots pMinIndex to pMaxIndex - 1. pIndex, the obstacle or static the point came from, is
	 * skipped in its own group.
	 */
	private static boolean isPositionFree ( boolean pIsStatic , int pIndex , int pX , int pY ,
			int pMaxIndex, int pMinIndex ) {

		boolean free = false;

		int obstacles = Obstacles . count;
		int statics = LevelLoader . staticIndices . length;

		if (pIsStatic) {

			for (int obstacle = 0; obstacle < obstacles; obstacle++) {
				if (pX <= Obstacles . centerX[obstacle] + Obstacles . halfWidth[obstacle]
						&& pX >= Obstacles . centerX[obstacle] - Obstacles . halfWidth[obstacle]) {
					if (pY <= Obstacles . centerY[obstacle] + Obstacles . halfHeight[obstacle]
							&& pY >= Obstacles . centerY[obstacle] - Obstacles . halfHeight[obstacle]) {
						free = true;
						break;
					}
				}
			}
		}

		else {

			for (int obstacle = 0; obstacle < obstacles; obstacle++) {

				if (obstacle != pIndex) {

					if (pX <= Obstacles . centerX[obstacle] + Obstacles . halfWidth[obstacle]
							&& pX >= Obstacles . centerX[obstacle] - Obstacles . halfWidth[obstacle]) {

						if (pY <= Obstacles . centerY[obstacle] + Obstacles . halfHeight[obstacle]
								&& pY >= Obstacles . centerY[obstacle] - Obstacles . halfHeight[obstacle]) {
							free = true;
							break;
						}
					}
				}
			}
		}

		if ( ! free ) {
			for (int pos = 0; pos < statics; pos++) {

				if (!pIsStatic) {
					if (pX < Bodies . xs [ LevelLoader . staticIndices [pos]] +
								Bodies . radii [ LevelLoader . staticIndices [pos]]
							&& pX > Bodies . xs [ LevelLoader . staticIndices [pos]] -
									Bodies . radii [ LevelLoader . staticIndices [pos]]) {
						if (pY < Bodies . ys [ LevelLoader . staticIndices [pos]] +
									Bodies . radii [ LevelLoader . staticIndices [pos]]
								&& pY > Bodies . ys [ LevelLoader . staticIndices [pos]] -
										Bodies . radii [ LevelLoader . staticIndices [pos]]) {
							free = true;
							break;
						}
					}
				}
				else {
					if (pIndex != pos) {
						if (pX < Bodies . xs [ LevelLoader . staticIndices [pos]] +
									Bodies . radii [ LevelLoader . staticIndices [pos]]
								&& pX > Bodies . xs [ LevelLoader . staticIndices [pos]] -
										Bodies . radii [ LevelLoader . staticIndices [pos]]) {
							if (pY < Bodies . ys [ LevelLoader . staticIndices [pos]] +
										Bodies . radii [ LevelLoader . staticIndices [pos]]
									&& pY > Bodies . ys [ LevelLoader . staticIndices [pos]] -
											Bodies . radii [ LevelLoader . staticIndices [pos]]) {
								free = true;
								break;
							}
						}
					}
				}
			}
		}

		if ( ! free ) {
			// pMinIndex 5 and pMaxIndex 8 check slots 5, 6 and 7; the first slot of a spawn checks
			// none.
			for (int pos = 0; pos < (pMaxIndex - pMinIndex); pos++) {

				if ((pX < SpriteManager . xs [ pMinIndex + pos ] + 30 * (1 << 16)
						&& pX > SpriteManager . xs [ pMinIndex + pos ] - 30 * (1 << 16))) {
					if (pY < SpriteManager . ys [ pMinIndex + pos ] + 30 * (1 << 16)
							&& pY > SpriteManager . ys [ pMinIndex + pos ] - 30 * (1 << 16)) {
						free = true;
						break;
					}
				}
			}
		}
		return free;
	}

	public static void resetSprites () {
		for (int c = 0; c < xs.length; ++c) {
			if (primary[c] != null) primary[c] . drawAll ();
			if (secondary[c] != null) secondary[c] . drawAll ();
		}
	}

	/**
	 * Without a secondary animation nothing changes, since alternate alone would start the
	 * shrink-away.
	 */
	public static void switchToAlternate ( int pIndex ) {
		if ( secondary[pIndex] != null) {
			alternate[pIndex] = true;
		}
	}

	public static void loadAll () {
		for (int c = 0 ; c < xs.length; ++c )
			loadSprite ( c );
	}

	private static void loadSprite ( int pIndex ) {
		// Animations are created once per slot; create may return null, leaving the slot undrawn.
		if ( spriteIds[pIndex] != 0 && primary[pIndex] == null ) {
			primary [ pIndex ] = SpriteAnimation . create ( spriteIds [ pIndex ] );
				if ( primary [ pIndex ] != null )
					primary [ pIndex ] . drawAll ();
			if ( altIds[pIndex] != 0 ) {
				secondary [ pIndex ]= SpriteAnimation . create ( altIds [ pIndex ] );
				if ( secondary [ pIndex ] != null)
					secondary [ pIndex ] . drawAll ();
			}
		}
	}

	public static void drawVisible () {

		for (int c = 0; c < xs.length; ++c) {

			float augment = 1.f;

			// Id 7566, the pickup handled in updateSprites, gets 0.5 as drawScaled's fourth
			// argument once the level has loaded.
			if (LevelLoader . loaded && spriteIds[c] == 7566) {
				augment = 0.5f;
			}

			SpriteAnimation anim = primary [ c ];
				if (alternate[c] && secondary[c] != null) anim = secondary [ c ];

			if (anim == null) continue;

			if (!fixed[c]) {

				float x = Camera.toScreenXExact(xs[c], ys[c]);
				float y = Camera.toScreenYExact(xs[c], ys[c]);

				if ( sourceIndex [ c ] != -1) {
					float scale = Bodies.radii [ sourceIndex [ c ] ] / scales[c];
					
					anim.drawScaled (x, y,
							angles [ c ] + Camera.getRotation (),
							augment, scale * Camera.zoom);
					continue;
				}

				else {
					if (alternate[c]) {
						// Free sprites being collected shrink with scales: 32768 draws at half
						// size times zoom.
						float scale = scales[c] / (float)(1 << 16);
						anim.drawScaled (x, y,
								angles [ c ] + Camera.getRotation (),
								augment, scale * Camera.zoom);
					}
					else anim.drawScaled (x, y,
							angles [ c ] + Camera.getRotation (),
							augment, Camera.zoom);
				}
			}
		}	
	}

	/**
	 * Draws only fixed slots, the ones drawVisible skips.
	 */
	public static void drawStatic () {

		for (int c = 0; c < xs.length; ++c) {

			float augment = 1.f;

			if (LevelLoader.loaded && spriteIds[c] == 7566) {
				augment = 0.5f;
			}

			SpriteAnimation anim = primary[c];
			if (alternate[c] && secondary[c] != null) anim = secondary[c];

			if (anim == null) continue;

			if (fixed[c]) {
				float x = Camera.toScreenXExact(xs[c], ys[c]);
				float y = Camera.toScreenYExact(xs[c], ys[c]);

				if (sourceIndex[c] != -1) {
					float scale = Bodies.radii[sourceIndex[c]] / scales[c];
					anim.drawScaled(x, y, angles[c] + Camera . getRotation (),
							augment, scale * Camera . zoom);
					continue;
				}

				else {
					if (alternate[c]) {
						float scale = scales[c] / (float)(1 << 16);
						anim.drawScaled(x, y, angles[c] + Camera . getRotation (),
								augment, scale * Camera . zoom);
					}
					else anim.drawScaled(x, y, angles[c] + Camera . getRotation (),
							augment, Camera . zoom);
				}
			}
		}
	}
}
