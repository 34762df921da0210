/*
 * Maps each pixel's gray level to a position t from 0 to 255 between the black and white colours
 * and mixes their channels by it, keeping the picture's alpha.
 */
package com.zentenia.core.filters;

import android.content.Context;
import android.graphics.Color;

import com.zentenia.core.Filter;

/**
 * A gray level below the lower threshold gives the black colour, one above the upper threshold
 * the white colour, and one between them a blend of the two.
 */
public class ThresholdFilter extends Filter {

	private int lowerThreshold = 128;
	private int upperThreshold = 128;
	private int black = Color.BLACK;
	private int white = Color.WHITE;

	public void setLowerThreshold(int lowerThreshold) {
		this.lowerThreshold = lowerThreshold;
	}

	public void setUpperThreshold(int upperThreshold) {
		this.upperThreshold = upperThreshold;
	}

	public void setBlack(int black) {
		this.black = black;
	}

	public void setWhite(int white) {
		this.white = white;
	}

	@Override
	public void apply(Context context, int[] pixels, int width, int height) {
		for (int i = 0; i < pixels.length; i++) {
			int gray = gray(pixels[i]);
			// The middle branch runs only when lower <= gray < upper, so it never divides by zero;
			// with the default 128 and 128 it is a hard cut. E.g. 100 and 200 with gray 150 give t
			// = 127.
			int t = gray < lowerThreshold ? 0 : gray >= upperThreshold ? 255
					: (gray - lowerThreshold) * 255 / (upperThreshold - lowerThreshold);
			pixels[i] = rgb(pixels[i], mix(Color.red(black), Color.red(white), t),
					mix(Color.green(black), Color.green(white), t),
					mix(Color.blue(black), Color.blue(white), t));
		}
	}

	private static int mix(int from, int to, int t) {
		return from + (to - from) * t / 255;
	}
}
