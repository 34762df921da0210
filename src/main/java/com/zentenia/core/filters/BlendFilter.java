/*
 * Loads the asset once per apply, stretched to the picture's size, and combines the two pixel by
 * pixel at the same index; multiply darkens, colorDodge brightens.
 */
package com.zentenia.core.filters;

import android.content.Context;

import com.zentenia.core.Filter;

import java.io.IOException;

/** Blends the picture with the asset image blendSrc, stretched over it. */
public class BlendFilter extends Filter {

	public enum Algorithm {
		multiply, colorDodge
	}

	private Algorithm algorithm = Algorithm.multiply;
	private String blendSrc;

	public void setAlgorithm(Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	public void setBlendSrc(String blendSrc) {
		this.blendSrc = blendSrc;
	}

	@Override
	public void apply(Context context, int[] pixels, int width, int height) throws IOException {
		// blendSrc has to name an asset by the time apply runs; the stretched image has exactly
		// width * height pixels, matching pixels index for index.
		int[] image = loadAsset(context, blendSrc, width, height);
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = blend(pixels[i], image[i], algorithm == Algorithm.colorDodge);
		}
	}
}
