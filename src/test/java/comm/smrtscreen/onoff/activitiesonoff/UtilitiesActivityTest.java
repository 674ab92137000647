/*
 * Robolectric tests of the utilities screen, opened by clicking through from the main screen. They
 * cover the banner placeholder, the wake and sleep time pickers and their refusals, stored
 * preferences and scheduled alarms, what the alarms do after a boot, the hide-notification switch
 * and the delayed interstitial on back. Before each test the default time zone is swapped for one
 * in which the wall clock reads 06:30, and it is restored after, so picked times are a known
 * distance from now. Helpers drive the time dialog and index scheduled alarms by their MODE extra.
 */
package comm.smrtscreen.onoff.activitiesonoff;

import static comm.smrtscreen.onoff.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.ads.AdView;

import comm.smrtscreen.onoff.Constant;
import comm.smrtscreen.onoff.R;
import comm.smrtscreen.onoff.TestSupport;
import comm.smrtscreen.onoff.notification.NotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesActivityTest {
    private static final long HOUR = 60 * 60 * 1000L;
    private TimeZone timeZone;

    /**
     * The screen reads the real clock: a time zone in which it is now 06:30.
     */
    @Before
    public void itIsHalfPastSixInTheMorning() {
        timeZone = TimeZone.getDefault();
        long day = 24 * HOUR;
        // The offset is (06:30 − now) modulo a day. Java's % keeps the sign of the dividend, so
        // adding a day and taking % again gives a value in [0, day) that fits an int. Example: at
        // 20:00 UTC, 6.5 h − 20 h = −13.5 h, adding 24 h gives 10.5 h, and 20:00 + 10:30 is 06:30.
        TimeZone.setDefault(new SimpleTimeZone((int) (((6 * HOUR + HOUR / 2 - System.currentTimeMillis()) % day + day) % day), "test"));
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    /**
     * Builds the utilities screen from the intent the main screen actually started, so its extras
     * come through. Idling runs callbacks posted during setup, such as the stub ad loads, before a
     * test inspects the screen.
     */
    private UtilitiesActivity openFromTheMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.txt_utilities).performClick();
        UtilitiesActivity utilities = Robolectric.buildActivity(UtilitiesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        return utilities;
    }

    /**
     * Clicking the row is expected to open a dialog holding R.id.timer_picker; without one this
     * throws. Hours run 0–23, so 20 means 8 PM.
     */
    private void pick(UtilitiesActivity utilities, int row, int hour, int minute) {
        utilities.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TimePicker picker = dialog.findViewById(R.id.timer_picker);
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.findViewById(R.id.txt_ok).performClick();
    }

    /**
     * Keys each scheduled PendingIntent by the MODE extra of its saved intent. A second alarm with
     * the same mode replaces the first, and an alarm without the extra is stored under null.
     */
    private Map<String, ShadowAlarmManager.ScheduledAlarm> alarmsByMode() {
        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("MODE"), alarm);
        }
        return alarms;
    }

    @Test
    public void opensFromTheMainScreenWithTheBannerPlaceholder() {
        UtilitiesActivity utilities = openFromTheMainScreen();

        ViewGroup container = utilities.findViewById(R.id.ad_view_container);
        // The first child is expected to be the stub AdView, whose "Ad" label exists only after
        // loadAd has run.
        AdView banner = (AdView) container.getChildAt(0);
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());
    }

    @Test
    public void aWakeTimeTwoHoursAheadIsStoredLabelledAndScheduled() {
        UtilitiesActivity utilities = openFromTheMainScreen();
        utilities.findViewById(R.id.switch_sleep_time).performClick();

        pick(utilities, R.id.linear_start_time, 8, 30);

        SharedPreferences preferences = app().getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, 0);
        assertEquals(8, preferences.getInt(Constant.KEY_SELECTED_WAKEUP_HOUR, 0));
        assertEquals(30, preferences.getInt(Constant.KEY_SELECTED_WAKEUP_MINUTE, 0));
        assertEquals("08:30 AM", ((TextView) utilities.findViewById(R.id.txt_selected_start_time)).getText().toString());
        long wakeAt = alarmsByMode().get("wake").triggerAtTime;
        // 08:30 is two hours after the 06:30 fixed in @Before. The one-minute tolerance absorbs
        // the time the real clock has moved on since then.
        assertEquals(2 * HOUR, wakeAt - System.currentTimeMillis(), 60 * 1000);
    }

    @Test
    public void pastTimesAndWakeTimesWithin5MinutesOfSleepAreRefused() {
        UtilitiesActivity utilities = openFromTheMainScreen();
        utilities.findViewById(R.id.switch_sleep_time).performClick();

        // 05:00 and 06:00 are both already past at 06:30, so each pick is refused.
        pick(utilities, R.id.linear_start_time, 5, 0);
        assertEquals("Select valid time.", ShadowToast.getTextOfLatestToast());
        pick(utilities, R.id.linear_end_time, 6, 0);
        assertEquals("Select valid time.", ShadowToast.getTextOfLatestToast());

        // 20:03 lies ahead, so the test expects the only grounds for refusal to be its closeness
        // to the sleep time. The label check then shows that the refused picks left the wake label
        // at 08:00 AM.
        pick(utilities, R.id.linear_start_time, 20, 3);
        assertEquals("Minimum 5 minutes deference required.", ShadowToast.getTextOfLatestToast());
        assertEquals("08:00 AM", ((TextView) utilities.findViewById(R.id.txt_selected_start_time)).getText().toString());
    }

    /**
     * Both alarms wake the device, so a sleep alarm does not wait for the user to turn it on.
     */
    @Test
    public void aBootSetsBothAlarmsAgainASleepAlarmLocksTheScreenAndAWakeAlarmWakesItFor10s() throws Exception {
        TestSupport.grantAdmin();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        Map<String, ShadowAlarmManager.ScheduledAlarm> alarms = alarmsByMode();
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get("sleep").type);
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get("wake").type);
        // Sending the PendingIntent stands in for the alarm firing, without moving any clock.
        alarms.get("sleep").operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.locked());

        TestSupport.screenOn(false);
        alarms.get("wake").operation.send();
        ShadowLooper.idleMainLooper();
        assertTrue(TestSupport.woken());
        // Advancing the looper clock by 11 s passes the 10 s hold by one second.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertFalse(TestSupport.woken());
    }

    @Test
    public void turningHideNotificationOffStartsTheNotificationWithItsDisableButton() {
        TestSupport.grantAll();
        UtilitiesActivity utilities = openFromTheMainScreen();
        utilities.findViewById(R.id.switch_hide_notification).performClick();
        // The first click turns hiding on, so the second click below exercises turning it off.
        assertTrue(app().getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, 0).getBoolean(Constant.KEY_HIDE_NOTIFICATION, false));

        utilities.findViewById(R.id.switch_hide_notification).performClick();

        assertEquals(NotificationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Robolectric records a started service without running it, so the test builds one and
        // starts it itself. The notification's RemoteViews are then applied into a FrameLayout so
        // the button label can be read.
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        Notification notification = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        View view = notification.contentView.apply(app(), new FrameLayout(app()));
        assertEquals("Disable", ((TextView) view.findViewById(R.id.txt_setting)).getText().toString());
    }

    @Test
    public void backShowsTheInterstitialAfter500msThenFinishes() {
        UtilitiesActivity utilities = openFromTheMainScreen();
        assertNotNull(ReflectionHelpers.getField(utilities, "mInterstitialAd"));

        utilities.onBackPressed();
        // idleFor runs only tasks that fall due within the advanced time. Splitting 400 ms and 100
        // ms therefore pins the delay before finishing between 400 and 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(utilities.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(utilities.isFinishing());
        assertNull(ReflectionHelpers.getField(utilities, "mInterstitialAd"));
    }
}
