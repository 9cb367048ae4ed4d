/*
 * Shows a maintenance screen whose text is the "MaintenanceMsg" extra. With no extras the layout's
 * own text stays, and extras without that key leave the text empty.
 */
package com.talrera;

import android.os.Bundle;
import android.widget.TextView;

import com.talrera.utils.ExceptionHandler;
import com.talrera.utils.Utils;

public class UnderConstruction extends commonActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs ExceptionHandler for uncaught exceptions on every thread of the process, not
        // just for this screen.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
                UnderConstruction.this));
        setContentView(R.layout.under_construct);
        Bundle b = getIntent().getExtras();
        ((TextView) findViewById(R.id.txtMsg)).setTypeface(Utils.HELVETICA_CONDENSED_BOLD(this));
        if (b != null) {
            ((TextView) findViewById(R.id.txtMsg)).setText(b
                    .getString("MaintenanceMsg"));
        }

    }


}
