/*
 * Shows the order list screen, with tabs for today's, pending and past orders, status filter
 * chips, an order search box, and buttons for scanning a code, chat, clearing locations and
 * logout. Each request goes out through the static requestForList as an HttpHelper call with id
 * 201 (current list) or 202 (previous list), and the reply comes back in setBackApiResponse. From
 * there parseResponse stores the array in a cache field and loadData binds it to the list. The
 * past tab pages by scrolling: it accumulates pages in arrayPast, using LastOrderID and
 * TotalCount. Reloads are also triggered by new-order broadcasts, by a one-minute Timer for some
 * user types, and by results from the order detail screen. Static fields such as activity, prefs,
 * TimeZone, OrderTypes and canShowLoader are shared with the static entry points, so onCreate must
 * run before them.
 */
package com.talrera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrera.adpter.AdpOrderList;
import com.talrera.utils.ExceptionHandler;
import com.talrera.utils.HttpHelper;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.Utils;
import com.talrera.utils.constants;
import com.talrera.utils.customLoaderDialog;
import com.talrera.utils.globalfunction;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListingActivity extends commonActivity {

	TextView txtTodaysOrder,txtPendingOrder,txtPastOrder;
	ImageView  imgSearch,imgLogo,imgAppLogo;
	ListView listOrders;
	TextView txtNoRecordMsg;
	LinearLayout ll_tab,layOption,ll_topView;
	LinearLayout layEdtParent,layParent;
	ImageView arrow1,arrow2,arrow3;
	EditText edt_Search;
	TextView txtcompleted,txtCancelled,txtPending;
	/**
	 * Static, so it survives this instance; onCreate resets it to 1, and the tab clicks and
	 * onActivityResult change it. The broadcast receiver, the timer task, the scroll listener and
	 * loadData all branch on it.
	 */
	static int OrderTypes = 1; // 1)Todays order,2) Pending order,3) Past Order
	Timer timer;
	TimerTask timerTask;
	/**
	 * Starts at 0 and is set to 1 by each parseResponse call. While it is 0, the timer task sends
	 * the search box text; once it is 1, the task instead picks the request by OrderTypes.
	 */
	static int firstTime = 0;

	/**
	 * Points to the screen that last ran onCreate; requestForList hands it to HttpHelper, so
	 * replies reach that screen's setBackApiResponse.
	 */
	static commonActivity activity;
	/**
	 * Set in onCreate from the device's UTC offset and sent as timeZone in every list request.
	 */
	static String TimeZone = "";
	/**
	 * Passed to HttpHelper as its last argument. Tab and filter clicks, the timer and
	 * callApiAfterNotification set it true; scroll paging sets it false.
	 */
	static boolean canShowLoader = true;
	customLoaderDialog cm;
	
	final int ANIMATION_DURATION = 300;

	/**
	 * Past orders gathered across pages. loadData resets it on a first page and appends on a next
	 * page, and past-tab row clicks index into it. Tab and filter clicks replace it with an empty
	 * array.
	 */
	JSONArray arrayPast = new JSONArray();
	boolean showPastList = false;
	/**
	 * Each is a 0/1 toggle for a filter chip. Selecting one chip zeroes the other two, so at most
	 * one is 1 after a click. flgCancelled set to 1 makes row clicks show an alert instead of
	 * opening a detail.
	 */
	int flgCompleted = 0,flgPending = 0,flgCancelled = 0;
	/**
	 * True while the search panel is collapsed; each imgSearch click flips it and expands or
	 * collapses ll_topView to match.
	 */
	boolean searchOrder = true;
	static SharedPreferences prefs;
	float density;
	MediaPlayer mPlayer;
	/**
	 * The lastItem value for which the scroll listener last asked for a page. Resetting it to 0
	 * lets the next bottom-of-list scroll ask again.
	 */
	private int preLast;
	/**
	 * Set to 1, 2 or 3 when the completed, pending or cancelled chip is selected, and to 11, 22 or
	 * 33 when one is deselected. Paging sends the matching status for 1 to 3 and status 0 for any
	 * other value, including the 0 set by the past tab.
	 */
	int isSelectedValue = 0;
	/**
	 * The server's TotalCnt from the last previous-list reply; paging asks for more only while
	 * this is greater than arrayPast.length().
	 */
	int TotalCount = 0;
	/**
	 * True from a paging request until loadData handles its reply. It tells loadData to append to
	 * arrayPast and keep the adapter, and loadData clears it.
	 */
	boolean flgScrolled = false;
	/**
	 * The orderId of the last row of the most recent non-empty array loaded; it is sent as
	 * lastOrderId to fetch the page after it.
	 */
	int LastOrderID = 0;
	/**
	 * True only after the past tab is clicked; when the search button is toggled, it decides
	 * whether the filter row layOption is shown.
	 */
	private boolean isVisible = false;

	/**
	 * Registered in onResume and unregistered in onStop, so it only reacts while the screen is
	 * started. On a new-order action it plays the alert sound and reloads the first page of the
	 * current tab.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String strAction = intent.getAction();
				if (strAction != null) {
					if (strAction.equalsIgnoreCase(constants.ACTION_NEW_ORDER)) {
						try {
							// the last alert's player is done with: release it before the next
							if (mPlayer != null) {
								mPlayer.release();
							}
							// A fresh player is created for each broadcast, so the sound starts
							// from the beginning.
							mPlayer = MediaPlayer.create(context, R.raw.neworder);

							if (mPlayer.isPlaying()) {
								mPlayer.stop();
								mPlayer.release();
								mPlayer = MediaPlayer.create(context, R.raw.neworder);
							}
							mPlayer.start();

							mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
								}
							});

							// Each tab reloads with the same request it sends itself: tab 1 sends
							// status 5 on the current list, tab 2 sends status 2, and tab 3 sends
							// status 0 on the previous list. flgScrolled false and preLast 0 make
							// the reply replace the shown rows and re-arm paging.
							if (OrderTypes == 1) {
								flgScrolled = false;
								preLast = 0;
								requestForList(0, 5, "",true);

							} else if (OrderTypes == 2) {
								flgScrolled = false;
								preLast = 0;
								requestForList(0, 2, "",true);

							} else if (OrderTypes == 3) {
								flgScrolled = false;
								preLast = 0;
								requestForList(0, 0, "",false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	};

	/**
	 * jTodayOrderList holds the last current-list reply received with an empty search box, and
	 * pastOrderList the last such previous-list reply. arraySearch holds any reply that arrived
	 * while the box had text. Tab clicks show these cached arrays at once, before the fresh
	 * request answers.
	 */
	JSONArray jTodayOrderList, pastOrderList, arraySearch;

	/**
	 * Read in onActivityResult when the result code is 1: values 1, 2 and 3 choose which tab to
	 * reload, and the field is then reset to 0. Any other value reloads nothing.
	 */
	public static int orderTypeFromDetails = 0;

	// isCurrentList: true loads the current order list, false the previous orders (paged by lastOrderId)
	private static void requestForList(int lastOrderId, int orderStatus, String search, boolean isCurrentList) {
		// Builds the JSON body from prefs and the static TimeZone, then posts it through
		// HttpHelper with the reply routed by id. It needs onCreate to have set activity and prefs
		// first. A JSON or launch exception is only printed, and no request is sent.
		try {
			JSONObject jRequest = new JSONObject();
			jRequest.put("orderStatus", orderStatus);
			jRequest.put("search", search);
			jRequest.put("restaurantId", PrefUtils.getRestaruantId(prefs));
			jRequest.put("userId", PrefUtils.getUser(prefs));
			jRequest.put("userType", PrefUtils.getUserType(prefs));
			jRequest.put("timeZone", TimeZone);

			if (isCurrentList) {
				Log.d("System out", "url:https://orders.example/RestaurantAPI.asmx/getOrderListForDeliveryAppV1 req:"
						+ jRequest.toString());
				// Id 201 makes setBackApiResponse parse the reply's orderList array.
				HttpHelper hh = new HttpHelper(activity, 201, "", null, true, canShowLoader);
				hh.execute(new String[]{"POST",
						"https://orders.example/RestaurantAPI.asmx/getOrderListForDeliveryAppV1",
						jRequest.toString()});
			} else {
				Log.d("System out", "url:https://orders.example/RestaurantAPI.asmx/getPreviousOrderListForDeliveryApp req:"
						+ jRequest.toString());
				// Only previous-list requests carry lastOrderId. It is added after the log line,
				// so the log does not show it. A first page sends 0; if that page ends with
				// orderId 812, the next scroll sends 812.
				jRequest.put("lastOrderId", lastOrderId);
				// Id 202 makes setBackApiResponse parse orderListPreviousDay and read TotalCnt.
				HttpHelper hh = new HttpHelper(activity, 202, "", null, true, canShowLoader);
				hh.execute(new String[]{"POST",
						"https://orders.example/RestaurantAPI.asmx/getPreviousOrderListForDeliveryApp",
						jRequest.toString()});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A static entry point that reloads the today list with status 5 on whichever screen last ran
	 * onCreate, forcing the loader on.
	 */
	public static void callApiAfterNotification() {
		Log.d("System out", "after notification");
		canShowLoader = true;
		requestForList(0, 5, "", true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Replaces the process-wide default handler for uncaught exceptions on threads that have
		// none of their own.
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		setContentView(R.layout.activity_orders);

		// Order matters here: activity and prefs must be set before Init, which passes activity to
		// Utils and reads the user type and logo from prefs.
		activity = this;
		// a new screen opens on today's orders (the tab shown below), whatever tab an earlier one left
		OrderTypes = 1;
		prefs = getSharedPreferences("restapp",MODE_PRIVATE);
		cm = new customLoaderDialog(activity);
		density = getResources().getDisplayMetrics().density;

		Init();

		// getTimezoneOffset gives the offset in minutes as UTC minus local time, so UTC-5 yields
		// 300 and UTC+5:30 yields -330. Utils.convertMintoHour turns that string into the value
		// sent as timeZone.
		Date date = new Date();
		String zone = String.valueOf(date.getTimezoneOffset());
		TimeZone = Utils.convertMintoHour(zone);

		Log.d("System out", "Time zone" + TimeZone);

		// Both branches highlight the today tab. User type 1 starts the minute timer, whose first
		// run fires at once; every other type sends a single status-5 request.
		if (PrefUtils.getUserType(prefs) == 1) {
			txtTodaysOrder.setBackgroundColor(getResources().getColor(R.color.color_new));
			txtTodaysOrder.setTextColor(getResources().getColor(R.color.white));
			notifyAdapter();
		} else {
			txtTodaysOrder.setBackgroundColor(getResources().getColor(R.color.color_new));
			txtTodaysOrder.setTextColor(getResources().getColor(R.color.white));
			requestForList(0, 5, "",true);
		}

		 footer();
	}

	private void footer() {

		// Acts only on the past tab. When the last visible position equals the item count, the
		// list is at its bottom. Example: a first page of 10 rows with TotalCount 25 gives
		// lastItem 10, equal to 10 rows and different from preLast 0. preLast then becomes 10, and
		// since 25 > 10 the next page is requested. At 20 rows the new lastItem allows another
		// request; at 25 rows nothing is sent and preLast returns to 0.
		listOrders.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				if (OrderTypes == 3) {
					Log.v("TAG", "Inside on scrolledState");
					final int lastItem = firstVisibleItem + visibleItemCount;
					Log.v("TAG", "Pre Last Value " + preLast);
					Log.v("TAG", "Total item Count Value " + totalItemCount);

					if (lastItem == totalItemCount) {
						if (preLast != lastItem) { // to avoid multiple calls
							// for last item
							preLast = lastItem;
							Log.v("TAG", "Inside PreLast");

						Log.v("TAG", "TotalList Count" + TotalCount);
							Log.v("TAG", "Array Length "
									+ arrayPast.length());

							try {
								if (TotalCount > arrayPast.length()) {
									// flgScrolled makes loadData append the page, and
									// canShowLoader false keeps the loader hidden for page loads.
									flgScrolled = true;
									canShowLoader = false;
									try {

										// The next page keeps the status of the selected filter
										// chip, so pages of one filter are not mixed with another.
										if (isSelectedValue == 1) {
											Log.v("TAG", "isSelectedValue==1");
											requestForList(LastOrderID, 1, "",
													false);

										} else if (isSelectedValue == 2) {
											Log.v("TAG", "isSelectedValue==2");
											requestForList(LastOrderID, 2, "",
													false);

										} else if (isSelectedValue == 3) {
											Log.v("TAG", "isSelectedValue==3");
											requestForList(LastOrderID, 3, "",
													false);

										} else {
											Log.v("TAG", "Else part");
											requestForList(LastOrderID, 0, "",
													false);
										}

									} catch (Exception e) {
										e.printStackTrace();
									}

								} else {
									// With every order loaded, clearing preLast lets the check run
									// again on a later bottom-of-list scroll.
									preLast = 0;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered on each resume; a failed register is only printed.
		IntentFilter i = new IntentFilter();
		i.addAction(constants.ACTION_NEW_ORDER);
		try {
			registerReceiver(mReceiver, i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels any running timer, then schedules a new one that runs at once and every 60000 ms
	 * (one minute). Timer tasks run on a background thread, so the work is posted to the UI
	 * thread, where it reads edt_Search and starts requests.
	 */
	private void notifyAdapter() {
		try {

			// Cancelling first keeps one periodic reload per screen; otherwise each tab click
			// through this path would add another timer.
			if (timer != null) {
				timer.cancel();
			}

			timer = new Timer();

			timerTask = new TimerTask() {
				@Override
				public void run() {
					OrderListingActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {

							canShowLoader = true;
							// Before any reply has been parsed, the request carries the search box
							// text if there is any; afterwards it follows the current tab with an
							// empty search.
							if (firstTime == 0) {

								if (edt_Search.getText().toString().length() > 0) {
									requestForList(0, 5, edt_Search.getText()
											.toString(),true);
								} else {
									requestForList(0, 5, "",true);
								}

							} else {
								if (OrderTypes == 1) {

									preLast = 0;
									requestForList(0, 5, "",true);
								} else if (OrderTypes == 2) {

									preLast = 0;
									requestForList(0, 2, "",true);

								} else if (OrderTypes == 3) {

									preLast = 0;
									requestForList(0, 0, "",false);
								}
							}

						}
					});
				}
			};

			timer.schedule(timerTask, 0, 60000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the views, sets fonts, hides the locations button for user type 1, loads the logo, and
	 * wires the logout button. It reads prefs and activity, so onCreate sets both before calling
	 * it.
	 */
	private void Init() {

		final Button btnChatNow = findViewById(R.id.btnChatNow);
		btnChatNow.setTypeface(tf_Helvetica_Bold);
		btnChatNow.setText(getResources().getString(R.string.scan_code));
		imgSearch = findViewById(R.id.imgSearch);
		layEdtParent = findViewById(R.id.layEdtParent);
		layOption = findViewById(R.id.layOption);
		layParent = findViewById(R.id.layParents);
		
		Utils.hideKeyboardOnOutsideTouch(layParent, activity);

		if (PrefUtils.getUserType(prefs) == 1) {
			findViewById(R.id.imgLocations).setVisibility(View.GONE);
			imgSearch.setVisibility(View.VISIBLE);
		}

		((TextView) findViewById(R.id.txtHeader)).setText("ORDERS");
		((TextView) findViewById(R.id.txtHeader)).setTypeface(tf_Helvetica_Bold);

		arrow1 = findViewById(R.id.arrow1);
		arrow2 = findViewById(R.id.arrow2);
		arrow3 = findViewById(R.id.arrow3);
		edt_Search = findViewById(R.id.edt_Search);
		edt_Search.setTypeface(tf_Helvetica_Medium);

		txtcompleted = findViewById(R.id.txtCompleted);
		txtcompleted.setTypeface(tf_Helvetica_Bold);

		txtPending = findViewById(R.id.txtPending);
		txtPending.setTypeface(tf_Helvetica_Bold);

		txtCancelled = findViewById(R.id.txtCancelled);
		txtCancelled.setTypeface(tf_Helvetica_Bold);

		ll_tab = findViewById(R.id.ll_tab);
		imgLogo = findViewById(R.id.imgLogo);
		imgAppLogo = findViewById(R.id.imgLogoOrder);

		// The logo loads through Picasso only when the restaurant id is nonzero and the stored
		// logo is non-empty.
		if (PrefUtils.getRestaruantId(prefs) != 0) {
		if (PrefUtils.getRestaruantId(prefs) == 1) {
			if (!(PrefUtils.getRestaruantLogo(prefs).equals(""))) {
				Picasso.with(context).load(PrefUtils.getRestaruantLogo(prefs))
						.into(imgAppLogo);
			}

		} else {
			if (!(PrefUtils.getRestaruantLogo(prefs).equals(""))) {
				Picasso.with(context).load(PrefUtils.getRestaruantLogo(prefs))
						.into(imgAppLogo);
			}
		}

	}

		txtTodaysOrder = findViewById(R.id.txtTodaysOrder);
		ll_topView = findViewById(R.id.ll_topView);
		txtPendingOrder = findViewById(R.id.txtPendingOrder);
		txtTodaysOrder.setTypeface(tf_Helvetica_Bold);
		txtPendingOrder.setTypeface(tf_Helvetica_Bold);

		txtPastOrder = findViewById(R.id.txtPastOrder);
		txtPastOrder.setTypeface(tf_Helvetica_Bold);

		txtNoRecordMsg = findViewById(R.id.txtNoRecordMsg);
		txtNoRecordMsg.setTypeface(tf_Helvetica_Medium);
		txtNoRecordMsg.setText("No order(s) are available");
		// The back arrow is hidden because a back press leaves to the home screen (see
		// onBackPressed).
		findViewById(R.id.imgBack).setVisibility(View.INVISIBLE);

		listOrders = findViewById(R.id.listOrders);

		((Button) findViewById(R.id.btnLogout)).setTypeface(tf_Helvetica_Bold);
		((Button) findViewById(R.id.btnChat)).setTypeface(tf_Helvetica_Bold);

		// Opens the confirmation dialog; logout(View) handles the Yes button from that dialog.
		findViewById(R.id.btnLogout).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						globalfunction.ButtonClickEffect(v);
						showAlertDialogForLogout();

					}
				});

	}

	/**
	 * Shows jArr, or the no-record message when it is null or empty, records LastOrderID, and
	 * builds arrayPast on the past tab. It then either swaps the adapter's list or creates a new
	 * adapter, and re-binds row clicks to open OrderDetailActivity. Any JSON exception is only
	 * printed.
	 */
	private void loadData(JSONArray jArr) {
		try {
			if (jArr != null && jArr.length() > 0) {
				txtNoRecordMsg.setVisibility(View.GONE);
				listOrders.setVisibility(View.VISIBLE);

				// Example: an array ending with {orderId: 812} sets LastOrderID to 812, the cursor
				// for the next page.
				LastOrderID = jArr.getJSONObject(jArr.length() - 1).getInt("orderId");
				if (OrderTypes == 3) {
					// a fresh first page (not a next page) starts the past list again
					if (!flgScrolled) {
						arrayPast = new JSONArray();
					}
					for (int x = 0; x < jArr.length(); x++) {

						JSONObject j = jArr.getJSONObject(x);
						arrayPast.put(j);
					}
				}
				// For a page load where the adapter already shows rows, setList swaps in the whole
				// accumulated arrayPast. Otherwise a new adapter is built from just this array,
				// together with TotalCount and the tab.
				if (flgScrolled) {

					flgScrolled = false;
					AdpOrderList adp = (AdpOrderList) listOrders.getAdapter();
					if (adp != null && adp.getCount() > 0) {
						adp.setList(arrayPast);
					} else {
						AdpOrderList adp1 = new AdpOrderList(this, jArr,
								TotalCount, OrderTypes);
						listOrders.setAdapter(adp1);
					}
				} else {
					AdpOrderList adp1 = new AdpOrderList(this, jArr,
							TotalCount, OrderTypes);
					listOrders.setAdapter(adp1);
				}

				// Re-set on every load so the listener captures this jArr; the past tab indexes
				// arrayPast instead, because its rows span several pages.
				listOrders.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long id) {
						try {
							JSONObject j = null;

							if (OrderTypes == 3) {
								// With the cancelled filter on, any row click only shows an alert;
								// j stays null, so nothing opens.
								if (flgCancelled == 1) {
									cm.showAlert("ORDER IS CANCELLED");
								} else {

									j = arrayPast.getJSONObject(position);
								}

							} else if (flgCancelled == 1) {
								cm.showAlert("ORDER IS CANCELLED");

							} else {
								j = jArr.getJSONObject(position);
							}

							if (j != null) {
								// A row whose isCancelOrder is nonzero shows an alert instead of
								// the detail screen.
								if (j.getInt("isCancelOrder") == 0) {
									Intent intent = new Intent(
											OrderListingActivity.this,
											OrderDetailActivity.class);
									intent.putExtra("orderDetail",
											j.toString());
									intent.putExtra("orderType", OrderTypes);
									// Request code 1: when the detail screen returns result code
									// 1, onActivityResult reloads the tab it names.
									startActivityForResult(intent, 1);
									overridePendingTransition(
											R.anim.slide_in_right,
											R.anim.slide_out_left);
								} else {
									cm.showAlert("Order is canceled.");
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});

			} else {
				// With no rows, the adapter, LastOrderID and arrayPast are left as they were; only
				// the visibility changes.
				txtNoRecordMsg.setVisibility(View.VISIBLE);
				listOrders.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles clicks for the header buttons, the tabs and the filter chips by view id.
	 */
	public void clickEvent(View v) {
		globalfunction.ButtonClickEffect(v);

		// 6.5 dp in pixels, truncated: density 2.0 gives 13 and density 1.5 gives 9. It is
		// re-applied after each background change because setting a background drawable can
		// replace the view's padding.
		int paddingPixel = (int) (density * 6.5);

		switch (v.getId()) {
		case R.id.btnChatNow:
			startActivity(new Intent(this, ScanActivity.class));
			break;

		case R.id.imgLocations:
			 Intent iClearLocation = new Intent(activity, ClearLocationActivity.class);
             startActivityForResult(iClearLocation, 100);
	          overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;

		case R.id.imgSearch:

			// Each click flips between expanding the search panel with a close icon and collapsing
			// it with a search icon.
			if (searchOrder) {
				imgSearch.setImageResource(R.mipmap.ic_close_red);
				expand(ll_topView);
				searchOrder = false;
				
			} else {
				imgSearch.setImageResource(R.mipmap.ic_search);
				collapse(ll_topView);
				searchOrder = true;
				
			}

			// Only the past tab (isVisible true) shows the filter row with the search box; other
			// tabs show the box alone.
			if (isVisible) {
				ll_topView.setVisibility(View.VISIBLE);
				layEdtParent.setVisibility(View.VISIBLE);
				layOption.setVisibility(View.VISIBLE);
			} else {
				layEdtParent.setVisibility(View.VISIBLE);
				layOption.setVisibility(View.GONE);
			}

			break;
		case R.id.btnChat:
			Intent intent = new Intent(this, ChatUserList.class);
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			break;
		case R.id.imgOrderSearch:
			// An empty or whitespace-only query shows an alert and sends nothing; otherwise the
			// text is sent with the current tab's request.
			if (edt_Search.getText().toString().trim().length() == 0) {
				cm.showAlert("Please enter orderId");
				return;
			}
			if (OrderTypes == 1) {

				requestForList(0, 5, edt_Search.getText().toString(),true);

			} else if (OrderTypes == 2) {
				requestForList(0, 2, edt_Search.getText().toString(),true);
			} else if (OrderTypes == 3) {

				requestForList(0, 0, edt_Search.getText().toString(),false);
			}
			break;
		// The today tab resets paging and filters, highlights itself, clears the search and shows
		// the cached jTodayOrderList at once. User type 1 then restarts the timer, which fires
		// immediately; other types send one status-5 request.
		case R.id.txtTodaysOrder:
			arrayPast = new JSONArray();
			OrderTypes = 1;

			preLast = 0;
			arrow1.setVisibility(View.VISIBLE);
			arrow2.setVisibility(View.GONE);
			arrow3.setVisibility(View.GONE);
			expandArrow(arrow1);
			arrow1.setImageResource(R.mipmap.ic_drop);
			
			isVisible = false;

			if (searchOrder) {
				layEdtParent.setVisibility(View.VISIBLE);
				layOption.setVisibility(View.GONE);
			}  else {
				layEdtParent.setVisibility(View.VISIBLE);
				layOption.setVisibility(View.GONE);
			}

			flgCancelled = 0;
			flgCompleted = 0;
			flgPending = 0;

			txtcompleted.setBackgroundResource(R.drawable.round_border_type);
			txtcompleted.setTextColor(getResources().getColor(R.color.gray));
			txtcompleted.setPadding(paddingPixel, paddingPixel,
					paddingPixel, paddingPixel);

			txtPending.setBackgroundResource(R.drawable.round_border_type);
			txtPending.setTextColor(getResources().getColor(R.color.gray));
			txtPending.setPadding(paddingPixel, paddingPixel,
					paddingPixel, paddingPixel);

			txtCancelled.setBackgroundResource(R.drawable.round_border_type);
			txtCancelled.setTextColor(getResources().getColor(R.color.gray));
			txtCancelled.setPadding(paddingPixel, paddingPixel,
					paddingPixel, paddingPixel);

			txtTodaysOrder.setBackgroundColor(getResources().getColor(R.color.color_new));
			txtTodaysOrder.setTextColor(getResources().getColor(R.color.white));
			txtPendingOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
			txtPendingOrder.setTextColor(getResources().getColor(R.color.gray));
			txtPastOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
			txtPastOrder.setTextColor(getResources().getColor(R.color.gray));

			// The box was just cleared, so the following check picks the cached unsearched list.
			if (edt_Search.getText().toString().length() > 0) {
				edt_Search.setText("");
			}

			if (edt_Search.getText().toString().trim().length() == 0) {
				loadData(jTodayOrderList);
			} else {
				loadData(arraySearch);
			}

			if (PrefUtils.getUserType(prefs) == 1) {
				txtTodaysOrder.setBackgroundColor(getResources().getColor(R.color.color_new));
				txtTodaysOrder.setTextColor(getResources().getColor(R.color.white));
				txtPastOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
				txtPastOrder.setTextColor(getResources().getColor(R.color.gray));
				txtPendingOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
				txtPendingOrder.setTextColor(getResources().getColor(R.color.gray));
				notifyAdapter();
			} else {
				requestForList(0, 5, "",true);
			}

			break;
		// The pending tab resets paging and filters the same way and shows the cached
		// pastOrderList. User type 2 restarts the timer; other types send one status-2
		// current-list request.
		case R.id.txtPendingOrder:
			arrayPast = new JSONArray();
			OrderTypes = 2;
			preLast = 0;
			
			arrow1.setVisibility(View.GONE);
			arrow2.setVisibility(View.VISIBLE);
			arrow3.setVisibility(View.GONE);
			
			expandArrow(arrow2);
			arrow2.setImageResource(R.mipmap.ic_drop);
			isVisible = false;
			

			if (searchOrder) {
				layEdtParent.setVisibility(View.VISIBLE);
				layOption.setVisibility(View.GONE);
			}  else {
				layEdtParent.setVisibility(View.VISIBLE);
				layOption.setVisibility(View.GONE);
			}

			flgCancelled = 0;
			flgCompleted = 0;
			flgPending = 0;

			txtcompleted.setBackgroundResource(R.drawable.round_border_type);
			txtcompleted.setTextColor(getResources().getColor(R.color.gray));
			txtcompleted.setPadding(paddingPixel, paddingPixel,
					paddingPixel, paddingPixel);

			txtPending.setBackgroundResource(R.drawable.round_border_type);
			txtPending.setTextColor(getResources().getColor(R.color.gray));
			txtPending.setPadding(paddingPixel, paddingPixel,
					paddingPixel, paddingPixel);

			txtCancelled.setBackgroundResource(R.drawable.round_border_type);
			txtCancelled.setTextColor(getResources().getColor(R.color.gray));
			txtCancelled.setPadding(paddingPixel, paddingPixel,
					paddingPixel, paddingPixel);

			txtPendingOrder.setBackgroundColor(getResources().getColor(R.color.color_new));
			txtPendingOrder.setTextColor(getResources().getColor(R.color.white));
			txtPastOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
			txtPastOrder.setTextColor(getResources().getColor(R.color.gray));
			txtTodaysOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
			txtTodaysOrder.setTextColor(getResources().getColor(R.color.gray));

			if (edt_Search.getText().toString().length() > 0) {
				edt_Search.setText("");
			}

			if (edt_Search.getText().toString().trim().length() == 0) {
				loadData(pastOrderList);
			} else {
				loadData(arraySearch);
			}

			if (PrefUtils.getUserType(prefs) == 2) {
				txtPendingOrder.setBackgroundColor(getResources().getColor(R.color.color_new));
				txtPendingOrder.setTextColor(getResources().getColor(R.color.white));
				txtTodaysOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
				txtTodaysOrder.setTextColor(getResources().getColor(R.color.gray));
				txtPastOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
				txtPastOrder.setTextColor(getResources().getColor(R.color.gray));
				notifyAdapter();
			} else {
				requestForList(0, 2, "",true);
			}

			break;
		// The past tab also sets isVisible, so the filter row shows, and resets isSelectedValue to
		// 0, so paging starts with status 0. User type 2 restarts the timer; other types send one
		// previous-list request with lastOrderId 0.
		case R.id.txtPastOrder:
			arrayPast = new JSONArray();
			preLast = 0;
			OrderTypes = 3;
			showPastList = true;
			isVisible = true;
		
			arrow1.setVisibility(View.GONE);
			arrow2.setVisibility(View.GONE);
			arrow3.setVisibility(View.VISIBLE);
			expandArrow(arrow3);
			arrow3.setImageResource(R.mipmap.ic_drop);

			
			if (searchOrder) {
				layEdtParent.setVisibility(View.VISIBLE);
				layOption.setVisibility(View.VISIBLE);
			} else {
				layEdtParent.setVisibility(View.VISIBLE);
				layOption.setVisibility(View.VISIBLE);
			}
			
			flgCancelled = 0;
			flgCompleted = 0;
			flgPending = 0;
			isSelectedValue = 0;

			txtcompleted.setBackgroundResource(R.drawable.round_border_type);
			txtcompleted.setTextColor(getResources().getColor(R.color.gray));
			txtcompleted.setPadding(paddingPixel, paddingPixel,
					paddingPixel, paddingPixel);

			txtPending.setBackgroundResource(R.drawable.round_border_type);
			txtPending.setTextColor(getResources().getColor(R.color.gray));
			txtPending.setPadding(paddingPixel, paddingPixel,
					paddingPixel, paddingPixel);

			txtCancelled.setBackgroundResource(R.drawable.round_border_type);
			txtCancelled.setTextColor(getResources().getColor(R.color.gray));
			txtCancelled.setPadding(paddingPixel, paddingPixel,
					paddingPixel, paddingPixel);

			txtPastOrder.setBackgroundColor(getResources().getColor(R.color.color_new));
			txtPastOrder.setTextColor(getResources().getColor(R.color.white));
			txtPendingOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
			txtPendingOrder.setTextColor(getResources().getColor(R.color.gray));
			
			txtTodaysOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
			txtTodaysOrder.setTextColor(getResources().getColor(R.color.gray));

			if (edt_Search.getText().toString().length() > 0) {
				edt_Search.setText("");
			}

			if (edt_Search.getText().toString().trim().length() == 0) {
				loadData(pastOrderList);
			} else {
				loadData(arraySearch);
			}

			if (PrefUtils.getUserType(prefs) == 2) {
				txtPastOrder.setBackgroundColor(getResources().getColor(R.color.color_new));
				txtPastOrder.setTextColor(getResources().getColor(R.color.white));
				txtPendingOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
				txtPendingOrder.setTextColor(getResources().getColor(R.color.gray));
				txtTodaysOrder.setBackground(getResources().getDrawable(R.drawable.border_black));
				txtTodaysOrder.setTextColor(getResources().getColor(R.color.gray));
				
				notifyAdapter();
			} else {
				requestForList(0, 0, "",false);
			}

			break;

		// The chip toggles on flgCompleted. Selecting it sets isSelectedValue 1, clears the other
		// chips and requests status 1 on the today or past tab. Deselecting it requests status 0.
		// On the pending tab only the chip styling changes. arrayPast is emptied and the search
		// cleared first, so the reply replaces the rows.
		case R.id.txtCompleted:


			arrayPast = new JSONArray();

			

			edt_Search.setText("");


			if (flgCompleted == 0) {
				
				flgClickedOtherTab = true;

				isSelectedValue = 1;

				flgCancelled = 0;
				flgPending = 0;
				preLast = 0;

				txtcompleted.setBackgroundResource(R.drawable.ordertype_backgroung_new);
				txtcompleted.setTextColor(Color.WHITE);
				txtcompleted.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				txtPending.setBackgroundResource(R.drawable.round_border_type);
				txtPending.setTextColor(getResources().getColor(R.color.gray));
				txtPending.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				txtCancelled
						.setBackgroundResource(R.drawable.round_border_type);
				txtCancelled
						.setTextColor(getResources().getColor(R.color.gray));
				txtCancelled.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				canShowLoader = true;

				if (OrderTypes == 1) {
					requestForList(0, 1, "",true);
				} else if (OrderTypes == 3) {
					requestForList(0, 1, "",false);
				} 

				flgCompleted = 1;

			} else if (flgCompleted == 1) {
	
				flgClickedOtherTab = false;

				isSelectedValue = 11;

				preLast = 0;

				txtcompleted.setBackgroundResource(R.drawable.round_border_type);
				txtcompleted.setTextColor(getResources().getColor(R.color.gray));
				txtcompleted.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				canShowLoader = true;

				if (OrderTypes == 1) {
					requestForList(0, 0, "",true);
				} else if (OrderTypes == 3) {
					requestForList(0, 0, "",false);
				} 

				flgCompleted = 0;
			}

			break;
		// Works like the completed chip, but selecting it always sends a status-2 previous-list
		// request, whatever the tab. Since the box was just cleared, the empty-search branch is
		// the one that runs.
		case R.id.txtPending:

			arrayPast = new JSONArray();

			
			edt_Search.setText("");

			if (flgPending == 0) {
				
				flgClickedOtherTab = true;

				isSelectedValue = 2;

				flgCompleted = 0;
				flgCancelled = 0;
				preLast = 0;

				txtPending.setBackgroundResource(R.drawable.ordertype_backgroung_new);
				txtPending.setTextColor(Color.WHITE);
				txtPending.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				txtcompleted.setBackgroundResource(R.drawable.round_border_type);
				txtcompleted.setTextColor(getResources().getColor(R.color.gray));
				txtcompleted.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				txtCancelled
						.setBackgroundResource(R.drawable.round_border_type);
				txtCancelled
						.setTextColor(getResources().getColor(R.color.gray));
				txtCancelled.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				canShowLoader = true;

				if (edt_Search.getText().toString().isEmpty()) {
					requestForList(0, 2, "",false);
				} else {
					requestForList(0, 2, edt_Search.getText().toString(),false);
				}

				flgPending = 1;

			} else if (flgPending == 1) {
				
				flgClickedOtherTab = false;

				isSelectedValue = 22;

				preLast = 0;

				txtPending.setBackgroundResource(R.drawable.round_border_type);
				txtPending.setTextColor(getResources().getColor(R.color.gray));
				txtPending.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				canShowLoader = true;

				if (OrderTypes == 1) {
					requestForList(0, 0, "",true);
				} else if (OrderTypes == 3) {
					requestForList(0, 0, "",false);
				} 

				flgPending = 0;
			}

			break;
		// Selecting this chip sets flgCancelled to 1, which turns every row click into an alert
		// until it is deselected or a tab is clicked.
		case R.id.txtCancelled:

			
			arrayPast = new JSONArray();

			edt_Search.setText("");

			if (flgCancelled == 0) {
			
				flgClickedOtherTab = true;

				isSelectedValue = 3;

				flgCompleted = 0;
				flgPending = 0;
				preLast = 0;

				txtCancelled.setBackgroundResource(R.drawable.ordertype_backgroung_new);
				txtCancelled.setTextColor(Color.WHITE);
				txtCancelled.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				txtcompleted.setBackgroundResource(R.drawable.round_border_type);
				txtcompleted.setTextColor(getResources().getColor(R.color.gray));
				txtcompleted.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				txtPending.setBackgroundResource(R.drawable.round_border_type);
				txtPending.setTextColor(getResources().getColor(R.color.gray));
				txtPending.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				canShowLoader = true;

				if (OrderTypes == 1) {
					requestForList(0, 3, "",true);
				} else if (OrderTypes == 3) {
					requestForList(0, 3, "",false);
				}
				flgCancelled = 1;

			} else if (flgCancelled == 1) {
				
				flgClickedOtherTab = false;

				preLast = 0;

				isSelectedValue = 33;

				txtCancelled.setBackgroundResource(R.drawable.round_border_type);
				txtCancelled.setTextColor(getResources().getColor(R.color.gray));
				txtCancelled.setPadding(paddingPixel, paddingPixel,
						paddingPixel, paddingPixel);

				canShowLoader = true;

				if (OrderTypes == 1) {
					requestForList(0, 0, "",true);
				} else if (OrderTypes == 3) {
					requestForList(0, 0, "",false);
				} 
				flgCancelled = 0;
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Fill-after keeps the arrow at the animation's end position instead of snapping back.
	 */
	private void expandArrow(ImageView imageView) {
		Animation slideUpIn = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_bottom);
		slideUpIn.setFillAfter(true);
		imageView.startAnimation(slideUpIn);
		
	}

	/**
	 * Shrinks the view from its measured height to 0 over ANIMATION_DURATION ms, then hides it.
	 * Example: with a height of 120 px, the halfway frame sets the height to 120 - 60 = 60.
	 */
	private void collapse(final LinearLayout ll_topView) {
		final int initialHeight = ll_topView.getMeasuredHeight();
		Log.v("expand", "targtetHeight: " + initialHeight);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// The last frame sets GONE rather than a height of 0; expand later resets the
				// height to 0 before growing.
				if (interpolatedTime == 1) {
					ll_topView.setVisibility(View.GONE);
				} else {
					ll_topView.getLayoutParams().height = initialHeight
							- (int) (initialHeight * interpolatedTime);
					ll_topView.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		a.setDuration(ANIMATION_DURATION);
		ll_topView.startAnimation(a);
	}

	/**
	 * Routes replies by request id: 201 and 202 are first saved raw to prefs and then parsed, and
	 * 205 is the logout reply. Each reply wraps a JSON string under "d" that holds status and
	 * result.
	 */
	@Override
	public void setBackApiResponse(String response, int id) {
		super.setBackApiResponse(response, id);
		if (id == 201) {
			try {
				PrefUtils.saveTodayListingDetails(prefs, response);
				if (edt_Search.getText().toString().trim().length() == 0) {

					parseResponse(response, "orderList");
				} else {
					parseResponse(response, "orderList");
				}
				Utils.hideKeyboardOnOutsideTouch(layEdtParent, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		else if (id == 202) {
			try {
				PrefUtils.savePastListingDetails(prefs, response);
				// Page loads and fresh loads parse the same field; the search text decides inside
				// parseResponse which cache field receives it.
				if (flgScrolled) {
					parseResponse(response, "orderListPreviousDay");
				} else {

					if (edt_Search.getText().toString().trim().length() == 0) {
						parseResponse(response, "orderListPreviousDay");
					} else {
						parseResponse(response, "orderListPreviousDay");
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == 205) {

			Log.v("TAG", response);

			try {

				// "d" holds JSON as a string, so it is parsed a second time.
				JSONObject job = new JSONObject(response);

				String dStr = job.getString("d");
				JSONObject job1 = new JSONObject(dStr);

				if (job1.getString("status").equalsIgnoreCase("success")) {

					final String msg = job1.getString("result");

					// On a successful logout the stored session is cleared. After 500 ms
					// LoginActivity opens with the server's message and this screen finishes. Any
					// other status does nothing.
					PrefUtils.clearUser(prefs);
					PrefUtils.clearUserDetail(prefs);
					PrefUtils.clearUserType(prefs);
					PrefUtils.clearLogin(prefs);
					PrefUtils.clearOrderStatus(prefs);
					PrefUtils.clearRestaruantId(prefs);
					PrefUtils.clearRestaruantLogo(prefs);


					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							Intent iLogout = new Intent(OrderListingActivity.this,
									LoginActivity.class);
							iLogout.putExtra("msg", msg);
							startActivity(iLogout);
							finish();
							overridePendingTransition(R.anim.slide_in_left,
									R.anim.slide_out_right);

						}
					}, 500);

				}

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

	}

	/**
	 * Unwraps "d", and on success takes the result object. The array named listFieldName goes to
	 * arraySearch when the search box has text, otherwise to pastOrderList or jTodayOrderList, and
	 * is passed to loadData. A non-success status shows result as an alert; parse errors are only
	 * printed.
	 */
	private void parseResponse(String response, String listFieldName) {

		try {
			firstTime = 1;

			JSONObject jObj = new JSONObject(response);
			String dStr = jObj.getString("d");
			JSONObject jObject = new JSONObject(dStr);

			if (jObject.getString("status").equalsIgnoreCase("success")) {

				jObject = jObject.getJSONObject("result");
				Log.e("Previous Order List", "" + jObject);

				if (listFieldName
						.equalsIgnoreCase("orderListPreviousDay")) {
					// When TotalCnt is absent, the earlier TotalCount stays in force for paging.
					if (jObject.has("TotalCnt"))
						TotalCount = jObject.getInt("TotalCnt");

					if (firstTime == 0) {

						pastOrderList = jObject
								.getJSONArray(listFieldName);
						loadData(pastOrderList);

					} else if (edt_Search.getText().toString()
							.trim().length() > 0) {
						arraySearch = jObject
								.getJSONArray(listFieldName);
						loadData(arraySearch);

					} else {
						pastOrderList = jObject
								.getJSONArray(listFieldName);
						loadData(pastOrderList);
					}

				} else {
					if (edt_Search.getText().toString().trim().length() > 0) {
						arraySearch = jObject
								.getJSONArray(listFieldName);
						loadData(arraySearch);
					} else {

						jTodayOrderList = jObject
								.getJSONArray(listFieldName);
						loadData(jTodayOrderList);
					}
				}

			} else {
				cm.showAlert(jObject.getString("result"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The popup's OK button only hides the loader dialog.
	 */
	@Override
	public void MessageBoxClick(View v) {
		switch (v.getId()) {
		case R.id.btnOkPopup:
			cm.hide();
			break;
		default:
			break;
		}
	}

		

	/**
	 * A back press opens the home screen and finishes this activity, rather than returning to an
	 * earlier screen.
	 */
	@Override
	public void onBackPressed() {
		Intent a = new Intent(Intent.ACTION_MAIN);
		a.addCategory(Intent.CATEGORY_HOME);
		a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(a);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// ZXing is asked first; a non-null result means the reply came from a scan, and it is only
		// shown as a toast.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	    if (scanResult != null) {
	        if(scanResult.getContents()==null) {
	             Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
	        } else {
	            Toast.makeText(this, "Scanned: " + scanResult.getContents(), Toast.LENGTH_LONG).show();

	        }
	    } else {
	        super.onActivityResult(requestCode, resultCode, intent);
			Log.d("System out","reqCode:"+requestCode+", resCode:"+resultCode);

			if (resultCode==1){  // result from order detail activity
				// Reloads the tab named by orderTypeFromDetails, with paging reset, and clears the
				// field so a later result does not reload again.
				if (orderTypeFromDetails == 1){
					orderTypeFromDetails = 0;
					OrderTypes = 1;
					flgScrolled = false;
					preLast = 0;
					requestForList(0, 5, "", true);
				}else if (orderTypeFromDetails == 2){
					orderTypeFromDetails = 0;
					OrderTypes = 2;
					flgScrolled = false;
					preLast = 0;
					requestForList(0, 2, "", true);
				}else if (orderTypeFromDetails == 3){
					orderTypeFromDetails = 0;
					OrderTypes = 3;
					flgScrolled = false;
					preLast = 0;
					requestForList(0, 0, "", false);
				}
			}
	    }

	}

	/**
	 * Stops the periodic reload and the new-order receiver while the screen is not visible; an
	 * exception from unregistering is only printed.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (timer != null) {
				timer.cancel();
			}
			unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// the minute reload cancelled in onStop starts again
		if (timer != null) {
			notifyAdapter();
		}
	}

	/**
	 * Cancels the timer again in case the screen is destroyed without stopping; Timer.cancel may
	 * be called more than once.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (timer != null) {
				timer.cancel();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hides any open popup, inflates the logout confirmation layout with its message and buttons,
	 * and shows it through the loader dialog.
	 */
	public void showAlertDialogForLogout() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		cm.hide();
		
		View vw_alert = ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.logout_layout, null);
		vw_alert.setLayoutParams(layoutParams);

		TextView txt_Msg = (TextView) vw_alert
				.findViewById(R.id.txtMessage);
		txt_Msg.setGravity(Gravity.CENTER_HORIZONTAL);
		txt_Msg.setTypeface(tf_Helvetica_Medium);
		txt_Msg.setLayoutParams(layoutParams);
		txt_Msg.setText("Are you sure you want to logout?");

		Button btnNo = vw_alert.findViewById(R.id.btnNo);
		btnNo.setTypeface(tf_Helvetica_Bold);
		btnNo.setText(getString(R.string.cancel));

		Button btnYes = vw_alert.findViewById(R.id.btnYes);
		btnYes.setTypeface(tf_Helvetica_Bold);
		btnYes.setText(getString(R.string.LOGOUT));
	
		cm.showAlert(vw_alert);
	}
	
	/**
	 * Hides the popup; only the Yes button goes on to call the logout API.
	 */
	public void logout(View v){
		globalfunction.ButtonClickEffect(v);
		
		cm.hide();
		
		switch (v.getId()) {
		case R.id.btnYes:
			
			callLogoutAPI();
			break;

		default:
			cm.hide();
			break;
		}
	}
	
	/**
	 * Sends the device token and user id as request 205 with the loader shown, but only when
	 * online; offline, it shows an alert and sends nothing.
	 */
	private void callLogoutAPI(){
		try {
			if(globalfunction.isOnline()){
				JSONObject jLogout = new JSONObject();
				jLogout.put("deviceToken", PrefUtils.getGCMRegisterId(prefs));
				jLogout.put("userId", PrefUtils.getUser(prefs));
				
				HttpHelper hh = new HttpHelper(activity, 205, "", null, true,true);
				hh.execute(new String[]{"POST","https://orders.example/RestaurantAPI.asmx/logoutSmartApp",jLogout.toString()});
			}else{
				cm.showAlert("Internet connection not available");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private boolean flgClickedOtherTab = true;
	/**
	 * Waits 50 ms, then measures the view at its parent's exact width with unbounded height to get
	 * the target height. It starts from height 0 and grows over ANIMATION_DURATION ms; example: a
	 * target of 120 px gives 30 px at a quarter of the way.
	 */
	public void expand(final LinearLayout ll_topView) {
		
		int delay=50;
	      Handler handler = new Handler();

	      handler.postDelayed(new Runnable() {
	           public void run() {
	              
	      ll_topView.measure(View.MeasureSpec.makeMeasureSpec(((View) ll_topView.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
	    		  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			final int targtetHeight = ll_topView.getMeasuredHeight();
			Log.v("expand", "targtetHeight: " + targtetHeight);

			ll_topView.getLayoutParams().height = 0;
			ll_topView.setVisibility(View.VISIBLE);
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					// The last frame switches to WRAP_CONTENT instead of a fixed height, so later
					// content changes can resize the panel.
					ll_topView.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT
							: (int) (targtetHeight * interpolatedTime);
					ll_topView.requestLayout();
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

			
			a.setDuration(ANIMATION_DURATION);
			ll_topView.startAnimation(a);
	           }
	      }, delay);

		

	}
}
