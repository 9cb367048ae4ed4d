package com.talrera.firebase;

import android.content.SharedPreferences;
import android.util.Log;

import com.talrera.utils.PrefUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Stores the refreshed FCM token only when no registration id is saved yet, so an id already
 * stored is never replaced.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    SharedPreferences prefs;

    @Override
    public void onTokenRefresh() {
        try {
            prefs = getSharedPreferences("restapp", MODE_PRIVATE);
            String refreshedToken = (FirebaseInstanceId.getInstance().getToken());

            // Saving reg id to shared preferences
            Log.d("TOKEN", "TOKEN refreshed");

            // An empty stored id means none has been saved yet.
            if (PrefUtils.getGCMRegisterId(prefs).length() == 0) {
                PrefUtils.SaveGCMRegisterId(prefs, refreshedToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
