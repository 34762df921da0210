// Stand-in for the Flurry analytics service (the served versions lack these members): it logs.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

	/**
	 * Only logs the key; no session is started, unlike Flurry, which begins one.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d("FlurryAgent", "session " + apiKey);
	}

	public static void logEvent(String event) {
		Log.d("FlurryAgent", event);
	}

	public static void logEvent(String event, Map<String, String> parameters) {
		Log.d("FlurryAgent", event + " " + parameters);
	}
}
