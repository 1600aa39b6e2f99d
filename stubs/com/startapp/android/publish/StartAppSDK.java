// Stand-in for the StartApp ad service's setup, which is not rebuilt here: it logs the call.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

	/**
	 * Only logs here; StartApp sets up its SDK.
	 */
	public static void init(Context context, String appId, boolean returnAds) {
		Log.i("StartAppSDK", "init " + appId + " " + returnAds);
	}
}
