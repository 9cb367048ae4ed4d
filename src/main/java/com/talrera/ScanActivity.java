/*
 * Scans a customer QR code with the camera, or takes a typed code, and looks the customer up on
 * the server. Each decoded frame goes to the barcode callback, which reads "customerQrCode" from
 * the code's JSON and calls getCustomerDetailByQRCode. The reply comes back through
 * setBackApiResponse with id 206. It is then parsed into either a move to CustomerDetailActivity
 * or an alert. The flag field lets only one code be handled at a time: it is set on a read and
 * cleared when the code is refused or an alert is closed. Lifecycle calls are forwarded to the
 * CaptureManager so the camera starts and stops with the screen.
 */
package com.talrera;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talrera.utils.HttpHelper;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.constants;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends commonActivity {
    /**
     * Static and assigned on every onCreate. getCustomerDetailByQRCode reads the restaurant id
     * from it, so it must be set before any lookup.
     */
    static SharedPreferences prefs;
    private CaptureManager capture;

    /**
     * Code of the current lookup, from the scan or from the typed dialog. It is forwarded to the
     * next screen as the "qr" extra.
     */
    String QRCODE = "";
    /**
     * True while a code is being looked up. decodeContinuous reports every frame that decodes, so
     * without this guard one code held in view would start many lookups.
     */
    private boolean flag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        prefs = getSharedPreferences("restapp", MODE_PRIVATE);
        DecoratedBarcodeView barcodeScannerView = findViewById(R.id.zxing_barcode_scanner);
        // An empty status text hides the scanner's prompt line over the preview.
        barcodeScannerView.setStatusText("");

        TextView txtHeader = findViewById(R.id.txtHeader);
        TextView btnAddCode = findViewById(R.id.btnAddCode);
        ImageButton imgBack = findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        txtHeader.setText(getResources().getString(R.string.qr_code_scanner));
        txtHeader.setTypeface(tf_Helvetica_Bold);
        btnAddCode.setTypeface(tf_Helvetica_Bold);
        capture = new CaptureManager(this, barcodeScannerView);
        // Reads scan settings from the launching intent and restores any state saved by
        // onSaveInstanceState. The lifecycle overrides below forward to this manager.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        barcodeScannerView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Frames that arrive while a lookup runs are dropped. Example: the text
                // {"customerQrCode":"12345678"} sets flag, beeps and looks up "12345678". The text
                // {"id":5} gives an empty optString, so it is refused and flag is cleared, letting
                // the next frame try again.
                if (flag == false) {
                    if (result.getText() != null) {
                        // Set before the beep and the request so that frames decoded in the
                        // meantime are ignored.
                        flag = true;
                        BeepManager beepManager = new BeepManager(ScanActivity.this);
                        beepManager.playBeepSoundAndVibrate();
                        try {
                            // The code must hold a JSON object. Plain text throws JSONException
                            // and is refused as an invalid code.
                            JSONObject json = new JSONObject(result.getText());
                            QRCODE = json.optString("customerQrCode");
                            if (QRCODE.length() > 0) {
                                getCustomerDetailByQRCode(QRCODE);
                            } else {
                                flag = false;
                                Toast.makeText(ScanActivity.this, "Invalid QR CODE!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            flag = false;
                            Toast.makeText(ScanActivity.this, "Invalid QR CODE!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }


            @Override
            public void possibleResultPoints(List<ResultPoint> resultPoints) {
            }
        });

        btnAddCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Typed entry uses a dialog that back or an outside touch cannot dismiss. Its
                // comment field is hidden and its code field is capped at 8 characters by the
                // LengthFilter.
                final Dialog dialog = new Dialog(ScanActivity.this, R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.alert_code_dialog);

                final TextView dialog_header = dialog.findViewById(R.id.dialog_header);
               dialog.findViewById(R.id.edtComment).setVisibility(View.GONE);
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(8);

                final EditText mEdtCode = dialog.findViewById(R.id.edtCode);
                mEdtCode.setFilters(FilterArray);
                dialog_header.setTypeface(tf_Helvetica_Bold);
                mEdtCode.setTypeface(tf_Helvetica_Bold);

                Button btnOk = dialog.findViewById(R.id.btnOk);
                btnOk.setTypeface(tf_Helvetica_Bold);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any length from 1 to 8 is sent. Only an empty field is refused; the
                        // alert is shown and the dialog stays open.
                        if (mEdtCode.getText().length() > 0) {
                            dialog.dismiss();
                            // Stored before the request because parseCustomerDetailResponse forwards
                            // QRCODE as the "qr" extra.
                            QRCODE = mEdtCode.getText().toString();
                            getCustomerDetailByQRCode(mEdtCode.getText().toString());
                            // The preview paused when the dialog opened is restarted here, and
                            // also on Cancel.
                            capture.onResume();
                        } else {
                            cm.showAlert("Please Enter 8 digit Customer Code!");
                        }

                    }
                });

                Button btnCancel = dialog.findViewById(R.id.btnCancel);
                btnCancel.setTypeface(tf_Helvetica_Bold);
                btnCancel.setBackgroundResource(R.drawable.button_bg_add_to_order_new);
                btnCancel.setTextColor(getResources().getColor(R.color.white));
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        capture.onResume();
                    }
                });

                dialog.show();

                // Stops the camera while the dialog is on screen.
                capture.onPause();
            }
        });

    }

    /**
     * Posts {"restaurantId": ..., "qrCode": code} to the customer-detail endpoint. The reply
     * arrives later in setBackApiResponse, not as a return value.
     */
    private void getCustomerDetailByQRCode(String QRCODE) {
        try {
            JSONObject jsonReq = new JSONObject();
            jsonReq.put("restaurantId", PrefUtils.getRestaruantId(prefs));
            jsonReq.put("qrCode", QRCODE);
            Log.d("System out", "req:" + jsonReq.toString());
            // Id 206 is what setBackApiResponse uses to route the reply to parseCustomerDetailResponse.
            new HttpHelper(ScanActivity.this, 206, "", null, true, true).execute("POST", constants.getCustomerDetailByQRCode, jsonReq.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBackApiResponse(String response, int id) {
        // The base version does nothing, and replies with any other id are ignored here.
        super.setBackApiResponse(response, id);

        if (id == 206) {
            Log.d("System out", "getCustomerDetailByQRCode_Id response:" + response);
            parseCustomerDetailResponse(response);

        }


    }

    /**
     * Expects {"d": "<JSON text>"}. "d" is a string that is parsed again, not a nested object. Any
     * parse error or missing key is caught and alerted. Scanning opens again when the alert is
     * closed.
     */
    private void parseCustomerDetailResponse(String result) {
        try {

            JSONObject jobj = new JSONObject(result);
            JSONObject jobj_receivedData = new JSONObject(jobj.getString("d"));
            // "status" is read as a string and compared without case, so a numeric 1 in the reply
            // also passes.
            if (jobj_receivedData.getString("status").equalsIgnoreCase("1")) {
                JSONObject jobj_result = jobj_receivedData.getJSONObject("result");
                JSONArray jarray_customerDetail = jobj_result.getJSONArray("customerDetail");

                Log.e("Customer Detail", "" + jarray_customerDetail);

                Intent i = new Intent(getBaseContext(), CustomerDetailActivity.class);
                // Only the first customerDetail entry is passed on. An empty array throws here, is
                // caught below and shows "Something Went Wrong!".
                i.putExtra("codeData", jarray_customerDetail.getJSONObject(0).toString());
                i.putExtra("qr", QRCODE);
                startActivity(i);
                // Finishing removes the scanner from the back stack, so going back from the detail
                // screen skips it.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                // "ukdate" wins over "result" as the alert text when both keys are present.
                if (jobj_receivedData.has("ukdate")) {
                    String sResult = jobj_receivedData.getString("ukdate");
                    cm.showAlert(sResult);
                } else if (jobj_receivedData.has("result")) {
                    String sResult = jobj_receivedData.getString("result");
                    cm.showAlert(sResult);
                } else {
                    cm.showAlert("Something Went Wrong!");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cm.showAlert("Something Went Wrong!");
        }
    }


    @Override
    public void MessageBoxClick(View v) {
        super.MessageBoxClick(v);
        // A lookup that found no customer ends with this alert: the next code can be scanned.
        flag = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the CaptureManager keep its state across recreation; initializeFromIntent reads it
        // back.
        capture.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the camera preview each time the screen comes to the front; onPause stops it.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }


}
