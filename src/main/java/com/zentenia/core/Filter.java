/*
 * Base of all picture steps: a subclass overrides apply to rewrite the shared pixel array, and its
 * instance fields double as its saved settings. toJSON and fromJSON turn those fields into a JSON
 * object keyed by field name, plus the class name under "type", so ImageProcessing can rebuild
 * each step from text. The static helpers give subclasses asset loading, a gray level and clamped
 * channel arithmetic.
 */
package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One step of a preset. It changes the ARGB pixels of a width x height picture in place. Its
 * settings are its fields: toJSON writes each of them under its name, and fromJSON builds the
 * same filter back from that.
 */
public abstract class Filter {

	public abstract void apply(Context context, int[] pixels, int width, int height) throws IOException;

	public JSONObject toJSON() throws Exception {
		JSONObject json = new JSONObject();
		json.put("type", getClass().getName());
		// Only fields declared by the concrete class are written, not inherited ones; a null value
		// makes JSONObject.put drop the key, and fromJSON then keeps that field's default.
		for (Field field : settings(getClass())) {
			Object value = field.get(this);
			if (value instanceof Collection) {
				value = new JSONArray((Collection<?>) value);
			} else if (value instanceof Enum) {
				value = ((Enum<?>) value).name();
			}
			json.put(field.getName(), value);
		}
		return json;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Filter fromJSON(JSONObject json) throws Exception {
		// The class needs a no-argument constructor; its defaults stand for every setting the JSON
		// lacks.
		Filter filter = (Filter) Class.forName(json.getString("type")).getDeclaredConstructor().newInstance();
		for (Field field : settings(filter.getClass())) {
			if (!json.has(field.getName())) {
				continue;
			}
			Object value = json.get(field.getName());
			// Any JSON array becomes a plain List<Object> of its items, in order.
			if (value instanceof JSONArray) {
				JSONArray array = (JSONArray) value;
				List<Object> list = new ArrayList<Object>();
				for (int i = 0; i < array.length(); i++) {
					list.add(array.get(i));
				}
				value = list;
			} else if (field.getType().isEnum()) {
				// Enums travel as their constant names, e.g. "colorDodge", and come back through
				// valueOf.
				value = Enum.valueOf((Class) field.getType(), (String) value);
			}
			field.set(filter, value);
		}
		return filter;
	}

	private static List<Field> settings(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				// setAccessible lets toJSON and fromJSON read and write the private settings
				// fields.
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	/** The asset image stretched to width x height, as ARGB pixels. */
	protected static int[] loadAsset(Context context, String name, int width, int height) throws IOException {
		InputStream is = context.getAssets().open(name);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(is);
		} finally {
			is.close();
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
		// Rows follow one another, so pixel (x, y) sits at y * width + x, the same layout the
		// filters receive.
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	protected static int gray(int color) {
		// The weights sum to 1000, so white stays 255; pure red (255, 0, 0) gives 255 * 299 / 1000
		// = 76.
		return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
	}

	/** The colour with the given channels, clamped to 0..255, keeping the alpha of alphaOf. */
	protected static int rgb(int alphaOf, int r, int g, int b) {
		return Color.argb(Color.alpha(alphaOf), clamp(r), clamp(g), clamp(b));
	}

	protected static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	/** Channel by channel, the picture colour c multiplied by b, or colour-dodged: brightened by b. */
	protected static int blend(int c, int b, boolean colorDodge) {
		return rgb(c, blendChannel(Color.red(c), Color.red(b), colorDodge),
				blendChannel(Color.green(c), Color.green(b), colorDodge),
				blendChannel(Color.blue(c), Color.blue(b), colorDodge));
	}

	private static int blendChannel(int a, int b, boolean colorDodge) {
		if (!colorDodge) {
			return a * b / 255;
		}
		// Multiply: 200 and 128 give 100. Dodge: a = 100 with b = 155 gives 25500 / 100 = 255, and
		// b = 55 gives 127; b = 255 is answered directly to avoid dividing by zero, and values
		// above 255 are clamped by rgb.
		return b >= 255 ? 255 : a * 255 / (255 - b);
	}
}
