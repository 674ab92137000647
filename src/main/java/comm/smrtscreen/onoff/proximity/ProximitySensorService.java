/*
 * Watches the proximity sensor and, once a bound client has set a ServiceCallBack, calls
 * floatingClick while the screen is on or releaseSound while it is off. With SWITCH_OPTIMIZE_COVER
 * on, covering the sensor with the screen on fires floatingClick once, and uncovering it with the
 * screen off fires releaseSound. Otherwise the time from a covering reading to the next uncovering
 * reading is measured, and the callback fires only if it falls in a one-second window set by
 * OFF_SELECTED_SECOND or ON_SELECTED_SECOND. onStartCommand also starts NotificationService when
 * NotificationAccessibilityService is not enabled.
 */
package comm.smrtscreen.onoff.proximity;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityManager;

import comm.smrtscreen.onoff.LogUtil;
import comm.smrtscreen.onoff.interfaces.ServiceCallBack;
import comm.smrtscreen.onoff.notification.NotificationAccessibilityService;
import comm.smrtscreen.onoff.notification.NotificationService;
import comm.smrtscreen.onoff.notification.Notifications;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProximitySensorService extends Service implements SensorEventListener {

    private static final String Tag = ProximitySensorService.class.getName();
    private SensorManager mySensorManager;
    private Sensor myProximitySensor;
    /**
     * Starts at -1, so an uncovering reading before any measurement fails the window check for any
     * non-negative setting.
     */
    private long timeDiff = -1;
    /**
     * Time of the latest covering reading; it is 0 before the first one, so an early uncovering
     * reading measures a huge span that misses the window.
     */
    private long currMill;
    private long newMill;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Notifications notifications;
    public ServiceCallBack serviceCallBack;
    public KeyguardManager keyguardManager;
    public PowerManager powerManager;
    /**
     * Used in cover mode only: while armed, the next cover with the screen on fires floatingClick;
     * it is cleared after firing and armed again when the sensor is uncovered with the screen off.
     */
    public boolean near = true;
    /**
     * Used in timed mode with both switches on: a cover while the screen is on arms onOff, a cover
     * while it is off arms onOn, and each flag gates its own callback on the following uncover.
     */
    public boolean onOff = true;
    public boolean onOn = true;
    private final IBinder mBinder = new LocalBinder();
    /**
     * True only between onStartCommand and onDestroy; a service that is only bound never refreshes
     * timeDiff, so the window check reuses its last value.
     */
    private boolean serviceStart = false;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Lets in-process clients reach this instance to call setCallBack.
     */
    public class LocalBinder extends Binder {
        public ProximitySensorService getServerInstance() {
            return ProximitySensorService.this;
        }
    }

    /**
     * Until this is called (a service restarted with nothing bound), onSensorChanged ignores the
     * sensor.
     */
    public void setCallBack(ServiceCallBack serviceCallBack) {
        this.serviceCallBack = serviceCallBack;
    }

    /**
     * Scans the enabled accessibility services for one whose package and class name both match; an
     * empty list or no match gives false.
     */
    public boolean isAccessibilityServiceEnabled(Context context, Class<? extends AccessibilityService> service) {

        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);

        // FEEDBACK_ALL_MASK asks for enabled services of every feedback type.
        List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

        for (AccessibilityServiceInfo enabledService : enabledServices) {

            ServiceInfo enabledServiceInfo = enabledService.getResolveInfo().serviceInfo;

            if (enabledServiceInfo.packageName.equals(context.getPackageName()) && enabledServiceInfo.name.equals(service.getName()))

                return true;

        }

        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        serviceStart = true;
        // NotificationService supplies the foreground notification only when the accessibility
        // service is off.
        if (!isAccessibilityServiceEnabled(this, NotificationAccessibilityService.class)) {
            startService(new Intent(this, NotificationService.class));
        }

        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences("MySharePreference", MODE_PRIVATE);
        editor = preferences.edit();
        notifications = new Notifications(getApplicationContext());

        mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        myProximitySensor = mySensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        // Registered here rather than in onStartCommand, so readings arrive even when the service
        // is only bound; onDestroy unregisters it.
        mySensorManager.registerListener(this,
                myProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mySensorManager.unregisterListener(this);
        serviceStart = false;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {

        if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY && serviceCallBack != null) {
            // Defaults to true, so cover mode applies until the preference is written.
            if (preferences.getBoolean("SWITCH_OPTIMIZE_COVER", true)) {
                boolean preferencesProximityOnValue = preferences.getBoolean("SWITCH_PROXIMITY_TURN_ON", true);
                boolean preferencesProximityOffValue = preferences.getBoolean("SWITCH_PROXIMITY_TURN_OFF", true);
                // A value of exactly 0 counts as covered; any other value counts as uncovered.
                if (sensorEvent.values[0] == 0) {
                    if (near) {
                        // Fires only if the screen is on; a cover with the screen off leaves near
                        // unchanged.
                        if (powerManager.isScreenOn()) {
                            serviceCallBack.floatingClick();
                            near = false;
                        }
                    }
                } else {
                    // Uncovering with the screen on does nothing and leaves near as it was.
                    if (!powerManager.isScreenOn()) {
                        near = true;
                        serviceCallBack.releaseSound();
                    }
                }
            } else {
                boolean preferencesProximityOnValue = preferences.getBoolean("SWITCH_PROXIMITY_TURN_ON", true);
                boolean preferencesProximityOffValue = preferences.getBoolean("SWITCH_PROXIMITY_TURN_OFF", true);
                // Acts only when the sensor was covered for the selected number of seconds
                if (preferencesProximityOnValue && preferencesProximityOffValue) {
                    // The screen state picks the direction: with it on, OFF_SELECTED_SECOND and
                    // floatingClick apply; with it off, ON_SELECTED_SECOND and releaseSound apply.
                    if (powerManager.isScreenOn()) {
                        if (sensorEvent.values[0] == 0) {
                            onOff = true;
                            currMill = System.currentTimeMillis();
                            LogUtil.e(Tag, "if both preferencesProximityOnValue current time :: " + convertMillisToHMmSs(currMill));
                        } else {
                            if (serviceStart) {
                                newMill = System.currentTimeMillis();
                                timeDiff = newMill - currMill;
                            }
                            // The window is inclusive and one second wide: with
                            // OFF_SELECTED_SECOND at 2 it runs from 2000 to 3000 ms, so a 2500 ms
                            // cover fires and a 3200 ms cover does nothing; an unset value gives 0
                            // to 1000 ms.
                            if (timeDiff >= preferences.getInt("OFF_SELECTED_SECOND", 0) * 1000 &&
                                    timeDiff <= (preferences.getInt("OFF_SELECTED_SECOND", 0) + 1) * 1000) {
                                if (powerManager.isScreenOn()) {
                                    if (sensorEvent.values[0] != 0) {
                                        // The cover above set onOff, which gates the click;
                                        // clearing onOn stops an earlier screen-off arming from
                                        // firing releaseSound on a later uncover with no new
                                        // cover.
                                        if (onOff) {
                                            onOn = false;
                                            serviceCallBack.floatingClick();
                                        }
                                    }
                                }
                            }
                        }
                    } else {

                        if (sensorEvent.values[0] == 0) {
                            // Arms releaseSound for the uncover that ends this cover.
                            onOn = true;
                            currMill = System.currentTimeMillis();
                        } else {
                            if (serviceStart) {
                                newMill = System.currentTimeMillis();
                                timeDiff = newMill - currMill;
                            }
                            if (timeDiff >= preferences.getInt("ON_SELECTED_SECOND", 0) * 1000 &&
                                    timeDiff <= (preferences.getInt("ON_SELECTED_SECOND", 0) + 1) * 1000) {
                                if (!powerManager.isScreenOn()) {
                                    if (sensorEvent.values[0] != 0) {
                                        if (onOn) {
                                            onOff = false;
                                            // Clearing both flags means a further uncover without
                                            // a new cover fires nothing, even if the screen turns
                                            // on in between and the old cover time still falls in
                                            // the window.
                                            onOn = false;
                                            serviceCallBack.releaseSound();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (preferencesProximityOnValue) {
                    // Only the turn-on switch is set: an uncover whose measured cover time fits
                    // ON_SELECTED_SECOND fires releaseSound with no arming flag. If neither switch
                    // is on, no branch matches and the reading is ignored.
                    LogUtil.e(Tag, " else if 1 preferencesProximityOnValue true");
                    if (!powerManager.isScreenOn()) {
                        if (sensorEvent.values[0] == 0) {
                            currMill = System.currentTimeMillis();
                        } else {
                            if (serviceStart) {
                                newMill = System.currentTimeMillis();
                                timeDiff = newMill - currMill;
                            }
                            if (timeDiff >= preferences.getInt("ON_SELECTED_SECOND", 0) * 1000 &&
                                    timeDiff <= (preferences.getInt("ON_SELECTED_SECOND", 0) + 1) * 1000) {
                                if (!powerManager.isScreenOn()) {
                                    if (sensorEvent.values[0] != 0) {
                                        {
                                            serviceCallBack.releaseSound();
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (preferencesProximityOffValue) {
                    // Only the turn-off switch is set: floatingClick needs no arming flag here,
                    // and clearing onOff matters only in the both-switches branch, the only place
                    // it is read.
                    LogUtil.e(Tag, " else if 2 preferencesProximityOffValue true");
                    if (powerManager.isScreenOn()) {
                        if (sensorEvent.values[0] == 0) {
                            currMill = System.currentTimeMillis();
                        } else {
                            if (serviceStart) {
                                newMill = System.currentTimeMillis();
                                timeDiff = newMill - currMill;
                            }
                            if (timeDiff >= preferences.getInt("OFF_SELECTED_SECOND", 0) * 1000 &&
                                    timeDiff <= (preferences.getInt("OFF_SELECTED_SECOND", 0) + 1) * 1000) {
                                if (powerManager.isScreenOn()) {
                                    if (sensorEvent.values[0] != 0) {

                                        onOff = false;
                                        serviceCallBack.floatingClick();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For example, 3723000 ms gives "01:02:03". Hours are not wrapped at 24, so an epoch time
     * prints total hours since the epoch.
     */
    public String convertMillisToHMmSs(long millis) {

        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        // Subtracting the whole hours leaves 0 to 59; for 3723000 ms, 62 total minutes minus 60
        // gives 2.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis));
        // Likewise, 3723 total seconds minus 3720 gives 3.
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis));
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

}
