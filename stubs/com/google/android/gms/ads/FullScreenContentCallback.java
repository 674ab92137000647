package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's FullScreenContentCallback: StandInAd.show reports shown, then
 * dismissed.
 */
public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
