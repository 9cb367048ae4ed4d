/*
 * Checks the entered user name and password, posts them with the stored device token to
 * loginSmartApp, and on success stores the returned user and restaurant data before opening the
 * order list. The request goes through HttpHelper with id 207, and the reply returns through
 * setBackApiResponse. A failed login shows the service's "result" text and leaves the screen open.
 */
package com.talrera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrera.utils.HttpHelper;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.globalfunction;

import org.json.JSONObject;

/**
 * Login screen. A logout opens it with a "msg" extra, which commonActivity.onResume shows.
 */
public class LoginActivity extends commonActivity {

    /**
     * Static and assigned in onCreate; both the login request and the reply handler read it.
     */
    static SharedPreferences prefs;
    EditText edtUserName, edtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefs = getSharedPreferences("restapp", MODE_PRIVATE);

        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.loginHeader));
        txtHeader.setTypeface(tf_Helvetica_Bold);

        edtUserName = findViewById(R.id.edtUserName);
        edtPassword = findViewById(R.id.edtPassword);
        edtUserName.setTypeface(tf_Helvetica_Medium);
        edtPassword.setTypeface(tf_Helvetica_Medium);

        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setTypeface(tf_Helvetica_Bold);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);
                // The keyboard is hidden first so it does not cover the alert or the loader.
                hideKeyboard(LoginActivity.this);

                // The user name is trimmed, so only spaces counts as empty, while the password is
                // checked and sent untrimmed, keeping spaces as typed.
                if (edtUserName.getText().toString().trim().length() == 0) {
                    cm.showAlert(getString(R.string.msgEnterUserName));
                } else if (edtPassword.getText().toString().length() == 0) {
                    cm.showAlert(getString(R.string.msgEnterPassword));
                } else {
                    callLoginAPI(edtUserName.getText().toString().trim(), edtPassword.getText().toString());
                }
            }
        });
    }

    private void callLoginAPI(String userName, String password) {
        try {
            // Without a connection only an alert is shown and nothing is sent.
            if (globalfunction.isOnline()) {
                JSONObject jLogin = new JSONObject();
                jLogin.put("userName", userName);
                jLogin.put("password", password);
                jLogin.put("deviceToken", PrefUtils.getGCMRegisterId(prefs));

                // 207 is the id setBackApiResponse matches; the last argument shows the loader
                // during the request.
                HttpHelper hh = new HttpHelper(this, 207, "", null, true, true);
                hh.execute(new String[]{"POST", "http://orders.example/RestaurantAPI.asmx/loginSmartApp", jLogin.toString()});
            } else {
                cm.showAlert(getString(R.string.msgNoInternet));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackApiResponse(String response, int id) {
        super.setBackApiResponse(response, id);
        // Replies with any other id are left to the base class.
        if (id == 207) {
            Log.d("System out", "loginSmartApp response:" + response);
            try {
                JSONObject job = new JSONObject(response);
                // "d" holds the reply as JSON text, parsed a second time.
                JSONObject job1 = new JSONObject(job.getString("d"));

                if (job1.getString("status").equalsIgnoreCase("success")) {
                    JSONObject result = job1.getJSONObject("result");

                    // The login flag is saved last, so it is set only after every field before it
                    // has been read and stored.
                    PrefUtils.saveUser(prefs, result.getInt("userId"));
                    PrefUtils.saveUserType(prefs, result.getInt("userType"));
                    PrefUtils.saveRestaruantId(prefs, result.getInt("restaurantId"));
                    PrefUtils.saveRestaruantLogo(prefs, result.getString("restaurantLogo"));
                    // userDetail is kept as its JSON text, whether the service sends an object or
                    // a string.
                    PrefUtils.saveUserDetail(prefs, result.get("userDetail").toString());
                    // Stored as the string "true", which MainActivity compares to choose between
                    // the order list and this screen.
                    PrefUtils.saveLogin(prefs, "true");

                    startActivity(new Intent(LoginActivity.this, OrderListingActivity.class));
                    // Finishing removes the login screen, so back from the order list does not
                    // return here.
                    finish();
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    cm.showAlert(job1.getString("result"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
