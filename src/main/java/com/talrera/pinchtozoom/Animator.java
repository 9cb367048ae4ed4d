/*
 * Runs animations on its own thread. play sets the Animation and wakes the loop, which calls
 * update with the elapsed milliseconds and redraws the view. It then waits in 32 ms slices for the
 * draw, repeating until update returns false. The thread then waits until activate or finish
 * notifies it.
 */
package com.talrera.pinchtozoom;

public class Animator extends Thread {

	private GestureImageView view;
	private Animation animation;

	private boolean running = false;
	private boolean active = false;

	private long lastTime = -1;

	public Animator(GestureImageView v, String name) {
		super(name);

		view = v;
	}

	@Override
	public void run() {
		running = true;

		while (running) {
			while (active && animation != null) {
				long time = System.currentTimeMillis();
				// lastTime is set in activate, so the first step measures elapsed time from the
				// play call.
				active = animation.update(view, time - lastTime);

				view.redraw();

				lastTime = time;

				while (active) {
					try {
						if (view.waitForDraw(32))
							break;
					} catch (InterruptedException ex) {
						active = false;
					}
				}
			}

			synchronized (this) {
				// An activate that came before this block has set active: no wait then.
				if (running && !active) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						continue;
					}
				}
			}
		}
	}

	public synchronized void finish() {
		running = false;
		active = false;
		this.notifyAll();
	}

	public void play(Animation a) {
		if (active)
			cancel();

		animation = a;
		activate();
	}

	public synchronized void activate() {
		lastTime = System.currentTimeMillis();
		active = true;
		this.notifyAll();
	}

	public void cancel() {
		active = false;
	}

}
