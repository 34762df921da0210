/*
 * Converts each pixel to HSV, shifts and scales the three components, and converts back, keeping
 * the alpha.
 */
package com.zentenia.core.filters;

import android.content.Context;
import android.graphics.Color;

import com.zentenia.core.Filter;

/** Turns the hue by degrees and changes saturation and value by percent (-100 saturation: gray). */
public class ColorizeHsvFilter extends Filter {

	private int hue;
	private int saturation;
	private int value;

	public void setHue(int hue) {
		this.hue = hue;
	}

	public void setSaturation(int saturation) {
		this.saturation = saturation;
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public void apply(Context context, int[] pixels, int width, int height) {
		float[] hsv = new float[3];
		for (int i = 0; i < pixels.length; i++) {
			Color.colorToHSV(pixels[i], hsv);
			// The double modulo also wraps negatives: hue 10 turned by -30 gives -20, then 340.
			hsv[0] = ((hsv[0] + hue) % 360 + 360) % 360;
			// Percent scaling: +50 multiplies by 1.5 and -100 by 0; results are held within 0..1.
			hsv[1] = Math.max(0, Math.min(1, hsv[1] * (100 + saturation) / 100f));
			hsv[2] = Math.max(0, Math.min(1, hsv[2] * (100 + value) / 100f));
			pixels[i] = Color.HSVToColor(Color.alpha(pixels[i]), hsv);
		}
	}
}
