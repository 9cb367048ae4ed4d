package com.talrera.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Laid over the crop image: dims everything but the crop frame, a circle of radius (shape 1) or a
 * length x breadth rectangle (shapes 2 and 3), both centred on the view as CropImageActivity crops.
 * Touches pass through to the image below.
 */
public class CustomOverlay extends View {

	private int radius, length, breadth, shape;
	private String templateImage;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();

	public CustomOverlay(Context context) {
		super(context);
		paint.setColor(Color.argb(160, 0, 0, 0));
		paint.setStyle(Paint.Style.FILL);
	}

	public void setRadius(int radius) {
		this.radius = radius;
		invalidate();
	}

	public void setLength(int length) {
		this.length = length;
		invalidate();
	}

	public void setBreadth(int breadth) {
		this.breadth = breadth;
		invalidate();
	}

	public void setShape(int shape) {
		this.shape = shape;
		invalidate();
	}

	// The image being framed, kept with the overlay.
	public void setTemplateImage(String path) {
		templateImage = path;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Same integer centre as the crop maths.
		int cx = getWidth() / 2;
		int cy = getHeight() / 2;

		// The outer rectangle minus the frame, filled even-odd, leaves the frame clear.
		path.reset();
		path.setFillType(Path.FillType.EVEN_ODD);
		path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		if (shape == 1 && radius > 0)
			path.addCircle(cx, cy, radius, Path.Direction.CW);
		else if (length > 0 && breadth > 0)
			path.addRect(cx - length / 2, cy - breadth / 2, cx - length / 2 + length,
					cy - breadth / 2 + breadth, Path.Direction.CW);
		canvas.drawPath(path, paint);
	}
}
