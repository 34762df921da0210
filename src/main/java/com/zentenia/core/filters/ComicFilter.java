/*
 * Loads each pattern asset once as a tile x tile image, then for every pixel picks a pattern by
 * its gray level and takes the colour at the pixel's position within the repeating tile.
 */
package com.zentenia.core.filters;

import android.content.Context;
import android.graphics.Color;

import com.zentenia.core.Filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws each pixel from the first added pattern image whose threshold is above the pixel's gray
 * level. The patterns are tiled at patternSize_ pixels, or half that with smallPattern. With
 * colorDodge the pattern is dodged into the picture's colours instead of replacing them.
 */
public class ComicFilter extends Filter {

	private int patternSize_ = 32;
	private boolean colorDodge = false;
	private boolean smallPattern = false;
	private List<Integer> thresholds = new ArrayList<Integer>();
	private List<String> images = new ArrayList<String>();

	public void setPatternSize_(int patternSize_) {
		this.patternSize_ = patternSize_;
	}

	public void setColorDodge(boolean colorDodge) {
		this.colorDodge = colorDodge;
	}

	public void setSmallPattern(boolean smallPattern) {
		this.smallPattern = smallPattern;
	}

	public void addImage(int threshold, String image) {
		thresholds.add(threshold);
		images.add(image);
	}

	@Override
	public void apply(Context context, int[] pixels, int width, int height) throws IOException {
		// At least 1, so a patternSize_ of 1 with smallPattern, which halves to 0, cannot cause a
		// division by zero.
		int tile = Math.max(1, smallPattern ? patternSize_ / 2 : patternSize_);
		int[][] patterns = new int[images.size()][];
		for (int k = 0; k < patterns.length; k++) {
			patterns[k] = loadAsset(context, images.get(k), tile, tile);
		}
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int c = pixels[y * width + x];
				int gray = gray(c);
				int k = 0;
				// Thresholds are tried in added order; e.g. thresholds 64 and 128 with gray 100
				// choose the second pattern. A gray at or above every threshold leaves the pixel
				// unchanged.
				while (k < patterns.length && thresholds.get(k) <= gray) {
					k++;
				}
				if (k < patterns.length) {
					// Tile 32 and pixel (70, 40) read row 8, column 6 of the pattern.
					int p = patterns[k][(y % tile) * tile + x % tile];
					pixels[y * width + x] = colorDodge ? blend(c, p, true)
							: rgb(c, Color.red(p), Color.green(p), Color.blue(p));
				}
			}
		}
	}
}
