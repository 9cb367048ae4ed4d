/*
 * Shows each field of the stored current location as a "key: value" line and lets the user clear
 * it. The location is read once in onCreate; the button removes it from the "restapp" preferences,
 * returns RESULT_OK and closes. Back leaves with the default result code, so the caller can tell a
 * clear from a plain exit.
 */
package com.talrera;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talrera.utils.PrefUtils;
import com.talrera.utils.globalfunction;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Shows the stored current location and clears it. OrderListingActivity starts it with request
 * 100; clearing finishes with RESULT_OK.
 */
public class ClearLocationActivity extends commonActivity {

    static SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_location);
        prefs = getSharedPreferences("restapp", MODE_PRIVATE);

        showHeader(getString(R.string.clearLocationHeader));

        TextView txtLocation = findViewById(R.id.txtLocation);
        txtLocation.setTypeface(tf_Helvetica_Medium);

        JSONObject jCurrentLocation = PrefUtils.getCurrentLocation(prefs);
        // A null location means nothing is stored, and a fixed message replaces the field lines.
        if (jCurrentLocation != null) {
            // One "key: value" line per stored field.
            StringBuilder strLocation = new StringBuilder();
            Iterator<String> keys = jCurrentLocation.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt returns the raw value, so a nested object or array prints as its JSON text.
                strLocation.append(key).append(": ").append(jCurrentLocation.opt(key)).append("\n");
            }
            // trim removes the newline left after the last field.
            txtLocation.setText(strLocation.toString().trim());
        } else {
            txtLocation.setText(getString(R.string.msgNoLocationStored));
        }

        Button btnClearLocation = findViewById(R.id.btnClearLocation);
        btnClearLocation.setTypeface(tf_Helvetica_Bold);
        btnClearLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);
                // Cleared before the result is set, so a caller reacting to RESULT_OK already
                // reads preferences without the location.
                PrefUtils.clearCurrentLocation(prefs);
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
