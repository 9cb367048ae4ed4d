/*
 * Moves by velocity times elapsed seconds, shrinking both velocities by factor on each step, and
 * reports each step to the listener.
 */
package com.talrera.pinchtozoom;

public class FlingAnimation implements Animation {
	private float velocityX;
	private float velocityY;

	private float factor = 0.95f;
	private float threshold = 10f;

	private FlingAnimationListener listener;

	public FlingAnimation() {
	}

	@Override
	public boolean update(GestureImageView view, long time) {
		float stepTime = (float) time / 1000;
		float stepX = velocityX * stepTime;
		float stepY = velocityY * stepTime;

		velocityX *= factor;
		velocityY *= factor;

		// Both velocities must exceed 10, so the fling ends when either one drops to 10 or below.
		// For example, 100 and 11 become 95 and 10.45, then 90.25 and 9.93, and the fling stops.
		boolean active = (Math.abs(velocityX) > threshold && Math
				.abs(velocityY) > threshold);

		if (listener != null) {
			listener.onMove(stepX, stepY);
			if (!active)
				listener.onComplete();
		}

		return active;
	}

	public void setVelocityX(float vX) {
		velocityX = vX;
	}

	public void setVelocityY(float vY) {
		velocityY = vY;
	}

	public void setFactor(float f) {
		factor = f;
	}

	public void setListener(FlingAnimationListener l) {
		listener = l;
	}
}
