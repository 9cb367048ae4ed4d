/*
 * Sets up process-wide state: the instance, a running flag, the lifecycle counter and the
 * database. It also holds one lazily created Volley request queue that callers reach through
 * getInstance.
 */
package com.talrera;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.talrera.utils.Databasehelper;

import java.io.IOException;

public class MyApplication extends Application {

    public static final String TAG = MyApplication.class.getSimpleName();
    /**
     * Ten seconds for the first attempt, applied by setRequestTimeout.
     */
    private static final int REQUEST_TIMEOUT_MS = 10000;

    /**
     * Assigned in onCreate; null before the application is created.
     */
    public static MyApplication appInstance;
    /**
     * True once the application has been created, read by the push service.
     */
    public static boolean isAppRunnning = false;

    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        appInstance = this;
        isAppRunnning = true;
        // Registered in Application.onCreate, which runs before any activity, so the counts
        // include the first screen.
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
        // Copies the chat database from the assets on the first start
        try {
            new Databasehelper(this).createDatabase();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized MyApplication getInstance() {
        return appInstance;
    }

    private RequestQueue getRequestQueue() {
        // Created on first use and then reused for every request.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public void setRequestTimeout(Request<?> request) {
        // Only the initial timeout changes; the retry count and backoff keep Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(REQUEST_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public <T> void addToRequestQueue(String tag, Request<T> req) {
        // An empty or null tag is replaced by the class name, so every queued request carries a
        // tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
}
