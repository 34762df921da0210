/*
 * Computes gray levels into a separate array first, so overwriting pixels during the pass cannot
 * change later neighbours, then replaces each pixel with a line tone from its 3x3 neighbourhood.
 */
package com.zentenia.core.filters;

import android.content.Context;
import android.graphics.Color;

import com.zentenia.core.Filter;

/**
 * Edges (the Sobel gradient of the gray levels) as dark lines on white. With multiplyWithOriginal
 * the lines are multiplied into the picture; doGrayScale makes the result gray.
 */
public class EdgeFilter extends Filter {

	private boolean multiplyWithOriginal = false;
	private boolean doGrayScale = false;

	public void setMultiplyWithOriginal(boolean multiplyWithOriginal) {
		this.multiplyWithOriginal = multiplyWithOriginal;
	}

	public void setDoGrayScale(boolean doGrayScale) {
		this.doGrayScale = doGrayScale;
	}

	@Override
	public void apply(Context context, int[] pixels, int width, int height) {
		int[] grays = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			grays[i] = gray(pixels[i]);
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int gx = at(grays, width, height, x + 1, y - 1) + 2 * at(grays, width, height, x + 1, y)
						+ at(grays, width, height, x + 1, y + 1) - at(grays, width, height, x - 1, y - 1)
						- 2 * at(grays, width, height, x - 1, y) - at(grays, width, height, x - 1, y + 1);
				int gy = at(grays, width, height, x - 1, y + 1) + 2 * at(grays, width, height, x, y + 1)
						+ at(grays, width, height, x + 1, y + 1) - at(grays, width, height, x - 1, y - 1)
						- 2 * at(grays, width, height, x, y - 1) - at(grays, width, height, x + 1, y - 1);
				// Flat areas give 0 and so white; a step from 0 to 255 to the right gives gx =
				// 1020 and gy = 0, strength 510, clamped to 255: black.
				int line = 255 - clamp((Math.abs(gx) + Math.abs(gy)) / 2);
				int c = pixels[y * width + x];
				// Multiplying by white keeps the picture, so only the lines darken it.
				int result = multiplyWithOriginal ? blend(c, Color.rgb(line, line, line), false)
						: rgb(c, line, line, line);
				if (doGrayScale) {
					int gray = gray(result);
					result = rgb(c, gray, gray, gray);
				}
				pixels[y * width + x] = result;
			}
		}
	}

	private static int at(int[] grays, int width, int height, int x, int y) {
		// Coordinates are clamped, so border pixels reuse their nearest row or column instead of
		// reading outside the array.
		return grays[Math.max(0, Math.min(height - 1, y)) * width + Math.max(0, Math.min(width - 1, x))];
	}
}
