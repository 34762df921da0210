package com.zentenia.app_photoeditor;

import android.app.Activity;

/** The camera screen of the larger program; here only the screen that back leads to. */
public class CameraPreviewActivity extends Activity {
}
