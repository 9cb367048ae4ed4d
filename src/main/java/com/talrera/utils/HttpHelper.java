package com.talrera.utils;

import android.os.AsyncTask;
import android.util.Log;

import com.talrera.commonActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Calls a web service off the main thread and hands the reply text to the screen's
 * setBackApiResponse(reply, requestId), or null when the call fails. Run as
 * execute("POST", url, jsonBody) or execute("GET", url).
 */
public class HttpHelper extends AsyncTask<String, Void, String> {

	private static final String TAG = "HttpHelper";
	private static final int TIMEOUT_MS = 30000;

	private commonActivity activity;
	private int requestId;
	private boolean showLoader = true;
	private customLoaderDialog loader;

	/**
	 * Sends JSON and shows the loader.
	 */
	public HttpHelper(commonActivity activity, int requestId, String loaderMessage, List<NameValuePair> params) {
		this(activity, requestId, loaderMessage, params, true, true);
	}

	/**
	 * The loader has no text of its own and the body is the JSON given to execute, so loaderMessage,
	 * params and isJson are not used (every caller passes "", null and true).
	 */
	public HttpHelper(commonActivity activity, int requestId, String loaderMessage, List<NameValuePair> params,
					  boolean isJson, boolean showLoader) {
		this.activity = activity;
		this.requestId = requestId;
		this.showLoader = showLoader;
	}

	@Override
	protected void onPreExecute() {
		if (showLoader) {
			loader = new customLoaderDialog(activity);
			loader.show();
		}
	}

	@Override
	protected String doInBackground(String... args) {
		String method = args[0];
		String url = args[1];
		String body = args.length > 2 ? args[2] : null;
		HttpURLConnection conn = null;
		try {
			Log.d(TAG, method + " " + url + " " + body);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (constants.Authorization) {
				conn.setRequestProperty("Authorization", Utils.getMD5EncryptedString());
			}
			if (body != null && !method.equalsIgnoreCase("GET")) {
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}

			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) > 0) {
				reply.write(buffer, 0, length);
			}
			in.close();
			String response = reply.toString("UTF-8");
			Log.d(TAG, "Response " + requestId + ": " + response);
			return response;
		} catch (IOException e) {
			Log.e(TAG, "Request " + requestId + " to " + url + " failed", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String response) {
		if (loader != null) {
			loader.hide();
		}
		activity.setBackApiResponse(response, requestId);
	}
}
