// Stand-in for the AppsFlyer tracking service (the served versions lack this member): it logs.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {

	public static void sendTrackingWithEvent(Context context, String appsFlyerKey, String event, String value) {
		// Only logs; the key is ignored and nothing is sent, unlike AppsFlyer, which reports the
		// event to its service.
		Log.d("AppsFlyerLib", event + " " + value);
	}
}
