/*
 * Turns accelerometer Y tilt beyond ±5000 into key 8 or 16 being held, and Scroller.update acts
 * when that key is released. checkTilt must be polled while enabled. The isDown checks make each
 * tilt mark exactly one press and one release.
 */
package normal.dk.progressivemedia.script;

import normal.dk.progressivemedia.rflib.input.Accelerometer;
import normal.dk.progressivemedia.rflib.input.KeyInput;

public final class TiltInput {

  private static boolean active;

  public static void enable() {
    active = true;
    Accelerometer.setEnabled(true);
  }

  public static void disable() {
    active = false;
    Accelerometer.setEnabled(false);
  }

  public static void checkTilt() {
    if (active) {
	    int axisY = Accelerometer.getAxisY();
	    if (axisY > 5000) {
      	if (!KeyInput.isDown(8)) {
	    	  KeyInput.markPressed(8);
        }
      } else {
		    if (KeyInput.isDown(8)) {
          KeyInput.markReleased(8);
        }
      }
      if (axisY < -5000) {
		    if (!KeyInput.isDown(16)) {
		      KeyInput.markPressed(16);
        }
      } else if (KeyInput.isDown(16)) {
		    KeyInput.markReleased(16);
      }
    }
  }
}
