/*
 * Receives each fling step's offset and one call when the fling stops.
 */
package com.talrera.pinchtozoom;

public interface FlingAnimationListener {
	void onMove(float x, float y);

	void onComplete();
}
