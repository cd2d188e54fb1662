/*
 * Stand-in for Google Mobile Ads' FullScreenContentCallback (an ad service, not rebuilt).
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {}
    public void onAdDismissedFullScreenContent() {}
    public void onAdFailedToShowFullScreenContent(AdError adError) {}
    public void onAdClicked() {}
}
