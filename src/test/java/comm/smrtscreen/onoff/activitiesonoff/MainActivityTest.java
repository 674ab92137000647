/*
 * Drives MainActivity under Robolectric through its user flows: the rate prompt, the permission
 * dialog's pages and resume, activation with both services, activation restored at launch, and
 * deactivation from the notification. Each test arranges system state through TestSupport before
 * building the activity. It then checks started and stopped services, dialogs, overlay windows,
 * preferences and notifications through Robolectric shadows.
 */
package comm.smrtscreen.onoff.activitiesonoff;

import static comm.smrtscreen.onoff.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import comm.smrtscreen.onoff.Constant;
import comm.smrtscreen.onoff.R;
import comm.smrtscreen.onoff.TestSupport;
import comm.smrtscreen.onoff.floatigbutton.OverlayShowingService;
import comm.smrtscreen.onoff.notification.NotificationService;
import comm.smrtscreen.onoff.proximity.ProximitySensorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstStartShowsTheRatePromptAndRateOpensTheStore() {
        // On the first launch of a fresh test app the prompt shows at once and is the latest
        // dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());

        prompt.findViewById(R.id.txt_rate).performClick();

        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is the market scheme followed by the application id.
        assertEquals("market://details?id=comm.smrtscreen.onoff", store.getDataString());
        assertFalse(prompt.isShowing());
    }

    @Test
    public void activatingWithoutPermissionsShowsTheFourPagesInOrderEachStartingItsSettings() {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "AccessibilitySettings";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), settings);
        // Robolectric would otherwise allow usage access, so MODE_DEFAULT makes all four
        // permissions count as missing.
        TestSupport.usageAccess(AppOpsManager.MODE_DEFAULT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With nothing granted, the click takes the dialog branch instead of activating.
        main.findViewById(R.id.switch_activate).performClick();

        PagerAdapter pages = ((ViewPager) ShadowDialog.getLatestDialog().findViewById(R.id.view_pager)).getAdapter();
        int[] titles = {R.string.title_device_admin, R.string.title_app_usage, R.string.title_draw_overlay, R.string.title_accessibility};
        String[] actions = {DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, Settings.ACTION_USAGE_ACCESS_SETTINGS,
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_ACCESSIBILITY_SETTINGS};
        assertEquals(4, pages.getCount());
        for (int i = 0; i < 4; i++) {
            // Each page is built through the adapter into a throwaway parent, and its done button
            // must start the settings action at the same index.
            View page = (View) pages.instantiateItem(new FrameLayout(main), i);
            assertEquals(main.getString(titles[i]), ((TextView) page.findViewById(R.id.title)).getText().toString());
            page.findViewById(R.id.done).performClick();
            assertEquals(actions[i], shadowOf(main).getNextStartedActivity().getAction());
        }
        // Nothing was activated, so no service start was recorded.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void theDialogOpensAtTheFirstMissingPermissionAndActivatesOnceWhenAllAreGranted() {
        // Admin is granted and usage access is missing, so the dialog must open at index 1, the
        // usage page.
        TestSupport.grantAdmin();
        TestSupport.usageAccess(AppOpsManager.MODE_DEFAULT);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().findViewById(R.id.switch_activate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(1, ((ViewPager) dialog.findViewById(R.id.view_pager)).getCurrentItem());

        TestSupport.grantAll();
        // The first resume finds the dialog showing and activates. The second must not activate
        // again, which the single overlay pair in the list below confirms.
        controller.pause().resume();
        controller.pause().resume();

        assertFalse(dialog.isShowing());
        // Robolectric lists a bind with the starts: one activation starts and binds the overlay.
        assertEquals(Arrays.asList("OverlayShowingService", "OverlayShowingService", "NotificationService"), TestSupport.startedServices());
    }

    @Test
    public void withAllGrantedActivatingStartsAndBindsBothServicesAndPostsTheNotification() {
        TestSupport.grantAll();
        // The services are created and made bindable before the activity, so the binds made on
        // activation connect to these instances.
        OverlayShowingService overlay = TestSupport.createOverlayService();
        ProximitySensorService proximity = TestSupport.createProximityService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While inactive this only stores the proximity setting; activate then starts and binds
        // the sensor.
        main.findViewById(R.id.switch_proximity).performClick();

        main.findViewById(R.id.switch_activate).performClick();
        // Delivers the service connections, which set the callbacks and add the floating view.
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("OverlayShowingService", "OverlayShowingService", "NotificationService",
                "ProximitySensorService", "ProximitySensorService"), TestSupport.startedServices());
        // The bind reached the prebuilt sensor service, which now calls back into this activity.
        assertSame(main, proximity.serviceCallBack);
        assertTrue(overlay.floatingVisible);
        // With the screen reported on, the overlay's callBack must leave the keyguard locked.
        TestSupport.screenOn(true);
        overlay.callBack();
        assertTrue(TestSupport.locked());

        // Built directly because under Robolectric startService only records the intent and
        // creates no service.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        NotificationManager notificationManager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notificationManager).getActiveNotifications().length);
        assertEquals(1094, shadowOf(notificationManager).getActiveNotifications()[0].getId());
    }

    private static int overlayWindows() {
        int count = 0;
        // Only TYPE_APPLICATION_OVERLAY windows are counted, so activity windows and dialogs do
        // not change the number.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aStoredActivationResumesAtStartWhenAllAreGrantedAndARebindAddsNoSecondOverlayWindow() {
        // commit writes synchronously, so the activity built next reads the flag.
        app().getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, 0).edit().putBoolean(Constant.KEY_ACTIVATE_BUTTON_STATUS, true).commit();
        // With usage access missing, the stored flag alone must not activate: the switch stays off
        // and nothing starts.
        TestSupport.usageAccess(AppOpsManager.MODE_DEFAULT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(((CompoundButton) main.findViewById(R.id.switch_activate)).isChecked());
        assertTrue(TestSupport.startedServices().isEmpty());

        TestSupport.grantAll();
        TestSupport.createOverlayService();
        // The second launch, with everything granted and the service bindable, restores activation
        // from the stored flag.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(((CompoundButton) main.findViewById(R.id.switch_activate)).isChecked());
        int windows = overlayWindows();
        // The count after one activation is the baseline the rebind below must keep.
        assertEquals(4, windows);

        // A third launch binds the running service again. onServiceConnected must find the
        // floating view showing and replace the double-tap window rather than add a second one.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(windows, overlayWindows());
    }

    @Test
    public void theNotificationsDisableButtonStopsTheServicesAndTurnsTheSwitchOff() {
        TestSupport.createOverlayService();
        TestSupport.startActivated();
        Notification notification = new comm.smrtscreen.onoff.notification.Notifications(app()).getNotification();
        View view = notification.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("Disable", ((TextView) view.findViewById(R.id.txt_setting)).getText().toString());

        // The button starts an activity, and its intent is replayed into a new MainActivity, which
        // takes the NotiClick path.
        view.findViewById(R.id.txt_setting).performClick();
        Intent disable = shadowOf(app()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, disable).setup().get();

        assertFalse(((CompoundButton) main.findViewById(R.id.switch_activate)).isChecked());
        assertFalse(app().getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, 0).getBoolean(Constant.KEY_ACTIVATE_BUTTON_STATUS, true));
        // The stops are read in the order deactivate issues them: proximity, then overlay, then
        // notification.
        assertEquals(ProximitySensorService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(OverlayShowingService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }
}
