package comm.smrtscreen.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import comm.smrtscreen.onoff.activitiesonoff.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The only test that installs the lifecycle-process provider: its counters live as long as the
     * JVM, as they would in a process.
     */
    @Test
    public void launcherStartsMainActivityAndOnStartReachesAppOpenManagerThroughTheAdapter() {
        AppOpenManager appOpenManager = ((OnOffApplication) TestSupport.app()).appOpenManager;
        TestSupport.installLifecycleProvider();
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(appOpenManager.isAdAvailable());

        Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();

        // ON_START found no ad to show, so it loaded one for the next start.
        assertTrue(appOpenManager.isAdAvailable());
    }
}
