/*
 * Checks the filters on tiny one-row images. apply hands a filter the array as a pixels.length by
 * 1 image and returns the same array, so every check relies on the filter writing its result in
 * place. The last test writes a preset through Presets to JSON and rebuilds each filter with
 * Filter.fromJSON.
 */
package com.zentenia.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.zentenia.core.filters.BlendFilter;
import com.zentenia.core.filters.ColorizeHsvFilter;
import com.zentenia.core.filters.ComicFilter;
import com.zentenia.core.filters.CurveFilter;
import com.zentenia.core.filters.EdgeFilter;
import com.zentenia.core.filters.GrayFilter;
import com.zentenia.core.filters.ThresholdFilter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

	private static int[] apply(Filter filter, int... pixels) throws Exception {
		filter.apply(RuntimeEnvironment.getApplication(), pixels, pixels.length, 1);
		return pixels;
	}

	/**
	 * Loops over expected only, so extra pixels in actual go unchecked. Alpha is ignored.
	 */
	private static void assertColors(int[] expected, int[] actual, int tolerance) {
		for (int i = 0; i < expected.length; i++) {
			assertEquals(Color.red(expected[i]), Color.red(actual[i]), tolerance);
			assertEquals(Color.green(expected[i]), Color.green(actual[i]), tolerance);
			assertEquals(Color.blue(expected[i]), Color.blue(actual[i]), tolerance);
		}
	}

	private static int gray(int level) {
		return Color.rgb(level, level, level);
	}

	@Test
	public void thresholdGivesBlackBelowWhiteAboveAndABlendBetween() throws Exception {
		ThresholdFilter threshold = new ThresholdFilter();
		threshold.setLowerThreshold(100);
		threshold.setUpperThreshold(200);
		threshold.setBlack(Color.rgb(0, 0, 100));
		threshold.setWhite(Color.rgb(200, 255, 255));
		// Gray 150 lies halfway between the thresholds 100 and 200, so it takes the midpoint of
		// black (0,0,100) and white (200,255,255), which is (100,127.5,177.5), accepted within 1.
		assertColors(new int[] { Color.rgb(0, 0, 100), Color.rgb(100, 127, 177), Color.rgb(200, 255, 255) },
				apply(threshold, gray(50), gray(150), gray(250)), 1);
	}

	@Test
	public void curvePassesThroughItsPoints() throws Exception {
		CurveFilter curve = new CurveFilter();
		curve.setRedSpline("0,0;64,41;130,130;176,191;255,255");
		curve.setBlueSpline("0,36;255,209");
		// Green has no spline and is expected back unchanged (10 and 200). Blue maps 0 to 36 and
		// 255 to 209.
		int[] pixels = apply(curve, Color.rgb(64, 10, 0), Color.rgb(176, 200, 255), Color.rgb(100, 0, 0));
		assertColors(new int[] { Color.rgb(41, 10, 36), Color.rgb(191, 200, 209) }, pixels, 0);
		// Red 100 falls between the points 64→41 and 130→130, so the curve must give a value
		// strictly inside that range.
		int between = Color.red(pixels[2]);
		assertEquals(true, between > 41 && between < 130);
	}

	@Test
	public void blendMultipliesOrDodgesWithTheAsset() throws Exception {
		BlendFilter blend = new BlendFilter();
		blend.setBlendSrc("brick.jpg");
		// Against white the result is the asset's own color at that spot.
		assertColors(new int[] { Color.rgb(170, 80, 60) }, apply(blend, Color.WHITE), 3);
		blend.setAlgorithm(BlendFilter.Algorithm.colorDodge);
		// Black stays black under dodge, while gray 100 comes out brighter than both its inputs'
		// gray.
		assertColors(new int[] { Color.rgb(255, 145, 130), Color.BLACK }, apply(blend, gray(100), Color.BLACK), 3);
	}

	@Test
	public void hueSaturationValueAndGray() throws Exception {
		ColorizeHsvFilter hsv = new ColorizeHsvFilter();
		hsv.setHue(120);
		// A hue of 120 turns pure red into pure green.
		assertColors(new int[] { Color.GREEN }, apply(hsv, Color.RED), 1);
		hsv.setHue(0);
		hsv.setSaturation(-100);
		hsv.setValue(20);
		// Saturation -100 removes all color and value 20 scales brightness by 1.2: 200 becomes 240
		// and 100 becomes 120.
		assertColors(new int[] { gray(240), gray(120) }, apply(hsv, Color.rgb(200, 0, 0), gray(100)), 1);

		GrayFilter grayFilter = new GrayFilter();
		// By default pure red gives 0, so the red channel does not count.
		assertColors(new int[] { gray(0) }, apply(grayFilter, Color.RED), 0);
		grayFilter.setUse3channels(true);
		// 76 agrees with 0.299 × 255 = 76.2.
		assertColors(new int[] { gray(76) }, apply(grayFilter, Color.RED), 0);
	}

	@Test
	public void comicPicksThePatternByGrayLevel() throws Exception {
		ComicFilter comic = new ComicFilter();
		comic.setPatternSize_(4);
		comic.addImage(70, "pencil10.jpg");
		comic.addImage(138, "pencil130.jpg");
		// Each key bounds a gray range: 30 is below 70, 100 below 138 and 200 below 256, which
		// selects the three expected tones.
		comic.addImage(256, "pencil256.jpg");
		assertColors(new int[] { gray(10), gray(130), gray(255) }, apply(comic, gray(30), gray(100), gray(200)), 3);
		comic.setColorDodge(true);
		assertColors(new int[] { gray(204) }, apply(comic, gray(100)), 4);
	}

	@Test
	public void edgeDrawsADarkLineAtAStep() throws Exception {
		int red = Color.rgb(250, 100, 100);
		EdgeFilter edge = new EdgeFilter();
		// The step lies between indices 2 and 3, and the dark line covers both sides of it while
		// the flat parts turn white.
		int[] pixels = apply(edge, Color.BLACK, Color.BLACK, Color.BLACK, red, red, red);
		assertColors(new int[] { Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE, Color.WHITE },
				pixels, 0);
		edge.setMultiplyWithOriginal(true);
		// Away from the step the edge result is white, so multiplying by the original gives back
		// the red unchanged.
		assertEquals(red, apply(edge, Color.BLACK, Color.BLACK, Color.BLACK, red, red, red)[5]);
		edge.setDoGrayScale(true);
		// 144 agrees with 0.299 × 250 + 0.587 × 100 + 0.114 × 100 ≈ 144.9, with the fraction
		// dropped.
		assertEquals(gray(144), apply(edge, Color.BLACK, Color.BLACK, Color.BLACK, red, red, red)[5]);
	}

	@Test
	public void presetsJsonGivesBackTheSameFilters() throws Exception {
		ComicFilter comic = new ComicFilter();
		comic.setPatternSize_(33);
		comic.setColorDodge(true);
		comic.addImage(70, "pat0.png");
		BlendFilter blend = new BlendFilter();
		blend.setAlgorithm(BlendFilter.Algorithm.colorDodge);
		blend.setBlendSrc("brick.jpg");
		ThresholdFilter threshold = new ThresholdFilter();
		threshold.setBlack(0xFF000000);
		Filter[] filters = { comic, blend, threshold };
		Preset preset = new Preset();
		preset.setFilters(filters);
		// convertToJSON yields an object whose "presets" array holds each preset with its
		// "filters" array, in order.
		JSONArray json = new JSONObject(new Presets(null, new Preset[] { preset }, null).convertToJSON())
				.getJSONArray("presets").getJSONObject(0).getJSONArray("filters");
		assertEquals(filters.length, json.length());
		for (int i = 0; i < filters.length; i++) {
			// Equal strings require fromJSON to restore every field that toJSON writes, including
			// the comic images and the blend algorithm.
			assertEquals(filters[i].toJSON().toString(), Filter.fromJSON(json.getJSONObject(i)).toJSON().toString());
		}
	}
}
