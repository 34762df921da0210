/*
 * Gives other screens the home-screen class; getHomeScreenClass ignores its context and always
 * returns CameraPreviewActivity.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.content.Context;

/** The start screen of the larger program; here it only names the home screen. */
public class SplashActivity extends Activity {

	public static Class<?> getHomeScreenClass(Context context) {
		return CameraPreviewActivity.class;
	}
}
