/*
 * Turns the user's settings into SharedPreferences entries and into starting, binding and stopping
 * the overlay, notification and proximity services. Activation runs only when all four permissions
 * are granted. It happens either straight from the switch or, after a permission dialog, when the
 * dialog reports all granted on a resume. It stores the activate flag, and the next onCreate reads
 * that flag to turn the switch back on. Deactivation unbinds, stops the services and clears the
 * flag. The bound services call back into this activity to lock or wake the screen and to keep the
 * floating-button switch and the landscape visibility in step.
 */
package comm.smrtscreen.onoff.activitiesonoff;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import comm.smrtscreen.onoff.AlarmReceiver;
import comm.smrtscreen.onoff.Constant;
import comm.smrtscreen.onoff.GetOrientation;
import comm.smrtscreen.onoff.Permission;
import comm.smrtscreen.onoff.PermissionDialog;
import comm.smrtscreen.onoff.PermissionModel;
import comm.smrtscreen.onoff.R;
import comm.smrtscreen.onoff.RateUsDialog;
import comm.smrtscreen.onoff.adminpermission.PolicyManager;
import comm.smrtscreen.onoff.floatigbutton.OverlayShowingService;
import comm.smrtscreen.onoff.interfaces.ServiceCallBack;
import comm.smrtscreen.onoff.notification.NotificationService;
import comm.smrtscreen.onoff.proximity.ProximitySensorService;

import java.util.ArrayList;

/**
 * Main screen: the activate switch and the settings of the floating button, double tap and
 * proximity sensor. It binds the two services and is their ServiceCallBack.
 */
public class MainActivity extends AppCompatActivity implements ServiceCallBack, PermissionDialog.OnPermissionGranted,
        CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {

    private SharedPreferences preferences;
    /**
     * A single editor is shared by every write, and each write is applied at once.
     */
    private SharedPreferences.Editor editor;
    private PolicyManager policyManager;
    /**
     * Created only by showPermissionDialog and null until then, which is why onResume and
     * onActivityResult check it.
     */
    private PermissionDialog permissionDialog;
    /**
     * Reports to the screen that the services call, from activation until the lock is turned off,
     * even after that screen is destroyed.
     */
    private static GetOrientation getOrientation;
    private Switch switchActivate, switchFloatingPopup;
    /**
     * Set while the overlay service is bound; nulled on disconnect and on deactivate. The switch
     * and seek-bar handlers check it for null before use.
     */
    private OverlayShowingService overlayShowingService;
    /**
     * Taken from bindService's result, so unbindService is called only for a connection that was
     * bound; unbinding a connection that was never bound throws.
     */
    private boolean overlayBound, proximityBound;
    /**
     * Last reported by GetOrientation: true while the phone is held upside down.
     */
    private boolean upsideDown = false;

    private final ServiceConnection overlayConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's LocalBinder, so the cast works only for a bind within
            // the same process.
            overlayShowingService = ((OverlayShowingService.LocalBinder) service).getServerInstance();
            // From here on the service reports floating-button clicks, wake events and settings
            // changes to this activity.
            overlayShowingService.setCallBack(MainActivity.this);
            // A rebind finds the windows of the running service: the floating button is added only
            // when it is not showing, and the double-tap window is removed before it is added.
            if (preferences.getBoolean(Constant.KEY_SWITCH_FLOATING_POPUP, true) && !overlayShowingService.floatingVisible) {
                overlayShowingService.addFloatingView();
            }
            overlayShowingService.removeDoubleTapView();
            overlayShowingService.addDoubleTapView();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            overlayShowingService = null;
        }
    };

    /**
     * It only hands this activity to the sensor service as its callback, so a disconnect leaves
     * nothing to clear.
     */
    private final ServiceConnection proximityConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((ProximitySensorService.LocalBinder) service).getServerInstance().setCallBack(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        preferences = getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, MODE_PRIVATE);
        editor = preferences.edit();
        policyManager = new PolicyManager(this);
        findById();

        // The prompt gets its layout and the ids of its three buttons. The package name goes into
        // the store link.
        RateUsDialog.app_launched(this, R.layout.dialog_rate_us, R.id.txt_never, R.id.txt_later, R.id.txt_rate, getPackageName());

        // The notification's Disable button starts this screen with NotiClick.
        if (getIntent().getBooleanExtra("NotiClick", false)) {
            // The switch is not touched here, so it stays unchecked while the services are stopped
            // and the flag is cleared.
            deactivate();
        } else if (preferences.getBoolean(Constant.KEY_ACTIVATE_BUTTON_STATUS, false) && PermissionDialog.isAllGranted(this)) {
            // setChecked fires onCheckedChanged, whose listener findById has already set, and that
            // runs activate. A stored flag without every permission leaves the switch off and
            // starts nothing.
            switchActivate.setChecked(true);
        }
    }

    private void findById() {
        switchActivate = findViewById(R.id.switch_activate);
        // This switch gets no tag, so the generic store in onCheckedChanged skips it; activate and
        // deactivate write its flag themselves.
        switchActivate.setOnCheckedChangeListener(this);
        switchFloatingPopup = bindSwitch(R.id.switch_floating_popup, Constant.KEY_SWITCH_FLOATING_POPUP, true);
        bindSwitch(R.id.switch_landscape, Constant.KEY_SWITCH_LANDSCAPE_MODE, false);
        bindSwitch(R.id.switch_double_tap, Constant.KEY_DOUBLE_TAP_SWITCH_ENABLE, true);
        bindSwitch(R.id.switch_proximity, Constant.KEY_SWITCH_PROXIMITY_SENSOR_ENABLE, false);
        bindSwitch(R.id.switch_cover, Constant.KEY_SWITCH_OPTIMIZE_COVER, true);
        bindSwitch(R.id.switch_proximity_off, Constant.KEY_SWITCH_PROXIMITY_TURN_OFF, true);
        bindSwitch(R.id.switch_proximity_on, Constant.KEY_SWITCH_PROXIMITY_TURN_ON, true);
        bindSwitch(R.id.switch_pocket, Constant.KEY_SWITCH_OPTIMIZE_POCKET, false);

        Spinner spinnerOffSecond = findViewById(R.id.spinner_off_second);
        // The stored position is applied before the listener is set.
        spinnerOffSecond.setSelection(preferences.getInt(Constant.KEY_OFF_SELECTED_SECOND, 0));
        spinnerOffSecond.setOnItemSelectedListener(this);
        Spinner spinnerOnSecond = findViewById(R.id.spinner_on_second);
        spinnerOnSecond.setSelection(preferences.getInt(Constant.KEY_ON_SELECTED_SECOND, 0));
        spinnerOnSecond.setOnItemSelectedListener(this);

        SeekBar seekOpacity = findViewById(R.id.seek_opacity);
        // 60 is the opacity used until the user moves the bar.
        seekOpacity.setProgress(preferences.getInt(Constant.KEY_FLOATING_POPUP_OPACITY, 60));
        seekOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress step, from the user or from code, is stored and pushed to a bound
                // service. The floating view is redrawn only while it is showing.
                editor.putInt(Constant.KEY_FLOATING_POPUP_OPACITY, progress);
                editor.apply();
                if (overlayShowingService != null) {
                    overlayShowingService.opacityValue = progress;
                    if (overlayShowingService.floatingVisible) {
                        overlayShowingService.smallMainView(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        findViewById(R.id.txt_utilities).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, UtilitiesActivity.class));
            }
        });
    }

    /**
     * The switch carries its key as its tag, so onCheckedChanged stores it there.
     */
    private Switch bindSwitch(int id, String key, boolean defaultValue) {
        Switch view = findViewById(id);
        view.setTag(key);
        // The checked state is restored before the listener is attached, so restoring neither
        // writes preferences nor starts or stops anything.
        view.setChecked(preferences.getBoolean(key, defaultValue));
        view.setOnCheckedChangeListener(this);
        return view;
    }

    private void storeSetting(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.apply();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only switches made by bindSwitch carry a key, so those are stored before any side effect
        // runs.
        if (compoundButton.getTag() != null) {
            storeSetting((String) compoundButton.getTag(), isChecked);
        }
        switch (compoundButton.getId()) {
            case R.id.switch_activate:
                // Unchecking always deactivates. Checking without every permission shows the
                // dialog and leaves the switch checked, and activation then waits for
                // onPermissionGranted.
                if (!isChecked) {
                    deactivate();
                } else if (PermissionDialog.isAllGranted(this)) {
                    activate();
                } else {
                    showPermissionDialog();
                }
                break;
            case R.id.switch_floating_popup:
                // Without a bound service only the stored setting changes; onServiceConnected
                // applies it at the next bind.
                if (overlayShowingService != null) {
                    if (!isChecked) {
                        overlayShowingService.removeFloatingView();
                    } else if (!overlayShowingService.floatingVisible) {
                        overlayShowingService.addFloatingView();
                    }
                }
                break;
            case R.id.switch_double_tap:
                if (overlayShowingService != null) {
                    // addDoubleTapView adds the window only while the setting is on.
                    overlayShowingService.removeDoubleTapView();
                    overlayShowingService.addDoubleTapView();
                }
                break;
            case R.id.switch_proximity:
                // While inactive the setting is only stored, and activate reads it later to start
                // the sensor.
                if (preferences.getBoolean(Constant.KEY_ACTIVATE_BUTTON_STATUS, false)) {
                    if (isChecked) {
                        startProximitySensor();
                    } else {
                        stopProximitySensor();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The spinners list 0 to 5, so the position is the number of seconds.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener, and the view id picks the key. For example, position
        // 3 on the off spinner stores 3 under the off key.
        editor.putInt(parent.getId() == R.id.spinner_off_second ? Constant.KEY_OFF_SELECTED_SECOND : Constant.KEY_ON_SELECTED_SECOND, position);
        editor.apply();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Pages in the order getNotGranted counts them: admin, usage access, overlay, accessibility.
     */
    private void showPermissionDialog() {
        ArrayList<PermissionModel> models = new ArrayList<>();
        models.add(new PermissionModel(getString(R.string.title_device_admin), getString(R.string.message_device_admin), Permission.DEVICE_ADMIN));
        models.add(new PermissionModel(getString(R.string.title_app_usage), getString(R.string.message_app_usage), Permission.APP_USAGE));
        models.add(new PermissionModel(getString(R.string.title_draw_overlay), getString(R.string.message_draw_overlay), Permission.DRAW_OVERLAY));
        models.add(new PermissionModel(getString(R.string.title_accessibility), getString(R.string.message_accessibility), Permission.ACCESSIBILITY));
        // updateView runs after show. MainActivityTest checks that the dialog then opens at the
        // first missing page.
        permissionDialog = new PermissionDialog(this, models, this);
        permissionDialog.show();
        permissionDialog.updateView();
    }

    /**
     * Called on every resume while all are granted; only the call that finds the dialog showing
     * activates.
     */
    @Override
    public void onPermissionGranted() {
        if (permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            activate();
        }
    }

    private void activate() {
        // The flag is stored first, so the next onCreate restores activation even if a later step
        // fails.
        storeSetting(Constant.KEY_ACTIVATE_BUTTON_STATUS, true);
        // The previous listener is disabled before the static field is replaced, so a second
        // activation does not leave two enabled.
        stopOrientation();
        getOrientation = new GetOrientation(this, this);
        getOrientation.enable();
        Intent overlay = new Intent(this, OverlayShowingService.class);
        // The service is both started and bound. Starting keeps it running after this activity
        // unbinds, and the bind lets the activity call it directly.
        startService(overlay);
        overlayBound = bindService(overlay, overlayConnection, BIND_AUTO_CREATE);
        // The notification service is started only while the hide setting is off.
        if (!preferences.getBoolean(Constant.KEY_HIDE_NOTIFICATION, false)) {
            startService(new Intent(this, NotificationService.class));
        }
        if (preferences.getBoolean(Constant.KEY_SWITCH_PROXIMITY_SENSOR_ENABLE, false)) {
            startProximitySensor();
        }
    }

    private void deactivate() {
        // Unbinding comes first because a service that is still bound is not destroyed by
        // stopService alone.
        unbindServices();
        // Nulling the field makes the handlers skip the service at once. An unbind does not call
        // onServiceDisconnected.
        overlayShowingService = null;
        stopProximitySensor();
        stopService(new Intent(this, OverlayShowingService.class));
        stopService(new Intent(this, NotificationService.class));
        storeSetting(Constant.KEY_ACTIVATE_BUTTON_STATUS, false);
        stopOrientation();
    }

    /**
     * Static because it works on the static field, whose listener may belong to an earlier
     * instance of this screen.
     */
    private static void stopOrientation() {
        if (getOrientation != null) {
            getOrientation.disable();
        }
    }

    private void startProximitySensor() {
        Intent proximity = new Intent(this, ProximitySensorService.class);
        // Started as well as bound, so the sensor keeps running after unbindServices.
        startService(proximity);
        proximityBound = bindService(proximity, proximityConnection, BIND_AUTO_CREATE);
    }

    private void stopProximitySensor() {
        if (proximityBound) {
            unbindService(proximityConnection);
            proximityBound = false;
        }
        // Stopped even when no bind is held, which covers a service started by an earlier
        // instance.
        stopService(new Intent(this, ProximitySensorService.class));
    }

    /**
     * The services keep this screen as their callback after it unbinds, so they go on working.
     */
    private void unbindServices() {
        if (overlayBound) {
            unbindService(overlayConnection);
            overlayBound = false;
        }
        if (proximityBound) {
            unbindService(proximityConnection);
            proximityBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (permissionDialog != null) {
            permissionDialog.onResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (permissionDialog != null) {
            permissionDialog.onActivityResult();
        }
    }

    @Override
    protected void onDestroy() {
        // Only unbinds: the started services keep running after this screen is destroyed.
        unbindServices();
        super.onDestroy();
    }

    /**
     * Stores the orientation report that releaseSound reads.
     */
    public void rotateDevice180(boolean upsideDown) {
        this.upsideDown = upsideDown;
    }

    @Override
    public void floatingClick() {
        // Turns the screen off; without an active admin PolicyManager does nothing.
        policyManager.lockNow();
    }

    /**
     * Wakes the screen through AlarmReceiver's wake branch, except in a pocket: upside down with
     * the pocket setting on.
     */
    @Override
    public void releaseSound() {
        if (upsideDown && preferences.getBoolean(Constant.KEY_SWITCH_OPTIMIZE_POCKET, false)) {
            return;
        }
        // The receiver is called directly rather than broadcast, so it runs at once on this thread
        // with this activity as its context.
        Intent wake = new Intent(this, AlarmReceiver.class);
        wake.putExtra("MODE", "wake");
        new AlarmReceiver().onReceive(this, wake);
    }

    /**
     * The floating button was dragged onto the close target.
     */
    @Override
    public void updateFloatingViewSettings() {
        // setChecked then runs onCheckedChanged, which stores the same value again and removes the
        // floating view if the service is bound.
        storeSetting(Constant.KEY_SWITCH_FLOATING_POPUP, false);
        switchFloatingPopup.setChecked(false);
    }

    @Override
    public void updateLandscapeSettings(String value) {
        // Only the exact strings act. In landscape the main view hides unless landscape mode is
        // on, and portrait always shows it again.
        if (value.equals("LANDSCAPE")) {
            if (!preferences.getBoolean(Constant.KEY_SWITCH_LANDSCAPE_MODE, false)) {
                overlayShowingService.hideMainView();
            }
        } else if (value.equals("PORTRAIT")) {
            overlayShowingService.showMainView();
        }
    }
}
