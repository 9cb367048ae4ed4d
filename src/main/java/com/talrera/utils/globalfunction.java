/*
 * Mixes static helpers (network check, tap flash, currency text, push-message broadcasts) with one
 * instance method, getStatusBarHeight, which needs the context given to the constructor.
 * displayMessage sends broadcasts only within the app's own package.
 */
package com.talrera.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.talrera.MyApplication;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

public class globalfunction {

	Context context;

	public globalfunction(Context context) {
		this.context = context;
	}

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return netInfo != null && netInfo.isConnected();
	}

	// Short alpha flash on a tapped view
	public static void ButtonClickEffect(View v) {
		// Fades the view from 40% to full opacity over 200 ms.
		AlphaAnimation flash = new AlphaAnimation(0.4f, 1.0f);
		flash.setDuration(200);
		v.startAnimation(flash);
	}

	// 12.5f, "GBP" -> "£12.50"
	public static String formatCurrency(float amount, String currencyCode) {
		// The UK locale fixes grouping and symbol placement while the code picks the symbol:
		// 1234.5f with "GBP" gives "£1,234.50"; an unknown code makes Currency.getInstance throw
		// IllegalArgumentException.
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.UK);
		format.setCurrency(Currency.getInstance(currencyCode));
		format.setMinimumFractionDigits(2);
		format.setMaximumFractionDigits(2);
		return format.format(amount);
	}

	public int getStatusBarHeight() {
		int result = 0;
		// Looks up the platform's own dimension by name; if it isn't found the height stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	// Hands a push message to the screen on top (commonActivity's receiver); every push but a
	// chat message (7) also makes an open order list reload
	public static void displayMessage(Context context, String message, int type, Map<String, String> data) {
		Intent intent = new Intent("com.sradminapp.DISPLAY_MESSAGE");
		intent.putExtra("message", message);
		intent.putExtra("notificationType", type);
		if (data != null && data.containsKey("objChat")) {
			intent.putExtra("objChat", data.get("objChat"));
		}
		// Limiting the broadcast to this package keeps other apps from receiving the push text.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);

		if (type != 7) {
			Intent newOrder = new Intent(constants.ACTION_NEW_ORDER);
			newOrder.setPackage(context.getPackageName());
			context.sendBroadcast(newOrder);
		}
	}
}
