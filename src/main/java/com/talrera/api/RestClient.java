/*
 * Sends the app's HTTP calls through Volley and turns each JSON reply into either a finished
 * result or an error for a RequestListener. post and postPair choose the HTTP method and body
 * format from a RequestType, take headers from getAuthorization, can show a loader for each
 * request, and queue the request through MyApplication. Every reply goes to checkSuccessResponse.
 * It wraps the caller's listener in an IListener and runs verifyResponse, which unwraps a "d"
 * envelope, reads a status, and passes the reply to processSuccess or processError. Transport
 * failures and offline calls go to checkFailureResponse instead, which always reports STATUS_FAIL.
 */
package com.talrera.api;

import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.talrera.MyApplication;
import com.talrera.R;
import com.talrera.RequestType;
import com.talrera.utils.Utils;
import com.talrera.utils.constants;
import com.talrera.utils.customLoaderDialog;
import com.talrera.utils.globalfunction;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RestClient {


    /**
     * Status words compared case-insensitively with an UPLOAD_IMAGE reply's status text; each maps
     * to the integer code of the same name below, so "Fail" becomes STATUS_FAIL (2).
     */
    public static String SUCCESS = "success";
    public static String FAIL = "fail";
    public static String ERROR = "error";
    public static String INVALID = "invalid";


    /**
     * Codes given to listeners through onRequestError: checkFailureResponse uses STATUS_FAIL for
     * every transport error, and verifyResponse uses STATUS_ERROR when a reply can't be parsed.
     */
    public static int STATUS_SUCCESS = 1;
    public static int STATUS_FAIL = 2;
    public static int STATUS_ERROR = 3;
    public static int STATUS_INVALID = 4;
    /**
     * One Gson shared by verifyResponse and ResponseManager.parse; it is public and static, so
     * changing its settings changes how every request code's reply is read.
     */
    public static Gson gson = new GsonBuilder().enableComplexMapKeySerialization().serializeNulls().setPrettyPrinting().create();
    private static RestClient instance;
    private static final String TAG = "RestClient";

    /**
     * Bridge between the static parsing methods and checkSuccessResponse, which connects it to the
     * caller's RequestListener and to the loader dialog.
     */
    private interface IListener {
        void onOtherError(String errorMessage, int status);

        void onProcessCompleted(final Object object) throws IOException, ClassNotFoundException;

        /**
         * verifyResponse calls this only for a successful status, and before processSuccess parses
         * the body, so the loader can close even if that parsing then fails.
         */
        void onHideProgressDialog();
    }

    private RestClient() {
    }

    public static RestClient getInstance() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    /**
     * Reads a raw reply as a ResponseStatus and routes it: a success goes to processSuccess with
     * the unwrapped JSON text, anything else goes to processError. UPLOAD_IMAGE replies have
     * another shape (ResponseChatStatus with a text status) and are converted here; every other
     * request code is read directly as ResponseStatus. With a null listener nothing is done, and
     * malformed JSON or a Gson mismatch becomes onOtherError with STATUS_ERROR.
     */
    private static void verifyResponse(String response,
                                       final RequestCode requestCode,
                                       final IListener listener)
            throws IOException, ClassNotFoundException {

            if (listener == null) return;
            try {
            ResponseStatus responseStatus = null;
            JSONObject json = new JSONObject(response);
            // Responses may be wrapped in a "d" envelope holding the actual JSON as a string
            if (json.has(constants.KEY_D)) {
                String responseString = json.getString(constants.KEY_D);
                // The inner string must itself be a JSON object: a reply {"d":"{…}"} continues as
                // the inner object, and a string that is not an object throws JSONException into
                // the catch below.
                json = new JSONObject(responseString);
            }
            if (requestCode == RequestCode.UPLOAD_IMAGE) {
                ResponseChatStatus chatStatus = gson.fromJson(json.toString(), ResponseChatStatus.class);
                responseStatus = new ResponseStatus();

                responseStatus.setResult(chatStatus.getResult());

                // The match ignores case, so "SUCCESS" and "success" both give STATUS_SUCCESS; a
                // status text that matches none of the four words leaves setStatus uncalled.
                if (chatStatus.getStatus().equalsIgnoreCase(SUCCESS)) {
                    responseStatus.setStatus(STATUS_SUCCESS);
                } else if (chatStatus.getStatus().equalsIgnoreCase(FAIL)) {
                    responseStatus.setStatus(STATUS_FAIL);
                } else if (chatStatus.getStatus().equalsIgnoreCase(ERROR)) {
                    responseStatus.setStatus(STATUS_ERROR);
                } else if (chatStatus.getStatus().equalsIgnoreCase(INVALID)) {
                    responseStatus.setStatus(STATUS_INVALID);
                }

                responseStatus.setMessage("");
            } else
                responseStatus = gson.fromJson(json.toString(), ResponseStatus.class);

            // The loader may close before the payload is parsed, and processSuccess receives the
            // unwrapped JSON, not the original envelope.
            if (responseStatus.isSuccess()) {
                listener.onHideProgressDialog();
                processSuccess(json.toString(), responseStatus, requestCode, listener);
            } else {
                processError(responseStatus, listener);
            }
        } catch (JsonSyntaxException | JSONException e) {
            e.printStackTrace();
            // A reply that can't be read ends the request as an error.
            listener.onOtherError(e.getMessage(), STATUS_ERROR);
        }

    }

    /**
     * Builds the object for onProcessCompleted. If the request code's local class has the simple
     * name ResponseStatus (case-insensitive), the status already parsed is reused. Otherwise
     * ResponseManager.parse builds the object from the JSON text, and a JSONException there ends
     * the request with STATUS_ERROR.
     */
    private static <T> void processSuccess(String response,
                                           ResponseStatus responseStatus,
                                           RequestCode requestCode,
                                           IListener listener)
            throws IOException, ClassNotFoundException {
        if (listener == null) return;

        Object object;
        if (requestCode.getLocalClass() != null &&
                requestCode.getLocalClass().getSimpleName().equalsIgnoreCase("ResponseStatus")) {
            object = responseStatus;
        } else {
            try {
                object = ResponseManager.parse(requestCode, response, gson);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onOtherError(e.getMessage(), STATUS_ERROR);
                return;
            }
        }

        // Any ResponseStatus result, including the one reused above, goes out through onOtherError
        // with its own message and code, so a successful status 1 reaches the caller as
        // onRequestError(message, 1, requestCode).
        if (object instanceof ResponseStatus) {
            listener.onOtherError(responseStatus.getMessage(), responseStatus.getStatus());
        } else
            listener.onProcessCompleted(object);
    }

    /**
     * The error text is the status message when it is non-null, else the result cast to String,
     * else null; the status code is passed on unchanged.
     */
    private static void processError(ResponseStatus responseStatus,
                                     IListener listener) {
        if (listener == null) return;
        String errorMsg = null;

        if (responseStatus.getMessage() == null) {
            if (responseStatus.getResult() != null) {
                errorMsg = (String) responseStatus.getResult();
            }
        } else
            errorMsg = responseStatus.getMessage();

        listener.onOtherError(errorMsg, responseStatus.getStatus());
    }

    /**
     * Sends a JSON-based request for the given RequestType and reports the outcome to
     * responseHandler. isDialogRequired decides whether a loader is shown, and error paths hide it
     * whenever it was requested. isLastRequest decides whether a successful status also hides it.
     * When offline, nothing is queued and the handler gets the no-connection message at once.
     */
    public void post(final Context mContext, final String relativeUrl,
                     JSONObject jsonParams, final RequestListener responseHandler,
                     final RequestCode requestCode, final Boolean isDialogRequired,
                     final RequestType type, final boolean isLastRequest) {

        int method;
        // Each request has its own loader, so overlapping requests hide their own.
        final customLoaderDialog cm = new customLoaderDialog(mContext);
        if (globalfunction.isOnline()) {
            if (jsonParams == null) {
                Log.d(TAG + " ", getAbsoluteUrl(relativeUrl) + " No requestParams");
            } else {
                Log.d(TAG + " ", getAbsoluteUrl(relativeUrl) + " " + jsonParams.toString());
            }

            if (isDialogRequired)
                cm.show();

            // An absolute http or https URL is used as given; any other value is appended to the
            // fixed base, so "/GetItems" becomes the base plus "/GetItems".
            final String url = URLUtil.isNetworkUrl(relativeUrl) ? relativeUrl : getAbsoluteUrl(relativeUrl);

            // Only STRING_REQUEST_GET, GET and POST build a request here; any other RequestType
            // queues nothing.
            switch (type) {
                // Plain-text GET: jsonParams is only logged, not sent, and the raw body string
                // goes to checkSuccessResponse.
                case STRING_REQUEST_GET:
                    method = Request.Method.GET;
                    StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("TAG", "Response:" + response);
                            checkSuccessResponse(response, requestCode, mContext, isDialogRequired, responseHandler, isLastRequest, cm);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();

                            checkFailureResponse(error, requestCode, mContext, isDialogRequired, responseHandler, cm);

                        }
                    }) {
                        // Volley asks for headers when it sends the request, so getAuthorization
                        // reads the Authorization flag at send time, not when post is called.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {

                            return getAuthorization();
                        }
                    };

                    // Timeout and queueing are handled by MyApplication; the request code's name
                    // is passed along as the queue tag argument.
                    MyApplication.getInstance().setRequestTimeout(stringRequest);
                    MyApplication.getInstance().addToRequestQueue(requestCode.name(), stringRequest);
                    break;


                // jsonParams is passed as the body argument of JsonObjectRequest, and the parsed
                // reply object is turned back into text for the shared parsing path.
                case GET:
                    method = Request.Method.GET;

                    JsonObjectRequest getRequest = new JsonObjectRequest(method, url, jsonParams,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("TAG", "Response:" + response.toString());
                                    checkSuccessResponse(response.toString(), requestCode, mContext, isDialogRequired, responseHandler, isLastRequest, cm);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();

                                    checkFailureResponse(error, requestCode, mContext, isDialogRequired, responseHandler, cm);

                                }
                            }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return getAuthorization();
                        }
                    };
                    MyApplication.getInstance().setRequestTimeout(getRequest);
                    MyApplication.getInstance().addToRequestQueue(requestCode.name(), getRequest);

                    break;

                case POST:
                    method = Request.Method.POST;

                    JsonObjectRequest postRequest = new JsonObjectRequest(method, url, jsonParams,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("TAG", "Response:" + response.toString());
                                    checkSuccessResponse(response.toString(), requestCode, mContext, isDialogRequired, responseHandler, isLastRequest, cm);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    error.printStackTrace();

                                    checkFailureResponse(error, requestCode, mContext, isDialogRequired, responseHandler, cm);

                                }
                            }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return getAuthorization();
                        }
                    };
                    MyApplication.getInstance().setRequestTimeout(postRequest);
                    MyApplication.getInstance().addToRequestQueue(requestCode.name(), postRequest);

                    break;

            }

        } else {
            // Offline: the listener hears of it as of a request that found no connection.
            checkFailureResponse(new NoConnectionError(), requestCode, mContext, false, responseHandler, cm);
        }
    }

    /**
     * Like post, but the body starts as a string map: the two string types send it as form fields
     * through StringRequest, and any other type sends it as a JSON object. Every reply counts as
     * the last request, so a loader that was shown also closes on a successful status.
     */
    public void postPair(final Context mContext, final String relativeUrl,
                         final Map<String, String> params, final RequestListener responseHandler,
                         final RequestCode requestCode, final Boolean isDialogRequired,
                         final RequestType type
    ) {

        int method;
        final customLoaderDialog cm = new customLoaderDialog(mContext);
        if (globalfunction.isOnline()) {
            if (params == null) {
                Log.d(TAG + " ", getAbsoluteUrl(relativeUrl) + " No requestParams");
            } else {
                Log.d(TAG, " " + getAbsoluteUrl(relativeUrl) + " " + params.toString());
            }

            if (isDialogRequired)
                cm.show();

            final String url = URLUtil.isNetworkUrl(relativeUrl) ? relativeUrl : getAbsoluteUrl(relativeUrl);

            switch (type) {
                case STRING_REQUEST_GET:
                case JSON_REQUEST_GET:
                    method = Request.Method.GET;
                    break;

                case STRING_REQUESTPOST:
                case JSON_REQUEST_POST:
                    method = Request.Method.POST;
                    break;

                // For any other RequestType, including GET and POST as used by post, -1 is passed
                // unchanged to the JSON request below.
                default:
                    method = -1;
                    break;

            }

            if (type == RequestType.STRING_REQUEST_GET || type == RequestType.STRING_REQUESTPOST) {
                StringRequest stringRequest = new StringRequest(method, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.v("TAG", response);
                        checkSuccessResponse(response, requestCode, mContext, isDialogRequired, responseHandler, true, cm);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        checkFailureResponse(error, requestCode, mContext, isDialogRequired, responseHandler, cm);

                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Writes the Content-Type pair into the caller's own map, so it goes out
                        // as one more form field and stays in that map after the call.
                        params.put("Content-Type", "application/x-www-form-urlencoded");
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthorization();
                    }
                };


                MyApplication.getInstance().setRequestTimeout(stringRequest);
                MyApplication.getInstance().addToRequestQueue(requestCode.name(), stringRequest);
            } else {
                // A null map gives a request with no JSON body; otherwise each entry becomes a
                // string property, so {id=5} is sent as {"id":"5"}.
                JSONObject jsonObject = params == null ? null : new JSONObject(params);

                JsonObjectRequest postRequest = new JsonObjectRequest(method, url, jsonObject,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                checkSuccessResponse(response.toString(), requestCode, mContext, isDialogRequired, responseHandler, true, cm);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                error.printStackTrace();
                                checkFailureResponse(error, requestCode, mContext, isDialogRequired, responseHandler, cm);
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthorization();
                    }
                };
                MyApplication.getInstance().setRequestTimeout(postRequest);
                MyApplication.getInstance().addToRequestQueue(requestCode.name(), postRequest);

            }
        } else {
            checkFailureResponse(new NoConnectionError(), requestCode, mContext, false, responseHandler, cm);
        }
    }


    /**
     * Connects the internal IListener to the public RequestListener and the loader. An IOException
     * or ClassNotFoundException thrown by a completion handler is printed and goes no further, so
     * the caller gets no callback for that reply.
     */
    private void checkSuccessResponse(String response, final RequestCode requestCode, final Context mContext, final boolean isDialogRequired, final RequestListener responseHandler, final boolean isLastRequest, final customLoaderDialog cm) {
        try {
            verifyResponse(response, requestCode, new IListener() {
                @Override
                public void onOtherError(String errorMessage, int status) {

                    if (mContext != null && isDialogRequired)
                        cm.hide();

                    if (responseHandler != null) {
                        responseHandler.onRequestError(errorMessage, status, requestCode);
                    }
                }


                @Override
                public void onHideProgressDialog() {
                    if (mContext != null && isLastRequest)
                        cm.hide();
                }

                @Override
                public void onProcessCompleted(Object object) throws IOException, ClassNotFoundException {
                    if (responseHandler != null) {
                        responseHandler.onRequestComplete(requestCode, object);
                    }
                }
            });

        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a Volley failure with STATUS_FAIL. A timeout gives the slow_connection text, no
     * connection gives short_maintenance (this includes the offline branches of post and
     * postPair), and any other error gives request_problem. Without a Context no text can be
     * looked up, so the message is null.
     */
    private void checkFailureResponse(VolleyError error, RequestCode requestCode, Context mContext, Boolean isDialogRequired, RequestListener responseHandler, customLoaderDialog cm) {

        if (mContext != null && isDialogRequired)
            cm.hide();
        String errorMessage;

        if (mContext != null) {
            if (error instanceof TimeoutError)
                errorMessage = mContext.getResources().getString(R.string.slow_connection);
            else if (error instanceof NoConnectionError)
                errorMessage = mContext.getResources().getString(R.string.short_maintenance);
            else
                errorMessage = mContext.getResources().getString(R.string.request_problem);
        } else
            errorMessage = null;

        responseHandler.onRequestError(errorMessage, STATUS_FAIL, requestCode);

    }


    /**
     * relativeUrl is appended as is, with no separator added, so it must start with its own slash.
     */
    private String getAbsoluteUrl(String relativeUrl) {

        return "https://api.example/RestaurantAPI.asmx" + relativeUrl;
    }

    /**
     * Builds new headers for each send: a JSON Content-Type every time, plus an Authorization
     * value from Utils.getMD5EncryptedString only while constants.Authorization is true.
     */
    private HashMap<String, String> getAuthorization() {

        HashMap<String, String> headers = new HashMap<String, String>();

        headers.put("Content-Type", "application/json; charset=utf-8");

        if (constants.Authorization) {

            constants.Authorization = true;
            headers.put("Authorization", Utils.getMD5EncryptedString());
        }
        return headers;
    }

}
