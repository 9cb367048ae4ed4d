package com.talrera.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image behind the crop frame: one or two fingers drag it, two fingers pinch-zoom it, by the image
 * matrix. The frame (a circle of radius for shape 1, else length x breadth, centred on the view) stays
 * covered: the image can't be scaled smaller than the frame or dragged off it.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private int length, breadth, radius, shape;

	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public TouchImageView(Context context) {
		super(context);
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float current = currentScale();
				float scale = Math.max(minScale(), Math.min(current * detector.getScaleFactor(), maxScale()));
				float factor = scale / current;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepFrameCovered();
				return true;
			}
		});
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setBreadth(int breadth) {
		this.breadth = breadth;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public void setShape(int shape) {
		this.shape = shape;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return false;
		if (getScaleType() != ScaleType.MATRIX) {
			// Another scale type was set (FIT_CENTER for chat): carry on from what it shows.
			matrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
			keepFrameCovered();
		}
		scaleDetector.onTouchEvent(event);

		// Drags by the centre of the fingers still down, so a pinch pans too.
		int action = event.getActionMasked();
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float x = 0, y = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skip)
				continue;
			x += event.getX(i);
			y += event.getY(i);
			count++;
		}
		if (count == 0)
			return true;
		x /= count;
		y /= count;

		if (action == MotionEvent.ACTION_MOVE) {
			matrix.postTranslate(x - lastX, y - lastY);
			keepFrameCovered();
		}
		lastX = x;
		lastY = y;
		return true;
	}

	// Centres the image at the larger of "whole image in view" and "frame covered".
	private void fitImage() {
		Drawable d = getDrawable();
		if (matrix == null || d == null || getWidth() == 0 || getHeight() == 0
				|| getScaleType() != ScaleType.MATRIX)
			return;
		float scale = Math.max(fitScale(), minScale());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2,
				(getHeight() - d.getIntrinsicHeight() * scale) / 2);
		keepFrameCovered();
	}

	private int frameWidth() {
		return shape == 1 ? radius * 2 : length;
	}

	private int frameHeight() {
		return shape == 1 ? radius * 2 : breadth;
	}

	private float fitScale() {
		Drawable d = getDrawable();
		return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
	}

	private float minScale() {
		Drawable d = getDrawable();
		return Math.max((float) frameWidth() / d.getIntrinsicWidth(), (float) frameHeight() / d.getIntrinsicHeight());
	}

	private float maxScale() {
		return Math.max(fitScale(), minScale()) * MAX_ZOOM;
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	// Scales up to the frame if needed, then moves the image back over the frame, and shows it.
	private void keepFrameCovered() {
		Drawable d = getDrawable();
		float current = currentScale();
		float min = minScale();
		if (current < min)
			matrix.postScale(min / current, min / current, getWidth() / 2f, getHeight() / 2f);

		RectF image = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(image);
		// The frame CropImageActivity cuts: same integer centre.
		float left = getWidth() / 2 - frameWidth() / 2;
		float top = getHeight() / 2 - frameHeight() / 2;
		float right = left + frameWidth();
		float bottom = top + frameHeight();

		float dx = 0, dy = 0;
		if (image.left > left)
			dx = left - image.left;
		else if (image.right < right)
			dx = right - image.right;
		if (image.top > top)
			dy = top - image.top;
		else if (image.bottom < bottom)
			dy = bottom - image.bottom;
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
