/*
 * Stand-in for the ads SDK's LoadAdError. The stand-in loads never fail, so nothing creates one.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}
