/*
 * Not part of the ads SDK: the shared part of the full-screen stand-ins (interstitial, app open).
 * Showing one displays nothing; on the main looper it reports shown, then dismissed, to the
 * callback set by then.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class StandInAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdShowedFullScreenContent();
                    fullScreenContentCallback.onAdDismissedFullScreenContent();
                }
            }
        });
    }

    /**
     * Hands the loaded stand-in to the load callback on the main looper, as a finished load would.
     */
    protected static void post(Runnable loaded) {
        new Handler(Looper.getMainLooper()).post(loaded);
    }
}
