/*
 * Stand-in for Google Mobile Ads (not served by any registry here): a plain stand-in, ads never load.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
