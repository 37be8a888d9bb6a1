/*
 * Runs queued scripts one at a time, always from slot 0 of activeScripts, and moves the queue
 * forward when the head script ends. Each update() either runs the head's ScriptRunner.execute
 * until the next yield, or, while the runner has needsUpdate set, polls its wait conditions
 * (timer, key, dialog, path, animation frame, camera) and clears them as they are met. A skip key
 * can run the rest of a skippable script at once. The array and the runner's package-private wait
 * fields are shared state between the two classes.
 */
package normal.dk.progressivemedia.script;

import normal.dk.progressivemedia.game.TextScroller;
import normal.dk.progressivemedia.effects.SharedInts;
import normal.dk.progressivemedia.effects2.PathManager;
import normal.dk.progressivemedia.effects2.Walker;
import normal.dk.progressivemedia.world.Camera;
import normal.dk.progressivemedia.rflib.input.KeyInput;
import normal.dk.progressivemedia.rflib.timing.FrameTimeAverager;
import normal.util.Gauge;

public final class ScriptManager {

   public static short[][] scripts;
   /**
    * Fixed-size FIFO: index 0 is the running script, later slots wait in the order they were
    * enqueued, and null marks free slots.
    */
   public static ScriptRunner[] activeScripts;


   public static void startScriptAt(int index) {
      ScriptManager.enqueue(scripts[index]);
   }

   public static void enqueue(short[] script) {
      ScriptRunner runner = new ScriptRunner(script);
      // Scripts are dropped rather than queued while Walker.lives is zero, and also when every
      // slot is already taken.
      if(Walker.lives != 0) {
         for(int i = 0; i < activeScripts.length; ++i) {
            if(activeScripts[i] == null) {
               activeScripts[i] = runner;
               break;
            }
         }

      }
   }

   /**
    * Returns true when a script was at the head at the start of this call, even if it finished
    * during the call.
    */
   public static boolean update() {
      boolean hasScript = false;
      if(activeScripts[0] != null) {
         long now = FrameTimeAverager.now();
         // A finished animation is applied forward and cleared, which also frees the tile memory
         // that draw() uses and releases any move wait.
         if(activeScripts[0].animation != null && activeScripts[0].animation.update((int)Gauge.getSpeed())) {
            activeScripts[0].animation.applyForward();
            SharedInts.values = null;
            activeScripts[0].showGrid = false;
            activeScripts[0].animation = null;
            activeScripts[0].waitingForMove = false;
         }

         if(!activeScripts[0].needsUpdate) {
            activeScripts[0].cursor = activeScripts[0].execute(activeScripts[0].code, activeScripts[0].cursor, false);
         } else {
            // Resumes execution only when every wait is already clear; since the waits are cleared
            // below, the script continues on the update after the last one clears. Camera.moveTo
            // is only called once all other waits are clear.
            if(!activeScripts[0].waitingForMove && !activeScripts[0].waitingForDialog && !activeScripts[0].waitingForKey && activeScripts[0].waitUntil == 0L && activeScripts[0].waitFrame == -1 && activeScripts[0].pendingId < 0 && (!activeScripts[0].waitFlag || Camera.moveTo(activeScripts[0].posX, activeScripts[0].posY))) {
               activeScripts[0].needsUpdate = false;
               activeScripts[0].waitFlag = false;
            }

            if(activeScripts[0].waitUntil != 0L && activeScripts[0].waitUntil < now) {
               activeScripts[0].waitUntil = 0L;
            }

            if(activeScripts[0].waitingForKey && KeyInput.isPressed(1)) {
               activeScripts[0].waitingForKey = false;
            }

            if(activeScripts[0].waitingForDialog && TextScroller.isFinished()) {
               activeScripts[0].waitingForDialog = false;
            }

            if(activeScripts[0].waitFrame != -1 && (activeScripts[0].animation == null || activeScripts[0].animation.getTime() >= activeScripts[0].waitFrame)) {
               activeScripts[0].waitFrame = -1;
            }

            if(activeScripts[0].pendingId >= 0) {
               if(!activeScripts[0].enabled) {
                  // With enabled false the script drives its own pending path at the gauge speed;
                  // otherwise the path is left to advance elsewhere.
                  PathManager.advance(activeScripts[0].pendingId, (int)Gauge.getSpeed());
               }

               if(!PathManager.isActive(activeScripts[0].pendingId)) {
                  activeScripts[0].pendingId = -1;
               }
            }
         }

         // skip key runs the rest of the script at once
         if((activeScripts[0].cursor < activeScripts[0].code.length || activeScripts[0].needsUpdate) && activeScripts[0].skippable && !activeScripts[0].waitingForKey && KeyInput.isPressed(4096)) {
            if(activeScripts[0].pendingId >= 0) {
               // Pushes the pending path far enough ahead that it ends at once, so skipping does
               // not leave an object mid-path.
               PathManager.advance(activeScripts[0].pendingId, 99999.0F);
            }

            while(activeScripts[0].cursor < activeScripts[0].code.length) {
               activeScripts[0].cursor = activeScripts[0].execute(activeScripts[0].code, activeScripts[0].cursor, true);
            }

            activeScripts[0].needsUpdate = false;
            activeScripts[0].animation = null;
            activeScripts[0].showGrid = false;
         }

         boolean finished;
         // A script ends only when its cursor is past the code and no wait is still pending.
         if(activeScripts[0].cursor >= activeScripts[0].code.length && !activeScripts[0].needsUpdate) {
            finished = true;
         } else {
            finished = false;
         }

         if(finished) {
            // Shifts the queue left by one so the next script becomes head; for a 3-slot queue
            // [A,B,C] becomes [B,C,null].
            for(int i = 1; i < activeScripts.length; ++i) {
               activeScripts[i - 1] = activeScripts[i];
            }
            activeScripts[activeScripts.length - 1] = null;

            TextScroller.reset();
         }

         hasScript = true;
      }

      return hasScript;
   }
}
