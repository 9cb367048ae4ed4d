/*
 * Shows one customer's loyalty details and lets a manager add or redeem stamps or reward points.
 * The details arrive in the launching intent as JSON, with the QR code in a separate extra. The
 * restaurant id stored in the "restapp" preferences picks the mode: 5 means reward points and any
 * other value means stamps, and onCreate sets the labels and button texts to match. Each button
 * opens a dialog whose OK handler checks the entry, then calls callApi for stamps or
 * callAddRewardPointApi for points; both post JSON through HttpHelper with a numeric response id.
 * setBackApiResponse sends those ids to parseEarnRedeemResponse, which replaces the cached
 * customer fields and redraws the screen from the server reply.
 */
package com.talrera;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrera.utils.HttpHelper;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.constants;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerDetailActivity extends commonActivity {
	TextView mTxtHeader, mTxtCustomerId, mTxtCustomerName, mTxtCustomerEmailValue, mStampsCollected;
	TextView mCustomerQrCode, mCustomerQrCodetv, valueNoOfStamps;
	TextView mTxtCustomerEmail, mTxtCustomerPhone, mTxtCustomerPhoneValue;
	TextView mTxtCustomerIdValue, mTxtCustomerNameValue;
	/**
	 * Current customer values: loaded in onCreate and replaced after each successful earn or
	 * redeem response. id and code are sent with every request.
	 */
	String id, name,email, mobile, code;
	/**
	 * The balances gate the redeem dialogs, so they must be refreshed from responses to stay
	 * current.
	 */
	private int noOfStamps = 0;
	private int rewardPoint = 0;
	/**
	 * Stays 0 until read inside the try block in onCreate; if the intent JSON fails to parse it is
	 * never read, and the dialogs run in stamp mode.
	 */
	private int restID=0;
	/**
	 * Static, so all instances share it; each onCreate reassigns it, and both request builders
	 * read the restaurant id and user from it again.
	 */
	static SharedPreferences prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_detail);
		ImageView mImgBack =findViewById(R.id.imgBack);
		prefs = this.getSharedPreferences("restapp", Context.MODE_PRIVATE);
		mTxtHeader = findViewById(R.id.txtHeader);
		mTxtCustomerId = findViewById(R.id.txtCustomerId);
		mTxtCustomerIdValue = findViewById(R.id.txtCustomerIdValue);
		mTxtCustomerName = findViewById(R.id.txtCustomerName);
		mTxtCustomerNameValue = findViewById(R.id.txtCustomerNameValue);
		mStampsCollected = findViewById(R.id.StampsCollected);
		mCustomerQrCode = findViewById(R.id.txtCustomerQrValue);
		mCustomerQrCodetv = findViewById(R.id.txtCustomerQrCode);
		valueNoOfStamps = findViewById(R.id.valueNoOfStamps);
		mTxtCustomerEmail = findViewById(R.id.txtCustomerEmail);
		mTxtCustomerEmailValue = findViewById(R.id.txtCustomerEmailValue);
		mTxtCustomerPhone = findViewById(R.id.txtCustomerPhone);
		mTxtCustomerPhoneValue = findViewById(R.id.txtCustomerPhoneValue);
		Button btnEarnStamp =findViewById(R.id.btnEarnStamp);
		Button btnRedeemStamp =findViewById(R.id.btnRedeemStamp);
		// tf_Helvetica_Bold, tf_Helvetica_Medium and cm are not declared here, so they come from
		// commonActivity.
		mTxtHeader.setTypeface(tf_Helvetica_Bold);
		mTxtCustomerId.setTypeface(tf_Helvetica_Bold);
		mTxtCustomerIdValue.setTypeface(tf_Helvetica_Bold);
		mTxtCustomerName.setTypeface(tf_Helvetica_Bold);
		mTxtCustomerNameValue.setTypeface(tf_Helvetica_Bold);
		mStampsCollected.setTypeface(tf_Helvetica_Bold);
		valueNoOfStamps.setTypeface(tf_Helvetica_Bold);
		mCustomerQrCode.setTypeface(tf_Helvetica_Bold);
		mCustomerQrCodetv.setTypeface(tf_Helvetica_Bold);
		mTxtCustomerEmail.setTypeface(tf_Helvetica_Bold);
		mTxtCustomerEmailValue.setTypeface(tf_Helvetica_Bold);
		mTxtCustomerPhone.setTypeface(tf_Helvetica_Bold);
		mTxtCustomerPhoneValue.setTypeface(tf_Helvetica_Bold);
		btnEarnStamp.setTypeface(tf_Helvetica_Bold);
		btnRedeemStamp.setTypeface(tf_Helvetica_Bold);
		mTxtHeader.setText(getResources().getString(R.string.customerDetails));
		mImgBack.setVisibility(View.VISIBLE);
		mImgBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		//get customer details
		String customerData = getIntent().getStringExtra("codeData");
		// optString returns "" and optInt returns 0 for a missing key, so absent fields show as
		// blank or 0 rather than throwing. Only unparsable codeData reaches the catch, and then
		// the buttons keep their layout text.
		try {
			JSONObject customerDetail=new JSONObject(customerData);
			id = customerDetail.optString("customerId");
			name = customerDetail.optString("firstname");
			noOfStamps = customerDetail.optInt("noOfStamp");
			rewardPoint =customerDetail.optInt("rewardPoints");
			email =customerDetail.optString("emailId");
			mobile = customerDetail.optString("phone");
			// The QR code comes from its own "qr" extra, not from the JSON, and is later sent as
			// customerCode.
			code = getIntent().getStringExtra("qr");
			if(id!=null && id.length()>0){
				// The leading space separates the value from its label. When a value is empty, the
				// layout's text is left in place.
				mTxtCustomerIdValue.setText(" "+id);
			}
			if(!TextUtils.isEmpty(name)){
				mTxtCustomerNameValue.setText(" "+name);
			}

			if(!TextUtils.isEmpty(email)) {
				mTxtCustomerEmailValue.setText(" " + email);
			}

			if(!TextUtils.isEmpty(mobile)){
				mTxtCustomerPhoneValue.setText(" "+mobile);
			}

			if(!TextUtils.isEmpty(code)){
				mCustomerQrCode.setText(" "+code);
			}

			restID=PrefUtils.getRestaruantId(prefs);
			// Both point branches show the same label; a zero or negative balance is shown as 0,
			// so -3 displays " 0".
			if(restID==5){
				if(rewardPoint>0) {
					valueNoOfStamps.setText(" " + String.valueOf(rewardPoint));
					mStampsCollected.setText(getResources().getString(R.string.reward_point));
					valueNoOfStamps.setVisibility(View.VISIBLE);
					mStampsCollected.setVisibility(View.VISIBLE);
				}else{
					valueNoOfStamps.setText(" " + String.valueOf(0));
					mStampsCollected.setText(getResources().getString(R.string.reward_point));
					valueNoOfStamps.setVisibility(View.VISIBLE);
					mStampsCollected.setVisibility(View.VISIBLE);
				}
			}else{
				valueNoOfStamps.setText(" " + String.valueOf(noOfStamps));
				mStampsCollected.setText(getResources().getString(R.string.stamps_collected));
				valueNoOfStamps.setVisibility(View.VISIBLE);
				mStampsCollected.setVisibility(View.VISIBLE);
			}

			if(restID==5){
				btnEarnStamp.setText(getResources().getString(R.string.addPoints));
				btnRedeemStamp.setText(getResources().getString(R.string.redeemPoints));
			}else{
				btnEarnStamp.setText(getResources().getString(R.string.addStamps));
				btnRedeemStamp.setText(getResources().getString(R.string.redeemStamps));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}


		//add button Click
		btnEarnStamp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on every click, so no state carries over from an earlier
				// entry.
				final Dialog dialog = new Dialog(CustomerDetailActivity.this, R.style.Theme_Dialog);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Not cancelable: the back key does not close it, only Cancel or a valid OK does.
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.alert_code_dialog);

				TextView dialogHeader = dialog.findViewById(R.id.dialog_header);
				dialogHeader.setTypeface(tf_Helvetica_Bold);

				final EditText edtCode = dialog.findViewById(R.id.edtCode);
				if(restID==5){
					dialogHeader.setText("ADD POINTS");
					edtCode.setHint("Enter No Of Reward Points");
				}else{
					edtCode.setHint("Enter No Of Stamps");
					dialogHeader.setText("ADD STAMPS");
				}
				// Caps the entry at 4 characters, so the largest value is 9999 and parseInt cannot
				// overflow.
				InputFilter FilterText = new InputFilter.LengthFilter(4);
				InputFilter[] Filter = new InputFilter[]{
						FilterText
				};

				final EditText edtComment = dialog.findViewById(R.id.edtComment);
				edtComment.setVisibility(View.VISIBLE);
				edtComment.setTypeface(tf_Helvetica_Bold);
				edtCode.setClickable(true);
				edtCode.setEnabled(true);
				edtCode.setFilters(Filter);
				edtCode.setTypeface(tf_Helvetica_Bold);

				Button btnOk = dialog.findViewById(R.id.btnOk);
				btnOk.setText("ADD");
				btnOk.setTypeface(tf_Helvetica_Bold);
				btnOk.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (restID == 5) {
								// Text that is not a number makes parseInt throw; the catch below
								// logs it, and the dialog stays open with no alert. Typing "12"
								// passes 12 > 0 and sends "12".
								if (!edtCode.getText().toString().equalsIgnoreCase("")) {
									String stampadded = edtCode.getText().toString() + " ";
									int stamps = Integer.parseInt(stampadded.trim());
									// The appended space keeps the comment non-null; the request
									// builder trims it to test whether anything was typed.
									String comment = edtComment.getText().toString() + " ";
									if (stamps > 0) {
										// Dismissed before the request starts; the result arrives
										// later through setBackApiResponse as an alert.
										dialog.dismiss();
										callAddRewardPointApi(stampadded.trim(), comment, false);
									} else {
										cm.showAlert("Please Enter Valid No Of Reward points!");
										edtCode.setText("");
									}
								} else {
									cm.showAlert("Please Enter No Of Reward Points!");
								}
							} else {
								if (!edtCode.getText().toString().equalsIgnoreCase("")) {
									String stampadded = edtCode.getText().toString() + " ";
									int stamps = Integer.parseInt(stampadded.trim());
									String comment = edtComment.getText().toString() + " ";
									if (stamps > 0) {
										dialog.dismiss();
										callApi(stampadded.trim(), comment, false);
									} else {
										cm.showAlert("Please Enter Valid No Of Stamps!");
										edtCode.setText("");
									}
								} else {
									cm.showAlert("Please Enter No Of Stamps!");
								}
							}
						}catch (Exception e){
							e.printStackTrace();
						}
					}
				});

				Button btnCancel = dialog.findViewById(R.id.btnCancel);
				btnCancel.setTypeface(tf_Helvetica_Bold);
				btnCancel.setBackgroundResource(R.drawable.button_bg_add_to_order_black);
				btnCancel.setTextColor(getResources().getColor(R.color.color_yellow));
				btnCancel.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});


		//redeem button Click
		btnRedeemStamp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(restID==5){
					// The dialog opens only with a positive point balance; with 0 the user gets an
					// alert instead.
					if(rewardPoint>0) { 
						final Dialog dialog = new Dialog(CustomerDetailActivity.this, R.style.Theme_Dialog);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setCancelable(false);
						dialog.setContentView(R.layout.alert_code_dialog);

						TextView dialogHeader = dialog.findViewById(R.id.dialog_header);

						final EditText edtCode = dialog.findViewById(R.id.edtCode);
						TextView redeemRewardPoint = dialog.findViewById(R.id.redeemStampTv);
						dialogHeader.setTypeface(tf_Helvetica_Bold);
						dialogHeader.setText("REDEEM POINTS");
						redeemRewardPoint.setTypeface(tf_Helvetica_Medium);
						// Point mode hides redeemStampTv and shows the amount field; stamp mode
						// below does the opposite.
						redeemRewardPoint.setVisibility(View.GONE);
						edtCode.setVisibility(View.VISIBLE);
						edtCode.setHint("Enter No of Redeemed Points");

						Button btnOk = dialog.findViewById(R.id.btnOk);
						btnOk.setText("REDEEM");
						btnOk.setTypeface(tf_Helvetica_Bold);
						btnOk.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if(!edtCode.getText().toString().equalsIgnoreCase("")){
									String rewardPointRedeem = edtCode.getText().toString()+" ";
									// rewardPoint is the balance last loaded from the intent or
									// from the latest earn/redeem response. It is not re-fetched
									// here. An entry that is no number reads as 0.
									int stampsRedeem = 0;
									try {
										stampsRedeem = Integer.parseInt(rewardPointRedeem.trim());
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
									// The entered amount must be above 0 and strictly below the
									// current balance. With 20 points, 19 is accepted and 20 is
									// rejected.
									if (stampsRedeem <= 0) {
										cm.showAlert("Please Enter Valid No Of Reward points!");
									} else if(stampsRedeem<rewardPoint){
										dialog.dismiss();
										callAddRewardPointApi(rewardPointRedeem.trim(), null, true);
									}else{
										cm.showAlert("Redeem must be lower than actual redeem points of customer!");
									}
								}else{
									cm.showAlert("Please Enter No Of Redeemed Reward Points!");
								}
							}
						});

						Button btnCancel = dialog.findViewById(R.id.btnCancel);
						btnCancel.setTypeface(tf_Helvetica_Bold);
						btnCancel.setBackgroundResource(R.drawable.button_bg_add_to_order_black);
						btnCancel.setTextColor(getResources().getColor(R.color.color_yellow));
						btnCancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					} else {
						cm.showAlert("You don't have enough points to redeem");
					}
				} else {
					// Needs at least 10 stamps: 10 opens the dialog, while 9 shows the alert.
					if(noOfStamps>9) {
						final Dialog dialog = new Dialog(CustomerDetailActivity.this, R.style.Theme_Dialog);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setCancelable(false);
						dialog.setContentView(R.layout.alert_code_dialog);

						TextView dialogHeader = dialog.findViewById(R.id.dialog_header);
						dialogHeader.setTypeface(tf_Helvetica_Bold);
						dialogHeader.setText("REDEEM STAMPS");

						final EditText edtCode = dialog.findViewById(R.id.edtCode);
						TextView redeemRewardPoint = dialog.findViewById(R.id.redeemStampTv);
						redeemRewardPoint.setTypeface(tf_Helvetica_Medium);
						redeemRewardPoint.setVisibility(View.VISIBLE);
						edtCode.setVisibility(View.GONE);

						Button btnOk = dialog.findViewById(R.id.btnOk);
						btnOk.setText("REDEEM");
						btnOk.setTypeface(tf_Helvetica_Bold);
						btnOk.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Stamp redemption has no amount field, so the amount sent is
								// always 9.
								String stampRedeem = "9" + " ";
								if (stampRedeem.trim().length() > 0) {
									dialog.dismiss();
									callApi(stampRedeem.trim(), null, true);
								} else {
									cm.showAlert("Please Enter No Of Stamps!");
								}
							}
						});

						Button btnCancel = dialog.findViewById(R.id.btnCancel);
						btnCancel.setTypeface(tf_Helvetica_Bold);
						btnCancel.setBackgroundResource(R.drawable.button_bg_add_to_order_black);
						btnCancel.setTextColor(getResources().getColor(R.color.color_yellow));
						btnCancel.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						dialog.show();
					}else{
						cm.showAlert("You don't have enough Stamps to redeem");
					}
				}
			}
		});

	}

	/**
	 * Builds the stamp request: "earnPoint" plus a comment for earning, "redeemPoint" for
	 * redeeming. The restaurant id is read from prefs again rather than from restID.
	 */
	private void callApi(String stampaddedorRedeemed, String comment, boolean redeem) {
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("restaurantId", PrefUtils.getRestaruantId(prefs));
			jsobj.put("locationId", "1");
			jsobj.put("customerId", id);
			jsobj.put("customerCode",code);
			// For earning, the comment put here is replaced below when blank. For example, earning
			// "3" with no text sends "Earn 3 Stamp". The comment is null on redeem, and that
			// branch never reads it.
			if(!redeem) {
				jsobj.put("earnPoint", stampaddedorRedeemed);
				jsobj.put("comment", comment);
			} else{
				jsobj.put("redeemPoint", stampaddedorRedeemed);
			}
			jsobj.put("managerId", PrefUtils.getUser(prefs));
			// The manager's comment is sent as typed; an empty one gets the fixed text.
			if(!redeem){
				if (comment.trim().length() == 0) {
					jsobj.put("comment", "Earn "+stampaddedorRedeemed + " Stamp");
				}
			}else{
				// Redemptions from this screen always send "Redeem 9 Stamp".
				jsobj.put("comment", "Redeem "+stampaddedorRedeemed + " Stamp");
			}
			Log.d("LOG: ","LOG: "+jsobj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpHelper http;
		if (!redeem) {
			// The second argument is the response id that setBackApiResponse switches on: 143 for
			// earning, 345 for redeeming.
			http = new HttpHelper(this, 143, "", null, true, true);
		} else {
			http = new HttpHelper(this, 345, "", null, true, true);
		}

		if(!redeem){
			http.execute("POST",constants.earnStamp, jsobj.toString());
		}else{
			http.execute("POST",constants.stampRedeem, jsobj.toString());
		}
		Log.d("request", jsobj.toString());
	}


	/**
	 * Same shape as callApi, but earning uses the key "addPoint", comments say "Point", and
	 * responses come back as 150 or 151. The redeem check in the dialog has already required the
	 * amount to be below the current balance.
	 */
	private void callAddRewardPointApi(String stampaddedorRedeemed,String comment,boolean redeem)
	{
		JSONObject jsobj = new JSONObject();
		try {
			jsobj.put("restaurantId", PrefUtils.getRestaruantId(prefs));
			jsobj.put("locationId", "1");
			jsobj.put("customerId", id);
			jsobj.put("customerCode",code);
			if(!redeem) {
				jsobj.put("addPoint", stampaddedorRedeemed);
				jsobj.put("comment", comment);
			}else{
				jsobj.put("redeemPoint",stampaddedorRedeemed);
			}
			jsobj.put("managerId", PrefUtils.getUser(prefs));
			if(!redeem){
				if (comment.trim().length() == 0) {
					jsobj.put("comment", "Earn "+stampaddedorRedeemed + " Point");
				}
			}else{
				jsobj.put("comment", "Redeem "+stampaddedorRedeemed + " Point");
			}
			Log.d("LOG: ","LOG: "+jsobj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpHelper http;
		if(!redeem){
			http = new HttpHelper(this, 150, "" ,null,true,true);
		}else{
			http = new HttpHelper(this, 151, "" ,null,true,true);
		}

		if(!redeem){
			http.execute("POST",constants.earnAddRewardPoint, jsobj.toString());
		}else{
			http.execute("POST",constants.redeemRewardPoint, jsobj.toString());
		}
		Log.d("request",jsobj.toString());
	}


	@Override
	public void setBackApiResponse(String result, int responseId) {
		// The parent handler runs first for every response; ids other than the four below get no
		// handling here.
		super.setBackApiResponse(result, responseId);
		// All four cases share one parser, because stamp and point replies have the same layout.
		switch (responseId) {
			//add stamp_Id
			case 143:
				Log.d("System out","earnStamp_Id response:"+result);
				parseEarnRedeemResponse(result);
				break;
			//redeem stamp_Id
			case 345:
				Log.d("System out","stampRedeem_Id response:"+result);
				parseEarnRedeemResponse(result);
				break;
			//add reward point response
			case 150:
				Log.d("System out","Add Reward Point Response:"+result);
				parseEarnRedeemResponse(result);
				break;
			//redeem reward point response
			case 151:
				Log.d("System out","Redeem Reward Point Response:"+result);
				parseEarnRedeemResponse(result);
				break;
		}
	}

	/**
	 * The reply's "d" field holds JSON text, so it is parsed a second time. The alert text comes
	 * from "ukdate" when present, else "result". A missing "d" or "status", or any other
	 * exception, skips the alert and keeps the old values.
	 */
	private void parseEarnRedeemResponse(String result){
		String Message = "";
		try {
			JSONObject jsResponse = new JSONObject(result);
			JSONObject jsReply = new JSONObject(jsResponse.getString("d"));
			if (jsReply.has("ukdate")) {
				Message = jsReply.getString("ukdate");
			} else {
				Message = jsReply.getString("result");
			}
			// Only status "1" refreshes the cached fields; other statuses still show the message
			// below.
			if (jsReply.getString("status").equalsIgnoreCase("1")) {
				JSONObject mJsonResultObj = jsReply.getJSONObject("result");
				JSONObject mJsonCustomerDetailRez = mJsonResultObj.getJSONObject("customerDetails");
				Log.e("Result", "" + mJsonCustomerDetailRez);
				id = mJsonCustomerDetailRez.optString("customerId");
				name = mJsonCustomerDetailRez.optString("firstname");
				// Replacing the balances here means the next redeem click checks against the
				// server's new totals rather than the intent data.
				noOfStamps = mJsonCustomerDetailRez.optInt("noOfStamp");
				rewardPoint = mJsonCustomerDetailRez.optInt("rewardPoints");
				email = mJsonCustomerDetailRez.optString("emailId");
				mobile = mJsonCustomerDetailRez.optString("phone");
				mTxtCustomerIdValue.setText(" " + id);
				mTxtCustomerNameValue.setText(" " + name);
				// restID is not re-read, so the mode chosen in onCreate decides which balance is
				// shown.
				if (restID == 5) {
					valueNoOfStamps.setText(" " + String.valueOf(rewardPoint));
				} else {
					valueNoOfStamps.setText(" " + String.valueOf(noOfStamps));
				}
				mTxtCustomerEmailValue.setText(" " + email);
				mTxtCustomerPhoneValue.setText(" " + mobile);
			}
			cm.showAlert(Message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}




}
