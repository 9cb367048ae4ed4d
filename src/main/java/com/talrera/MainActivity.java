package com.talrera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talrera.utils.PrefUtils;

/**
 * Launcher: opens the order list when logged in, the login screen otherwise, and closes itself.
 * The extras it was started with (e.g. from a notification) are passed on.
 */
public class MainActivity extends commonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("restapp", MODE_PRIVATE);

        Intent intent;
        if (PrefUtils.getLogin(prefs).equals("true")) {
            intent = new Intent(this, OrderListingActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
