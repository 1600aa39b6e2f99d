// Stand-in for the StartApp ad service, which is not rebuilt here: it never loads or shows an ad,
// and logs each call.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

	private static final String TAG = "StartAppAd";

	public StartAppAd(Context context) {
	}

	/**
	 * Only logs here; StartApp shows a loaded ad.
	 */
	public void showAd() {
		Log.i(TAG, "showAd");
	}

	public void loadAd() {
		Log.i(TAG, "loadAd");
	}
}
