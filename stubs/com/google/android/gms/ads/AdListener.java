// Stand-in for the Google Mobile Ads SDK's ad listener (the SDK is not served here): the events
// that the app's AdmobHelper handles.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
