// Stand-in for the interstitial ad service: show opens a plain placeholder dialog, loadBanner only
// logs the ad unit that the next interstitial would come from.
package com.zentenia.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class Banner {

	public static void show(Activity activity) {
		new AlertDialog.Builder(activity).setTitle("Interstitial ad").setMessage("Ad")
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static void loadBanner(Activity activity, int type, String adUnitId, boolean test) {
		Log.d("Banner", "loadBanner " + type + " " + adUnitId + " " + test);
	}
}
