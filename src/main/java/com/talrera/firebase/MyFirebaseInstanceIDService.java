package com.talrera.firebase;

import android.content.SharedPreferences;
import android.util.Log;

import com.talrera.utils.PrefUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Stores the refreshed FCM token, replacing the registration id saved before.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    SharedPreferences prefs;

    @Override
    public void onTokenRefresh() {
        try {
            prefs = getSharedPreferences("restapp", MODE_PRIVATE);
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();

            // Saving reg id to shared preferences
            Log.d("TOKEN", "TOKEN refreshed");

            PrefUtils.SaveGCMRegisterId(prefs, refreshedToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
