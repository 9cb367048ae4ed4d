/*
 * Each Run press clears the previous table, hides the keyboard and passes the typed text to
 * dbHelper.getData. Its two cursors are unpacked into a header row of column names, one table row
 * per record and the message line below. Both cursors are closed once read.
 */
package com.talrera.utils;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.talrera.R;
import com.talrera.commonActivity;

import java.util.ArrayList;

/**
 * Runs a typed SQL query on the chat database through Databasehelper.getData and shows the rows,
 * or the message cursor ("Success" or the error) when there are none.
 */
public class AndroidDatabaseManager extends commonActivity {

	EditText edtQuery;
	TextView txtQueryMessage;
	TableLayout tblQueryResult;
	Typeface font, fontBold;
	Databasehelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_database_manager);
		dbHelper = new Databasehelper(this);

		font = Utils.HELVETICA_CONDENSED(this);
		fontBold = Utils.HELVETICA_CONDENSED_BOLD(this);

		TextView txtHeader = findViewById(R.id.txtHeader);
		txtHeader.setText(getString(R.string.databaseHeader));
		txtHeader.setTypeface(fontBold);

		View imgBack = findViewById(R.id.imgBack);
		imgBack.setVisibility(View.VISIBLE);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		edtQuery = findViewById(R.id.edtQuery);
		edtQuery.setTypeface(font);
		txtQueryMessage = findViewById(R.id.txtQueryMessage);
		txtQueryMessage.setTypeface(font);
		tblQueryResult = findViewById(R.id.tblQueryResult);

		Button btnRunQuery = findViewById(R.id.btnRunQuery);
		btnRunQuery.setTypeface(fontBold);
		btnRunQuery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				globalfunction.ButtonClickEffect(v);
				hideKeyboard(AndroidDatabaseManager.this);
				runQuery(edtQuery.getText().toString());
			}
		});
	}

	private void runQuery(String query) {
		// Without this, each run's rows would be appended under the previous run's.
		tblQueryResult.removeAllViews();

		// Index 0: the rows (null when none), index 1: one "message" row.
		ArrayList<Cursor> alc = dbHelper.getData(query);
		// getData must return at least two entries and a non-null message cursor; only the data
		// cursor is checked for null.
		Cursor cData = alc.get(0);
		Cursor cMessage = alc.get(1);

		// Stays empty when the message cursor has no row.
		String message = "";
		if (cMessage.moveToFirst()) {
			message = cMessage.getString(0);
		}
		cMessage.close();

		// The header is built even for zero records, so a query that matches nothing still shows
		// its column names.
		if (cData != null) {
			TableRow header = new TableRow(this);
			for (String column : cData.getColumnNames()) {
				header.addView(cellView(column, true));
			}
			tblQueryResult.addView(header);

			if (cData.moveToFirst()) {
				do {
					TableRow row = new TableRow(this);
					for (int i = 0; i < cData.getColumnCount(); i++) {
						// Every column is read as text; cellView turns a SQL NULL into the word
						// null so it differs from an empty value.
						row.addView(cellView(cData.getString(i), false));
					}
					tblQueryResult.addView(row);
				} while (cData.moveToNext());
			}
			cData.close();
		}
		txtQueryMessage.setText(message);
	}

	private TextView cellView(String text, boolean isHeader) {
		TextView txt = new TextView(this);
		// Six density-independent pixels in screen pixels, truncated: density 2.0 gives 12,
		// density 1.5 gives 9.
		int padding = (int) (6 * getResources().getDisplayMetrics().density);
		txt.setPadding(padding, padding, padding, padding);
		txt.setTypeface(isHeader ? fontBold : font);
		txt.setText(text == null ? "null" : text);
		return txt;
	}
}
