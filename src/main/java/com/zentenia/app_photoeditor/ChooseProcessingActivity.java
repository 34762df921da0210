package com.zentenia.app_photoeditor;

import android.app.Activity;

/** The effect screen of the larger program; here only the screen that a save leads to. */
public class ChooseProcessingActivity extends Activity {
}
