/*
 * Robolectric tests of small helpers in the utils package. They cover SensorDataUtil's orientation
 * from one accelerometer and one magnetometer reading, RelogErrorsCounter's stored list of failure
 * codes, AppUnitsConverter's metric and imperial output and its local-to-UTC time conversion, and
 * ErrorReporter's toast of known error codes. Several helpers read or write the app_shared_prefs
 * file that the prefs field opens, so the values checked there are the ones the helpers stored.
 */
package dc.gpstracker.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("app_shared_prefs", Context.MODE_PRIVATE);

    @Test
    public void orientationFromOneReadingOfEachSensor() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        // Holds the angles passed to the listener; it stays null until an orientation is reported.
        float[][] result = new float[1][];
        SensorDataUtil util = new SensorDataUtil(app);
        util.setOrientationResultListener(angles -> result[0] = angles);
        // Called after both sensors are added; the listeners it registers are the ones the shadow
        // manager then delivers events to.
        util.setupVars();
        // an accuracy report before the first reading, as sensors often send
        for (SensorEventListener listener : new ArrayList<>(sensors.getListeners())) {
            // The loop walks a copy of the listener list, so a listener that unregisters during a
            // call cannot disturb the iteration.
            listener.onAccuracyChanged(accelerometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build(), accelerometer);
        // One accelerometer reading alone gives no result; a reading from each sensor is needed.
        assertNull(result[0]);
        // Lying flat with magnetic north to the device's right: the top points west.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{30, 0, -40}).build(), magnetometer);
        // Expected azimuth -π/2, about -1.5708 rad, with pitch and roll 0, each compared to within
        // 1e-4.
        assertArrayEquals(new float[]{(float) -Math.PI / 2, 0, 0}, result[0], 1e-4f);
        // After the first full result, every listener is gone, so the util reports once and stops
        // listening.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void relogFailuresAppendedAndSuccessClears() {
        RelogErrorsCounter counter = new RelogErrorsCounter(app);
        counter.relogResult(false, 5);
        counter.relogResult(false, 7);
        // Failure codes are appended in call order and stored as a JSON array string.
        assertEquals("[5,7]", prefs.getString("relog_reasons_list", null));
        counter.relogResult(true, 0);
        // A success stores an empty string, not null and not an empty array.
        assertEquals("", prefs.getString("relog_reasons_list", null));
    }

    @Test
    public void unitsFollowMeasuringSystem() {
        // By default the output is metric: 5 m/s × 3.6 = 18 km/h, and 40 m stays 40 m.
        assertEquals("18 km/h", AppUnitsConverter.countSpeed(app, 5));
        assertEquals("40 m", AppUnitsConverter.countDistance(app, 40));
        prefs.edit().putInt("measure_system", 1).commit();
        // With measure_system set to 1: 5 m/s is about 11.18 mph, shown as 11, and 40 m is about
        // 131.2 ft, shown as 131.
        assertEquals("11 mph", AppUnitsConverter.countSpeed(app, 5));
        assertEquals("131 ft", AppUnitsConverter.countDistance(app, 40));
    }

    @Test
    public void localTimeConvertedToUtcAndUnparsableTextKept() {
        TimeZone zone = TimeZone.getDefault();
        // GMT+03:00 has no daylight saving, so 10:30 local is always 07:30 UTC; finally restores
        // the default zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        try {
            assertEquals("2020-01-01 07:30", AppUnitsConverter.convertTimeToUTC("2020-01-01 10:30"));
            // Text that does not parse as a time is returned unchanged.
            assertEquals("today", AppUnitsConverter.convertTimeToUTC("today"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void errorReporterShowsOnlyKnownCodes() throws Exception {
        Map<String, String> messages = new HashMap<>();
        messages.put("EMPTY_TEXT", "Write something");
        messages.put("INVALID_EMAIL", "Bad address");
        ErrorReporter reporter = new ErrorReporter();
        reporter.showErrors(app, new JSONArray("[\"OTHER\"]"), messages);
        // When only unknown codes are given, no toast is shown at all.
        assertNull(ShadowToast.getLatestToast());
        reporter.showErrors(app, new JSONArray("[\"EMPTY_TEXT\",\"OTHER\",\"INVALID_EMAIL\"]"), messages);
        // The messages for known codes are joined with newlines in array order, and the unknown
        // OTHER is skipped.
        assertEquals("Write something\nBad address", ShadowToast.getTextOfLatestToast());
    }
}
