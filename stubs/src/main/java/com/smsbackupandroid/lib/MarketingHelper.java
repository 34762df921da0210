// Stand-in for the maker's marketing library (not to be had): the promo counter and the rate
// prompt, kept in preferences. It grants no trial.
package com.smsbackupandroid.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class MarketingHelper {

	private final Activity activity;

	public MarketingHelper(Activity activity) {
		this.activity = activity;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("marketing", Context.MODE_PRIVATE);
	}

	/** The promo counter, counting this start first when isFirstTime. */
	public static int getPromoDisplaysNumber(Context context, boolean isFirstTime) {
		int displays = prefs(context).getInt("promo_displays", 0);
		if (isFirstTime) {
			setPromoDisplaysNumber(context, ++displays);
		}
		return displays;
	}

	public static void setPromoDisplaysNumber(Context context, int displays) {
		prefs(context).edit().putInt("promo_displays", displays).commit();
	}

	public static boolean isTrialPeriod(Context context) {
		return false;
	}

	/** Counts a start. */
	public void updateRateCondition() {
		SharedPreferences prefs = prefs(activity);
		prefs.edit().putInt("rate_starts", prefs.getInt("rate_starts", 0) + 1).commit();
	}

	/** From the given start on, until the user has answered Rate or Never. */
	public boolean showRate(int starts) {
		SharedPreferences prefs = prefs(activity);
		return !prefs.getBoolean("rate_answered", false) && prefs.getInt("rate_starts", 0) >= starts;
	}

	public AlertDialog createRateDialog(String title, final String packageName) {
		DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs(activity).edit().putBoolean("rate_answered", true).commit();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + packageName)));
				}
			}
		};
		return new AlertDialog.Builder(activity).setTitle(title).setPositiveButton("Rate", answer)
				.setNeutralButton("Later", null).setNegativeButton("Never", answer).create();
	}
}
