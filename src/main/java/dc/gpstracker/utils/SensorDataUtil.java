/*
 * Takes one accelerometer reading and one magnetometer reading and turns them into orientation
 * angles for a listener. setupVars registers a one-shot listener per sensor; each listener copies
 * its values into a shared field, unregisters itself and calls getOrientation. getOrientation does
 * nothing until both fields are set, so the result comes from whichever reading arrives second.
 * Both fields keep their values, so on a later setupVars call the first new reading is paired with
 * the other sensor's older value.
 */
package dc.gpstracker.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * This class is responsible for retrieving and processing sensor data
 * 
 *
 */

public class SensorDataUtil{

    String TAG = this.getClass().getName();
    /**
     * Both 9-element arrays are filled in by SensorManager.getRotationMatrix as 3x3 matrices and
     * are reused on every computation.
     */
    float[] R = new float[9];
    float[] I = new float[9];
    float[] gravity;
    float[] geomagnetic;
    Context context;

    public SensorDataUtil(Context context){
        this.context = context;
    }

    public interface OrientationResultListener {
        void onResult(float[] orientationAngles);
    }

    OrientationResultListener orientationResultListener;
    public void setOrientationResultListener(OrientationResultListener orientationResultListener) {
        this.orientationResultListener = orientationResultListener;
    }

    SensorManager sensorManager;

    /**
     * setOrientationResultListener should be called before this, because a result that arrives
     * while no listener is set is dropped.
     */
    public void setupVars() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        // Unregistering inside onSensorChanged keeps this listener to a single reading, even at
        // SENSOR_DELAY_FASTEST.
        sensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                gravity = sensorEvent.values.clone();
                sensorManager.unregisterListener(this);
                getOrientation();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
                // An accuracy change keeps the listener, which often hears one before its first
                // reading.
            }
        }, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);

        sensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                geomagnetic = sensorEvent.values.clone();
                sensorManager.unregisterListener(this);
                getOrientation();
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {
            }
        }, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * synchronized because both sensor listeners call it and it reads both fields. The angles come
     * from SensorManager.getOrientation in radians, in the order azimuth, pitch, roll.
     */
    private synchronized void getOrientation() {
        if (gravity != null && geomagnetic != null) {
            float[] orientation = new float[3];
            SensorManager.getRotationMatrix(R, I, gravity, geomagnetic);
            SensorManager.getOrientation(R, orientation);
            if (orientationResultListener!=null) {
                orientationResultListener.onResult(orientation);
            }

        }
    }

}
