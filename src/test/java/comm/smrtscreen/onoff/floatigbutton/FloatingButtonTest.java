/*
 * Robolectric tests of the floating overlay button. A tap locks the screen, a drag moves the
 * button and the release snaps it to an edge, and after release it shrinks to the stored opacity.
 * A release on the close target turns the button off, landscape hides it unless allowed, and a
 * quick double touch on the home screen locks. Each test creates the overlay service, then starts
 * the main screen already activated, with the screen reported on. The service's private views are
 * fetched by reflection and fed hand-built MotionEvents.
 */
package comm.smrtscreen.onoff.floatigbutton;

import static comm.smrtscreen.onoff.TestSupport.app;
import static comm.smrtscreen.onoff.TestSupport.locked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import comm.smrtscreen.onoff.Constant;
import comm.smrtscreen.onoff.R;
import comm.smrtscreen.onoff.TestSupport;
import comm.smrtscreen.onoff.activitiesonoff.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatingButtonTest {
    private OverlayShowingService overlay;
    private MainActivity main;

    @Before
    public void activate() {
        overlay = TestSupport.createOverlayService();
        main = TestSupport.startActivated().get();
        TestSupport.screenOn(true);
    }

    private ImageView button() {
        return ReflectionHelpers.getField(overlay, "imgOverLayButton");
    }

    private View window() {
        return ReflectionHelpers.getField(overlay, "mainCenterIconLayout");
    }

    /**
     * Down time and event time are both downTime. With no location offset, getRawX and getRawY
     * return the same x and y.
     */
    private void touch(View view, long downTime, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, action, x, y, 0));
    }

    private void drag(float fromX, float fromY, float toX, float toY) {
        touch(button(), 0, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(button(), 0, MotionEvent.ACTION_MOVE, toX, toY);
        touch(button(), 0, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * The snap runs on its own thread, a pixel a millisecond, posting to the main looper.
     */
    private int xAfterSnap() throws InterruptedException {
        // 600 ms of real time outlasts the longest snap in these tests, which is 50 px. Idling
        // then runs the position updates the snap posted.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        return ((WindowManager.LayoutParams) window().getLayoutParams()).x;
    }

    @Test
    public void aTapTurnsTheScreenOff() {
        button().performClick();

        assertTrue(locked());
    }

    @Test
    public void aDragMovesTheButtonAndTheReleaseSnapsItToTheNearerEdge() throws InterruptedException {
        touch(button(), 0, MotionEvent.ACTION_DOWN, 10, 200);
        touch(button(), 0, MotionEvent.ACTION_MOVE, 60, 260);
        // The window moves by the touch delta: 60 − 10 = 50, starting from x 0.
        assertEquals(50, ((WindowManager.LayoutParams) window().getLayoutParams()).x);
        touch(button(), 0, MotionEvent.ACTION_UP, 60, 260);
        // 50 lies in the left half, so the release snaps to 0.
        assertEquals(0, xAfterSnap());

        int width = app().getResources().getDisplayMetrics().widthPixels;
        drag(10, 200, width - 30, 200);
        // From x 0 the drag moves width − 40 to the right, into the right half, so the snap goes
        // to width itself.
        assertEquals(width, xAfterSnap());
        // Neither drag counts as a tap, so nothing locks.
        assertFalse(locked());
    }

    @Test
    public void itShrinksToTheStoredOpacity3sAfterReleaseAndANewOpacityAppliesAtOnce() throws InterruptedException {
        drag(10, 200, 60, 260);
        xAfterSnap();
        // The looper clock moves only with idleFor, not with the real sleep, so 2900 ms is just
        // short of 3 s after the release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(255, button().getImageAlpha());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(60, button().getImageAlpha());
        assertEquals(40, button().getLayoutParams().width);

        ((SeekBar) main.findViewById(R.id.seek_opacity)).setProgress(200);
        assertEquals(200, button().getImageAlpha());
    }

    /**
     * Stops before the 100 ms after which the service ends the process.
     */
    @Test
    public void aReleaseOverTheCloseTargetTurnsTheFloatingButtonOff() {
        View closeView = ReflectionHelpers.getField(overlay, "closeView");
        int width = app().getResources().getDisplayMetrics().widthPixels;
        int height = app().getResources().getDisplayMetrics().heightPixels;
        touch(button(), 0, MotionEvent.ACTION_DOWN, 10, 200);
        // Half the width and 90 px above the bottom of the display is expected to lie over the
        // close target.
        touch(button(), 0, MotionEvent.ACTION_MOVE, width / 2f, height - 90);
        assertEquals(View.VISIBLE, closeView.getVisibility());

        touch(button(), 0, MotionEvent.ACTION_UP, width / 2f, height - 90);

        assertEquals(View.GONE, closeView.getVisibility());
        assertFalse(((CompoundButton) main.findViewById(R.id.switch_floating_popup)).isChecked());
        // The default is true, so only a stored false passes.
        assertFalse(app().getSharedPreferences(Constant.SHARE_PREFERENCE_NAME, 0).getBoolean(Constant.KEY_SWITCH_FLOATING_POPUP, true));
        assertFalse(overlay.floatingVisible);
    }

    @Test
    public void inLandscapeTheButtonHidesUnlessTheLandscapeSettingIsOn() {
        RuntimeEnvironment.setQualifiers("+land");
        // Each qualifier change is followed by the configuration broadcast, which is delivered
        // when the looper idles.
        app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, window().getVisibility());

        RuntimeEnvironment.setQualifiers("+port");
        app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, window().getVisibility());

        main.findViewById(R.id.switch_landscape).performClick();
        RuntimeEnvironment.setQualifiers("+land");
        app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, window().getVisibility());
    }

    @Test
    public void twoTouchesWithin230msAnd50pxOnTheHomeScreenTurnTheScreenOff() {
        String home = "com.example.home";
        UsageStatsManager usageStatsManager = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        // Usage stats make the made-up package the most recently used app, and the resolve info
        // makes it the HOME launcher. This test treats that combination as being on the home
        // screen.
        shadowOf(usageStatsManager).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(home).setFirstTimeStamp(1).setLastTimeStamp(1).setLastTimeUsed(1).build());
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = home;
        launcher.activityInfo.name = "Home";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        View doubleTap = ReflectionHelpers.getField(overlay, "linearDoubleTap");

        // Event times are given explicitly: this pair is 300 ms apart, over the 230 ms limit.
        touch(doubleTap, 1000, MotionEvent.ACTION_DOWN, 100, 100);
        touch(doubleTap, 1300, MotionEvent.ACTION_DOWN, 100, 100);
        // Half a second of looper time lets any delayed action run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(locked());

        // These touches are 100 ms apart but also 100 px apart, over the 50 px limit. Each pair
        // starts 300 ms after the previous touch, so pairs do not join each other.
        touch(doubleTap, 1600, MotionEvent.ACTION_DOWN, 100, 100);
        touch(doubleTap, 1700, MotionEvent.ACTION_DOWN, 200, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(locked());

        touch(doubleTap, 2000, MotionEvent.ACTION_DOWN, 100, 100);
        // 180 ms apart at the same point, this is the only pair within both limits.
        touch(doubleTap, 2180, MotionEvent.ACTION_DOWN, 100, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(locked());
    }
}
