/*
 * Replaces each pixel with a gray of equal channels, keeping alpha; by default the gray is the
 * green channel, with use3channels the weighted gray of Filter.gray.
 */
package com.zentenia.core.filters;

import android.content.Context;
import android.graphics.Color;

import com.zentenia.core.Filter;

/** Gray: the luminance of the three channels, or the green channel alone without use3channels. */
public class GrayFilter extends Filter {

	private boolean use3channels = false;

	public void setUse3channels(boolean use3channels) {
		this.use3channels = use3channels;
	}

	@Override
	public void apply(Context context, int[] pixels, int width, int height) {
		for (int i = 0; i < pixels.length; i++) {
			int gray = use3channels ? gray(pixels[i]) : Color.green(pixels[i]);
			pixels[i] = rgb(pixels[i], gray, gray, gray);
		}
	}
}
