/*
 * Runs as a JUnit test only so that Robolectric can render the eraser screen. Both paths come from
 * system properties, and an unset -Dpicture makes the File constructor throw a
 * NullPointerException.
 */
package com.zentenia.app_photoeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens the picture of -Dpicture in the eraser screen, lets the processing end and
 * writes the window as it shows into the PNG of -Dscreenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

	@Test
	public void start() throws Exception {
		// false means the screen is launched as if not from the camera.
		View window = EraserScreen.launch(new File(System.getProperty("picture")), false)
				.getWindow().getDecorView();
		// The decor view already has its laid-out size after launch, so the bitmap covers the
		// whole window.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		FileOutputStream os = new FileOutputStream(System.getProperty("screenshot"));
		screen.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
	}
}
