/*
 * Decodes one picture file, shrinks it, runs every filter of every preset over one shared pixel
 * array and writes the result to a file. processPictureAsync wraps this in an AsyncTask: the work
 * runs in the background and any throwable is returned rather than thrown, so the main thread
 * chooses onSuccess or onFail from it.
 */
package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs the presets of a JSON (as Presets.convertToJSON writes it) over a picture, off the main
 * thread. The picture is first scaled down to fit width x height, keeping its aspect, and never
 * enlarged. The callback hears onStart, then onSuccess or onFail, or onCancelled, on the main
 * thread.
 */
public class ImageProcessing {

	private final Context context;
	private final String presetsJson;
	private final int width;
	private final int height;
	private final ProcessingCallback callback;

	public ImageProcessing(Context context, String presetsJson, int width, int height,
			ProcessingCallback callback) {
		this.context = context;
		this.presetsJson = presetsJson;
		this.width = width;
		this.height = height;
		this.callback = callback;
	}

	public void processPictureAsync(final List<String> inFiles, final String outFile) {
		new AsyncTask<Object, Void, Throwable>() {

			@Override
			protected void onPreExecute() {
				callback.onStart();
			}

			@Override
			protected Throwable doInBackground(Object... params) {
				try {
					// Only the first input file is processed; an empty list throws here and
					// reaches onFail.
					process(inFiles.get(0), outFile);
					return null;
				} catch (Throwable t) {
					return t;
				}
			}

			@Override
			protected void onPostExecute(Throwable t) {
				if (t == null) {
					callback.onSuccess(outFile);
				} else {
					callback.onFail(t);
				}
			}

			@Override
			protected void onCancelled() {
				callback.onCancelled();
			}
		}.execute();
	}

	private void process(String inFile, String outFile) throws Exception {
		Bitmap picture = BitmapFactory.decodeFile(inFile);
		if (picture == null) {
			throw new IOException("Not a picture: " + inFile);
		}
		// E.g. 1200x900 into 800x800: min(0.667, 0.889) = 0.667 gives 800x600; a 400x300 picture
		// keeps scale 1.
		float scale = Math.min(1f, Math.min((float) width / picture.getWidth(),
				(float) height / picture.getHeight()));
		int w = Math.round(picture.getWidth() * scale);
		int h = Math.round(picture.getHeight() * scale);
		int[] pixels = new int[w * h];
		Bitmap.createScaledBitmap(picture, w, h, true).getPixels(pixels, 0, w, 0, 0, w, h);

		// Presets run in order, and each filter works on the output of the one before, since all
		// share pixels.
		JSONArray presets = new JSONObject(presetsJson).getJSONArray("presets");
		for (int i = 0; i < presets.length(); i++) {
			JSONArray filters = presets.getJSONObject(i).getJSONArray("filters");
			for (int j = 0; j < filters.length(); j++) {
				Filter.fromJSON(filters.getJSONObject(j)).apply(context, pixels, w, h);
			}
		}

		OutputStream os = new FileOutputStream(outFile);
		try {
			// A name ending in ".png" gets PNG and any other JPEG; 100 is the top quality setting.
			Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(
					outFile.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
					100, os);
		} finally {
			os.close();
		}
	}
}
