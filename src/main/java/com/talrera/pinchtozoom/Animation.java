/*
 * Steps an animation by the elapsed milliseconds and returns whether it should continue.
 */
package com.talrera.pinchtozoom;

public interface Animation {
	boolean update(GestureImageView view, long millis);
}
