// Stand-in for the Appnext ad service, which is not rebuilt here: it never loads or shows an ad,
// and logs each call.
package com.appnext.ads.interstitial;

import android.content.Context;
import android.util.Log;

import com.appnext.core.callbacks.OnAdError;

public class Interstitial {

	private static final String TAG = "Interstitial";

	public Interstitial(Context context, String placementId) {
		Log.i(TAG, "new " + placementId);
	}

	public void loadAd() {
		Log.i(TAG, "loadAd");
	}

	/**
	 * Always false here, unlike Appnext, which reports whether an ad has loaded.
	 */
	public boolean isAdLoaded() {
		return false;
	}

	public void showAd() {
		Log.i(TAG, "showAd");
	}

	public void setOnAdErrorCallback(OnAdError callback) {
		Log.i(TAG, "setOnAdErrorCallback");
	}
}
