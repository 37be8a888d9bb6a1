/*
 * Turns the activity's accelerometer readings into 16.16 fixed-point tilt values adjusted for
 * screen rotation, and starts or stops the listener as axes are enabled.
 */
package xlarge.dk.progressivemedia.rflib.input;

import android.view.Surface;

import dk.torlatro.android.PMActivity;
import dk.torlatro.android.PMOS;
import dk.torlatro.android.PMVersionAPI8;

public final class Accelerometer
{
    private static int[] axisValues = new int[3];
    private static boolean[] axisEnabled = new boolean[3];

    public static void update()
    {
    	int rotation;
    	
    	if(PMOS.API_LEVEL >= 8)
    		rotation = PMVersionAPI8.getRotation( );
    	else
    		rotation = Surface.ROTATION_90;

    	// Scaling by 65536/10 maps 10 sensor units to 1.0 in 16.16, so a reading of 5 gives
    	// -32768. In the 90 and 270 rotations sensor x drives axis 0, otherwise sensor y drives
    	// it, and 270 then flips the sign.
    	if(axisEnabled[0])
        {
    		if( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 )
    			axisValues[0] = -(int)(PMActivity.AccelerometerListener.Values[0] * (65536.0f / 10f));
    		else
    			axisValues[0] = -(int)(PMActivity.AccelerometerListener.Values[1] * (65536.0f / 10f));
    		
    		if( rotation == Surface.ROTATION_270 )
    			axisValues[0] = -axisValues[0];
        }
    	
        if(axisEnabled[1])
        {
    		if( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 )
    			axisValues[1] = -(int)(PMActivity.AccelerometerListener.Values[1] * (65536.0f / 10f));
    		else
    			axisValues[1] = (int)(PMActivity.AccelerometerListener.Values[0] * (65536.0f / 10f));
    		
    		if( rotation == Surface.ROTATION_270 )
    			axisValues[1] = -axisValues[1];
        }
    	
        if(axisEnabled[2])
        	axisValues[2] = -(int)(PMActivity.AccelerometerListener.Values[2] * (65536.0f / 10f));
    }

    /**
     * Only axis 1 is toggled. The listener starts when enabling from a state where all axes are
     * off, and stops once all are off.
     */
    public static void setEnabled(boolean enable)
    {
        if(enable)
        {
            if(!axisEnabled[0] && !axisEnabled[1] && !axisEnabled[2])
                PMActivity.AccelerometerListener.start();

            axisEnabled[1] = true;
        }
        else
        {
        	axisEnabled[1] = false;

            if(!axisEnabled[0] && !axisEnabled[1] && !axisEnabled[2])
                PMActivity.AccelerometerListener.stop();
        }
    }

    public static int getY()
    {
        return axisValues[1];
    }   
}
