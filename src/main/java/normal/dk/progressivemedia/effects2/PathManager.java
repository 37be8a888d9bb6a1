/*
 * Moves scripted targets along keyed paths: load reads every path from the asset archive, activate
 * arms one for a target, and updateAll calls advance for each active path. advance moves a
 * position between 0 and the path's limit, applies the end rules held in the flag bits, finds the
 * key segment under the position and eases between its two keys. moveObject turns the point into
 * 16.16 fixed point and writes it to the camera, a Bodies entry or an obstacle. All state is
 * static and shared, so load must run before the other calls.
 */
package normal.dk.progressivemedia.effects2;

import normal.dk.progressivemedia.animation.Easing;
import normal.dk.progressivemedia.game.Level;
import normal.dk.progressivemedia.game.SceneDraw;
import normal.dk.progressivemedia.rflib.storage.AssetArchive;
import normal.dk.progressivemedia.rflib.util.FixedMath;
import normal.dk.progressivemedia.world.Camera;

/**
 * Moves objects along keyed paths read by load. Flag bits: 1 turns back at the end, 2 repeats, 4
 * starts at the end going backward, 8 marks a pending start delay, and 0x10 means currently going
 * backward. A type's low 12 bits are the target id and its 0xf000 bits the kind. Kind 0 is a
 * Bodies entry, or the camera for id 4001; kind 4096 is an obstacle.
 */
public final class PathManager {

////////////////////////////////////////////////////////////////////////////////////////////////
//
//                  Static member variables
//

	private static int          count = 0;
	private static short []     types = null;

	/**
	 * positions is the distance run so far, in distKeys units (archive shorts times 10); limits is
	 * where it ends, the last distKey plus every spacing.
	 */
	private static float []     positions,
	                            limits;

	private static short []     flags;
	private static boolean []   active;

	private static float        lastX, lastY;

	/**
	 * Per-key arrays: distKeys is cumulative and strictly increasing after load; spacings[i] is
	 * taken off the position once the segment search reaches key i, and spacings[0] always.
	 */
	private static float [] []   xKeys, yKeys, distKeys, spacings;

	private static short [] []   curveModes;

////////////////////////////////////////////////////////////////////////////////////////////////
//
//                  Static member functions
//

	public static void updateAll ( float pElapsedFrames ) {

		for (int t = 0; t < count; t++)
			if ( active [ t ] ) advance ( t , pElapsedFrames );
	}

	public static void advance ( int pIndex , float pElapsedFrames ) {

		if (!active[pIndex]) return;

		if ((flags[pIndex] & 0x10) > 0)
			positions[pIndex] -= pElapsedFrames;
		else
			positions[pIndex] += pElapsedFrames;

		checkEnds:
		{
		//  While the start delay is running, skip the end checks ..
		//
			if ((flags[pIndex] & 8) > 0) {
				// activate with pFrames 3 starts the position at -30, so the end checks stay off
				// until it climbs back to 0; meanwhile the search below clamps to the first key.
				if (positions[pIndex] < 0) break checkEnds;
				flags[pIndex] &= ~8;
			}

			if (positions[pIndex] > limits[pIndex]) {

				// Turning wins over repeating. Turning reflects the overshoot: limit 100 and
				// position 103 give 97, now going backward. Repeating wraps it: 103 becomes 3.
				if ((flags[pIndex] & 1) > 0) {

				// Reverse if flag is set ..
			//
					flags[pIndex] |= 0x10;
					positions[pIndex] = limits[pIndex] - (positions[pIndex] - limits[pIndex]);
				}

				else
				if ( ( flags [ pIndex ] & 2 ) > 0 )
					positions[pIndex] = positions[pIndex] - limits[pIndex];
				else {
					positions[pIndex] = limits[pIndex];
					active[pIndex] = false;
				}

				final float x = xKeys[pIndex][ xKeys[pIndex].length - 1 ];
				final float y = yKeys[pIndex][ yKeys[pIndex].length - 1 ];

				moveObject ( types[pIndex] , x , y );
			}

			if (positions[pIndex] < 0) {

				// Below zero with repeat: a path started at the end (bit 4) turns forward by
				// reflection, -4 becoming 4, when bit 1 is set, else restarts from the limit; any
				// other repeating path reflects and runs forward.
				if ((flags[pIndex] & 2) > 0) {
					if (( flags[pIndex] & 4 ) > 0) {
						if (( flags[pIndex] & 1 ) > 0) {
							flags[pIndex] &= ~0x10;
							positions[pIndex] *= -1;
						}
						else positions[pIndex] = limits[pIndex];
					}
					else {
						positions[pIndex] = -positions[pIndex];
						flags[pIndex] &= ~0x10;
					}
				}
				else
				if (( flags[pIndex] & 4 ) > 0
						&& (flags[pIndex] & 1) > 0)  {
					// Started at the end, turning, not repeating: run forward once more; clearing
					// bit 1 makes the far end clamp and stop next time.
					flags[pIndex] &= ~0x10;
					flags[pIndex] &= ~1;
					positions[pIndex] = 0;
				}
				else {
					positions[pIndex] = 0;
					active[pIndex] = false;
				}
			}

			// Undoes the camera lock that moveObject sets for id 4001 once that path stops.
			if ( active [ pIndex ] == false &&
					(types[pIndex] & ~0xf000) == 4001) {
				Camera . setLocked ( false );
			}
		}

		if ( ! active [ pIndex ] ) return;

		// Segment search, stopping at the last segment. With distKeys {0,100,200}, spacings
		// {0,20,0} and position 150: current 150 passes 100, drops by 20 to 130 in segment 1, so t
		// is 0.3.
		float current = positions [ pIndex ] - spacings [ pIndex ] [ 0 ];
		int c = 0;

		for (; c < distKeys[pIndex].length - 2 &&
			current > distKeys[pIndex][c + 1]; current -= spacings[pIndex][++c]);

		if ( current < 0 ) current = distKeys[pIndex][c];

		int mode = 0;

		// Mode stays 0 when both codes are 0; otherwise 1 when only the first key eases, 2 when
		// only the second does, and 4 for both or neither, e.g. codes 2 then 1.
		if ( curveModes[pIndex][c] != 0 || curveModes[pIndex][c + 1] != 0 ) {

			boolean ease1 = curveModes[pIndex][c] == 1 || curveModes[pIndex][c] == 3;
			boolean ease2 = curveModes[pIndex][c + 1] == 2 || curveModes[pIndex][c + 1] == 3;

			if (ease1 && !ease2) mode = 1;
			else if (!ease1 && ease2) mode = 2;
			else mode = 4;
		}

		final float t = (current - distKeys[pIndex][c]) /
							(distKeys[pIndex][c + 1] - distKeys[pIndex][c]);

		final float x = Easing . ease(mode ,
				xKeys[pIndex][c] , xKeys[pIndex][c + 1], t, 1);

		final float y = Easing . ease(mode ,
				yKeys[pIndex][c] , yKeys[pIndex][c + 1], t, 1);

		moveObject ( types[pIndex] , x , y );
	}

	public static void moveObject ( int pType , float pX , float pY ) {
		final int id = pType & ~0xf000;
		// 16.16 fixed point: 1.5 becomes 98304.
		int x = (int) (pX * (1 << 16) );
		int y = (int) (pY * (1 << 16) );
		final int val = pType & 0xf000;

		switch (val) {

			case 0:

			//  Shift the camera position
		//
				if (id == 4001) {

					Camera . setLocked ( true );

					// The camera leads by the movement since the previous call, scaled by
					// toScaledInt. lastX and lastY are shared by all camera paths.
					Camera . follow ( FixedMath . multiply (
								SceneDraw . toScaledInt ( 1 << 16 ) , (int) (x - lastX) ) + x ,
							FixedMath . multiply (
								SceneDraw . toScaledInt ( 1 << 16 ) , (int) (y - lastY) ) + y ,
							false );

					lastX = x;
					lastY = y;
					break;
				}

			//  Move a specific object ..
		  //
				int index = (id == 4000 ?
					- LevelLoader . objectCount : id) + LevelLoader . objectCount;

					// Id 4000 maps to Bodies entry 0 (-objectCount + objectCount), any other id n
					// to n + objectCount. shiftPoints gets the entry's old position, so it must
					// run before the writes below.
					if (index == LevelLoader . contactBody) {
					
					// Carry the first sprites along with this object ..
				//
						PathManager . shiftPoints ( x , y, Bodies . xs [ index ] ,
								Bodies . ys [ index ] );
					}

				//  Apply new position ..
			//
					Bodies . xs [ index ] = x;
					Bodies . ys [ index ] = y;
					Bodies . previousXs [ index ] = x;
					Bodies . previousYs [ index ] = y;

					if (Bodies . lifeSpans [ index ] >= 0)
						Level . scrollTo (Bodies . lifeSpans [ index ] , x , y );
					
					break;
						
			case 4096:
				if ( id == LevelLoader . lastIndex ) {
					PathManager . shiftPoints (x, y, Obstacles . centerX [ id ] ,
							Obstacles . centerY [ id ] );
				}
				Obstacles . centerX [ id ] = x;
				Obstacles . centerY [ id ] = y;

				if (Obstacles . ids [ id ] >= 0)
					Level . scrollTo ( Obstacles . ids [id] , x , y );
				break;
		}

	}
	
	public static void activate ( int pId , int pTypePlusFlags , int pDirFlags , float pFrames ) {

		types[pId] = (short)pTypePlusFlags;
		flags[pId] = (short)pDirFlags;
		active [ pId ] = true;

		// Starting at the end puts the position at the limit, so bit 8 is cleared on the first
		// advance and a delay has no effect there.
		if ((flags[pId] & 4) > 0) {
			positions[pId] = limits[pId];
			flags[pId] |= 0x10;
		}
		else positions[pId] = -10 * pFrames;

		if (pFrames != 0)
			flags[pId] |= 8;

		if ((pTypePlusFlags & ~0xf000) == 4000) {
			
			Walker . placeAt ( (int) (xKeys [ pId ] [ 0 ] * (1 << 16)) ,
					(int) (yKeys [ pId ] [ 0 ] * (1 << 16)) );
		}
	}

	private static void shiftPoints ( int pX , int pY , int pOldX , int pOldY ) {

		// Only moves under 30 units in combined x and y, e.g. 10 across and 15 down, are passed on
		// to Bodies entries 0 to 8.
		int ox = pX - pOldX , oy = pY - pOldY;

		if (Math . abs (ox) + Math . abs (oy) < 30 * (1 << 16))  {

			for (int i = 0; i < 9; ++i) {
				Bodies . xs [ i ] += ox;
				Bodies . ys [ i ] += oy;
				Bodies . previousXs [ i ] += ox;
				Bodies . previousYs [ i ] += oy;
			}
		}
	}
	
	public static void setBounce ( int pPath , boolean pValue ) {
		if (pValue) flags[pPath] |= 2;
		else flags[pPath] &= ~2;
	}
	
	public static boolean isActive ( int pPath ) {
		return active[pPath];
	}

	public static void deactivateByTarget ( int pTarget ) {

		// Turns a Bodies index n + objectCount back into n and stops every active path whose type
		// is exactly n.
		pTarget -= LevelLoader . objectCount ;

		for (int c = 0; c < count; c++)
			if (active [ c ] && types [ c ] == (short) pTarget)
				active [ c ] = false;
	}

	public static void setActive ( int pPath , boolean pValue ) {
		active [ pPath ] = pValue;
	}

	public static void load ( int pVersion ) {

		// The archive gives a byte path count, then per path a byte key count and per key x, y,
		// distance and, by version, spacing and curve code as shorts.
		count = 0;
		types = flags = null;
		positions = limits = null;
		active = null;
		xKeys = yKeys = spacings = distKeys = null;

	//  Allocate space for all objects of this type ..
	//
		count = AssetArchive . readByte ();

		types = new short [ count ];
		flags = new short [ count ];

		positions = new float [ count ];
		limits = new float [ count ];
		active = new boolean [ count ];

		xKeys = new float [ count ][];
		yKeys = new float [ count ][];
		distKeys = new float [ count ][];
		spacings = new float [ count ][];
		curveModes = new short [ count ][];

		for (int c = 0; c < count; c++) {

			final int length = AssetArchive . readByte ();

			xKeys [ c ] = new float [ length ];
			yKeys [ c ] = new float [ length ];
			distKeys [ c ] = new float [ length ];
			spacings [ c ] = new float [ length ];
			curveModes [ c ] = new short [ length ];

			limits [ c ] = 0;

			for (int i = 0; i < length; ++i) {
				xKeys [ c ][ i ] = AssetArchive . readShort ();
				yKeys [ c ][ i ] = AssetArchive . readShort ();
				distKeys [ c ][ i ] = (float) AssetArchive . readShort () * 10;

				// Forces distances to rise: raw 0, 5, 5 give 0, 50, 51, so no segment has zero
				// width.
				if (i > 0 && distKeys [ c ][ i ] <= distKeys [ c ][ i - 1 ])
					distKeys [ c ][ i ] = distKeys [ c ][ i - 1 ] + 1;

				if (pVersion >= 10)
					spacings [ c ][ i ] = (float) AssetArchive . readShort () * 10;
				else spacings [ c ][ i ] = 0;

				if (pVersion >= 13)
					curveModes [ c ][ i ] = AssetArchive . readShort ();
				else curveModes [ c ][ i ] = 0;

				limits [ c ] += spacings [ c ][ i ];
			}

			limits[c] += distKeys [ c ][ length - 1 ];
		}
	}
}
