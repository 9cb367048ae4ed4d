/*
 * Provides the base Activity that the app's screens extend. On create it records itself in static
 * fields and loads two Helvetica typefaces. Each lifecycle step writes a letter to the
 * "activity_flag" preferences: R on resume, P on pause, S on stop and D on destroy. A single
 * static broadcast receiver is registered in onStart and unregistered in onStop, and it turns push
 * messages into alerts. Subclasses override setBackApiResponse to receive network replies and
 * MessageBoxClick to react when an alert closes. The remaining methods are helpers: email checks,
 * keyboard hiding, a WebView client tied to the loader dialog, and emoji popup wiring for a chat
 * layout.
 */
package com.talrera;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrera.utils.PrefUtils;
import com.talrera.utils.Utils;
import com.talrera.utils.WakeLocker;
import com.talrera.utils.customLoaderDialog;
import com.talrera.utils.globalfunction;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.List;

public class commonActivity extends Activity {

    /**
     * Set true on pause and false when a screen is created, so onResume shows the "msg" extra when
     * the screen opens, not when it comes back from the background.
     */
    public static boolean isformbackground = false;

    WebView webView1;
    boolean isLogin = false;
    String facebookUrl = "";
    int animationTime = 800;
    int animationTimeNav = 200;
    int animationAlphaTime = 500;
    Typeface tf_Helvetica_Medium, tf_Helvetica_Bold;
    String strRequestCommon = "";
    /**
     * Static references to the most recently created screen. context is reassigned in onStart, and
     * onResume reads preferences through it.
     */
    public static commonActivity activity = null;

    public static Context context;
    TextView txtMenu, txtFav, txtOffer, txtLike, txtGallery, txtMyAccount, txtOrder, txtAbout, txtTweeter, txtRTable, txtROffer, txtTest, txtLoc;

    /**
     * Filled with the current display metrics on each onResume.
     */
    DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Created with this activity as its context. The class uses it for the loading indicator (show
     * and hide) and for alerts (showAlert), and MessageBoxClick hides it.
     */
    customLoaderDialog cm = new customLoaderDialog(this);
    TextView txtTitle = null;
    Point p;
    private EmojiconsPopup popup;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;
        context = this;
        // Any screen's onCreate clears the static flag, so the next resume of that screen shows
        // its "msg" extra.
        isformbackground = false;


        tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(this);
        tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v("commonActivity", "onStop");
        Log.v("commonActivity", "isFinishing: " + isFinishing());
        SharedPreferences mPrefForActivity = getSharedPreferences("activity_flag", MODE_PRIVATE);
        PrefUtils.SaveActivityFlag(mPrefForActivity, "S");
        // This must stay paired with the registration in onStart. Unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(mHandleMessageReceiver);
    }


    /**
     * Click handler for the alert's button. It hides the dialog, and subclasses call super first
     * and then add their own reaction.
     */
    public void MessageBoxClick(View v) {
        globalfunction.ButtonClickEffect(v);
        cm.hide();
    }

    // The header of a screen with a title and a back arrow
    void showHeader(String title) {
        // Needs txtHeader and imgBack ids in the current content view, so it must be called after
        // setContentView.
        TextView txtHeader = findViewById(R.id.txtHeader);
        txtHeader.setText(title);
        txtHeader.setTypeface(tf_Helvetica_Bold);

        ImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy() {
        SharedPreferences mPrefForActivity = getSharedPreferences("activity_flag", MODE_PRIVATE);
        // The "D" flag is written before super.onDestroy, while the activity can still reach its
        // preferences.
        PrefUtils.SaveActivityFlag(mPrefForActivity, "D");
        Log.v("onDestroy", "Flag: " + PrefUtils.getActivityFlag(mPrefForActivity));
        super.onDestroy();

        Log.v("commonActivity", "onDestroy");


    }


    /**
     * Empty default callbacks for network replies. Subclasses override the two-argument form and
     * switch on the request id.
     */
    public void setBackApiResponse(String response) {


    }

    public void setBackApiResponse(String response, int id) {


    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("commonActivity", "onPause");

        // Marks that a screen left the front, so a later onResume does not show the "msg" extra
        // again.
        isformbackground = true;
        SharedPreferences mPrefForActivity = getSharedPreferences("activity_flag", MODE_PRIVATE);
        PrefUtils.SaveActivityFlag(mPrefForActivity, "P");
    }

    @Override
    protected void onStart() {
        super.onStart();
        context = this;

        Log.d("System out", "onstart: for push reg");
        IntentFilter displayMessageFilter = new IntentFilter("com.sradminapp.DISPLAY_MESSAGE");
        // On API 33 and above, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from
        // inside this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mHandleMessageReceiver, displayMessageFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 the flag is not honoured: only senders holding this app's signature
            // permission are delivered.
            registerReceiver(mHandleMessageReceiver, displayMessageFilter, getPackageName() + ".permission.DISPLAY_MESSAGE", null);
        }
    }

    /**
     * One static instance is shared by every screen. Each screen registers it in onStart, so it
     * only runs while some screen is visible. "objChat" is optional and defaults to an empty
     * string, while "message" and "notificationType" are read from the intent's extras.
     */
    public static final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context mContext, Intent intent) {

            String objChat = "";
            if (intent.hasExtra("objChat")) {
                objChat = intent.getStringExtra("objChat");
            }
            String newMessage = intent.getExtras().getString("message");
            int notificationType = intent.getExtras().getInt("notificationType");
            // The wake lock is held only for the length of onReceive and is released after the
            // alert is built.
            WakeLocker.acquire(mContext);

            boolean isOrderListingTop = false;
            try {

                // Reaches the base context through ContextWrapper and reads the top task's top
                // activity. Any failure along the way, such as a cast or an empty list, is printed
                // and leaves isOrderListingTop false.
                ActivityManager manager = (ActivityManager) ((ContextWrapper) mContext).getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
                Log.v("topActivity", "CURRENT Activity ::" + taskInfo.get(0).topActivity.getClassName());
                String activityName = taskInfo.get(0).topActivity.getClassName();


                // The comparison uses the full class name. The result tells the alert whether the
                // order list is already in front.
                isOrderListingTop = activityName.equalsIgnoreCase(OrderListingActivity.class.getName());


            } catch (Exception e) {
                e.printStackTrace();

            }

            customLoaderDialog popup = new customLoaderDialog(mContext);


            // For a registered receiver, mContext is the screen that registered it, so no alert is
            // shown while ChatActivity is the registering screen.
            if (!(mContext instanceof ChatActivity)) {
                if (isformbackground == true) {
                    popup.showAlertNotification(newMessage, isOrderListingTop, intent, notificationType,
                            objChat);
                } else {
                    popup.showAlertNotification(newMessage, isOrderListingTop, intent, notificationType,
                            objChat);
                }
            }
            WakeLocker.release();
        }
    };


    /**
     * Shows the loader while a page loads and hides it when the page finishes or fails.
     */
    public class myWebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            cm.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            cm.hide();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            cm.hide();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the link was handled, so it does not navigate to
            // the clicked URL.
            return true;
        }
    }

    /**
     * Runs on every return to the front. An "isExit" preference makes each screen finish as it
     * resumes, then the display metrics are refreshed and "R" is recorded.
     */
    @Override
    protected void onResume() {
        super.onResume();


        SharedPreferences prefs = context.getSharedPreferences("restapp", MODE_PRIVATE);
        if (prefs.getBoolean("isExit", false)) {
            finish();
        }
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Log.v("commonActivity", "onResume");


        SharedPreferences mPrefForActivity = getSharedPreferences("activity_flag", MODE_PRIVATE);
        PrefUtils.SaveActivityFlag(mPrefForActivity, "R");
        // Example: a screen opened with msg="Saved" shows the message on its first resume. After
        // onPause sets the flag, later resumes skip it until some screen's onCreate clears the
        // flag again.
        if (isformbackground == false) {
            if (getIntent().getExtras() != null) {
                String message = getIntent().getStringExtra("msg");

                if (message != null) {
                    globalfunction.displayMessage(context, message, 0, null);
                }
            }
        }

    }


    /**
     * Returns false for null. Otherwise the whole text must match Android's
     * Patterns.EMAIL_ADDRESS, so an address with surrounding spaces fails.
     */
    public boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }


    /**
     * Uses the focused view's window token. With no focused view nothing happens, and any
     * exception is only printed.
     */
    public void hideKeyboard(Activity act) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            if (act.getCurrentFocus() != null && act.getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the view tree recursively and gives every non-EditText view a touch listener that
     * hides the keyboard. The listener returns false, so the touch still reaches the view's own
     * handling. setOnTouchListener replaces any listener set earlier.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(commonActivity.this);
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }


    private EmojiconEditText edtMessage;
    private ImageView imgToggleKeyboardEmoji;

    /**
     * The popup passed in is replaced by a new one bound to layChatMain, so the current layout
     * must contain that id. The text field and icon must be non-null, because listeners are set on
     * both.
     */
    public void initEmojicon(EmojiconsPopup emojiconsPopup, EmojiconEditText editText, ImageView imgView) {
        this.popup = emojiconsPopup;
        this.edtMessage = editText;
        this.imgToggleKeyboardEmoji = imgView;


        RelativeLayout rootView = findViewById(R.id.layChatMain);
        popup = new EmojiconsPopup(rootView, this);
        popup.setSizeForSoftKeyboard();

        //If the text keyboard closes, also dismiss the emoji popup
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {

            @Override
            public void onKeyboardOpen(int keyBoardHeight) {

            }

            @Override
            public void onKeyboardClose() {
                if (popup.isShowing())
                    popup.dismiss();
            }
        });

        //Touching edtMessage dismisses the emoji popup
        edtMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popup.dismiss();
                return false;
            }
        });

        //If the emoji popup is dismissed, change imgToggleKeyboardEmoji icon to smiley icon
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                changeEmojiKeyboardIcon(imgToggleKeyboardEmoji, R.mipmap.smiley);
            }
        });

        //On emoji clicked, add it to edtMessage
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emoji) {
                if (edtMessage == null || emoji == null) {
                    return;
                }

                // The selection ends may come in either order. Example: start 5 and end 2 replace
                // characters 2 to 5 with the emoji; start equal to end simply inserts it.
                int start = edtMessage.getSelectionStart();
                int end = edtMessage.getSelectionEnd();
                // Negative means no cursor in the field. The emoji is then appended at the end.
                if (start < 0) {
                    edtMessage.append(emoji.getEmoji());
                } else {
                    edtMessage.getText().replace(Math.min(start, end),
                            Math.max(start, end), emoji.getEmoji(), 0,
                            emoji.getEmoji().length());
                }
            }
        });

        //On backspace clicked, emulate the KEYCODE_DEL key event
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // Only the down event is sent, which is enough for the field to delete one character.
                KeyEvent event = new KeyEvent(
                        0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                        KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                edtMessage.dispatchKeyEvent(event);
            }
        });

        // To toggle between text keyboard and emoji keyboard keyboard(Popup)
        imgToggleKeyboardEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If popup is not showing => emoji keyboard is not visible, we need to show it
                if (!popup.isShowing()) {

                    //If keyboard is visible, simply show the emoji popup
                    if (popup.isKeyBoardOpen()) {
                        popup.showAtBottom();
                        changeEmojiKeyboardIcon(imgToggleKeyboardEmoji, R.mipmap.keyboard);
                    }

                    //else, open the text keyboard first and immediately after that show the emoji popup
                    else {
                        // Making the field focusable and focused first gives showSoftInput a
                        // target, so the keyboard can open under the popup.
                        edtMessage.setFocusableInTouchMode(true);
                        edtMessage.requestFocus();
                        popup.showAtBottomPending();
                        final InputMethodManager inputMethodManager = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(edtMessage, InputMethodManager.SHOW_IMPLICIT);
                        changeEmojiKeyboardIcon(imgToggleKeyboardEmoji, R.mipmap.keyboard);
                    }
                }

                //If popup is showing, simply dismiss it to show the underlying text keyboard
                else {
                    popup.dismiss();
                }
            }
        });
    }

    /**
     * The toggle and the dismiss listener share this helper: the icon shows the keyboard while the
     * popup is up and the smiley once it is dismissed.
     */
    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId) {
        iconToBeChanged.setImageResource(drawableResourceId);
    }

}
