/*
 * Two static helpers: one builds a folder path under external storage, creating the folders; the
 * other logs a named Flurry event with one "text" parameter.
 */
package com.zentenia.core;

import android.os.Environment;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Collections;

public class Utils {

	/** The folder of that name in external storage, made if missing; the path has no trailing slash. */
	public static String getFolderPath(String name) {
		File folder = new File(Environment.getExternalStorageDirectory(), name);
		folder.mkdirs();
		return folder.getPath();
	}

	public static void reportFlurryEvent(String event, String text) {
		FlurryAgent.logEvent(event, Collections.singletonMap("text", text));
	}
}
