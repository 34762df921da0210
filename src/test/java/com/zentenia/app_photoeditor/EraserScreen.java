/*
 * Test helpers for Robolectric runs of BackgroundManualEraserActivity. picture writes a JPEG with
 * a dark half and a light half. launchController starts the activity on that file and drains the
 * main looper, and launch returns only the activity. assertColor then checks a pixel against DARK
 * or LIGHT. photoFile names a file in the folder that Utils.getFolderPath gives for the
 * photoFolder string.
 */
package com.zentenia.app_photoeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;

import com.photoeditorapps.sketchcamera.R;
import com.zentenia.core.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Launches the eraser screen as the host does. AsyncTask work runs where it is started, so
 * idling the main looper carries all processing to its end.
 */
class EraserScreen {

	/**
	 * Far apart in every channel (30 against 240, 200 and 160), so a pixel read within a modest
	 * tolerance can only match one half.
	 */
	static final int DARK = Color.rgb(30, 30, 30);
	static final int LIGHT = Color.rgb(240, 200, 160);

	static BackgroundManualEraserActivity launch(File picture, boolean fromCamera) {
		return launchController(picture, fromCamera).get();
	}

	static ActivityController<BackgroundManualEraserActivity> launchController(File picture, boolean fromCamera) {
		// AsyncTask bodies now run on the calling thread. This is set before setup so that tasks
		// started during the activity's creation already use it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundManualEraserActivity.class);
		// With a null picture no "uris" extra is sent and the activity starts without an image,
		// but the camera flag is still set.
		if (picture != null) {
			intent.putExtra("uris", new Parcelable[] { Uri.fromFile(picture) });
		}
		intent.putExtra("start_from_camera", fromCamera);
		ActivityController<BackgroundManualEraserActivity> controller =
				Robolectric.buildActivity(BackgroundManualEraserActivity.class, intent).setup();
		// setup only runs the lifecycle, so results the tasks post back to the main thread wait in
		// the looper until this idle.
		idle();
		return controller;
	}

	static void idle() {
		// Runs every task on the paused main looper that is due now, without moving the clock, so
		// delayed posts stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A JPEG whose left half is DARK and right half LIGHT. */
	static File picture(int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(DARK);
		Paint paint = new Paint();
		paint.setColor(LIGHT);
		// The left edge uses integer division. For width 5 it is 2, so columns 2 to 4 are LIGHT
		// and 0 to 1 DARK.
		new Canvas(bitmap).drawRect(width / 2, 0, width, height, paint);
		// Fixed name, so each call overwrites the previous picture.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.jpg");
		FileOutputStream os = new FileOutputStream(file);
		// JPEG stays lossy even at quality 100, which is why colors are compared with a tolerance.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		os.close();
		return file;
	}

	static File photoFile(String name) {
		return new File(Utils.getFolderPath(RuntimeEnvironment.getApplication().getString(R.string.photoFolder)), name);
	}

	/**
	 * Alpha is not compared, and each channel may differ by up to tolerance.
	 */
	static void assertColor(int expected, int actual, int tolerance) {
		assertEquals(Color.red(expected), Color.red(actual), tolerance);
		assertEquals(Color.green(expected), Color.green(actual), tolerance);
		assertEquals(Color.blue(expected), Color.blue(actual), tolerance);
	}
}
