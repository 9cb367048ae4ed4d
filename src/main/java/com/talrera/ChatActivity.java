/*
 * Runs a one-to-one chat screen with the partner whose JSON arrives in the "objChat" extra,
 * keeping a local database copy in step with a server. At start, init loads the newest page of
 * stored messages, or asks the server when none are stored. Every server request is built by
 * callChatAPI. Text requests and polls are answered in setBackApiResponse, which stores rows not
 * yet in the database, appends them to arrayChatList and rebinds the list through bindChatList.
 * Images go camera or gallery, then crop, then a multipart upload: a placeholder row shows at
 * once, and onRequestComplete swaps in the server's row. While the screen is visible, a 5-second
 * timer and the ACTION_CHAT_HOME broadcast poll with the shared chatSessionId and lastMsgDate
 * cursor, and pull-to-refresh prepends older stored pages.
 */
package com.talrera;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.talrera.adpter.ChatAdapter;
import com.talrera.api.MultipartRequest;
import com.talrera.api.RequestCode;
import com.talrera.api.RequestListener;
import com.talrera.pinchtozoom.GestureImageView;
import com.talrera.utils.AndroidDatabaseManager;
import com.talrera.utils.AnimationUtil;
import com.talrera.utils.Databasehelper;
import com.talrera.utils.DownloadFileAsync;
import com.talrera.utils.ExceptionHandler;
import com.talrera.utils.HttpHelper;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.Utils;
import com.talrera.utils.constants;
import com.talrera.utils.customLoaderDialog;
import com.talrera.utils.globalfunction;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconsPopup;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own callbacks, the activity receives HttpHelper results through the overridden
 * setBackApiResponse of commonActivity, told apart by the number 301.
 */
public class ChatActivity extends commonActivity implements RequestListener, ActivityCompat.OnRequestPermissionsResultCallback, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code shared by every camera or storage request made through requestPermission.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    commonActivity actvity;
    /**
     * Static, so every instance shares it; each init reassigns it to the "restapp" preferences
     * read through PrefUtils.
     */
    static SharedPreferences prefs;
    public EmojiconsPopup popup;
    /**
     * Result code for the system gallery picker; onActivityResult forwards a picked image to the
     * crop screen.
     */
    public static final int REQUEST_CODE_LOAD_IMAGE = 123;
    /**
     * Result code for the full-screen capture screen, whose photo is also forwarded to the crop
     * screen.
     */
    public static final int REQUEST_CODE_CAPTURE_IMAGE = 124;
    /**
     * Request code used only by requestStoragePermission before a media download.
     */
    private static final int REQ_PERMISSION_STORAGE = 100;
    private static final int REQ_PERMISSION_STORAGE_GALLERY = 101;
    /**
     * Result code of the crop step, the last step before an image is sent.
     */
    public static final int CROPPED_IMAGE_REQUEST = 127;
    customLoaderDialog cm;
    Typeface tf_Helvetica_Bold, tf_Helvetica_Medium;
    TextView txtHeader, txtChatActiveMsg;
    ImageView imgSend, imgLocations, imgAttach, imgToggleKeyboardEmoji;
    ListView listChat;
    Databasehelper objDatabase;
    Timer timerChat;
    SwipeRefreshLayout swipeRefreshLayout;
    PopupWindow popupWindow;
    DisplayMetrics metrics;
    EmojiconEditText edtMessage;
    /**
     * Position in arrayChatList of the row last touched by a download tap or an upload match.
     */
    int updateIndex = 0;
    /**
     * 1 shows the send bar; any other value hides it and shows isChatActiveMessage instead. Both
     * are refreshed from each successful 301 response.
     */
    int isChatActive = 1;
    String isChatActiveMessage = "";
    /**
     * Sync cursor sent with every request. It is taken from the newest stored row at start and
     * replaced by each successful server answer; "0" and "" mean nothing is known yet.
     */
    String chatSessionId = "0", lastMsgDate = "";
    int isPaging = 0;
    /**
     * True when the pending 301 request is the blocking one from init; its response then hides the
     * loader and scrolls to the end.
     */
    boolean chatApicalledAtStart = false;
    /**
     * Messages in display order, oldest first. Each entry is a JSON row with fields such as
     * chatContentId, createDate, localLink and isUploading. The poll timer only polls while this
     * list is non-empty.
     */
    JSONArray arrayChatList = new JSONArray();
    /**
     * PAGE_SIZE rows are read per database page, both at start and on each swipe refresh;
     * totalCount is the stored history size passed to the adapter.
     */
    int totalCount = 0, PAGE_SIZE = 20;
    /**
     * The row whose download was last started, assigned just before DownloadFileAsync runs.
     */
    JSONObject objDownload = new JSONObject();
    AnimationUtil animUtil;
    /**
     * Read from the "objChat" extra; when true, back opens ChatUserList instead of returning
     * normally.
     */
    boolean fromNotification = false;
    ChatAdapter adapterChat;
    /**
     * Shared by the attach sheet and the full-screen viewer, so it always holds whichever dialog
     * was opened last.
     */
    Dialog dialog;
    /**
     * Parsed "objChat" extra holding customerId, name and optionally locationId and
     * fromNotification; it stays null if the extra is missing or is not JSON.
     */
    JSONObject objUser;
    /**
     * Which picker began the crop chain; onActivityResult switches on it once cropping ends, and
     * it survives recreation via the saved state.
     */
    private Image_Request request;
    /**
     * Where the capture screen is told to write its photo; the capture result reads the path from
     * here, not from the returned intent.
     */
    Uri fileUri;

    /**
     * Registered from onResume to onStop; each ACTION_CHAT_HOME broadcast triggers an immediate
     * poll with the current cursor and no text.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            Log.v("TAG ACTION", "Action: " + action);
            if (action.equals(constants.ACTION_CHAT_HOME)) {
                callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, "", "", false);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs ExceptionHandler as the default handler for uncaught exceptions on every thread
        // of the process, not only this screen.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(ChatActivity.this));
        setContentView(R.layout.activity_chat);
        // Made again while the camera, gallery or crop screen was open: their results still land.
        if (savedInstanceState != null) {
            request = (Image_Request) savedInstanceState.getSerializable("request");
            fileUri = savedInstanceState.getParcelable("fileUri");
        }
        // init must run first, because it looks up edtMessage and imgToggleKeyboardEmoji, which
        // initEmojicon receives.
        init();
        initEmojicon(popup, edtMessage, imgToggleKeyboardEmoji);
    }

    private void init() {
        actvity = this;
        txtHeader = findViewById(R.id.txtHeader);

        Intent intent = getIntent();

        if (intent != null) {
            try {
                // The extra is JSON text describing the chat partner.
                String objData = intent.getStringExtra("objChat");
                objUser = new JSONObject(objData);
                txtHeader.setText(objUser.getString("name"));
                // The raw text is checked for the key before getBoolean runs, so a missing key
                // leaves fromNotification false instead of throwing.
                if (objData.contains("fromNotification")) {
                    Log.v("NOTIFICATION", "INSIDE NOTIFICATION");
                    fromNotification = objUser.getBoolean("fromNotification");
                } else {
                    Log.v("NOTIFICATION", "OUTSIDE NOTIFICATION");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        prefs = getSharedPreferences("restapp", MODE_PRIVATE);
        cm = new customLoaderDialog(this);
        tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(ChatActivity.this);
        tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(ChatActivity.this);
        objDatabase = new Databasehelper(this);
        metrics = new DisplayMetrics();

        animUtil = new AnimationUtil(this);

        ImageView imgBack = findViewById(R.id.imgBack);
        imgBack.setVisibility(View.VISIBLE);
        txtChatActiveMsg = findViewById(R.id.txtChatActiveMsg);

        // laySendChat is declared further down; it is the input bar that checkifChatIsActive hides
        // for inactive chats.
        laySendChat = findViewById(R.id.laySendChat);
        listChat = findViewById(R.id.listChat);
        imgSend = findViewById(R.id.imgSend);
        imgAttach = findViewById(R.id.imgAttach);
        edtMessage = findViewById(R.id.edtMessage);
        imgToggleKeyboardEmoji = findViewById(R.id.imgToggleKeyboardEmoji);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // A pull-down gesture calls onRefresh, which loads an older page from the database.
        swipeRefreshLayout.setOnRefreshListener(this);

        txtHeader.setTypeface(tf_Helvetica_Bold);

        setTextChangeEvent();

        try {

            // On a fresh instance the list has just been constructed empty, so this branch runs;
            // the else branch only covers an already filled list.
            if (arrayChatList.length() == 0) {
                // Counts this customer's stored history, then reads the first PAGE_SIZE rows with
                // anchor 0; onRefresh later pages backwards using a row's Id as the anchor.
                totalCount = objDatabase.getTotalCountOfChatHistory(prefs, objUser.getInt("customerId"));
                arrayChatList = objDatabase.getChatMessages(0, PAGE_SIZE, prefs, objUser.getString("customerId"));
                if (arrayChatList != null && arrayChatList.length() > 0) {
                    chatApicalledAtStart = false;
                    // The last row is the newest one, and its session id and lastAddedDate become
                    // the cursor that later requests send.
                    JSONObject objData = arrayChatList.getJSONObject(arrayChatList.length() - 1);
                    chatSessionId = objData.getString("chatSessionId");
                    lastMsgDate = objData.getString("lastAddedDate");
                    // true scrolls the list to the newest message.
                    bindChatList(true);
                } else {
                    // With no stored history, the server is asked right away; the last argument
                    // shows the loader, and the flag makes the response hide it and scroll down.
                    chatApicalledAtStart = true;
                    callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, edtMessage.getText().toString(), "", true);
                }
            } else {
                chatApicalledAtStart = true;
                callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, edtMessage.getText().toString(), "", true);
            }

            imgBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatActivity.this.onBackPressed();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Asks only for what is missing. For example, with camera granted and storage denied, only
        // WRITE_EXTERNAL_STORAGE is requested. The returns only end init early.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int hasWriteExternalStorage = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (rc != PackageManager.PERMISSION_GRANTED && hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            requestPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return;
        } else if (rc != PackageManager.PERMISSION_GRANTED) {
            requestPermission(new String[]{Manifest.permission.CAMERA});
            return;
        } else if (hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return;
        }
    }

    /**
     * Click handler for the whole screen, dispatched by view id. It covers the input bar, the
     * attach sheet buttons and the media views in chat rows, whose tag carries that row's JSON.
     */
    public void clickEvent(View view) {
        switch (view.getId()) {
            case R.id.imgSend:
                // Whitespace-only input is refused with a centred toast and nothing is sent.
                if (edtMessage.getText().toString().trim().length() == 0) {
                    Toast toast = Toast.makeText(ChatActivity.this, getResources().getString(R.string.txtEnterMessage), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Cleared so the response is treated as a normal update, rebinding without the
                    // start-call scroll.
                    chatApicalledAtStart = false;
                    callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, edtMessage.getText().toString(), "", false);
                    // Cleared only after callChatAPI, which reads and encodes the text
                    // synchronously; clearing first would send an empty message.
                    edtMessage.setText("");
                }
                break;
            case R.id.imgAttach:
                Utils.hideKeyboard(edtMessage, ChatActivity.this);

                showAttachFileDialog();
                break;
            case R.id.imgLocations:
                Intent intent = new Intent(ChatActivity.this, AndroidDatabaseManager.class);
                startActivity(intent);
                break;
            case R.id.btnCamera:
                try {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Set before launching so the crop result knows its source, even if the
                    // activity is recreated meanwhile.
                    request = Image_Request.CAMERA;
                    int hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                    int hasWriteExternalStorage = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (hasPermission == PackageManager.PERMISSION_GRANTED && hasWriteExternalStorage == PackageManager.PERMISSION_GRANTED) {
                        Intent captureIntent = new Intent(this, FullScreenCaptureActivity.class);
                        // The target file is picked before launch and its path is passed as
                        // EXTRA_OUTPUT; REQUEST_CODE_CAPTURE_IMAGE handling reads it back from
                        // fileUri.
                        fileUri = Utils.getOutputMediaFileUri("SrAdmin", 3);
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri.getPath());
                        startActivityForResult(captureIntent, REQUEST_CODE_CAPTURE_IMAGE);
                    } else if (hasPermission != PackageManager.PERMISSION_GRANTED && hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
                        requestPermission(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        return;
                    } else if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                        requestPermission(new String[]{Manifest.permission.CAMERA});
                        return;
                    } else if (hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
                        requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.btnGallery:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog.hide();
                }
                request = Image_Request.IMAGE;
                // Opens the system picker over external images; the result arrives under
                // REQUEST_CODE_LOAD_IMAGE.
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media
                        .EXTERNAL_CONTENT_URI), REQUEST_CODE_LOAD_IMAGE);
                break;
            case R.id.btnClose:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;
            case R.id.iv_imgDwnPlaySender:
            case R.id.iv_imgDwnPlayReceiver:
                try {
                    if (view.getTag() != null) {
                        // The tag is the row's JSON plus its list position. This local shadows the
                        // objDownload field until it is copied there below.
                        JSONObject objDownload = new JSONObject(view.getTag().toString());
                        updateIndex = objDownload.getInt("position");

                        File _file = new File(objDownload.getString("localLink"));
                        // An already downloaded file opens directly. Otherwise it downloads only
                        // when online and storage access is granted; if access is missing,
                        // checkStoragePermission asks for it and this tap does nothing more.
                        if (_file.exists()) {
                            openFullScreenImageDialog(objDownload.getString("localLink"));
                        } else {
                            if (globalfunction.isOnline()) {
                                if (checkStoragePermission()) {
                                    // The row shows its spinner while the file downloads.
                                    objDatabase.updateUploading(objDownload.getInt("chatContentId"), "1", prefs);
                                    // Replaces the flag with the string "1", then overwrites the
                                    // row at its list position so the adapter shows the
                                    // downloading state.
                                    objDownload.remove("isUploading");
                                    objDownload.put("isUploading", "1");
                                    arrayChatList.put(updateIndex, objDownload);
                                    notifyChatList();
                                    this.objDownload = objDownload;
                                    // The thread-pool executor lets several downloads run at once
                                    // instead of queueing on AsyncTask's serial executor.
                                    new DownloadFileAsync(this, objDownload, updateIndex).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            } else {
                                cm.showAlert("Internet connection is not available.");
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.imgMediaSender:
            case R.id.imgMediaReceiver:
                try {
                    //Check whether the image is available on the device
                    if (view.getTag() != null) {
                        JSONObject objLocalLink = new JSONObject(view.getTag().toString());
                        String localLink = objLocalLink.getString("localLink");
                        // Rows still uploading ("isUploading" not "0") or without a local path
                        // ignore taps; getString also turns a numeric 0 into "0".
                        if (objLocalLink.getString("isUploading").equalsIgnoreCase("0") && localLink != null && localLink.length() > 0) {
                            File _file = new File(localLink);
                            if (_file.exists()) {
                                openFullScreenImageDialog(localLink);
                            } else {
                                Toast.makeText(ChatActivity.this, getString(R.string.strMediaNotAvailable), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Every combined camera and storage request goes out under RC_HANDLE_CAMERA_PERM.
     */
    private void requestPermission(final String[] permissions) {

        ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
    }

    /**
     * Reuses the adapter when it already has rows, handing it the current list and count;
     * otherwise it builds a new adapter. Unlike bindChatList, it does not recompute the date
     * header flags.
     */
    private void notifyChatList() {
        if (arrayChatList != null) {
            if (adapterChat != null && adapterChat.getCount() > 0) {
                adapterChat.setList(arrayChatList, this.totalCount);
            } else {
                adapterChat = new ChatAdapter(ChatActivity.this, arrayChatList, this.totalCount);
                listChat.setAdapter(adapterChat);
            }
        }
    }

    /**
     * Shows the image at localLink in a full-screen zoomable dialog. Picasso decodes the file into
     * an anonymous Target, and a failed load leaves the zoom view empty.
     */
    private void openFullScreenImageDialog(String localLink) {
        try {
            dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.full_screen_image, null);

            final TextView txtClose = view.findViewById(R.id.txtClose);
            final GestureImageView imgZoom = view.findViewById(R.id.imgZoom);

            txtClose.setTypeface(Utils.HELVETICA_CONDENSED_BOLD(ChatActivity.this));
            File _file = new File(localLink);
            Picasso.with(this).load(_file).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                    imgZoom.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            });

            // Close dismisses whatever dialog field is current, which is this viewer while it
            // stays open.
            txtClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setContentView(view);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            try {
                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the translucent full-screen attach sheet anchored at the bottom. Its camera, gallery
     * and close buttons are handled by id in clickEvent.
     */
    private void showAttachFileDialog() {
        try {
            dialog = new Dialog(this, android.R.style.Theme_Translucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.attach_file_dialog, null);

            Typeface tf_normal = Utils.HELVETICA_CONDENSED(this);
            Typeface tf_selected = Utils.HELVETICA_CONDENSED_BOLD(this);

            final Button btnSelect = view.findViewById(R.id.btnSelect);
            final Button btnGallery = view.findViewById(R.id.btnGallery);
            final Button btnCamera = view.findViewById(R.id.btnCamera);
            final Button btnClose = view.findViewById(R.id.btnClose);

            btnSelect.setTypeface(tf_selected);
            btnGallery.setTypeface(tf_selected);
            btnCamera.setTypeface(tf_selected);
            btnClose.setTypeface(tf_selected);

            dialog.setContentView(view);
            try {
                if (dialog != null) {
                    dialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only CAMERA and IMAGE are assigned in this class. Being an enum, it can be saved as a
     * Serializable in the instance state.
     */
    enum Image_Request {
        CAMERA, IMAGE, BACKGROUND, AUDIO, DOWNLOADING
    }

    /**
     * Marks the first row of each createDate as a header and the rest as non-headers, then shows
     * the list or the empty placeholder. For dates [A, A, B, A], the distinct dates are [A, B], so
     * rows 0 and 2 become headers and rows 1 and 3 do not. "First" means first in array order, and
     * the work grows with dates times rows.
     */
    private void bindChatList(boolean isNavigateToEnd) {
        try {
            ArrayList<String> arrDates = getDistinctArray(arrayChatList);
            if (arrDates != null && arrDates.size() > 0) {
                for (int d = 0; d < arrDates.size(); d++) {
                    String dActiveDate = arrDates.get(d);
                    int iLength = arrayChatList.length();
                    int iActiveDateCount = 0;

                    for (int a = 0; a < iLength; a++) {
                        JSONObject objChat = arrayChatList.getJSONObject(a);
                        if (objChat.getString("createDate").equalsIgnoreCase(dActiveDate)) {
                            if (iActiveDateCount == 0) {
                                objChat.put("isHeader", true);
                            } else {
                                objChat.put("isHeader", false);
                            }
                            // Writes the flagged row back at its own index.
                            arrayChatList.put(a, objChat);
                            iActiveDateCount++;
                        }
                    }
                }
            }

            TextView txtNoRecord = findViewById(R.id.txtNoRecord);
            txtNoRecord.setTypeface(tf_Helvetica_Medium);
            if (arrayChatList != null && arrayChatList.length() > 0) {
                txtNoRecord.setVisibility(View.GONE);
                listChat.setVisibility(View.VISIBLE);
                // An adapter with rows is refreshed in place; an empty or absent one is replaced,
                // so the first real page always gets a new adapter.
                if (adapterChat != null && adapterChat.getCount() > 0) {
                    adapterChat.setList(arrayChatList, this.totalCount);
                    adapterChat.notifyDataSetChanged();
                } else {
                    adapterChat = new ChatAdapter(ChatActivity.this, arrayChatList, this.totalCount);
                    listChat.setAdapter(adapterChat);
                }
                // Jumps to the last row only when asked: on the first stored page, on the
                // start-call response and after adding an image placeholder.
                if (isNavigateToEnd) {
                    listChat.setSelection(arrayChatList.length() - 1);
                    adapterChat.notifyDataSetChanged();
                }
            } else {
                // With no rows, the adapter is detached and the "no record" text is shown instead.
                listChat.setAdapter(null);
                listChat.setVisibility(View.GONE);
                txtNoRecord.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Has two paths. An IMAGE with a non-empty path is sent as a multipart upload whose answer
     * reaches onRequestComplete, and a placeholder row is stored and shown at once. Every other
     * call posts JSON through HttpHelper under number 301, answered in setBackApiResponse. The
     * text path adds nothing locally, so rows appear only from the response's chatList. Empty
     * content makes the call a plain poll.
     */
    private void callChatAPI(constants.CHAT_MSG_TYPE enumMsgType, String _chatSessionId, String _lastMsgDate, String strEncodeChatMsg, String strUploadedImagePath, boolean _isApiCallFromOnCreate) {
        try {
            if (_isApiCallFromOnCreate) {
                // The blocking loader is shown only for the start call.
                cm.show();
            }
            // The text is Base64-encoded before sending, and the placeholder stores that encoded
            // form too.
            String strMessage = Utils.encodeStringToBase64(strEncodeChatMsg);
            // Short zone name that follows daylight saving, such as "PDT" rather than "PST" while
            // daylight time is in effect.
            String tz_Long_name = TimeZone.getDefault().getDisplayName(TimeZone.getDefault().inDaylightTime(new Date()), TimeZone.SHORT);
            if (enumMsgType == constants.CHAT_MSG_TYPE.IMAGE) {
                if (strUploadedImagePath != null && strUploadedImagePath.length() > 0) {
                    List<NameValuePair> pairs = new ArrayList<NameValuePair>();
                    pairs.add(new BasicNameValuePair("sender", String.valueOf(PrefUtils.getUser(prefs))));
                    pairs.add(new BasicNameValuePair("receiver", objUser.getString("customerId")));
                    Log.d("lastAddedDate :- Sent", _lastMsgDate);
                    pairs.add(new BasicNameValuePair("lastAddedDate", _lastMsgDate));
                    pairs.add(new BasicNameValuePair("chatSessionId", String.valueOf(_chatSessionId)));
                    pairs.add(new BasicNameValuePair("content", strMessage));
                    pairs.add(new BasicNameValuePair("timeZone", tz_Long_name));
                    pairs.add(new BasicNameValuePair("localLink", strUploadedImagePath));
                    // The type goes out as the enum ordinal, so reordering CHAT_MSG_TYPE changes
                    // the values sent.
                    pairs.add(new BasicNameValuePair("chatType", "" + enumMsgType.ordinal()));
                    pairs.add(new BasicNameValuePair("chatContentId", "0"));
                    pairs.add(new BasicNameValuePair("restaurantId", "" + PrefUtils.getRestaruantId(prefs)));
                    pairs.add(new BasicNameValuePair("sendby", "2"));
                    pairs.add(new BasicNameValuePair("locationId", "1"));
                    pairs.add(new BasicNameValuePair("flag", "1"));


                    // RequestCode.UPLOAD_IMAGE routes the answer to the UPLOAD_IMAGE case of
                    // onRequestComplete.
                    MultipartRequest multipartRequest = new MultipartRequest(this, pairs, RequestCode.UPLOAD_IMAGE, this, false, true);
                    multipartRequest.execute(MultipartRequest.REQUEST_POSTIMAGE, "userChat.ashx", strUploadedImagePath);

                    // The placeholder mirrors a server row so the adapter and database treat it
                    // like any other row. Its chatContentId stays 0 and isUploading 1 until the
                    // server's row replaces it.
                    JSONObject objLocalLink = new JSONObject();

                    objLocalLink.put("chatContentId", 0);
                    objLocalLink.put("chatType", enumMsgType.ordinal());
                    objLocalLink.put("sender", PrefUtils.getUser(prefs));
                    objLocalLink.put("receiver", objUser.getString("customerId"));
                    // The sender name comes from the stored user details only when the login flag
                    // reads "true".
                    if (PrefUtils.getLogin(prefs).equalsIgnoreCase("true")) {
                        JSONObject objUserDetails = new JSONObject(PrefUtils.getUserDetail(prefs));
                        objLocalLink.put("senderName", objUserDetails.getString("firstname"));
                    } else {
                        objLocalLink.put("senderName", "");
                    }
                    objLocalLink.put("receiverName", "");
                    objLocalLink.put("content", strMessage);
                    objLocalLink.put("file", "");
                    objLocalLink.put("localLink", strUploadedImagePath);
                    objLocalLink.put("isUploading", 1);
                    objLocalLink.put("isExists", 0);

                    // Date and time are stamped in UTC. A send at 01:30 local time in a zone two
                    // hours ahead of UTC gets createTime "23:30:00" and the previous day's
                    // createDate, which also decides its date header.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

                    SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    sdfTime.setTimeZone(TimeZone.getTimeZone("UTC"));

                    Calendar cal = Calendar.getInstance();
                    String strDate = sdf.format(cal.getTime());
                    String strTime = sdfTime.format(cal.getTime());
                    objLocalLink.put("createDate", strDate);
                    objLocalLink.put("createTime", strTime);

                    objDatabase.addMessagetoDatabase(objLocalLink, _chatSessionId, lastMsgDate, prefs);
                    // Appended last, then rebound with a scroll to the end so the placeholder is
                    // visible.
                    addMsgToChatList(objLocalLink);
                    bindChatList(true);

                }
            } else {
                JSONObject objChat = new JSONObject();
                objChat.put("sender", "" + PrefUtils.getUser(prefs));
                objChat.put("receiver", objUser.getString("customerId"));
                // A JSON null read with getString comes back as the text "null", so that value,
                // null and "" are all sent as an empty cursor.
                if (_lastMsgDate == null || _lastMsgDate.length() == 0 || _lastMsgDate.equals("null")) {
                    _lastMsgDate = "";
                }
                objChat.put("lastAddedDate", _lastMsgDate);
                Log.d("lastAddedDate :- Sent", _lastMsgDate);
                objChat.put("chatSessionId", _chatSessionId);
                objChat.put("content", strMessage);
                objChat.put("localLink", "");
                objChat.put("timeZone", tz_Long_name);
                objChat.put("chatType", enumMsgType.ordinal());

                objChat.put("sendby", 2);
                objChat.put("restaurantId", "" + PrefUtils.getRestaruantId(prefs));
                // The partner's locationId is used when present, otherwise "1".
                if (objUser.has("locationId")) {
                    objChat.put("locationId", objUser.getString("locationId"));
                } else {
                    objChat.put("locationId", "1");
                }

                // 301 is the number setBackApiResponse checks to recognise this answer.
                HttpHelper httpHelper = new HttpHelper(this, 301, "", null, true, false);
                httpHelper.execute(new String[]{"POST", "http://api.example/RestaurantAPI.asmx/userChatMessage", objChat.toString()});
                Log.d("Request", objChat.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }




    /**
     * Returns the distinct createDate values in first-seen order, or an empty list for a null or
     * empty array; on a JSON error it returns what it collected so far.
     */
    private ArrayList<String> getDistinctArray(JSONArray array) {
        ArrayList<String> dDates = new ArrayList<String>();
        try {
            if (array != null && array.length() > 0) {
                String strDate = "";
                for (int i = 0; i < array.length(); i++) {
                    JSONObject objChat = array.getJSONObject(i);
                    strDate = objChat.getString("createDate");
                    if (!dDates.contains(strDate))
                        dDates.add(strDate);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dDates;
    }

    /**
     * Swaps the send and attach buttons with 200 ms fades, only when the field changes between
     * empty and non-empty. Each branch checks visibility first, so typing further characters
     * starts no new animation.
     */
    private void setTextChangeEvent() {
        try {
            edtMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Posting to the field defers the swap until the current edit has been fully
                    // applied.
                    edtMessage.post(new Runnable() {
                        @Override
                        public void run() {
                            if (s.toString().length() > 0) {
                                if (imgSend.getVisibility() != View.VISIBLE) {
                                    imgSend.setVisibility(View.VISIBLE);
                                    imgSend.startAnimation(animUtil.alphaAnimation(0.0f, 1.0f, 200));
                                    imgAttach.startAnimation(animUtil.alphaAnimation(1.0f, 0.0f, 200));

                                    // The 200 ms delay matches the fade, so the outgoing button is
                                    // hidden only after it has faded out.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgSend.clearAnimation();
                                            imgAttach.clearAnimation();
                                            imgAttach.setVisibility(View.GONE);
                                        }
                                    }, 200);
                                }
                            } else {
                                if (imgAttach.getVisibility() != View.VISIBLE) {
                                    Log.v("Chat", "edtChat.getText().toString().length(): " + edtMessage.getText().toString().length());
                                    imgAttach.setVisibility(View.VISIBLE);
                                    imgAttach.startAnimation(animUtil.alphaAnimation(0.0f, 1.0f, 200));
                                    imgSend.startAnimation(animUtil.alphaAnimation(1.0f, 0.0f, 200));

                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgSend.clearAnimation();
                                            imgAttach.clearAnimation();
                                            imgSend.setVisibility(View.GONE);
                                        }
                                    }, 200);

                                }
                            }
                        }
                    });
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when storage access is already granted; otherwise it starts a request and
     * returns false, so the caller skips this attempt.
     */
    private boolean checkStoragePermission() {
        int hasWriteExternalStorage = ActivityCompat.checkSelfPermission(ChatActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStorage != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermission();
            return false;
        } else {
            return true;
        }
    }

    private void requestStoragePermission() {
        final String[] PERMISSIONS_STORAGE = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        ActivityCompat.requestPermissions(ChatActivity.this, PERMISSIONS_STORAGE, REQ_PERMISSION_STORAGE);
    }

    @Override
    public void onRequestComplete(RequestCode requestCode, Object value) {
        JSONObject objResult = null;
        switch (requestCode) {
            case UPLOAD_IMAGE:
                try {
                    JSONObject jsonResponse = new JSONObject(value.toString());
                    String strType = jsonResponse.getString("status");
                    if (strType.equalsIgnoreCase("success")) {
                        objResult = jsonResponse.getJSONObject("result");
                        chatSessionId = objResult.getString("chatSessionId");
                        Object objChatSession = objResult.get("chatList");
                        if (objChatSession instanceof JSONArray) {
                            JSONArray arrayImages = objResult.getJSONArray("chatList");
                            if (arrayImages != null && arrayImages.length() > 0 && arrayChatList != null && arrayChatList.length() > 0) {
                                for (int i = 0; i < arrayChatList.length(); i++) {
                                    // Rows with an empty localLink, such as text messages, can
                                    // never match.
                                    if (arrayChatList.getJSONObject(i).getString("localLink").length() > 0) {
                                        if (arrayChatList.getJSONObject(i).getString("localLink").equalsIgnoreCase(arrayImages.getJSONObject(arrayImages.length() - 1).getString("localLink"))) {
                                            Log.d("TAG", "onRequestComplete: " + arrayImages.getJSONObject(arrayImages.length() - 1).getInt("chatContentId"));
                                            updateImageInDatabase(arrayImages.getJSONObject(arrayImages.length() - 1), true, i);
                                            updateIndex = i;
                                            break;
                                        }
                                    }
                                }

                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Copies each entry's string form into a list, drops the entry at position, and rebuilds
     * arrayChatList from the rest; a position outside the list throws IndexOutOfBoundsException.
     */
    private void removeJSONObject(int position) throws JSONException {

        List<String> list = new ArrayList<>();
        int len = arrayChatList.length();
        if (arrayChatList != null) {
            for (int i = 0; i < len; i++) {
                list.add(arrayChatList.get(i).toString());
            }
            list.remove(position);

            arrayChatList = new JSONArray(list);
        }
    }

    /**
     * Marks the row as uploaded, writes it to the database (isImagePathChange is passed through),
     * refreshes totalCount, replaces the row at position and rebinds without scrolling.
     */
    public void updateImageInDatabase(JSONObject objResult, boolean isImagePathChange, int position) {
        try {
            objResult.remove("isUploading");
            objResult.put("isUploading", "0");
            objDatabase.updateChatMessage(objResult, prefs, isImagePathChange);
            totalCount = objDatabase.getTotalCountOfChatHistory(prefs, objUser.getInt("customerId"));
            arrayChatList.put(position, objResult);
            if (arrayChatList != null && arrayChatList.length() > 0) {
                chatApicalledAtStart = false;
                bindChatList(false);
            } else {
                chatApicalledAtStart = true;
                callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, edtMessage.getText().toString(), "", false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestError(String message, int status, RequestCode requestCode) {
        Log.d("Error", message + " " + status + " " + requestCode);
    }

    /**
     * Appends without any duplicate check; setBackApiResponse filters rows against the database
     * before calling this.
     */
    public void addMsgToChatList(JSONObject obj) {
        try {
            if (arrayChatList == null) {
                arrayChatList = new JSONArray();
            }
            arrayChatList.put(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    LinearLayout laySendChat;

    @Override
    public void setBackApiResponse(String _result, int apiNumber) {
        super.setBackApiResponse(_result, apiNumber);
        if (apiNumber == 301) {
            try {
                JSONObject jsonResponse;
                // The loader is hidden before parsing, so a malformed answer cannot leave it on
                // screen.
                if (chatApicalledAtStart) {
                    cm.hide();
                }
                jsonResponse = new JSONObject(_result);
                _result = jsonResponse.getString("d");
                jsonResponse = new JSONObject(_result);
                String strType = jsonResponse.getString("status");

                if (strType.equalsIgnoreCase("success")) {
                    JSONObject objChatSession = jsonResponse.getJSONObject("result");
                    isChatActiveMessage = objChatSession.getString("isChatActiveMessage");
                    isChatActive = objChatSession.getInt("isChatActive");
                    // The cursor advances even when chatList is empty or not an array.
                    lastMsgDate = objChatSession.getString("lastAddedDate");
                    chatSessionId = objChatSession.getString("chatSessionId");
                    isPaging = objChatSession.getInt("isPaging");

                    Object objChatData = objChatSession.get("chatList");
                    if (objChatData instanceof JSONArray) {
                        JSONArray arrChat = objChatSession.getJSONArray("chatList");
                        if (arrChat != null && arrChat.length() > 0) {
                            for (int i = 0; i < arrChat.length(); i++) {
                                // Duplicates are checked against the database, not the in-memory
                                // list. If a poll returns ids 41 and 42 and 41 is already stored,
                                // only 42 is added.
                                if (objDatabase.chkDuplicateMessage(arrChat.getJSONObject(i).getInt("chatContentId")) == false) {
                                    Log.d("TAG", "setBackApiResponse: " + arrChat.getJSONObject(i).getInt("chatContentId"));
                                    objDatabase.addMessagetoDatabase(arrChat.getJSONObject(i), chatSessionId, lastMsgDate, prefs);
                                    addMsgToChatList(arrChat.getJSONObject(i));
                                } else {
                                    Log.d("TAG", "id matched: " + arrChat.getJSONObject(i).getInt("chatContentId"));
                                }
                            }
                            if (chatApicalledAtStart) {
                                chatApicalledAtStart = false;
                                bindChatList(true);
                            } else {
                                // Later answers rebind without moving the scroll position.
                                bindChatList(false);
                            }
                        }
                    }
                }
                checkifChatIsActive();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Linear scan of the in-memory list for a chatContentId; returns false when nothing matches or
     * a row cannot be read.
     */
    private boolean isIdExists(int id) {
        try {
            for (int i = 0; i < arrayChatList.length(); i++) {
                if (arrayChatList.getJSONObject(i).getInt("chatContentId") == id) {
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows the input bar for an active chat; otherwise shows the server's message in its place.
     */
    private void checkifChatIsActive() {
        if (isChatActive == 1) {
            laySendChat.setVisibility(View.VISIBLE);
            txtChatActiveMsg.setVisibility(View.GONE);
        } else {
            laySendChat.setVisibility(View.GONE);
            txtChatActiveMsg.setText(isChatActiveMessage);
            txtChatActiveMsg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void MessageBoxClick(View v) {
        globalfunction.ButtonClickEffect(v);
        cm.hide();
        if (v.getId() == R.id.btnCancel) {
            cm.hide();
        } else if (v.getId() == R.id.btnUpdate) {
            cm.hide();
        } else if (v.getId() == R.id.btnOkPopup) {
            cm.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentToReceiveFilter = new IntentFilter();
        intentToReceiveFilter.addAction(constants.ACTION_CHAT_HOME);
        try {
            registerReceiver(mReceiver, intentToReceiveFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        startTimerForChatAPI();
    }

    /**
     * Cancels any running timer first so only one exists. It then polls every 5000 ms with no
     * initial delay, but only once arrayChatList has rows, so an empty history waits for the start
     * call to fill it.
     */
    public void startTimerForChatAPI() {
        try {
            stopTimerForChatAPI();
            timerChat = new Timer();
            timerChat.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    // The chat list and session belong to the UI thread: the poll runs there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (arrayChatList != null && arrayChatList.length() > 0) {
                                    callChatAPI(constants.CHAT_MSG_TYPE.TEXT, chatSessionId, lastMsgDate, "", "", false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }, 0, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safe to call repeatedly; a null timer is skipped.
     */
    public void stopTimerForChatAPI() {
        try {
            if (timerChat != null) {
                timerChat.cancel();
                timerChat = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (mReceiver != null) {
                // Unregistering a receiver that is not registered throws, and the catch absorbs
                // that.
                unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopTimerForChatAPI();
    }

    /**
     * Absolute path of the last cropped image handed to callChatAPI.
     */
    String uploadedImagePath = "";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("request", request);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // Resolves the picked content URI to a file path through the MediaStore DATA column; a
            // null cursor ends the chain.
            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                String mPath = Utils.copyFile(picturePath, constants.CHAT_MSG_TYPE.IMAGE, this);
                Uri pathUri = Uri.fromFile(new File(mPath));
                Intent intent = new Intent(ChatActivity.this, CropImageActivity.class);
                intent.putExtra(CropImageActivity.IMAGE_PATH, pathUri.getPath());
                intent.putExtra(CropImageActivity.SHAPE, 3);
                intent.putExtra(CropImageActivity.DIRECTORY_PATH, constants.CHAT_SENT_IMAGE_DIRECTORY);
                startActivityForResult(intent, CROPPED_IMAGE_REQUEST);
            }
        } else if (requestCode == REQUEST_CODE_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // The capture screen reports cancellation with an "isCancel" extra, and the photo path
            // comes from fileUri.
            if (bundle != null && !(bundle.getBoolean("isCancel"))) {

                String picturePath = fileUri.getPath();
                if (!TextUtils.isEmpty(picturePath)) {

                    String mPath = Utils.copyFile(picturePath, constants.CHAT_MSG_TYPE.IMAGE, this);
                    String compressImagePath = Utils.compressImage(mPath, this);
                    Uri pathUri = Uri.fromFile(new File(compressImagePath));
                    Intent intent = new Intent(ChatActivity.this, CropImageActivity.class);
                    intent.putExtra(CropImageActivity.IMAGE_PATH, pathUri.getPath());
                    intent.putExtra(CropImageActivity.SHAPE, 3);
                    intent.putExtra(CropImageActivity.DIRECTORY_PATH, constants.CHAT_SENT_IMAGE_DIRECTORY);
                    startActivityForResult(intent, CROPPED_IMAGE_REQUEST);
                }
            }
        } else if (requestCode == CROPPED_IMAGE_REQUEST && resultCode == RESULT_OK && data != null) {
            // The crop screen returns the path of the cropped file under IMAGE_PATH.
            uploadedImagePath = new File(data.getStringExtra(CropImageActivity.IMAGE_PATH)).getAbsolutePath();

            // Both sources end in the same send; any other value sends nothing.
            switch (request) {
                case IMAGE:
                    callChatAPI(constants.CHAT_MSG_TYPE.IMAGE, chatSessionId, lastMsgDate, "", uploadedImagePath, false);
                    break;

                case CAMERA:

                    callChatAPI(constants.CHAT_MSG_TYPE.IMAGE, chatSessionId, lastMsgDate, "", uploadedImagePath, false);
                    break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        if (fromNotification) {
            Intent i = new Intent(ChatActivity.this, ChatUserList.class);
            i.putExtra("fromNotification", fromNotification);
            startActivity(i);
            ChatActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            super.onBackPressed();
            ChatActivity.this.finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

    }

    @Override
    public void onRefresh() {
        try {
            if (arrayChatList != null && arrayChatList.length() > 0) {
                JSONObject objChat = arrayChatList.getJSONObject(0);
                JSONArray arrayList = objDatabase.getChatMessages(objChat.getInt("Id"), PAGE_SIZE, prefs, objUser.getString("customerId"));
                if (arrayList != null && arrayList.length() > 0) {
                    int previousCount = arrayChatList.length();
                    if (arrayChatList != null && arrayChatList.length() > 0) {
                        for (int i = 0; i < arrayChatList.length(); i++) {
                            // The current rows are added to the new page in place, which keeps the
                            // older rows first.
                            arrayList.put(arrayChatList.getJSONObject(i));
                        }
                    }
                    arrayChatList = arrayList;
                    int currentCount = arrayChatList.length();
                    int indexNavigation = currentCount - previousCount;
                    bindChatList(false);
                    listChat.setSelection(indexNavigation);
                }
            }
            swipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
