/*
 * Static helpers the Robolectric tests call to arrange shadowed system state and to read its
 * results. They grant permissions through the shadow device-policy, app-ops, settings and
 * accessibility managers. They register prebuilt service instances so that a later bindService
 * hands back their real binder. They read back the started services, the keyguard, interactivity
 * and wake locks. startActivated combines grantAll with a first activation, the state most flows
 * begin from.
 */
package comm.smrtscreen.onoff;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.accessibility.AccessibilityManager;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import comm.smrtscreen.onoff.activitiesonoff.MainActivity;
import comm.smrtscreen.onoff.adminpermission.PolicyManager;
import comm.smrtscreen.onoff.floatigbutton.OverlayShowingService;
import comm.smrtscreen.onoff.notification.NotificationAccessibilityService;
import comm.smrtscreen.onoff.proximity.ProximitySensorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part in the tests: the lifecycle-process provider, the grants a user gives in the
 * system settings, and the services the system creates for a start or bind.
 */
public final class TestSupport {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void installLifecycleProvider() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
    }

    public static void grantAdmin() {
        DevicePolicyManager dpm = (DevicePolicyManager) app().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The component comes from PolicyManager, so it is the one the app checks for.
        shadowOf(dpm).setActiveAdmin(new PolicyManager(app()).getAdminComponent());
    }

    /**
     * Robolectric allows every app op; a new install has usage access at MODE_DEFAULT.
     */
    public static void usageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set for this process's uid and the app's package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app().getPackageName(), mode);
    }

    public static void grantAll() {
        grantAdmin();
        usageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        // The accessibility entry is built by hand. Its ResolveInfo names
        // NotificationAccessibilityService in this package, the pair that
        // Utils.isAccessibilityServiceEnabled compares, and it is placed into the private
        // mResolveInfo field by reflection.
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = app().getPackageName();
        resolveInfo.serviceInfo.name = NotificationAccessibilityService.class.getName();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        ReflectionHelpers.setField(info, "mResolveInfo", resolveInfo);
        AccessibilityManager accessibilityManager = (AccessibilityManager) app().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Replaces the enabled list with this one entry.
        shadowOf(accessibilityManager).setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    /**
     * Creates and starts the service as the system would and hands its binder to whoever binds it.
     */
    private static void bindable(Class<?> serviceClass, IBinder binder) {
        // Registered for an intent that names only the class, the same form MainActivity binds
        // with.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), serviceClass),
                new ComponentName(app(), serviceClass), binder);
    }

    public static OverlayShowingService createOverlayService() {
        // startCommand(0, 1) passes flags 0 and start id 1. onBind(null) returns the binder that
        // MainActivity casts to LocalBinder.
        OverlayShowingService service = Robolectric.buildService(OverlayShowingService.class).create().startCommand(0, 1).get();
        bindable(OverlayShowingService.class, service.onBind(null));
        return service;
    }

    public static ProximitySensorService createProximityService() {
        ProximitySensorService service = Robolectric.buildService(ProximitySensorService.class).create().startCommand(0, 1).get();
        bindable(ProximitySensorService.class, service.onBind(null));
        return service;
    }

    /**
     * All granted, the services ready for binding, the main screen started and activated.
     */
    public static ActivityController<MainActivity> startActivated() {
        grantAll();
        // setup takes the activity through create, start and resume before the click.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A click on the unchecked switch checks it, and with everything granted that activates.
        main.get().findViewById(R.id.switch_activate).performClick();
        // Lets the queued service connections be delivered before returning.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Simple names of the services started so far, in order.
     */
    public static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            // The greedy pattern strips everything up to the last dot, so the fully qualified
            // class name of NotificationService becomes NotificationService.
            names.add(intent.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        return names;
    }

    public static boolean locked() {
        // Tests read the keyguard state to see that a screen-off request took effect.
        return ((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    public static void screenOn(boolean on) {
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    public static boolean woken() {
        // Looks only at the most recent wake lock; it must exist and still be held.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        return wakeLock != null && wakeLock.isHeld();
    }
}
