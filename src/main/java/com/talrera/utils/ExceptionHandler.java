package com.talrera.utils;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Logs a crash report for an uncaught exception, then hands it to the handler that was installed
 * before, which ends the process as usual.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Activity myContext;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public ExceptionHandler(Activity context) {
		myContext = context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Each screen installs a new one: chain to the handler from before the first of them
		if (current instanceof ExceptionHandler) {
			previousHandler = ((ExceptionHandler) current).previousHandler;
		} else {
			previousHandler = current;
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		String report = "************ CAUSE OF ERROR ************\n\n"
				+ stackTrace
				+ "\n************ DEVICE INFORMATION ***********\n"
				+ "Brand: " + Build.BRAND + "\n"
				+ "Model: " + Build.MODEL + "\n"
				+ "SDK: " + Build.VERSION.SDK_INT + "\n"
				+ "Release: " + Build.VERSION.RELEASE + "\n"
				+ "Screen: " + myContext.getClass().getName() + "\n"
				+ "Thread: " + thread.getName() + "\n";
		Log.e("ExceptionHandler", report);

		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, exception);
		}
	}
}
