/*
 * Static helpers shared by the app's screens and chat code: fonts loaded from assets, display
 * sizes, keyboard hiding, Base64 text, chat date and time formatting, a daily MD5 header value,
 * and chat file and image handling. The two typeface fields are the only shared state; each is
 * filled on its first request and handed out afterwards. File helpers all resolve to folders under
 * the app's external pictures directory. getFilepathForDownload and copyFile both go through
 * getChatFolder, which creates the per-type folder before a path into it is returned.
 */
package com.talrera.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.talrera.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

	// Font files shipped in src/main/assets
	private static final String FONT_CONDENSED = "fonts/helvetica_condensed.ttf";
	private static final String FONT_CONDENSED_BOLD = "fonts/helvetica_condensed_bold.ttf";

	// Longest side of an image after compressImage
	private static final int MAX_IMAGE_SIDE = 1280;

	/**
	 * Filled by the first call of the matching getter and returned by later calls without reading
	 * the asset again.
	 */
	private static Typeface tfCondensed, tfCondensedBold;

	/**
	 * The context is only read on the first call, to reach the assets; later calls ignore it.
	 */
	public static Typeface HELVETICA_CONDENSED(Context context) {
		if (tfCondensed == null) {
			tfCondensed = Typeface.createFromAsset(context.getAssets(), FONT_CONDENSED);
		}
		return tfCondensed;
	}

	public static Typeface HELVETICA_CONDENSED_BOLD(Context context) {
		if (tfCondensedBold == null) {
			tfCondensedBold = Typeface.createFromAsset(context.getAssets(), FONT_CONDENSED_BOLD);
		}
		return tfCondensedBold;
	}

	public static int convertToPixel(int dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// DIP conversion multiplies by the display density: 16dp at density 2.0 gives 32, and 3dp
		// at 1.5 gives 4.5, which rounds up to 5.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
	}

	// {width, height} of the display in pixels
	public static int[] getScreenWidthHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return new int[]{metrics.widthPixels, metrics.heightPixels};
	}

	public static void hideKeyboard(EditText editText, Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	// Every view in the tree but the text fields hides the keyboard when touched
	public static void hideKeyboardOnOutsideTouch(View view, final Activity activity) {
		// Text fields are left without the listener so that touching one doesn't close the
		// keyboard it opens; setting a listener here replaces any the view already had.
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					View focused = activity.getCurrentFocus();
					if (focused != null) {
						InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
					}
					// Returning false leaves the touch unconsumed, so the view's own clicks and
					// scrolling still work.
					return false;
				}
			});
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				hideKeyboardOnOutsideTouch(((ViewGroup) view).getChildAt(i), activity);
			}
		}
	}

	public static String encodeStringToBase64(String text) {
		// NO_WRAP keeps long text on one line, e.g. "Hi" becomes "SGk=".
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	public static String decodeBase64ToString(String encoded) {
		// DEFAULT decoding also accepts input that contains line breaks.
		return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	// "dd-MM-yyyy" (chat createDate) -> "05 Mar 2024"
	public static String getRequiredDateFormatForDate(String date) throws ParseException {
		// Both formats use the default locale, so the month name follows the device language;
		// SimpleDateFormat is lenient by default, so "32-01-2024" rolls over to 01 Feb 2024
		// instead of failing.
		SimpleDateFormat sdfIn = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		SimpleDateFormat sdfOut = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
		return sdfOut.format(sdfIn.parse(date));
	}

	// UTC "HH:mm:ss" (chat createTime) -> local "hh:mm a"
	public static String getRequiredDateFormatForTime(String time) throws ParseException {
		SimpleDateFormat sdfIn = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		sdfIn.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar parsed = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Parsing gives 1 Jan 1970 at that time; only its hour, minute and second are used below.
		parsed.setTime(sdfIn.parse(time));

		// Put the time on today's date so the local offset (summer time) is today's
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, parsed.get(Calendar.SECOND));

		SimpleDateFormat sdfOut = new SimpleDateFormat("hh:mm a", Locale.getDefault());
		sdfOut.setTimeZone(TimeZone.getDefault());
		return sdfOut.format(cal.getTime());
	}

	// Minutes from Date.getTimezoneOffset (positive west of UTC) -> "+HH:mm"
	public static String convertMintoHour(String minutes) {
		// The sign is flipped because the input counts west of UTC as positive: "-60" gives
		// "+01:00", "330" gives "-05:30" and "0" gives "+00:00"; text that isn't a whole number
		// throws NumberFormatException.
		int offset = -Integer.parseInt(minutes.trim());
		String sign = offset < 0 ? "-" : "+";
		offset = Math.abs(offset);
		return String.format(Locale.US, "%s%02d:%02d", sign, offset / 60, offset % 60);
	}

	// Hex MD5 of today's UTC date, sent as the Authorization header
	public static String getMD5EncryptedString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The date is taken in UTC, so the value changes at UTC midnight whatever the device zone.
		String value = sdf.format(new Date());
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff makes each byte unsigned, so every byte gives exactly two hex
				// digits and the result is 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Callers get an empty string if MD5 can't be obtained.
			return "";
		}
	}

	public static String getFileNameFromURL(String url) {
		String name = url;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}

	// Where a chat file of this type is saved
	public static File getFilepathForDownload(constants.CHAT_MSG_TYPE type, String fileName) {
		// Uses the application instance, not a caller's context; the folder exists once this
		// returns.
		return new File(getChatFolder(MyApplication.getInstance(), type), fileName);
	}

	// A new IMG_<time>.jpg in the app's picture folder; only image files are made here
	public static Uri getOutputMediaFileUri(String folderName, int mediaType) {
		File folder = new File(getPictureFolder(MyApplication.getInstance()), folderName);
		folder.mkdirs();
		// The name holds the time to the second, e.g. IMG_20240305_143000.jpg.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		return Uri.fromFile(new File(folder, "IMG_" + timeStamp + ".jpg"));
	}

	// Copies the file into the chat folder of the type; returns the copy's path
	public static String copyFile(String path, constants.CHAT_MSG_TYPE type, Context context) {
		File source = new File(path);
		File target = new File(getChatFolder(context, type), source.getName());
		try {
			// Copying a file onto itself would truncate it when the output stream opens, before
			// anything is read, so that case returns at once.
			if (source.getCanonicalPath().equals(target.getCanonicalPath())) {
				return target.getPath();
			}
			InputStream in = new FileInputStream(source);
			// A file of the same name already in the chat folder is overwritten.
			OutputStream out = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
			out.close();
			in.close();
			return target.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the original path comes back, so callers still have a file to use.
			return path;
		}
	}

	// Writes a JPEG no larger than MAX_IMAGE_SIDE beside the image; returns its path
	public static String compressImage(String path, Context context) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only reads the image's dimensions without loading pixels, so the
			// sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = GraphicsUtil.getInstance().calculateInSampleSize(options, MAX_IMAGE_SIDE, MAX_IMAGE_SIDE);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);

			// A file that doesn't decode gives a null bitmap, and the resulting exception lands in
			// the catch below. Scaling fits the longer side to 1280: a 2000x1500 decode gets 0.64
			// and becomes 1280x960, while images already within 1280 keep scale 1 and skip
			// resizing.
			float scale = Math.min(1f, (float) MAX_IMAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			if (scale < 1f) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
						Math.round(bitmap.getHeight() * scale), true);
				// The unscaled bitmap's pixel memory is freed as soon as the scaled copy exists.
				bitmap.recycle();
				bitmap = scaled;
			}

			File source = new File(path);
			String name = source.getName();
			int dot = name.lastIndexOf('.');
			// Requiring dot > 0 keeps a name that starts with a dot whole; "photo.png" becomes
			// "photo_compressed.jpg", since the output is always JPEG at quality 80.
			if (dot > 0) {
				name = name.substring(0, dot);
			}
			File target = new File(source.getParentFile(), name + "_compressed.jpg");
			FileOutputStream out = new FileOutputStream(target);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
			bitmap.recycle();
			return target.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return path;
		}
	}

	private static File getPictureFolder(Context context) {
		return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}

	// One folder per message type, e.g. Pictures/SrAdmin/IMAGE
	private static File getChatFolder(Context context, constants.CHAT_MSG_TYPE type) {
		// The folder is named after the enum constant, so IMAGE messages go to SrAdmin/IMAGE;
		// mkdirs is harmless when it already exists.
		File folder = new File(getPictureFolder(context), "SrAdmin" + File.separator + type.name());
		folder.mkdirs();
		return folder;
	}
}
