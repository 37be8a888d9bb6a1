/*
 * Copies the three axes of each accelerometer reading into Values for polling. start looks up the
 * sensor through PMActivity.instance on first use, so the activity must exist first; pause and
 * resume drop and restore the registration while started, and stop ends it.
 */
package dk.torlatro.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class PMAccelerometerListener implements SensorEventListener {
	private SensorManager sensorManager;
	private Sensor sensor;
	/**
	 * True while pause() has unregistered a started listener; resume() and start() register again
	 * and clear it.
	 */
	private boolean registered;
	private boolean started;
	public float[] Values = new float[ 3 ];
		
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void onSensorChanged(SensorEvent event) {
		for( int i=0; i<Values.length; i++ )
			Values[ i ] = event.values[ i ];
	}

	public void stop() {
		if( started ) {
			sensorManager.unregisterListener(this, sensor);
			registered = started = false;
		}
	}

	public void start() {
		if( sensorManager == null )	{
			sensorManager = (SensorManager)dk.torlatro.android.PMActivity.instance.getSystemService( Context.SENSOR_SERVICE );
			sensor = sensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );
		}
		// Registration is skipped only when already started and not paused, which avoids
		// registering the same listener twice.
		if( !started || registered ) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			registered = false;
			started = true;
		}
	}

	public void pause() {
		if( !registered && started ) {
			sensorManager.unregisterListener(this, sensor);
			registered = true;
		}
	}

	public void resume() {
		if( registered && started ) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			registered = false;
		}
	}	
}
