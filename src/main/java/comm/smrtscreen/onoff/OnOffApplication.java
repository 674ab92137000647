/*
 * Builds the app-open ad manager once at process start and exposes it through a field.
 */
package comm.smrtscreen.onoff;

import android.app.Application;

public class OnOffApplication extends Application {

    public AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
    }
}
