/*
 * Progress events of picture processing; ImageProcessing calls only onStart, onSuccess, onFail and
 * onCancelled, each on the main thread.
 */
package com.zentenia.core;

import android.graphics.Bitmap;

/** What ImageProcessing tells its caller, always on the main thread. */
public interface ProcessingCallback {

	void onStart();

	void onSuccess(String outFileName);

	void onFail(Throwable t);

	void onCancelled();

	void onBitmapCreated(Image2 bitmap);

	void onBitmapCreatedOpenCV();

	void onBitmapCreated(Bitmap bitmap);
}
