// Stand-in for the ad service's banner view: no ad service is reached. loadAd shows a plain "Ad"
// placeholder and tells the AdListener that an ad has loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * The request is ignored, a gray "Ad" label appears and onAdLoaded runs at once, while the
	 * real AdView fetches an ad over the network and reports later.
	 */
	public void loadAd(AdRequest adRequest) {
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
		if (adListener != null) {
			adListener.onAdLoaded();
		}
	}
}
