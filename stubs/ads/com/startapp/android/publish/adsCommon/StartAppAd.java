// Plain stand-in for the StartApp SDK's StartAppAd (no ad network here): called members only.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    /** Plays one stand-in ad: it reports displayed, clicked, then hidden. */
    public void showAd(AdDisplayListener listener) {
        Ad ad = new Ad();
        listener.adDisplayed(ad);
        listener.adClicked(ad);
        listener.adHidden(ad);
    }

    public static void showAd(Context context) {
    }

    public static void disableAutoInterstitial() {
    }

    public static void disableSplash() {
    }
}
