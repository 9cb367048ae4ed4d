/*
 * Counts activity starts and stops across the process so any code can ask whether a screen is
 * currently shown.
 */
package com.talrera;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts started and stopped screens, so a push message can tell whether the app is on screen.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so the counts are shared by every instance and never reset during the process.
     */
    private static int started;
    private static int stopped;

    public static boolean isApplicationVisible() {
        // Visible while more screens have started than stopped; starting A and B and then stopping
        // A gives 2 > 1, so the app is visible.
        return started > stopped;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
