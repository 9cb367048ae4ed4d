/*
 * Image and view helpers reached through one lazily created instance. getBitmapFromPath uses
 * calculateInSampleSize to decode large files at a reduced size. The save methods write a bitmap
 * as JPEG and return the target path. The rest encode or rotate bitmaps, or slide a view with an
 * 800 ms translate animation and fix its layout when the animation ends.
 */
package com.talrera.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talrera.MyApplication;
import com.talrera.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class GraphicsUtil{
	private static GraphicsUtil instance = null;



	private GraphicsUtil() {
	}

	public static GraphicsUtil getInstance() {
		if (instance == null)
			instance = new GraphicsUtil();
		return instance;
	}

	Context context;

	public Bitmap getBitmapFromPath(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// The file is decoded twice. The first pass only reads the size into options, and the
		// second uses the sample size computed from it. RGB_565 takes two bytes per pixel instead
		// of four.
		options.inPreferredConfig = Bitmap.Config.RGB_565;

		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		Bitmap mBitmap = null;
		try {
			if (path != null && path.length() > 0) {
				mBitmap = BitmapFactory.decodeFile(path, options);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			// One retry after requesting garbage collection; a second OutOfMemoryError is not
			// caught here.
			mBitmap = BitmapFactory.decodeFile(path, options);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mBitmap;
	}

	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int heightRatio = Math.round((float) height / (float) reqHeight);
			int widthRatio = Math.round((float) width / (float) reqWidth);

			// The smaller ratio is kept. 4000x3000 for 800x600 gives 5 and 5, so 5. 1000x500 for
			// 400x400 gives round(1.25)=1 and round(2.5)=3, so 1.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}


	public String saveImage(Bitmap finalBitmap, String dir) {
		File fileDir = null;
		if (dir != null && dir.length() > 0) {
			fileDir = new File(dir);
		} else {
			fileDir = new File(dir, "temp");
		}
		fileDir.mkdirs();
		String fileName = "";
		// The SrAdmin directory always reuses IMG_contest.jpg, replacing the earlier file. Other
		// names carry the time to the second, so two saves within one second share a name.
		if ("SrAdmin".equalsIgnoreCase(dir)) {
			fileName = "IMG_contest.jpg";
		} else {
			String dateTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
			fileName = "IMG_" + dateTime + ".jpg";
		}
		File file = new File(fileDir, fileName);
		if (file.exists())
			file.delete();
		if (finalBitmap != null) {
			try {
				FileOutputStream out = new FileOutputStream(file);
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Returned even when finalBitmap is null or the write failed, so no file may exist at this
		// path.
		return file.getPath();
	}




	public String saveDownloadedImage(Context context, Bitmap finalBitmap, String attachmentFile, boolean newImage) {
		File fileDir = null;

		String dirName = "SrAdmin";
		fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirName);

		fileDir.mkdirs();
		// New images get a random name from IMG_0.jpg to IMG_9999.jpg, and a clash replaces the
		// older file. Otherwise the name is the last path segment of attachmentFile, such as
		// photo.jpg for a/b/photo.jpg.
		int n = 10000;
		Random generator = new Random();
		n = generator.nextInt(n);

		String fileName = "";
		if (newImage) {
			fileName = "IMG_" + n + ".jpg";
		}else{
			fileName = attachmentFile.substring(attachmentFile.lastIndexOf('/') + 1);
		}

		File file = new File(fileDir, fileName);
		if (file.exists())
			file.delete();
		if (finalBitmap != null) {
			try {
				FileOutputStream out = new FileOutputStream(file);
				finalBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Uri uri = Uri.fromFile(file);
		Toast toast = Toast.makeText(context, context.getResources().getString(R.string._str_saved), Toast.LENGTH_SHORT);
		toast.show();

		// The scan broadcast lets gallery apps see the file. The toast above needs a thread with a
		// Looper.
		Intent scanFileIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
		MyApplication.getInstance().sendBroadcast(scanFileIntent);

		return file.getPath();
	}

	public byte[] bitmapToByteArray(Bitmap bitmap) {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value has no effect; a null bitmap throws here and
			// yields null.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			return stream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}



	public Bitmap makeRotate(Bitmap curBmp, float angle) {
		Matrix m = new Matrix();
		m.postRotate(angle);
		// A 90-degree turn swaps width and height; filtering smooths the result.
		return Bitmap.createBitmap(curBmp, 0, 0, curBmp.getWidth(), curBmp.getHeight(), m, true);
	}

	public void SlideToAbove(LinearLayout mRelativeHeader) {
		// Starts one view-height below its place and moves up. When it ends, the view becomes GONE
		// and gets RelativeLayout params of its current size, so its parent is expected to be a
		// RelativeLayout.
		Animation slide = new TranslateAnimation(0, 0, mRelativeHeader.getHeight(), 0);
		slide.setDuration(800);
		slide.setFillAfter(true);
		slide.setFillEnabled(true);
		mRelativeHeader.startAnimation(slide);

		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mRelativeHeader.clearAnimation();
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						mRelativeHeader.getWidth(), mRelativeHeader.getHeight());
				mRelativeHeader.setLayoutParams(lp);
				mRelativeHeader.setVisibility(View.GONE);
			}

		});
	}


	public void SlideToDown(final LinearLayout mRelativeHeader) {
		Log.d("Height:", String.valueOf(mRelativeHeader.getHeight()));
		// Moves down by its own height, and fillAfter holds it there. At the end, the animation is
		// cleared and a top margin of that height keeps the view at the same spot.
		Animation slide = new TranslateAnimation(0, 0, 0, mRelativeHeader.getHeight());
		slide.setDuration(800);
		slide.setFillAfter(true);
		slide.setFillEnabled(true);
		mRelativeHeader.startAnimation(slide);

		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mRelativeHeader.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mRelativeHeader.clearAnimation();
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mRelativeHeader.getWidth(), mRelativeHeader.getHeight());
				lp.setMargins(0, mRelativeHeader.getHeight(), 0, 0);
				mRelativeHeader.setLayoutParams(lp);
			}
		});
	}
}
