// Stand-in for the promo service: showContent opens a plain dialog named by its promo.
package com.zentenia.promo;

import android.app.Activity;
import android.app.AlertDialog;

public class PromoLoader {

	private final Activity activity;
	private final String promo;

	public PromoLoader(Activity activity, String promo) {
		this.activity = activity;
		this.promo = promo;
	}

	/** True when the promo was shown. */
	public boolean showContent() {
		new AlertDialog.Builder(activity).setTitle(promo)
				.setPositiveButton(android.R.string.ok, null).show();
		return true;
	}
}
