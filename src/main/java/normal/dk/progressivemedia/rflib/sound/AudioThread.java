/*
 * Runs the audio pump loop on its own thread and lets other threads pause, resume and stop it
 * through a handshake on this object's monitor. Each request method sets a request code and then
 * waits until the worker reaches the matching state, so a caller returns only once the change has
 * taken effect.
 */
package normal.dk.progressivemedia.rflib.sound;

public final class AudioThread extends Thread {
   // 0 running, 1 stop requested, 2 stopped, 3 paused, 4 pause requested, 5 resume requested
   private int state = 2;

   private synchronized void reset() {
      this.state = 0;
   }

   /**
    * The worker calls this after a pump. It reports paused (3) to the waiting requestPause, then
    * blocks until resume (5) or stop (1) arrives. On stop it leaves the state at 1 so that run's
    * loop exits.
    */
   private synchronized void handshakePause() {
      this.state = 3;
      this.notifyAll();

      try {
         while (this.state != 5 && this.state != 1) {
            this.wait();
         }

         if (this.state == 5) {
            this.state = 0;
            this.notifyAll();
         }
      } catch (Exception e) {
      }

   }

   private synchronized void markIdle() {
      this.state = 2;
      this.notifyAll();
   }

   public final synchronized void requestPause() {
      // Only a running thread can be paused; in any other state the call returns at once.
      if (this.state == 0) {
         this.state = 4;

         try {
            while (this.state != 3) {
               this.wait();
            }
         } catch (Exception e) {
         }
      }

   }

   public final synchronized void requestResume() {
      if (this.state == 3) {
         this.state = 5;
         this.notifyAll();

         try {
            // The state reaches 0 when the worker resumes, or 2 if a stop ended the thread.
            while (this.state != 0 && this.state != 2) {
               this.wait();
            }
         } catch (Exception e) {
         }

      }
   }

   public final synchronized void requestStop() {
      if (this.state != 2) {
         this.state = 1;
         this.notifyAll();

         try {
            while (this.state != 2) {
               this.wait();
            }
         } catch (Exception e) {
         }

      }
   }

   @Override
   public final void run() {
      this.reset();

      while (this.state != 1) {
         AudioManager.pumpBuffer();
         if (this.state == 4) {
            this.handshakePause();
         }
      }

      this.markIdle();
   }
}
