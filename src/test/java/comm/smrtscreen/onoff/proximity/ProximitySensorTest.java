/*
 * Robolectric tests of the proximity sensor service as the main screen drives it. In cover mode a
 * near reading locks and a far one wakes, and timed mode locks only after a cover of the chosen
 * length. A service with no screen bound ignores covers, and pocket mode keeps an upside-down
 * device asleep. Fake proximity and accelerometer sensors are registered, and events reach the
 * listeners synchronously through the shadow sensor manager.
 */
package comm.smrtscreen.onoff.proximity;

import static comm.smrtscreen.onoff.TestSupport.app;
import static comm.smrtscreen.onoff.TestSupport.locked;
import static comm.smrtscreen.onoff.TestSupport.screenOn;
import static comm.smrtscreen.onoff.TestSupport.woken;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.Spinner;

import comm.smrtscreen.onoff.R;
import comm.smrtscreen.onoff.TestSupport;
import comm.smrtscreen.onoff.activitiesonoff.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ProximitySensorTest {
    private SensorManager sensorManager;
    private Sensor proximity;
    private Sensor accelerometer;
    private ActivityController<MainActivity> main;

    /**
     * The sensor switch, turned on while the lock is active, starts and binds the service.
     */
    @Before
    public void startTheSensorFromTheMainScreen() {
        sensorManager = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(proximity);
        shadowOf(sensorManager).addSensor(accelerometer);
        TestSupport.createOverlayService();
        TestSupport.createProximityService();
        main = TestSupport.startActivated();
        main.get().findViewById(R.id.switch_proximity).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void sense(Sensor sensor, float... values) {
        // Delivers the event, on the calling thread, to each listener registered for that sensor.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    /**
     * The service times a cover with the real clock.
     */
    private void cover(long millis) throws InterruptedException {
        // 0 is the near reading and 5 the far one, as the cover-mode test shows.
        sense(proximity, 0);
        Thread.sleep(millis);
        sense(proximity, 5);
    }

    @Test
    public void inCoverModeANearReadingTurnsTheScreenOffAndAFarOneWakesIt() {
        screenOn(true);
        sense(proximity, 0);
        assertTrue(locked());

        screenOn(false);
        sense(proximity, 5);
        assertTrue(woken());
    }

    @Test
    public void inTimedModeOnlyACoverOfTheChosenSecondsTurnsTheScreenOff() throws InterruptedException {
        main.get().findViewById(R.id.switch_cover).performClick();
        ((Spinner) main.get().findViewById(R.id.spinner_off_second)).setSelection(2);
        ShadowLooper.idleMainLooper();
        screenOn(true);

        // With the spinner at position 2, the test expects a 4000 ms cover not to lock and a 2500
        // ms cover to lock.
        cover(4000);
        assertFalse(locked());

        cover(2500);
        assertTrue(locked());
    }

    /**
     * As when the system restarts the sticky service with nothing bound to it.
     */
    @Test
    public void aServiceWithNoScreenBoundIgnoresACover() {
        // There is no assertion: the test passes when the near reading reaches this unbound
        // service without an exception.
        Robolectric.buildService(ProximitySensorService.class).create().startCommand(0, 1);
        screenOn(true);
        sense(proximity, 0);
    }

    /**
     * The services go on calling the main screen after it is destroyed, while the lock runs.
     */
    @Test
    public void upsideDownWithPocketOnAnUncoverDoesNotWakeTheScreenAfterTheMainScreenIsDestroyed() {
        main.get().findViewById(R.id.switch_pocket).performClick();
        main.destroy();
        screenOn(false);

        // A y reading of −9.81 means gravity pulls toward the top of the device, so the device is
        // upside down. The far reading that follows is expected not to wake it.
        sense(accelerometer, 0, -9.81f, 0);
        sense(proximity, 5);
        assertFalse(woken());

        // A y reading of +9.81 means the device is upright, and the same far reading now wakes it.
        sense(accelerometer, 0, 9.81f, 0);
        sense(proximity, 5);
        assertTrue(woken());
    }
}
