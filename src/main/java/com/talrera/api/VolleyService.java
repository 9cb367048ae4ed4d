/*
 * Sends Volley requests whose replies go straight to a VolleyRequestListener, with no status
 * parsing. post builds a JSON POST or a plain-text GET from an integer method, and postPair sends
 * a form-encoded POST. Each method adds its request to one queue, created on first use, under one
 * fixed tag. A successful reply reaches onSuccess as a JSONObject for a JSON POST and as a String
 * otherwise. Failures and offline calls go through handleError, which turns the error type into a
 * message for onException.
 */
package com.talrera.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.talrera.MyApplication;
import com.talrera.utils.globalfunction;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class VolleyService {

    private static VolleyService instance;
    /**
     * Static, so every VolleyService reference shares this one queue.
     */
    private static RequestQueue mRequestQueue;

    public static VolleyService getInstance() {
        if (instance == null) {
            instance = new VolleyService();
        }
        return instance;
    }

    /**
     * Only Request.Method.POST and Request.Method.GET are handled; any other value queues nothing
     * and calls no callback. For GET, jsonObject is logged but not sent.
     */
    public void post(Context mContext, int requestMethod, String apiUrl,
                     JSONObject jsonObject, final VolleyRequestListener responseHandler,
                     final RequestCode requestCode, final boolean isLastRequest) {
        if (globalfunction.isOnline()) {
            Log.v("Log Print", "URL:" + apiUrl);
            Log.v("Log Print", "Params:" + jsonObject);
            switch (requestMethod) {
                case Request.Method.POST: {
                    JsonObjectRequest jsonRequest = new JsonObjectRequest(requestMethod,
                            apiUrl, jsonObject, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject object) {
                            Log.v("Log Print", "Response:" + object);
                            responseHandler.onSuccess(requestCode, object);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (responseHandler != null) {
                                handleError(error, responseHandler, requestCode);
                            }
                        }
                    });
                    addToRequestQueue(jsonRequest);
                    // A POST waits 10000 ms per attempt, with Volley's default retry count and
                    // backoff multiplier.
                    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                }
                break;
                case Request.Method.GET: {
                    StringRequest stringRequest = new StringRequest(requestMethod,
                            apiUrl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String object) {
                            Log.v("Log Print", "Response:" + object);
                            responseHandler.onSuccess(requestCode, object);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (responseHandler != null) {
                                handleError(error, responseHandler, requestCode);
                            }
                        }
                    });
                    addToRequestQueue(stringRequest);
                    // A GET allows 100000 ms per attempt, ten times the POST timeout, with the
                    // same default retries and backoff.
                    stringRequest.setRetryPolicy(new DefaultRetryPolicy(100000,
                            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                }
                break;
            }
        } else {
            // Offline: reported as a request that found no connection.
            handleError(new NoConnectionError(), responseHandler, requestCode);
        }
    }

    /**
     * Timeout, no connection, auth failure, server, network and parse errors all produce the same
     * connection message; any other VolleyError subtype keeps the message as first set. A
     * ServerError also logs its body decoded as UTF-8. Any exception inside, including one thrown
     * by onException, is printed and goes no further.
     */
    private void handleError(VolleyError error, final VolleyRequestListener responseHandler, final RequestCode requestCode) {
        try {
            String errorMessage = "";

            if (error instanceof TimeoutError || error instanceof NoConnectionError || error instanceof AuthFailureError) {
                errorMessage = "Internet connection is not available.";
            } else if (error instanceof ServerError) {
                errorMessage = "Internet connection is not available.";

                if (error.networkResponse.data != null) {
                    try {
                        String responseBody = new String(error.networkResponse.data, "utf-8");

                        Log.v("TAG", "Server Error: " + responseBody);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else if (error instanceof NetworkError || error instanceof ParseError) {
                errorMessage = "Internet connection is not available.";
            }
            responseHandler.onException(requestCode, errorMessage);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Every request queued by this class gets this tag, so passing this value to
     * cancelPendingRequests drops them all at once.
     */
    private static final String TAG = "TAG";

    private static <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    private static <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Before the queue exists there is nothing to cancel, so the call does nothing.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * The queue is built on the first call, so MyApplication.appInstance must already be set by
     * then.
     */
    private static RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(MyApplication.appInstance);
        }
        return mRequestQueue;
    }


    /**
     * Sends params as form fields in a POST and passes the raw text reply to onSuccess, with the
     * same 10000 ms timeout and default retries as a JSON POST.
     */
    public void postPair(String apiUrl,
                         final Map<String, String> params, final VolleyRequestListener responseHandler,
                         final RequestCode requestCode, final boolean isLastRequest) {
        if (globalfunction.isOnline()) {


            StringRequest stringRequest = new StringRequest(Request.Method.POST, apiUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.v("TAG", response);
                            responseHandler.onSuccess(requestCode, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                            handleError(error, responseHandler, requestCode);
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    // Adds Content-Type to the caller's map, so it is sent as an extra form field
                    // and stays in that map afterwards.
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }
            };
            addToRequestQueue(stringRequest);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        } else {
            handleError(new NoConnectionError(), responseHandler, requestCode);
        }
    }
}
