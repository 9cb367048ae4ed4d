package com.talrera.pinchtozoom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Full screen image with pinch zoom, drag and fling. It draws the drawable itself at (x, y) (the image
 * centre) and scale; a fling runs on the Animator thread, which moves the image and waits for each
 * draw.
 */
public class GestureImageView extends ImageView {

	private static final float MAX_ZOOM = 5f;

	private final Semaphore drawLock = new Semaphore(0);
	private Animator animator;
	private FlingAnimation flingAnimation;

	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private GestureImageViewListener gestureImageViewListener;

	// Image centre and scale, shared with the animator thread.
	private float x, y, scale = 1f;
	private float fitScale = 1f;
	// The drawable the position was last fitted for; cleared when the image or the size changes.
	private Drawable fitted;
	private float lastX, lastY;

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		flingAnimation = new FlingAnimation();
		flingAnimation.setListener(new FlingAnimationListener() {
			@Override
			public void onMove(float dx, float dy) {
				moveBy(dx, dy);
			}

			@Override
			public void onComplete() {
			}
		});

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (scaleDetector.isInProgress() || animator == null)
					return false;
				flingAnimation.setVelocityX(velocityX);
				flingAnimation.setVelocityY(velocityY);
				animator.play(flingAnimation);
				return true;
			}
		});

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setGestureImageViewListener(GestureImageViewListener listener) {
		gestureImageViewListener = listener;
	}

	public void redraw() {
		postInvalidate();
	}

	/**
	 * Waits up to ms for the next draw; true when the view drew.
	 */
	public boolean waitForDraw(long ms) throws InterruptedException {
		return drawLock.tryAcquire(ms, TimeUnit.MILLISECONDS);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		fitted = null;
		super.setImageDrawable(drawable);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		animator = new Animator(this, "GestureImageViewAnimator");
		animator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		if (animator != null)
			animator.finish();
		animator = null;
		super.onDetachedFromWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitted = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			if (fitted != d)
				fit(d);
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();
			canvas.save();
			synchronized (this) {
				canvas.translate(x, y);
				canvas.scale(scale, scale);
			}
			d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
			d.draw(canvas);
			canvas.restore();
		}
		if (drawLock.availablePermits() <= 0)
			drawLock.release();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return false;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && animator != null)
			animator.cancel();

		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);

		// Drags by the centre of the fingers still down, so a pinch pans too.
		int action = event.getActionMasked();
		int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
		float px = 0, py = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skip)
				continue;
			px += event.getX(i);
			py += event.getY(i);
			count++;
		}
		if (count == 0)
			return true;
		px /= count;
		py /= count;

		if (gestureImageViewListener != null)
			gestureImageViewListener.onTouch(px, py);
		if (action == MotionEvent.ACTION_MOVE)
			moveBy(px - lastX, py - lastY);
		lastX = px;
		lastY = py;
		return true;
	}

	// Whole image in view, centred.
	private void fit(Drawable d) {
		fitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(),
				(float) getHeight() / d.getIntrinsicHeight());
		synchronized (this) {
			scale = fitScale;
			x = getWidth() / 2f;
			y = getHeight() / 2f;
		}
		fitted = d;
		if (gestureImageViewListener != null) {
			gestureImageViewListener.onScale(scale);
			gestureImageViewListener.onPosition(x, y);
		}
	}

	private void scaleBy(float factor, float focusX, float focusY) {
		synchronized (this) {
			float newScale = Math.max(fitScale, Math.min(scale * factor, fitScale * MAX_ZOOM));
			// Keeps the point under the fingers in place.
			x = focusX + (x - focusX) * newScale / scale;
			y = focusY + (y - focusY) * newScale / scale;
			scale = newScale;
			clampPosition();
		}
		if (gestureImageViewListener != null)
			gestureImageViewListener.onScale(scale);
		redraw();
	}

	// Called on the UI thread for drags and on the animator thread for flings.
	private void moveBy(float dx, float dy) {
		float px, py;
		synchronized (this) {
			x += dx;
			y += dy;
			clampPosition();
			px = x;
			py = y;
		}
		if (gestureImageViewListener != null)
			gestureImageViewListener.onPosition(px, py);
		redraw();
	}

	// An image wider (taller) than the view can't leave a gap at its edges; a smaller one stays centred.
	private void clampPosition() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		float halfW = d.getIntrinsicWidth() * scale / 2;
		float halfH = d.getIntrinsicHeight() * scale / 2;
		int w = getWidth();
		int h = getHeight();
		x = halfW * 2 <= w ? w / 2f : Math.max(w - halfW, Math.min(x, halfW));
		y = halfH * 2 <= h ? h / 2f : Math.max(h - halfH, Math.min(y, halfH));
	}
}
