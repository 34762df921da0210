/*
 * Shows an editable copy of an image, optionally over a background bitmap, and erases its pixels
 * where the user drags a finger. Touch events go through touch_start, touch_move and touch_up.
 * These build one path in view coordinates and a matching path in bitmap coordinates, using the
 * scale and offsets worked out on the first draw. The bitmap path is drawn onto the bitmap's own
 * canvas with a clearing paint. Nothing is drawn or erased until setImageBitmap creates that
 * canvas.
 */
package com.zentenia.views;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class EraseView extends View {
	/**
	 * Smallest movement, in view pixels on either axis, that extends the stroke paths.
	 */
	private static final float TOUCH_TOLERANCE = 4;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	/**
	 * Same stroke as mPath but in bitmap pixel coordinates; this is the path that actually erases.
	 */
	private Path mScaledPath;
	private Paint mPaint;
	private Paint mDashPaint;
	private Paint mBitmapPaint;
	private Bitmap bmpBG;
	private float mX, mY;
	private float sx, sy;
	private float smX, smY;
	private ProgressDialog progressBar;
	private Context context;

	private Matrix matrix;
	private int offsetX = 0;
	private int offsetY = 0;
	private float scale = 1f;

	/**
	 * Tells whether matrix, scale and offsets fit the current bitmap; setImageBitmap clears it so
	 * the next draw recomputes them.
	 */
	private boolean calculated = false;

	public EraseView(Context context) {
		super(context);
		this.context = context;
		initGraphics();
	}

	public EraseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initGraphics();
	}

	public EraseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initGraphics();
	}
	
	private int strokeWidth = 25;
	/**
	 * Width is in screen pixels; the touch handlers turn it into bitmap pixels before erasing.
	 */
	public void setStrokeWidth (int strokeWidth) {
		this.strokeWidth = strokeWidth;
		Log.d("EraseView", "width = " + strokeWidth);
		mPaint.setStrokeWidth(strokeWidth);
	}
	
	public void initGraphics() {
		mPath = new Path();
		mScaledPath = new Path();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setFilterBitmap(true);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(strokeWidth);
		// CLEAR makes every stroke set the pixels it covers to transparent instead of painting a
		// color.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		mDashPaint = new Paint();
		mDashPaint.setAntiAlias(true);
		mDashPaint.setFilterBitmap(true);
		mDashPaint.setDither(true);
		mDashPaint.setStyle(Paint.Style.STROKE);
		mDashPaint.setPathEffect(new DashPathEffect(new float[] { 5, 7 }, 0));
		mDashPaint.setStrokeWidth(5);
		mDashPaint.setColor(Color.WHITE);
	}

	private void drawCanvas(Canvas canvas, boolean scaled) {
		if (mCanvas != null) {
			if (!calculated) {
				matrix = new Matrix();

				Log.d("eraseScale", "getWidth() = " + this.getWidth());
				Log.d("eraseScale", "getHeight() = " + this.getHeight());
				Log.d("eraseScale", "mBitmap.getWidth() = " + mBitmap.getWidth());
				Log.d("eraseScale", "mBitmap.getHeight() = " + mBitmap.getHeight());
				Log.d("eraseScale", "(getWidth() * 1.0) / mBitmap.getWidth() = " + ((getWidth() * 1.0) / mBitmap.getWidth()));
				Log.d("eraseScale", "(getHeight() * 1.0) / mBitmap.getHeight() = " + ((getHeight() * 1.0) / mBitmap.getHeight()));
				// Despite its name this is the smaller fit ratio, e.g. view 1080x1920 and bitmap
				// 2160x2160 give ratios 0.5 and 0.889, so 0.5.
				float max = (float) Math.min((getWidth() * 1.0) / mBitmap.getWidth(), (getHeight() * 1.0) / mBitmap.getHeight());
				Log.d("eraseScale", "max = " + max);
				// Capped at 1 so a small bitmap is centered but never enlarged; with scale 0.5
				// above, offsetX = 0 and offsetY = (1920 - 1080) / 2 = 420.
				scale = Math.min(max, 1f);
				Log.d("eraseScale", "scale = " + scale);
				offsetX = (int) ((getWidth() - mBitmap.getWidth() * scale) / 2);
				offsetY = (int) ((getHeight() - mBitmap.getHeight() * scale) / 2);
				Log.d("eraseScale", "offsetX = " + offsetX);
				Log.d("eraseScale", "offsetY = " + offsetY);
				// if the given bitmap is larger than the view,
				// scale it down to be visible
				matrix.preScale(scale, scale);
				// The translation is applied before the scale, so offsets are divided by scale:
				// 420 / 0.5 = 840, which the scale turns back into 420 screen pixels.
				matrix.preTranslate(offsetX * (1f / scale), offsetY * (1f / scale));
				calculated = true;
			}

			// unscaled drawing uses its own identity matrix so the view's matrix is kept
			Matrix drawMatrix = matrix;
			if (!scaled) {
				// The identity matrix draws at the bitmap's own pixel size at the top left, as
				// export needs.
				drawMatrix = new Matrix();
			}

			if (bmpBG != null) {
				canvas.drawBitmap(bmpBG, drawMatrix, mBitmapPaint);
			}
			canvas.drawBitmap(mBitmap, drawMatrix, mBitmapPaint);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		drawCanvas(canvas, true);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void setImageBitmap(Bitmap bm) {
		calculated = false;
		// A mutable ARGB_8888 copy can be drawn on and can hold transparent pixels, and the
		// caller's bitmap is left untouched.
		this.mBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
		this.mBitmap.setHasAlpha(true);
		Log.d("EraseView", "mBitmap width = " + this.mBitmap.getWidth() + " height = " + this.mBitmap.getHeight());
		Log.d("EraseView", "image width = " + this.getWidth() + " height = " + this.getHeight());
		mCanvas = new Canvas(mBitmap);
		invalidate();
	}
	
	public void setBGImage (Bitmap bm ) {
		bmpBG = bm;
		invalidate();
	}

	public Bitmap getImageBitmap() {
		return mBitmap;
	}

	/**
	 * Output takes the background's size, so setBGImage must have been called first.
	 */
	public Bitmap getSavedBitmap(){
		Bitmap bmp = Bitmap.createBitmap(
				bmpBG.getWidth(), bmpBG.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas cs = new Canvas(bmp);
		drawCanvas(cs, false);
		
		return bmp;
	}
	
	private void touch_start(float x, float y) {
		// Inverts the display mapping: a touch at y = 620 with offsetY 420 and scale 0.5 maps to
		// bitmap y 400.
		sx = (x - offsetX) / scale;
		sy = (y - offsetY) / scale;
		mPath.reset();
		mPath.moveTo(x, y);
		mScaledPath.reset();
		mScaledPath.moveTo(sx, sy);
		mX = x;
		mY = y;
		smX = sx;
		smY = sy;
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		sx = (x - offsetX) / scale;
		sy = (y - offsetY) / scale;

		// Smaller moves leave the paths as they are, but the existing path is still redrawn below.
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// Curving to the midpoint, with the previous point as control, smooths the stroke.
			mPath.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
			mX = x;
			mY = y;
			mScaledPath.quadTo(smX, smY, (sx + smX) / 2, (sy + smY) / 2);
			smX = sx;
			smY = sy;
		}
		if (mCanvas != null) {
			// Dividing by scale keeps the erased line strokeWidth screen pixels wide, e.g. 25 at
			// scale 0.5 erases 50 bitmap pixels; the width is restored afterwards.
			mPaint.setStrokeWidth(strokeWidth/scale);
			mPaint.setStyle(Paint.Style.STROKE);
			mScaledPath.setFillType(Path.FillType.EVEN_ODD);
			// The whole path since touch down is redrawn each move; clearing pixels again changes
			// nothing.
			mCanvas.drawPath(mScaledPath, mPaint);
			mPaint.setStrokeWidth(strokeWidth);
		}
	}

	private void touch_up() {
		// Ends the stroke at the last accepted point.
		mPath.lineTo(mX, mY);
		mScaledPath.lineTo(smX, smY);

		if (mCanvas != null) {
			mPaint.setStrokeWidth(strokeWidth/scale);
			mPaint.setStyle(Paint.Style.STROKE);
			mScaledPath.setFillType(Path.FillType.EVEN_ODD);
			mCanvas.drawPath(mScaledPath, mPaint);
			mPaint.setStrokeWidth(strokeWidth);
		}
		// kill this so we don't double draw
		mPath.reset();
		mScaledPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		}
		// Consuming every event keeps the move and up events of the gesture coming to this view.
		return true;
	}
}
