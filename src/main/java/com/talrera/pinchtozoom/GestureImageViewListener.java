/*
 * Callbacks for a view's position, its scale and touch coordinates.
 */
package com.talrera.pinchtozoom;

public interface GestureImageViewListener {
	void onPosition(float x, float y);

	void onScale(float scale);

	void onTouch(float x, float y);
}
