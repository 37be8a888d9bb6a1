/*
 * Resolves a collision between two ids by changing the shared EntityState arrays and the Spinner,
 * Config, Tether and Bomb statics. Ids 9 and up are entities, and resolveCollision handles such
 * pairs directly. When exactly one id is below 9, applyEffect applies that low id's hit to the
 * other; when both are below 9, nothing happens. No collision runs while Spinner.state is 0, and
 * applyEffect can set that state to 0 or count it down, which stops later collisions. lastTime is
 * copied into Config when the matching source hits.
 */
package large.dk.progressivemedia.game;

import large.dk.progressivemedia.effects.ParticlePool;
import large.dk.progressivemedia.effects2.Bomb;
import large.dk.progressivemedia.effects2.BurstEffects;
import large.dk.progressivemedia.effects2.EntityState;
import large.dk.progressivemedia.effects2.Flash;
import large.dk.progressivemedia.game.effects2.Config;
import large.dk.progressivemedia.effects2.Spinner;
import large.dk.progressivemedia.effects2.Tether;
import large.dk.progressivemedia.gameui.Label;
import large.dk.progressivemedia.gameui.ScriptQueue;
import large.dk.progressivemedia.rflib.engine.Vibration;

public final class Interactions {

	/**
	 * Copied into Config.fadeLevel by applyEffect; nothing in this class assigns it.
	 */
	public static float lastTime;

	public static void resolveCollision( int id1, int id2 )
	{
	    // Spinner inactive: no interactions
	    if( Spinner.state == 0 )
	    {
	        return;
	    }

	    // Both ids at least 9: pairwise entity interactions
	    if( id1 >= 9 && id2 >= 9 )
	    {
	        // Tether handling: id1 or id2 has flags & 0x10
	        if( ( EntityState.flags[id1] & 0x10 ) > 0 || ( EntityState.flags[id2] & 0x10 ) > 0 )
	        {
	            // The entity with flag 0x10 becomes attachedId and the other becomes lockedId; if
	            // both carry the flag, id2 is the attached one.
	            int lockedId;
	            int attachedId;
	            if( ( EntityState.flags[id2] & 0x10 ) > 0 )
	            {
	                lockedId   = id1;
	                attachedId = id2;
	            }
	            else
	            {
	                lockedId   = id2;
	                attachedId = id1;
	            }

	            // A Config.pendingIndex of -1 means no entity is being absorbed, so only one
	            // locked entity is claimed at a time, and one held by an active bomb is never
	            // claimed.
	            if( Config.pendingIndex == -1 && !Bomb.isActive( lockedId ) )
	            {
	                Config.pendingIndex = lockedId;
	                ParticlePool.spawn( 9, EntityState.posX[ attachedId ], EntityState.posY[ attachedId ], 1f );
	            }

	            if( Config.pendingIndex == lockedId && EntityState.flags[lockedId] != 0 )
	            {
	                // Read before the increment so that the completion step runs only on the call
	                // where pendingCount first reaches the attached radius. With an attached
	                // radius of 20000 and pendingCount 16384, this call adds 8192 to reach 24576,
	                // clamps it to 20000 and fires once; the next call sees wasIncomplete as
	                // false.
	                boolean wasIncomplete = Config.pendingCount < EntityState.radius[attachedId];
	                // Snap lockedId position to attachedId
	                EntityState.posX[lockedId]        = EntityState.posX[attachedId];
	                EntityState.posY[lockedId]        = EntityState.posY[attachedId];
	                EntityState.prevX[lockedId]       = EntityState.prevX[attachedId];
	                EntityState.prevY[lockedId]       = EntityState.prevY[attachedId];
	                EntityState.interpolation[lockedId] += 0.1f;
	                Tether.detach( lockedId );
	                // Shrink lockedId, grow pendingCount
	                EntityState.radius[lockedId] -= 8192;              // 0x2000
	                Config.pendingCount += 8192;
	                if( Config.pendingCount >= EntityState.radius[attachedId] && wasIncomplete )
	                {
	                    Config.pendingCount = EntityState.radius[attachedId];
	                    // Negative kinds select a script: kind -1 gives step 0 and kind -5 gives
	                    // step 4. A kind of 0 or more gives a negative step, which finishes
	                    // loading instead.
	                    int linkStep = -1 - EntityState.kinds[attachedId];
	                    if( linkStep >= 0 )
	                    {
	                        ScriptQueue.startScriptAt( linkStep );
	                    }
	                    else
	                    {
	                        Config.markLoadFinished();
	                    }
	                }
	                // Detect when lockedId has shrunk to nothing
	                if( EntityState.radius[lockedId] <= 0 )
	                {
	                    Config.pendingIndex = -1;
	                    EntityState.flags[lockedId] = 0;
	                    EntityState.alive[lockedId]  = false;
	                }
	            }
	            else
	            {
	                // Any other tether contact, including one made while a different entity is
	                // being absorbed, is resolved with a contact distance of the two radii summed.
	                Tether.resolve( lockedId, attachedId, EntityState.radius[lockedId] + EntityState.radius[attachedId], 55000, 3, false );
	            }
	        }

	        // Charging bomb vs entity with flag 0x100
	        if( Bomb.isCharging()
	                && ( ( Bomb.isActive( id1 ) && ( EntityState.flags[id2] & 256 ) > 0 )
	                    || ( Bomb.isActive( id2 ) && ( EntityState.flags[id1] & 256 ) > 0 ) ) )
	        {
	            int targetId;
	            if( Bomb.isActive( id1 ) )
	            {
	                targetId = id2;
	            }
	            else
	            {
	                targetId = id1;
	            }
	            // The charging bomb destroys only targets whose radius is below 655360; larger
	            // ones are left as they are.
	            if( EntityState.radius[targetId] < 655360 )
	            {
	                ParticlePool.spawn( 8, EntityState.posX[targetId], EntityState.posY[targetId], 1f );
	                EntityState.radius[targetId]            = 0;
	                EntityState.flags[targetId]             = 0;
	                Tether.detach( targetId );
	            }
	        }

	        // Entity-type collision handling
	        byte kind1 = EntityState.kinds[id1];
	        byte kind2 = EntityState.kinds[id2];
	        if( kind1 != 0 || kind2 != 0 )
	        {
	            // A kind-2 entity touching one of kind -103 removes the other entity and starts
	            // script -101 - (-103) = 2.
	            if( kind1 == 2 && kind2 < -100 )
	            {
	                EntityState.alive[id2] = false;
	                // -101 - kind is the script index
	                ScriptQueue.startScriptAt( -101 - kind2 );
	            }
	            if( kind2 == 2 && kind1 < -100 )
	            {
	                EntityState.alive[id1] = false;
	                // -101 - kind is the script index
	                ScriptQueue.startScriptAt( -101 - kind1 );
	            }

	            if( kind1 == 6 )
	            {
	                Flash.trigger( id1 );
	            }
	            if( kind2 == 6 )
	            {
	                Flash.trigger( id2 );
	            }

	            // Burst effects vs flag 0x08 or charging bomb
	            if( kind1 == 7 || kind2 == 7 )
	            {
	                // The release fires if either side carries flag 0x08, or if the charging bomb
	                // is one of the two. When both are kind 7, id1 is treated as the owner.
	                boolean shouldTrigger = ( EntityState.flags[id1] & 8 ) > 0
	                        || ( EntityState.flags[id2] & 8 ) > 0
	                        || ( Bomb.isCharging() && ( Bomb.isActive( id1 ) || Bomb.isActive( id2 ) ) );
	                if( shouldTrigger )
	                {
	                    if( kind1 == 7 )
	                    {
	                        BurstEffects.releaseOwner( id1, id2 );
	                    }
	                    else // kind2 == 7
	                    {
	                        BurstEffects.releaseOwner( id2, id1 );
	                    }
	                }
	            }
	        }
	    }
	    else
	    {
	        // One id below 9: apply its effect to the other entity
	        if( id1 >= 9 )
	        {
	            // The id below 9 is always passed first as the source; if both ids are below 9,
	            // neither call runs.
	            applyEffect( id2, id1 );
	        }
	        if( id2 >= 9 )
	        {
	            applyEffect( id1, id2 );
	        }
	    }
	}

	// Applies the effect of entity firedId (below 9) on targetId
	private static void applyEffect( int firedId, int targetId )
	{
	    // The flag checks below read flags as earlier steps leave them. A shrink that zeroes flags
	    // therefore also skips the 0x08 spinner stop and the kind-3 capture of meaningful flags.
	    byte targetKind = EntityState.kinds[targetId];

	    // Only a hit from the source whose id equals Spinner.turnRate records the hit in
	    // Config and picks the friction.
	    if( firedId == Spinner.turnRate )
	    {
	        Config.flagP    = true;
	        Config.fadeLevel  = lastTime;
	        Config.frameCounter  = targetId;
	        // The default friction is currentFriction. Flag 0x400 is tested first, so it wins when
	        // both 0x400 and 0x800 are set.
	        Config.targetFriction = Config.currentFriction;
	        // flags 0x400 and 0x800 select another friction
	        if( ( EntityState.flags[targetId] & 1024 ) > 0 )
	        {
	            Config.targetFriction = Config.bounceRatio;
	        }
	        else if( ( EntityState.flags[targetId] & 2048 ) > 0 )
	        {
	            Config.targetFriction = Config.speedDecay;
	        }
	    }

	    // Shrink entity if flag 0x2000 set
	    if( ( EntityState.flags[targetId] & 8192 ) > 0 )
	    {
	        // Each hit subtracts a scaled amount from the radius; once the radius falls below
	        // 393216, the entity is zeroed and untethered.
	        EntityState.radius[targetId] -= OverlayPainter.scaleInt( Label.fixedMultiply( 655360, EntityState.scales[targetId] ) );
	        if( EntityState.radius[targetId] < 393216 )
	        {
	            EntityState.radius[targetId] = 0;
	            EntityState.flags[targetId]  = 0;
	            Tether.detach( targetId );
	        }
	    }

	    // Entity has flag 0x08: stop the spinner
	    if( ( EntityState.flags[targetId] & 8 ) > 0 )
	    {
	        Spinner.state = 0;
	        Spinner.elapsed  = 0f;
	        Spinner.phase         = 2;
	    }

	    // Type-specific responses
	    if( targetKind != 0 )
	    {
	        // Only one target can be held at a time, since lockedTarget must be -1. The held
	        // entity's flags move into lockedTarget and are then cleared, so later hits on it skip
	        // every flag-driven branch.
	        if( targetKind == 3 && Spinner.lockedTarget == -1 && targetId != Spinner.lockIndex )
	        {
	            Tether.enabled[28]   = true; // 0x1C
	            Tether.endIndex[28]      = targetId;
	            Spinner.lockedTarget = EntityState.flags[targetId];
	            EntityState.flags[targetId]    = 0;
	        }

	        if( targetKind == 6 )
	        {
	            Flash.trigger( targetId );
	        }

	        // Burst effects cycling
	        if( targetKind == 7 && Spinner.wobble <= 0f
	                && BurstEffects.isActive( targetId ) )
	        {
	            // A wobble above 0 blocks further hits, and each accepted hit sets it to 850 and
	            // counts Spinner.state down. Starting from state 3, the first two hits spawn
	            // particles and vibrate. The third hit drops state to 0, which ends the sequence
	            // and makes resolveCollision return early from then on.
	            EffectTriggers.triggerBurst1();
	            Spinner.state--;
	            BurstEffects.setSelected( targetId );
	            boolean burstDone = Spinner.state <= 0;
	            if( !burstDone )
	            {
	                ParticlePool.spawn( 11, EntityState.posX[firedId], EntityState.posY[firedId], 1f );
	                Spinner.wobble = 850f;
	                Vibration.vibrate( 100 );
	            }
	            else
	            {
	                Spinner.phase = 2;
	                EffectTriggers.triggerBurst8();
	                // 8 rings, 0.125f stagger per ring
	                for( int ring = 0; ring < 8; ring++ )
	                {
	                    // The delays run from 0 to 0.875, and every spawn uses entity 0's
	                    // position, not the source's.
	                    ParticlePool.spawnDelayed( 11, EntityState.posX[ 0 ], EntityState.posY[ 0 ], 3f, ring * 0.125f );
	                }
	            }
	        }

	        // Bomb launch for kinds 9, 10, 11
	        if( ( targetKind == 9 || targetKind == 10 || targetKind == 11 )
	                && firedId == Spinner.turnRate )
	        {
	            int newGameSpeed = Spinner.levelCount;
	            // Kind 11 launches with 1, kind 10 with -1, and kind 9 with Spinner.levelCount.
	            Bomb.spawn( targetId, targetKind == 11 ? 1 : targetKind == 10 ? -1 : newGameSpeed );
	        }
	    }
	}


}
