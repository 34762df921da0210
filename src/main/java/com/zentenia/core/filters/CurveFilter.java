/*
 * Turns each channel's point string into a 256-entry lookup table once per apply, then maps every
 * pixel's red, green and blue through their tables, keeping alpha.
 */
package com.zentenia.core.filters;

import android.content.Context;
import android.graphics.Color;

import com.zentenia.core.Filter;

/**
 * A tone curve per channel, given as "x,y;x,y;..." points with rising x. The curve passes through
 * each point, smoothly between them (cubic Hermite), and stays level beyond the first and last.
 */
public class CurveFilter extends Filter {

	private String redSpline = "0,0;255,255";
	private String greenSpline = "0,0;255,255";
	private String blueSpline = "0,0;255,255";

	public void setRedSpline(String redSpline) {
		this.redSpline = redSpline;
	}

	public void setGreenSpline(String greenSpline) {
		this.greenSpline = greenSpline;
	}

	public void setBlueSpline(String blueSpline) {
		this.blueSpline = blueSpline;
	}

	@Override
	public void apply(Context context, int[] pixels, int width, int height) {
		int[] red = curve(redSpline);
		int[] green = curve(greenSpline);
		int[] blue = curve(blueSpline);
		for (int i = 0; i < pixels.length; i++) {
			int c = pixels[i];
			pixels[i] = rgb(c, red[Color.red(c)], green[Color.green(c)], blue[Color.blue(c)]);
		}
	}

	private static int[] curve(String spline) {
		String[] points = spline.split(";");
		int n = points.length;
		float[] xs = new float[n];
		float[] ys = new float[n];
		for (int i = 0; i < n; i++) {
			String[] xy = points[i].split(",");
			xs[i] = Float.parseFloat(xy[0].trim());
			ys[i] = Float.parseFloat(xy[1].trim());
		}
		float[] slopes = new float[n];
		for (int i = 0; i < n; i++) {
			int a = Math.max(0, i - 1);
			int b = Math.min(n - 1, i + 1);
			// Each point's slope joins its neighbours, one-sided at the ends; with the default
			// points 0,0 and 255,255 both slopes are 1 and the table is the identity.
			slopes[i] = b > a ? (ys[b] - ys[a]) / (xs[b] - xs[a]) : 0;
		}
		int[] lut = new int[256];
		int k = 0;
		for (int x = 0; x < 256; x++) {
			// x only grows, so k moves forward to the segment whose right end is at or past x,
			// never beyond the last segment.
			while (k < n - 2 && x > xs[k + 1]) {
				k++;
			}
			float y;
			if (n == 1 || x <= xs[0]) {
				y = ys[0];
			} else if (x >= xs[n - 1]) {
				y = ys[n - 1];
			} else {
				float h = xs[k + 1] - xs[k];
				float t = (x - xs[k]) / h;
				float t2 = t * t;
				float t3 = t2 * t;
				// At a point t is 0 or 1 and y equals that point's y; e.g. "0,0;128,100;255,255"
				// gives exactly 100 at 128.
				y = (2 * t3 - 3 * t2 + 1) * ys[k] + (t3 - 2 * t2 + t) * h * slopes[k]
						+ (3 * t2 - 2 * t3) * ys[k + 1] + (t3 - t2) * h * slopes[k + 1];
			}
			lut[x] = clamp(Math.round(y));
		}
		return lut;
	}
}
