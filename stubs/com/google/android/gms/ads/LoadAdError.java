package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's LoadAdError. The stand-in loads never fail, so nothing creates one.
 */
public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
