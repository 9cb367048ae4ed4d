/*
 * Uploads one file with form fields as a multipart POST on a background thread and reports the
 * parsed reply to a RequestListener. doInBackground accepts only REQUEST_POSTIMAGE, and postFile
 * writes each pair as a text part followed by the file part. onPostExecute unwraps a "d" envelope,
 * passes a success through ResponseManager, and otherwise sends an error message to the listener.
 * The loader shows before the upload and hides on failure, but on success only for the last
 * request of a series.
 */
package com.talrera.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.talrera.R;
import com.talrera.utils.constants;
import com.talrera.utils.customLoaderDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts form fields and a file as multipart/form-data, run as
 * execute(REQUEST_POSTIMAGE, "handler.ashx", filePath). The file goes in the part named "file".
 */
public class MultipartRequest extends AsyncTask<String, Void, String> {

    public static String REQUEST_POSTIMAGE = "postImage";

    private static final String TAG = "MultipartRequest";
    private static final String BASE_URL = "http://api.example/";
    private static final String LINE_END = "\r\n";
    /**
     * Sixty seconds for both connecting and reading.
     */
    private static final int TIMEOUT_MS = 60000;

    private Context mContext;
    private List<NameValuePair> pairs;
    private RequestCode requestCode;
    private RequestListener listener;
    private boolean isDialogRequired;
    /**
     * When false, a success leaves the loader showing for the request that follows.
     */
    private boolean isLastRequest;
    private customLoaderDialog cm;

    public MultipartRequest(Context context, List<NameValuePair> pairs, RequestCode requestCode,
                            RequestListener listener, boolean isDialogRequired, boolean isLastRequest) {
        this.mContext = context;
        this.pairs = pairs;
        this.requestCode = requestCode;
        this.listener = listener;
        this.isDialogRequired = isDialogRequired;
        this.isLastRequest = isLastRequest;
        this.cm = new customLoaderDialog(context);
    }

    @Override
    protected void onPreExecute() {
        if (isDialogRequired)
            cm.show();
    }

    @Override
    protected String doInBackground(String... params) {
        // Any other first parameter yields null, which onPostExecute reports with the generic
        // error text.
        if (!REQUEST_POSTIMAGE.equals(params[0])) {
            return null;
        }
        try {
            // params[1] is appended to the base URL and params[2] is the local file path.
            return postFile(BASE_URL + params[1], new File(params[2]));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String postFile(String url, File file) throws IOException {
        // The boundary takes the current milliseconds, making a clash with the body's bytes
        // unlikely.
        String boundary = "----talrera" + System.currentTimeMillis();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            Log.d(TAG, url + " " + pairs + " " + file);

            OutputStream out = conn.getOutputStream();
            for (NameValuePair pair : pairs) {
                // Each field is one part: boundary line, disposition header, blank line, value and
                // line end. A null value is sent as empty, so the pair ("a","1") becomes
                // "--boundary", then name="a", a blank line and "1".
                write(out, "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + pair.getName() + "\"" + LINE_END
                        + LINE_END + (pair.getValue() == null ? "" : pair.getValue()) + LINE_END);
            }
            write(out, "--" + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
                    + "Content-Type: image/jpeg" + LINE_END + LINE_END);
            InputStream fileIn = new FileInputStream(file);
            try {
                copy(fileIn, out);
            } finally {
                fileIn.close();
            }
            // The leading line end closes the file data, and the trailing "--" marks the final
            // boundary.
            write(out, LINE_END + "--" + boundary + "--" + LINE_END);
            out.close();

            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // HttpURLConnection throws an IOException here for an error status, so doInBackground
            // then returns null.
            InputStream in = conn.getInputStream();
            try {
                copy(in, reply);
            } finally {
                in.close();
            }
            String response = reply.toString("UTF-8");
            Log.d(TAG, "Response: " + response);
            return response;
        } finally {
            // Runs on success and on failure alike.
            conn.disconnect();
        }
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        // Stops when read returns -1 at the end of the stream.
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }

    @Override
    protected void onPostExecute(String response) {
        String errorMessage = null;
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // Like RestClient, accept a reply wrapped in a "d" envelope
                if (json.has(constants.KEY_D)) {
                    json = new JSONObject(json.getString(constants.KEY_D));
                }
                // A status matching RestClient.SUCCESS, ignoring case, counts as success.
                if (json.optString("status").equalsIgnoreCase(RestClient.SUCCESS)) {
                    if (isLastRequest)
                        cm.hide();
                    // The unwrapped JSON is serialised again and parsed by ResponseManager with
                    // RestClient's Gson.
                    listener.onRequestComplete(requestCode, ResponseManager.parse(requestCode, json.toString(), RestClient.gson));
                    return;
                }
                // The error text prefers "message", falling back to "result" and then to an empty
                // string.
                errorMessage = json.optString("message", json.optString("result"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Covers a null response, unparseable JSON and an empty message alike.
        if (errorMessage == null || errorMessage.length() == 0)
            errorMessage = mContext.getResources().getString(R.string.request_problem);
        // The loader is hidden on every failure if it was shown, even when this is not the last
        // request.
        if (isDialogRequired)
            cm.hide();
        listener.onRequestError(errorMessage, RestClient.STATUS_FAIL, requestCode);
    }
}
