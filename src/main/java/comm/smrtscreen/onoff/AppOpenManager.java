/*
 * Keeps one loaded app-open ad and shows it over whichever activity last started or resumed. The
 * activity callbacks track that activity, and the ad field and the showing flag are shared by the
 * show path and the ad's callbacks. A show needs all three: no ad already showing, an ad loaded,
 * and a known activity; otherwise a load is requested. Dismissal drops the shown ad and loads the
 * next one, so each ad is shown once.
 */
package comm.smrtscreen.onoff;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

/**
 * App-open ad. Each time the app comes to the foreground, the process's ON_START reaches onStart()
 * through AppOpenManager_LifecycleAdapter: a loaded ad is shown in the current activity, else one
 * is loaded for the next time.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    private static final String Tag = "AppOpenManager";
    private final Application myApplication;
    /**
     * Null until a load succeeds, and null again once the shown ad is dismissed; isAdAvailable
     * only tests this field.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * Any destroy clears it, not only the destroy of this activity, so a show then waits until the
     * next start or resume sets it.
     */
    private Activity currentActivity;
    /**
     * True from onAdShowedFullScreenContent until dismissal, which keeps a second show from
     * starting over the first.
     */
    private boolean isShowingAd = false;

    public AppOpenManager(Application myApplication) {
        this.myApplication = myApplication;
        // Both registrations happen at construction, so the one instance built at application
        // start sees every activity and every process start.
        myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void onStart() {
        showAdIfAvailable();
    }

    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    public void fetchAd() {
        // Only a held ad stops a new request; a load still in flight does not.
        if (isAdAvailable()) {
            return;
        }
        AdRequest request = new AdRequest.Builder().build();
        // The ad unit id comes from the open_id string resource. The callback fires later, so the
        // field stays null until then.
        AppOpenAd.load(myApplication, myApplication.getString(R.string.open_id), request, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                appOpenAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load leaves appOpenAd null, so the next foreground start tries again
                // through showAdIfAvailable's else branch.
                LogUtil.e(Tag, loadAdError.getMessage());
            }
        });
    }

    public void showAdIfAvailable() {
        // With an ad loaded but currentActivity null after a destroy, the else branch runs and
        // fetchAd returns at once because an ad is held.
        if (!isShowingAd && isAdAvailable() && currentActivity != null) {
            // The callback is set before show so that every event of this showing reaches this
            // manager.
            appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The shown ad is dropped before fetchAd, or fetchAd would still see it as
                    // available and load nothing.
                    appOpenAd = null;
                    isShowingAd = false;
                    fetchAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Only logged: appOpenAd stays set and isShowingAd stays false.
                    LogUtil.e(Tag, adError.getMessage());
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    isShowingAd = true;
                }
            });
            appOpenAd.show(currentActivity);
        } else {
            fetchAd();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Start and resume both record the activity, so the most recently visible one is the show
        // target.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Nulled so the manager never shows an ad over a destroyed activity.
        currentActivity = null;
    }
}
