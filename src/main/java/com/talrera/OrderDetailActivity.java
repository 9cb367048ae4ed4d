/*
 * Shows one order's details, lets a staff user move the order to a new status, and prints its
 * receipt on a paired Bluetooth receipt printer. onCreate reads the order JSON from the intent,
 * fills the header through loadPreviousStatusData and posts requestForDetail. The reply comes back
 * through setBackApiResponse with code 103; it saves the status list to preferences, fills the
 * address, items, offers and history, and reruns loadPreviousStatusData. Choices made in the two
 * pickers set orderStatusId, orderSubStatusId and deliveryDriverId, which requestForChangeStatus
 * posts under code 104. Printing reads jsonObj, jOrderItem, jOrderOffer and destinationAddress, so
 * a receipt lists items only after the detail reply has arrived.
 */
package com.talrera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.print.PrintHelper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.bixolon.printer.BixolonPrinter;
import com.bxl.config.editor.BXLConfigLoader;
import com.talrera.adpter.AdpOffers;
import com.talrera.adpter.AdpOrderStatus;
import com.talrera.adpter.adpCartItems;
import com.talrera.utils.BluetoothUtil;
import com.talrera.utils.ExceptionHandler;
import com.talrera.utils.HttpHelper;
import com.talrera.utils.PrefUtils;
import com.talrera.utils.Utils;
import com.talrera.utils.customLoaderDialog;
import com.talrera.utils.globalfunction;
import com.squareup.picasso.Picasso;

import hr.istratech.bixolon.driver.command.general.Alignment;
import hr.istratech.bixolon.driver.command.print.CharacterSize;
import hr.istratech.bixolon.driver.command.print.CodePage;
import hr.istratech.bixolon.driver.command.print.DeviceFont;
import hr.istratech.bixolon.driver.general.Printer;
import hr.istratech.bixolon.driver.general.TextPrinterBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import jpos.config.JposEntry;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetailActivity extends commonActivity {

    /**
     * This activity, kept in a field so anonymous listeners can pass it to HttpHelper, the
     * adapters and startActivity as the context.
     */
    commonActivity activity;
    /**
     * Logo decoded in onCreate and sent first on the SPP-R210 receipt. Being static, it is shared
     * by every instance of this activity, and each onCreate replaces it.
     */
    public static Bitmap bitmap = null;
    /**
     * Loader dialog that also shows the one-button alerts used here. The btnOkPopup case of
     * MessageBoxClick hides it.
     */
    customLoaderDialog cm;
    globalfunction objGlb = new globalfunction(OrderDetailActivity.this);
    SharedPreferences prefs;
    TextView txtName, txtPrice, txtContactNo, txtOrderNumber, txtDeliveryTime;
    TextView txtAddress, txtComment, txtPreStatus, txtDiscountLbl, txtNewOrder;
    TextView txtPaymentModes, txtOrderTypes, txtLocationName;
    ImageView imgStatusArrw, imgSubStatusArrw;
    Typeface tf_Helvetica_Medium, tf_Helvetica_Bold;
    LinearLayout layMainParent;
    /**
     * The destination as strings, filled by loadAddress. destLati and destLang go to the map
     * screen and the map page. destAddress holds only the first address line.
     */
    String destLati = "";
    String destLang = "";
    String destAddress = "";
    /**
     * Selects what the second picker lists. It is 2 for sub-statuses and 3 for delivery drivers,
     * and tapping the status row sets it to 1. Any value other than 2 makes the second picker and
     * popUpSelectionEvent treat the list as drivers.
     */
    int OrderSubStatusType = 1;
    /**
     * Operation code sent with a status change. It is copied from the chosen status's "operation"
     * field, or fixed to 1 when the user type is 3 or user type 1 has no status to choose.
     */
    int operationType = 0;
    /**
     * Status lists from preferences and from the chosen status, plus the order's offers from the
     * detail reply. jOrderStatus holds only the statuses whose userType list includes the current
     * user type.
     */
    JSONArray jOrderStatus, jOrderSubStatus, jDeliveryDriverList, jOrderOffer;
    JSONObject jObjDeliveryAddress;
    PopupWindow popupWindow;
    TextView txtOrderSubStatus, txtOrderStatus;
    LinearLayout llOrderStatus, llOrderSubStatus, ll_OrderStatusChild;
    /**
     * The zero-means-none selections that requestForChangeStatus sends, and the pre* ids read from
     * the order JSON. loadPreviousStatusData uses the pre* ids to preselect the pickers.
     */
    int orderStatusId = 0, deliveryDriverId = 0, orderSubStatusId = 0, preOrderStatusId = 0, preOrderSubStatusId = 0, preDeliverydriverId = 0;
    int orderId = 0;
    /**
     * Set to "redirect" by a successful status update, so that the next OK tap on the alert also
     * leaves the screen. That tap clears it again.
     */
    String alertFlag = "";
    /**
     * States what the chosen status still needs: -1 nothing more, 1 a sub-status, 2 a delivery
     * driver. requestForChangeStatus refuses to post while the needed id is still 0.
     */
    int hasSubStatus = -1;
    /**
     * Multi-line address built by loadAddress. It is shown on screen, passed to the map screen as
     * fullAddress and printed on delivery receipts.
     */
    String destinationAddress = "";
    /**
     * Read from the intent and handed back in backEvent through a static field of
     * OrderListingActivity.
     */
    int orderType = 0;
    String deliveryTime = "";
    /**
     * Ordered items from the detail reply. It stays null until that reply is parsed, so printing
     * or setCharges before then throws and is caught.
     */
    JSONArray jOrderItem;
    LinearLayout tblMenuItem, tbl_Offers;
    TextView txt_DeliveryChargeLbl, txt_TransactionChargeLbl, txt_DiscountLbl, txt_TotalAmountLbl;
    TextView txt_DeliveryCharge, txt_TransactionCharge, txt_Discount, txt_TotalAmount;
    LinearLayout lnr_DeliveryCharge, lnr_TransactionCharge, lnr_Discount, lnr_TotalAmount;
    private static final String NEXT_LINE = "\n";
    private static final int PRINT_WIDTH = 300;
    BluetoothAdapter bluetoothAdapter;
    private static final long PRINTING_SLEEP_TIME = 300;
    /**
     * setBondedDevices builds "name (address)" entries from these two markers, and checkDevice and
     * setAddress split the entries back apart at them.
     */
    private static final String DEVICE_ADDRESS_START = " (";

    private static final String DEVICE_ADDRESS_END = ")";

    /**
     * One printer API shared by every instance of this activity. onResume creates it with the
     * message handler. checkBluetoothPairedOrNotWithPrintingDevice creates one without a handler
     * only if the field is still null.
     */
    private static BixolonPrinter bixolonPrinterApi;
    /**
     * Printer configuration file opened in initNewPrinter and rewritten by setAddress.
     */
    private BXLConfigLoader bxlConfigLoader;
    private ArrayAdapter<CharSequence> arrayAdapter;
    private String logicalName;

    /**
     * The printer line width used for wrapping and for padding columns.
     */
    private final int LINE_CHARS = 42;

    int connectedPrinterCount = 1;

    /**
     * Addresses of the printers registered for printing. A print is scheduled only when the list
     * holds exactly one address after the found device is added.
     */
    private ArrayList<String> pairedPrinters = new ArrayList<>();

    /**
     * Set by the handler from connection-state messages and polled by PairWithPrinterTask, which
     * treats null like false.
     */
    private Boolean connectedPrinter = false;
    private boolean isConnected = false;

    String DeviceBixolonAddress = "";

    PairWithPrinterTask task = null;

    /**
     * Separator printed between receipt sections. It fits within LINE_CHARS, so printText sends it
     * in a single call.
     */
    String Line = "--------------------------------";

    /**
     * List that AddDataToList fills with fixed sample items.
     */
    List<OrderItemBean> OrderItemList = new ArrayList<OrderItemBean>();

    /**
     * True after a print attempt that found exactly one registered printer, false when a second
     * address made the list longer. checkPrinting acts on the false case.
     */
    boolean printRecent = false;

    /**
     * Order JSON taken from the intent. loadPreviousStatusData, setCharges and every receipt path
     * read their fields from it.
     */
    JSONObject jsonObj = null;

    /**
     * "name (address)" strings for every bonded Bluetooth device, rebuilt by setBondedDevices.
     */
    private final ArrayList<CharSequence> bondedDevices = new ArrayList<>();

    private int restID = 0;

    /**
     * Second Bluetooth channel, used by connect and by the PrintSPP310 methods that send built
     * command strings. It is separate from bixolonPrinterApi.
     */
    private BluetoothSPP bluetoothSPP;
    /**
     * Popup and toast helper, created in Init, that reports Bluetooth problems and data received
     * from the printer.
     */
    private UserFeedback userFeedback;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs ExceptionHandler as the process-wide default, so it also covers the print
        // threads started later that have no handler of their own.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.activity_detail_orders);

        // The cast requires printlogo to be a bitmap resource. Decoding it here lets printReceipt
        // send it from a background thread without touching resources.
        bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.printlogo)).getBitmap();

        activity = this;

        // The same preferences file that PrefUtils reads for the user type, restaurant id, logo
        // and saved status list. It must be set before Init, which reads the logo from it.
        prefs = getSharedPreferences("restapp", MODE_PRIVATE);

        restID = PrefUtils.getRestaruantId(prefs);

        cm = new customLoaderDialog(this);

        // Init must run before the intent is handled, because loadPreviousStatusData writes to the
        // views and typefaces that Init looks up.
        Init();

            try {
                // Without extras nothing is loaded or requested, orderId stays 0 and the screen
                // keeps its layout defaults.
                if (getIntent().getExtras() != null) {
                    orderType = getIntent().getIntExtra("orderType", 0);
                    jsonObj = new JSONObject(getIntent().getStringExtra("orderDetail"));
                    Log.e("Other Details", "" + jsonObj);
                    // First pass with the intent data and whatever status list preferences already
                    // hold. parseOrderHistoryResponse runs it again once the server's list is
                    // saved.
                    loadPreviousStatusData(jsonObj);
                    // The reply is handled asynchronously in setBackApiResponse with request code
                    // 103.
                    requestForDetail();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The order matters: the config file must be open before checkDevice can write an entry,
        // and bondedDevices must be filled before checkDevice scans it.
        initNewPrinter();
        setBondedDevices();
        checkDevice();

    }

    /**
     * Runs on each print tap. It finds the first bonded device whose name contains "SPP-" and
     * registers its address. When that leaves exactly one registered printer, it connects the
     * printer API and prints after a delay. Exceptions, such as a null adapter, are caught and
     * logged.
     */
    private void checkBluetoothPairedOrNotWithPrintingDevice() {
        try {
            // Only bonded devices are considered, so a printer must already be paired in system
            // settings.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            if (pairedDevices.size() > 0) {
                Iterator<BluetoothDevice> devices = pairedDevices.iterator();
                // Bonded devices that are not SPP printers (a headset, say) are passed over, and
                // the first printer prints. The name test picks nothing different: both branches
                // register the address and print. The name is passed through so that printReceipt
                // can choose the layout.
                while (devices.hasNext()) {
                    final BluetoothDevice device = devices.next();

                    final String DeviceName = device.getName();
                    if (DeviceName == null || !DeviceName.contains("SPP-")) {
                        continue;
                    }

                    if (DeviceName.equalsIgnoreCase("SPP-R210")) {
                        if (!pairedPrinters.contains(device.getAddress())) {
                            pairedPrinters.add(device.getAddress());
                        }
                        // With one registered address the print goes ahead. If an earlier tap in
                        // this screen registered printer A and this tap finds a different printer
                        // B, the size is 2, printRecent becomes false and nothing prints.
                        if (pairedPrinters.size() == 1) {

                            printRecent = true;

                            // A printer API made here has no handler, so it reports no connection
                            // messages. onResume normally creates the field first.
                            if (bixolonPrinterApi == null) {
                                bixolonPrinterApi = new BixolonPrinter(OrderDetailActivity.this, null, null);
                            }

                            // The print is not tied to the STATE_CONNECTED message; a main-thread
                            // Handler starts it a fixed 5000 ms after connect.
                            bixolonPrinterApi.connect(device.getAddress());

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // printReceipt sleeps and sends many commands, so it runs on
                                    // its own thread instead of the main thread.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            printReceipt(DeviceName);
                                        }
                                    }.start();
                                }
                            }, 5000);

                        } else {
                            printRecent = false;
                        }
                    } else {
                        if (!pairedPrinters.contains(device.getAddress())) {
                            pairedPrinters.add(device.getAddress());
                        }
                        if (pairedPrinters.size() == 1) {

                            printRecent = true;

                            if (bixolonPrinterApi == null) {
                                bixolonPrinterApi = new BixolonPrinter(OrderDetailActivity.this, null, null);
                            }

                            bixolonPrinterApi.connect(device.getAddress());

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            printReceipt(DeviceName);
                                        }
                                    }.start();
                                }
                            }, 5000);

                        } else {
                            printRecent = false;
                        }
                    }
                    // Stops after the first device that passed the name filter, so at most one
                    // printer is tried per tap.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Polling task. Every second while running, and only while no printer is connected, it asks
     * the main thread to act. Twenty searches for Bluetooth printers are followed by one
     * disconnect, and then the count starts again.
     */
    class PairWithPrinterTask extends AsyncTask<Void, Void, Void> {

        boolean running = true;
        int action = 0;

        public PairWithPrinterTask() {

        }

        public void stop() {
            this.running = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            while (running) {
                // A progress update is requested only while connectedPrinter is null or false, so
                // polling goes quiet once the handler reports STATE_CONNECTED.
                if (connectedPrinter == null || !connectedPrinter)
                    publishProgress();
                try {
                    // Sleep between polls; stop() takes effect after the current sleep ends.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // onProgressUpdate runs on the main thread. The action values 0 to 19 each start a
            // search and the next tick disconnects and resets, so a full cycle is 21 ticks, about
            // 21 seconds while unconnected.
            if (action < 20) {
                bixolonPrinterApi.findBluetoothPrinters();
                action += 1;
            } else {
                bixolonPrinterApi.disconnect();
                action = 0;
            }
        }
    }

    /**
     * Prepares the BluetoothSPP channel that the PrintSPP310 methods send on, then asks it to
     * auto-connect to a device whose name contains "SPP-". It returns early with an error popup
     * when Bluetooth is off or unavailable.
     */
    private void connect() {
        if (!bluetoothSPP.isBluetoothEnabled() || !bluetoothSPP.isBluetoothAvailable()) {
            userFeedback.error("Connect and enable bluetooth!");
            return;
        }

        // The service is set up and started only when it is not yet available, so repeated print
        // taps reuse it.
        if (!bluetoothSPP.isServiceAvailable()) {
            bluetoothSPP.setupService();
            bluetoothSPP.startService(false);
        }

        // Checked again because setup may still leave the service unavailable; in that case no
        // auto-connect is attempted.
        if (bluetoothSPP.isServiceAvailable()) {
            Log.v("sams", "+++ Connecting device +++");

            bluetoothSPP.setAutoConnectionListener(new BluetoothSPP.AutoConnectionListener() {
                public void onAutoConnectionStarted() {
                    Log.v("sams", "+++ Bluetooth device connected +++");
                }

                public void onNewConnection(String name, String address) {
                    Log.v("sams", "+++ New connection on '" + name + " :: " + address + "' +++");
                }
            });

            // Connects to devices whose names match "SPP-", the same text the Bixolon path filters
            // on.
            bluetoothSPP.autoConnect("SPP-");
            // Any data that the connected device sends back is shown in an "Alert" popup.
            bluetoothSPP.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
                public void onDataReceived(byte[] data, String message) {
                    userFeedback.alert(message);
                }
            });
        }
    }

    /**
     * Shows titled popups and toasts for a context that must be an Activity, because getActivity
     * casts it. Each method does nothing once that activity is finishing.
     */
    public static class UserFeedback {

        private final Context context;

        public UserFeedback(Context context) {
            this.context = context;
        }

        private Activity getActivity() {
            return (Activity) context;
        }

        public void alert(String msg) {
            if (!getActivity().isFinishing()) {
                showPopup(context, msg, "Alert");
            }
        }

        public void success(String msg) {
            if (!getActivity().isFinishing()) {
                showPopup(context, msg, "Success");
            }
        }

        public void error(String msg) {
            if (!getActivity().isFinishing()) {
                showPopup(context, msg, "Error");
            }
        }

        public void longToast(String msg) {
            if (!getActivity().isFinishing()) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        }

        public void shortToast(String msg) {
            if (!getActivity().isFinishing()) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The Ok listener is empty; AlertDialog dismisses itself after a button click, so the
         * button only closes the dialog.
         */
        public void showPopup(Context ctx, String desc, String title) {
            AlertDialog alertDialog = new AlertDialog.Builder(ctx).setTitle(title).setMessage(desc).create();
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        }

    }

    /**
     * Looks up the views, sets their typefaces and wires the click listeners. It reads prefs, so
     * prefs must be assigned first. It also creates bluetoothSPP and userFeedback, which connect
     * needs.
     */
    private void Init() {



        tf_Helvetica_Bold = Utils.HELVETICA_CONDENSED_BOLD(this);
        tf_Helvetica_Medium = Utils.HELVETICA_CONDENSED(this);

        txtContactNo = findViewById(R.id.txtContactNo);

        ((TextView) findViewById(R.id.txtHeader)).setText("ORDERS");
        ((TextView) findViewById(R.id.txtHeader)).setTypeface(tf_Helvetica_Bold);

        findViewById(R.id.imgLogo).setVisibility(View.VISIBLE);



        // The saved logo URL is read twice; when it is empty, the header keeps the layout's own
        // image.
        if (!PrefUtils.getRestaruantLogo(prefs).isEmpty()) {
            Picasso.with(context)
                    .load(PrefUtils.getRestaruantLogo(prefs))
                    .into((ImageView) findViewById(R.id.imgLogo));

        }

        findViewById(R.id.imgBack).setVisibility(View.VISIBLE);
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backEvent();
            }
        });

        imgStatusArrw = findViewById(R.id.imageView1);
        imgSubStatusArrw = findViewById(R.id.imageView);

        txtName = findViewById(R.id.NamesText);
        txtName.setTypeface(tf_Helvetica_Medium);

        txtOrderNumber = findViewById(R.id.orderNumber);
        txtOrderNumber.setTypeface(tf_Helvetica_Medium);

        txtPrice = findViewById(R.id.PriceText);
        txtPrice.setTypeface(tf_Helvetica_Medium);

        txtNewOrder = findViewById(R.id.txtNewOrder);
        txtDiscountLbl = findViewById(R.id.txt_DiscountLbl);

        layMainParent = findViewById(R.id.layMainParent);
        Utils.hideKeyboardOnOutsideTouch(layMainParent, this);

        txtPaymentModes = findViewById(R.id.txtPaymentModes);
        txtPaymentModes.setTypeface(tf_Helvetica_Medium);

        txtOrderTypes = findViewById(R.id.txtOrderTypes);
        txtOrderTypes.setTypeface(tf_Helvetica_Medium);

        txtLocationName = findViewById(R.id.txtLocationName);
        txtLocationName.setTypeface(tf_Helvetica_Medium);

        txtDeliveryTime = findViewById(R.id.txtDeliveryTime);
        txtDeliveryTime.setTypeface(tf_Helvetica_Medium);

        txtComment = findViewById(R.id.txtComment);
        txtComment.setTypeface(tf_Helvetica_Medium);

        txtPreStatus = findViewById(R.id.txtPreStatus);
        txtPreStatus.setTypeface(tf_Helvetica_Medium);

        txtAddress = findViewById(R.id.txtAddress);
        txtAddress.setTypeface(tf_Helvetica_Medium);

        txtOrderStatus = findViewById(R.id.txtOrderStatus);
        txtOrderSubStatus = findViewById(R.id.txtOrderSubStatus);
        txtOrderStatus.setTypeface(tf_Helvetica_Medium);
        txtOrderSubStatus.setTypeface(tf_Helvetica_Medium);

        Button btnPrint = findViewById(R.id.btnPrinttwo);
        btnPrint.setTypeface(tf_Helvetica_Bold);

        ImageView img_print = findViewById(R.id.imgPrint);

            // Only user type 1 has the print controls made visible; for other types they keep the
            // layout's visibility.
            if (PrefUtils.getUserType(prefs) == 1) {
                btnPrint.setVisibility(View.VISIBLE);
                img_print.setVisibility(View.VISIBLE);
            }

        llOrderStatus = findViewById(R.id.llOrderStatus);
        // Tapping the status row resets OrderSubStatusType to 1. The popup opens only when a
        // status list exists, so with an empty list the tap does nothing.
        llOrderStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderSubStatusType = 1;
                if (jOrderStatus != null && jOrderStatus.length() > 0)
                    PopupForOrderStatus(llOrderStatus, "OrderStatus", jOrderStatus, 1, imgStatusArrw);
            }
        });

        llOrderSubStatus = findViewById(R.id.llOrderSubStatus);
        // Lists sub-statuses only when OrderSubStatusType is 2; otherwise it lists drivers, and
        // jDeliveryDriverList may be null at that point.
        llOrderSubStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OrderSubStatusType == 2)
                    PopupForOrderStatus(llOrderSubStatus, "OrderSubStatus", jOrderSubStatus, 2, imgSubStatusArrw);
                else
                    PopupForOrderStatus(llOrderSubStatus, "OrderSubStatus", jDeliveryDriverList, 3, imgSubStatusArrw);

            }
        });

        Button btnDirection = findViewById(R.id.btnDirection);
        btnDirection.setTypeface(tf_Helvetica_Bold);
        // Opens the map screen with the first address line, the full address, the customer name
        // and both coordinates as strings.
        btnDirection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);
                Intent it = new Intent(activity, locationmapActivity.class);
                it.putExtra("address", destAddress);
                it.putExtra("fullAddress", destinationAddress);
                it.putExtra("name", txtName.getText().toString());
                it.putExtra("latitude", destLati);
                it.putExtra("longitude", destLang);
                startActivity(it);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        Button btnChangeStatus = findViewById(R.id.btnChangeStatus);
        btnChangeStatus.setTypeface(tf_Helvetica_Bold);
        // Validation and posting happen in requestForChangeStatus, which shows an alert instead of
        // posting when a required choice is missing.
        btnChangeStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);
                requestForChangeStatus();
            }
        });

        ((TextView) findViewById(R.id.txt_ItemHeader)).setTypeface(tf_Helvetica_Bold);
        ((TextView) findViewById(R.id.txt_PriceHeader)).setTypeface(tf_Helvetica_Bold);
        ((TextView) findViewById(R.id.txt_QtyHeader)).setTypeface(tf_Helvetica_Bold);
        ((TextView) findViewById(R.id.txt_TotalHeader)).setTypeface(tf_Helvetica_Bold);

        tblMenuItem = findViewById(R.id.tbl_menuItem);
        tbl_Offers = findViewById(R.id.tbl_Offers);

        lnr_DeliveryCharge = findViewById(R.id.linDeliveryCharge);
        lnr_TransactionCharge = findViewById(R.id.linTransactionCharge);
        lnr_Discount = findViewById(R.id.linDiscountCharge);
        lnr_TotalAmount = findViewById(R.id.linTotalAmount);

        txt_DeliveryChargeLbl = findViewById(R.id.txt_DelChargeLbl);
        txt_TransactionChargeLbl = findViewById(R.id.txt_TransChargeLbl);
        txt_DiscountLbl = findViewById(R.id.txt_DiscountLbl);
        txt_TotalAmountLbl = findViewById(R.id.txt_TotalAmountLbl);
        txt_DeliveryCharge = findViewById(R.id.txt_DelCharge);
        txt_TransactionCharge = findViewById(R.id.txt_TransCharge);
        txt_Discount = findViewById(R.id.txt_Discount);
        txt_TotalAmount = findViewById(R.id.txt_TotalAmount);

        txt_DeliveryChargeLbl.setTypeface(tf_Helvetica_Medium);
        txt_DeliveryCharge.setTypeface(tf_Helvetica_Medium);
        txt_TransactionChargeLbl.setTypeface(tf_Helvetica_Medium);
        txt_TransactionCharge.setTypeface(tf_Helvetica_Medium);
        txt_DiscountLbl.setTypeface(tf_Helvetica_Medium);
        txt_TotalAmountLbl.setTypeface(tf_Helvetica_Medium);
        // The second call is the one that stays, so the total label ends up bold like the total
        // amount.
        txt_TotalAmountLbl.setTypeface(tf_Helvetica_Bold);
        txt_TotalAmount.setTypeface(tf_Helvetica_Bold);

        // Created here rather than in onCreate, so connect, which uses both of these, must not run
        // before Init.
        bluetoothSPP = new BluetoothSPP(this);

        userFeedback = new UserFeedback(this);

    }

    /**
     * Fills the header views from the order JSON, then rebuilds jOrderStatus from the saved list
     * filtered to the current user type and preselects the order's previous status and sub-status
     * or driver. A missing key throws, stops the method at that point and is caught, so later
     * views keep what they had.
     */
    private void loadPreviousStatusData(JSONObject jsonObject) {

        try {
            preOrderStatusId = jsonObject.getInt("orderstatusId");
            preOrderSubStatusId = jsonObject.getInt("suborderstatusId");
            preDeliverydriverId = jsonObject.getInt("deliverydriverId");
            orderId = jsonObject.getInt("orderId");
            txtName.setText(jsonObject.getString("fullName"));
            txtOrderNumber.setText(jsonObject.getString("orderNo"));
            // Restaurant id 7 always hides the contact number; other ids show it only when it is
            // non-blank.
            if(restID == 7)
            {
                txtContactNo.setVisibility(View.GONE);
            }else {
                if (jsonObject.getString("contactNo").trim().length() > 0) {
                    txtContactNo.setTypeface(tf_Helvetica_Medium);
                    txtContactNo.setVisibility(View.VISIBLE);
                    txtContactNo.setText("Contact No: " + jsonObject.getString("contactNo"));
                } else {
                    txtContactNo.setVisibility(View.GONE);
                }
            }
            // The net total is cast to float before formatting, with the order's own currency
            // code.
            txtPrice.setText(globalfunction.formatCurrency((float) jsonObject.getDouble("netTotal"), jsonObject.getString("currencycode")));
            deliveryTime = jsonObject.getString("contactTime");

            // An empty contactTime hides the line; otherwise it is shown with a "Collection Time-
            // " prefix.
            if(jsonObject.has("contactTime") && jsonObject.getString("contactTime").length() > 0) {
                txtDeliveryTime.setText("Collection Time- " + deliveryTime);
            }else {
                txtDeliveryTime.setVisibility(View.GONE);
            }

            if (jsonObject.has("note") && jsonObject.getString("note").length() > 0) {
                txtComment.setText("Comment- " + jsonObject.getString("note"));
            } else {
                txtComment.setVisibility(View.GONE);
            }
            txtLocationName.setText(jsonObject.getString("locationName"));
            // "Pay by Card" (in any case) with a non-empty paymentStatus shows both, as "Pay by
            // Card (X)"; other modes show the mode alone, and an empty mode hides the view.
            if (jsonObject.getString("paymentMode").length() > 0) {
                txtPaymentModes.setVisibility(View.VISIBLE);
                if (jsonObject.getString("paymentMode").equalsIgnoreCase("Pay by Card") && !jsonObject.getString("paymentStatus").equals(""))
                    txtPaymentModes.setText(jsonObject.getString("paymentMode") + " (" + jsonObject.getString("paymentStatus") + ")");
                else
                    txtPaymentModes.setText(jsonObject.getString("paymentMode"));
            } else {
                txtPaymentModes.setVisibility(View.GONE);
            }
            if (jsonObject.getString("orderType").length() > 0)
                txtOrderTypes.setText(jsonObject.getString("orderType"));
            else
                txtOrderTypes.setVisibility(View.GONE);

            // The "new order" marker shows only when isNewOrder is exactly 1.
            if (jsonObject.getInt("isNewOrder") == 1) {
                txtNewOrder.setVisibility(View.VISIBLE);
            } else {
                txtNewOrder.setVisibility(View.GONE);
            }


            // Uses the list last saved to preferences. parseOrderHistoryResponse replaces it with
            // the server's list and then calls this method again.
            if (PrefUtils.getOrderStatus(prefs) != null && PrefUtils.getOrderStatus(prefs).trim().length() > 0) {

                // Rebuilt on every call, so the second pass does not duplicate statuses.
                jOrderStatus = new JSONArray();
                JSONArray status = new JSONArray(PrefUtils.getOrderStatus(prefs));
                for (int i = 0; i < status.length(); i++) {

                    JSONObject tmpStatus = status.getJSONObject(i);
                    JSONArray jUserType = tmpStatus.getJSONArray("userType");
                    // A status is added once for each matching userType entry, so a status that
                    // lists the current type twice appears twice in the picker.
                    for (int j = 0; j < jUserType.length(); j++) {
                        if (jUserType.getJSONObject(j).getInt("userType") == PrefUtils.getUserType(prefs)) {
                            jOrderStatus.put(tmpStatus);
                        }
                    }


                    // The preselection check runs over the full saved list, including statuses
                    // filtered out for this user type.
                    if (PrefUtils.getUserType(prefs) != 3) {
                        if (preOrderStatusId != 0) {

                            if (tmpStatus.getInt("orderStatusId") == preOrderStatusId) {
                                orderStatusId = preOrderStatusId;
                                popUpSelectionEvent("OrderStatus", tmpStatus);
                                // popUpSelectionEvent has just set OrderSubStatusType to 2 or 3
                                // from this same flag. The previous choice is then looked up among
                                // the sub-statuses or among the drivers to match.
                                if (!tmpStatus.getBoolean("showdeliverydriver")) {
                                    JSONArray subStatus = tmpStatus.getJSONArray("subStatus");
                                    for (int j = 0; j < subStatus.length(); j++) {
                                        JSONObject tmpSubStatus = subStatus.getJSONObject(j);
                                        if (tmpSubStatus.getInt("orderStatusId") == preOrderSubStatusId) {
                                            // Set again before the call because
                                            // popUpSelectionEvent records the choice as a
                                            // sub-status only when this value is 2.
                                            OrderSubStatusType = 2;
                                            popUpSelectionEvent("OrderSubStatus", tmpSubStatus);
                                            break;
                                        }
                                    }
                                } else {
                                    JSONArray deliveryDriverList = tmpStatus.getJSONArray("deliveryDriverList");
                                    for (int j = 0; j < deliveryDriverList.length(); j++) {
                                        JSONObject tmp2 = deliveryDriverList.getJSONObject(j);
                                        if (tmp2.getInt("userId") == preDeliverydriverId) {
                                            OrderSubStatusType = 3;
                                            popUpSelectionEvent("OrderSubStatus", tmp2);
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    } else {
                        // User type 3 skips preselection. Every status in the list sets operation
                        // 1 and status id 7, so the button posts those values without a picker
                        // choice.
                        operationType = 1;
                        orderStatusId = 7;
                    }
                }

                Log.d("TYPE",String.valueOf(PrefUtils.getUserType(prefs)));
                // For user type 1, both branches end with the status row shown, the second row
                // hidden and the button reading CHANGE STATUS. That also hides a sub-status row
                // the preselection above may have shown; popUpSelectionEvent shows it again after
                // the user picks a status.
                if (PrefUtils.getUserType(prefs) == 1)
                {
                    if (jOrderStatus != null && jOrderStatus.length() > 0) {

                        for (int i = 0; i < jOrderStatus.length(); i++) {
                            JSONObject tmpStatus = jOrderStatus.getJSONObject(i);
                            if (!tmpStatus.getBoolean("showdeliverydriver")) {
                                JSONArray subStatus = tmpStatus.getJSONArray("subStatus");
                                llOrderStatus.setVisibility(View.VISIBLE);
                                Button btnChangeStatus = findViewById(R.id.btnChangeStatus);
                                btnChangeStatus.setText("CHANGE STATUS");
                                if (subStatus != null && subStatus.length() > 0) {
                                    llOrderSubStatus.setVisibility(View.GONE);
                                    break;
                                } else {
                                    llOrderSubStatus.setVisibility(View.GONE);
                                    break;
                                }
                            } else {
                                JSONArray deliveryDriverList = tmpStatus.getJSONArray("deliveryDriverList");
                                llOrderStatus.setVisibility(View.VISIBLE);
                                Button btnChangeStatus = findViewById(R.id.btnChangeStatus);
                                btnChangeStatus.setText("CHANGE STATUS");
                                if (deliveryDriverList != null && deliveryDriverList.length() > 0) {
                                    llOrderSubStatus.setVisibility(View.GONE);
                                } else {
                                    llOrderSubStatus.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                    else {
                        // With no status allowed for user type 1, both pickers are hidden and the
                        // button posts status 7 with operation 1 directly, labelled ORDER
                        // DELIVERED.
                        operationType = 1;
                        orderStatusId = 7;
                        llOrderStatus.setVisibility(View.GONE);
                        llOrderSubStatus.setVisibility(View.GONE);
                        Button btnChangeStatus = findViewById(R.id.btnChangeStatus);
                        btnChangeStatus.setText("ORDER DELIVERED");
                    }
                }
                else {
                    // User types other than 1 keep the pickers as preselection left them.
                    Button btnChangeStatus = findViewById(R.id.btnChangeStatus);
                    btnChangeStatus.setText("CHANGE STATUS");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the order id as JSON. The reply reaches setBackApiResponse with request code 103, and
     * a failure to build the request is only logged.
     */
    private void requestForDetail() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("OrderId", orderId);
            Log.d("System out", "req:" + jsonObject.toString());

            new HttpHelper(activity, 103, "", null).execute(
                    "POST",
                    "https://restaurant-api.example/RestaurantAPI.asmx/getOrdersInfoForDeliveryApp",
                    jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the choices before posting: a status is always required, a sub-status when
     * hasSubStatus is 1 and a driver when it is 2. For example, a driver-type status with no
     * driver picked gives hasSubStatus 2 and deliveryDriverId 0, so "Please select delivery boy"
     * is shown and nothing is sent.
     */
    private void requestForChangeStatus() {
        try {
            if (orderStatusId == 0) {
                cm.showAlert("Please select order status");
                return;
            } else if (hasSubStatus == 1 && orderSubStatusId == 0) {
                cm.showAlert("Please select order substatus");
                return;
            } else if (hasSubStatus == 2 && deliveryDriverId == 0) {
                cm.showAlert("Please select delivery boy");
                return;
            }
            // Ids go as strings and restaurantId as a number. Unused choices go as "0", because
            // popUpSelectionEvent resets them.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("orderId", "" + orderId);
            jsonObject.put("orderstatusId", "" + orderStatusId);
            jsonObject.put("suborderstatusId", "" + orderSubStatusId);
            jsonObject.put("deliverydriverId", "" + deliveryDriverId);
            jsonObject.put("statuschangedBy", "" + PrefUtils.getUser(prefs));
            jsonObject.put("operation", "" + operationType);
            jsonObject.put("restaurantId", PrefUtils.getRestaruantId(prefs));
            Log.d("System out", "req:" + jsonObject.toString() + ", hasSubstatus:" + hasSubStatus + ", preOrderStatus:" + preOrderStatusId + ", preorderSubStatus:" + preOrderSubStatusId + ", predriverId:" + preDeliverydriverId);
            // The reply reaches setBackApiResponse with request code 104.
            new HttpHelper(activity, 104, "", null).execute(
                    "POST",
                    "https://restaurant-api.example/RestaurantAPI.asmx/updateOrderStatusForDeliveryApp",
                    jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a dropdown list the width of the screen under llView, built from jArry, with viewType
     * telling AdpOrderStatus how to render the rows. Picking a row passes the same Name to
     * popUpSelectionEvent and dismisses the popup held in the popupWindow field.
     */
    private void PopupForOrderStatus(final LinearLayout llView, final String Name, final JSONArray jArry, final int viewType, final ImageView imgView) {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.item_popup, null);

            final ListView lstView = popupView.findViewById(R.id.listView_notice_type);
            Log.d("System out", "OrderSubStatusType:" + OrderSubStatusType);
            lstView.setAdapter(new AdpOrderStatus(activity, jArry, viewType));

            lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The row position indexes jArry directly, so the adapter must show the
                        // rows in array order.
                        JSONObject selectedItem = jArry.getJSONObject(position);
                        popUpSelectionEvent(Name, selectedItem);
                        popupWindow.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // y is the row's top edge on screen. When the row lies in the lower half, the arrow
            // turns to 270 degrees while the popup is open and to 90 when it closes. On a
            // 1920-pixel-tall screen, a row at y 1000 counts as lower half, while a row at 900
            // never rotates its arrow.
            int[] location = new int[2];
            llView.getLocationOnScreen(location);
            final int y = location[1];
            int width = metrics.widthPixels;
            popupWindow = new PopupWindow(this);
            popupWindow.setContentView(popupView);
            Log.d("System out", "width:" + width);
            popupWindow.setWidth(width);
            popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (y >= metrics.heightPixels / 2) {
                        imgView.setRotation(90);
                    }
                }
            });
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            objGlb.getStatusBarHeight();
            // Both branches show the popup directly below the row; only the arrow rotation
            // differs.
            if (y >= metrics.heightPixels / 2) {
                imgView.setRotation(270);
                popupWindow.showAsDropDown(llView, 0, 0);
            } else {

                popupWindow.showAsDropDown(llView, 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        backEvent();
    }

    /**
     * Applies a choice from either picker. For "OrderStatus" it stores the status and its
     * operation, loads that status's sub-statuses or drivers into the second picker, and sets
     * hasSubStatus. For any other Name it records a sub-status or a driver, depending on
     * OrderSubStatusType.
     */
    private void popUpSelectionEvent(String Name, JSONObject jObject) {
        try {
            if (Name.equalsIgnoreCase("OrderStatus")) {
                txtOrderStatus.setText(jObject.getString("orderStatusTitle"));
                orderStatusId = jObject.getInt("orderStatusId");
                operationType = jObject.getInt("operation");
                // a new status takes its own sub-status or driver, not the previous one
                orderSubStatusId = 0;
                deliveryDriverId = 0;

                if (!jObject.getBoolean("showdeliverydriver")) {
                    OrderSubStatusType = 2;
                    jOrderSubStatus = jObject.getJSONArray("subStatus");
                    txtOrderSubStatus.setText("Select status");
                    // An empty list hides the second picker and sets hasSubStatus to -1, so
                    // requestForChangeStatus accepts the status on its own.
                    if (jOrderSubStatus != null && jOrderSubStatus.length() > 0) {
                        llOrderSubStatus.setVisibility(View.VISIBLE);
                        hasSubStatus = 1;
                    } else {
                        hasSubStatus = -1;
                        orderSubStatusId = 0;
                        deliveryDriverId = 0;
                        jOrderSubStatus = null;
                        llOrderSubStatus.setVisibility(View.GONE);
                    }
                } else {
                    OrderSubStatusType = 3;
                    jDeliveryDriverList = jObject.getJSONArray("deliveryDriverList");
                    txtOrderSubStatus.setText("Select delivery driver");
                    if (jDeliveryDriverList != null && jDeliveryDriverList.length() > 0) {
                        llOrderSubStatus.setVisibility(View.VISIBLE);
                        hasSubStatus = 2;
                    } else {
                        hasSubStatus = -1;
                        orderSubStatusId = 0;
                        deliveryDriverId = 0;
                        jDeliveryDriverList = null;
                        llOrderSubStatus.setVisibility(View.GONE);
                    }
                }
            } else {
                // After this, at most one of orderSubStatusId and deliveryDriverId is non-zero,
                // because the other is set to 0.
                if (OrderSubStatusType == 2) {
                    txtOrderSubStatus.setText(jObject.getString("orderStatusTitle"));
                    orderSubStatusId = jObject.getInt("orderStatusId");
                    deliveryDriverId = 0;
                } else {
                    orderSubStatusId = 0;
                    txtOrderSubStatus.setText(jObject.getString("firstName"));
                    deliveryDriverId = jObject.getInt("userId");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an HTML page that uses the Google Maps JavaScript API to draw a driving route to
     * destLati and destLang, and shows it in a full-screen popup with a close button. When a
     * current location is saved in prefs, the start point is the fixed number pair set below;
     * otherwise it is empty. The saved location's own values are not read.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void showMap(Activity context) {
        int popupWidth = metrics.widthPixels;
        int popupHeight = metrics.heightPixels;
        String lat = "", lang = "";
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.mappopup, null);
        WebView wv = popupView.findViewById(R.id.webView4);
        // When offline, no page is loaded and the popup opens with an empty web view.
        if (globalfunction.isOnline()) {
            JSONObject jCurrentLocationObj = PrefUtils.getCurrentLocation(prefs);
            if (jCurrentLocationObj != null) {
                try {
                    lat = "51.4801034";
                    lang = "-3.1736487";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                lat = "";
                lang = "";
            }
            // The destination is both the map centre and the end of the route. The route is drawn
            // only when the directions service answers OK.
            String url = "<html> <head> <meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\"> <script type=\"text/javascript\" src=\"https://maps.google.com/maps/api/js?sensor=true\"></script> <script type=\"text/javascript\"> var directionsDisplay = new google.maps.DirectionsRenderer(); var directionsService = new google.maps.DirectionsService(); function initialize() { var latlng = new google.maps.LatLng(" + destLati + "," + destLang + "); var myOptions = { zoom: 17, streetViewControl: false, center: latlng, mapTypeId: google.maps.MapTypeId.ROADMAP }; var map = new google.maps.Map(document.getElementById(\"map_canvas\"), myOptions); directionsDisplay.setMap(map); calcRoute(); } function calcRoute() { var start = new google.maps.LatLng(" + lat + "," + lang + "); var end = new google.maps.LatLng(" + destLati + "," + destLang + "); var request = { origin:start, destination:end, travelMode: google.maps.DirectionsTravelMode.DRIVING }; directionsService.route(request, function(result, status) { if (status == google.maps.DirectionsStatus.OK) { directionsDisplay.setDirections(result); } }); } </script> <style> * { padding:0; margin:0; } </style> </head> <body onload=\"initialize()\"> <div id=\"map_canvas\" style=\"width:100%; height:100%\"> </body> </html>";
            Log.i("System out", "map:" + url);
            // The cache, history, form data and current view are cleared before each load, so an
            // earlier map is not shown first.
            wv.clearCache(false);
            wv.clearHistory();
            wv.clearFormData();
            wv.clearView();
            wv.setWebViewClient(new myWebClient());
            wv.getSettings().setJavaScriptEnabled(true);
            wv.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        }
        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(popupView);
        popup.setWidth(popupWidth);
        popup.setHeight(popupHeight);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // Shown at the window origin, sized to the full display metrics.
        popup.showAtLocation(popupView, Gravity.NO_GRAVITY, 0, 0);
        ImageButton btnClose = popupView.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                globalfunction.ButtonClickEffect(v);
                popup.dismiss();
            }
        });
    }

    /**
     * Routes HttpHelper results by request code: 103 is the detail reply and 104 the status
     * update. Other codes go only to the superclass.
     */
    @Override
    public void setBackApiResponse(String response, int request_code) {
        super.setBackApiResponse(response, request_code);
        switch (request_code) {

            case 103:
                Log.d("System out", "orderDetail_repsonse:" + response);
                parseOrderHistoryResponse(response);
                break;
            case 104:
                Log.d("System out", "statusUpdate_repsonse:" + response);
                parseStatusResponse(response);
                break;
        }
    }

    /**
     * The service wraps its JSON as a string under "d", so it is parsed a second time. The
     * "result" text is shown either way; only a "success" status (in any case) also arms the
     * redirect, so OK then leaves the screen.
     */
    private void parseStatusResponse(String response) {
        try {
            JSONObject jobj = new JSONObject(response);
            jobj = new JSONObject(jobj.getString("d"));
            if (jobj.getString("status").equalsIgnoreCase("success")) {
                alertFlag = "redirect";
                cm.showAlert(jobj.getString("result"));
            } else {
                cm.showAlert(jobj.getString("result"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Parses the detail reply, which is also wrapped as a string under "d". Item, offer, address
     * and status keys are all required; a missing one throws before anything below it runs.
     */
    private void parseOrderHistoryResponse(String response) {
        try {
            JSONObject objData = new JSONObject(response);
            objData = new JSONObject(objData.getString("d"));
            if (objData.getString("status").equalsIgnoreCase("success")) {

                objData = objData.getJSONObject("result");
                Log.e("Json Response", "" + objData);

                jOrderItem = objData.getJSONArray("orderedItems");
                jOrderOffer = objData.getJSONArray("orderedOffers");
                jObjDeliveryAddress = objData.getJSONObject("deliveryAddress");
                JSONArray getOrderStatusList = objData.getJSONArray("getOrderStatusList");
                // Saved before loadPreviousStatusData runs again, so that call builds the pickers
                // from this order's list.
                PrefUtils.saveOrderStatus(prefs, getOrderStatusList.toString());
                // loadAddress runs before any printing can use destinationAddress.
                loadAddress();
                loadPreviousStatusData(jsonObj);
                // User type 3 gets no items, offers or history, and those sections keep their
                // layout visibility.
                if (PrefUtils.getUserType(prefs) != 3) {
                    loadMenuItem();
                    loadOfferItem();
                    loadOrderStatusHistory(objData.getJSONArray("orderStatusHistory"));
                }

            } else {
                cm.showAlert(objData.getString("result"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one line per history entry: the status, then " - " and the sub-status or, failing
     * that, the driver's first name. Entries (A, "", "") and (B, "", D) give "A\nB - D\n". An
     * empty or null array hides the section.
     */
    private void loadOrderStatusHistory(JSONArray arrHistory) {
        try {
            if (arrHistory != null && arrHistory.length() > 0) {

                LinearLayout ll = findViewById(R.id.llPreOrderStatus);
                ll.setVisibility(View.VISIBLE);
                for (int i = 0; i < arrHistory.length(); i++) {
                    JSONObject tmp = arrHistory.getJSONObject(i);
                    // setText on the first entry replaces earlier text, so a repeated reply does
                    // not append to the old history.
                    if (i == 0)
                        txtPreStatus.setText("" + tmp.getString("orderStatus"));
                    else
                        txtPreStatus.append("" + tmp.getString("orderStatus"));

                    if (tmp.getString("orderSubStatus").trim().length() > 0)
                        txtPreStatus.append(" - " + tmp.getString("orderSubStatus") + "\n");
                    else if (tmp.getString("deliveryDriverFname").trim().length() > 0)
                        txtPreStatus.append(" - " + tmp.getString("deliveryDriverFname") + "\n");
                    else
                        txtPreStatus.append("\n");
                }
            } else {
                findViewById(R.id.llPreOrderStatus).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the charges through setCharges first, then builds one row per item by calling the
     * adapter's getView directly and adding each to the LinearLayout. Every row is inflated at
     * once, with no recycling. An empty item list leaves earlier rows in place.
     */
    private void loadMenuItem() {
        try {
            if (PrefUtils.getUserType(prefs) != 3) {
                findViewById(R.id.ll_menuDetail).setVisibility(View.VISIBLE);
                setCharges();
                adpCartItems objAdp = new adpCartItems(activity, jOrderItem);
                if (objAdp.getCount() > 0) {
                    tblMenuItem.removeAllViews();
                    for (int i = 0; i < objAdp.getCount(); i++) {
                        View viewMenuItem = objAdp.getView(i, null, null);
                        // The tag is the row's index in jOrderItem.
                        viewMenuItem.setTag(i);
                        tblMenuItem.addView(viewMenuItem);
                    }
                }
            } else {
                findViewById(R.id.ll_menuDetail).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the offer header typefaces and fills tbl_Offers with one adapter row per offer. A
     * missing or empty offer list hides the section, and user type 3 never sees it.
     */
    private void loadOfferItem() {
        if (PrefUtils.getUserType(prefs) != 3) {
            findViewById(R.id.ll_OfferDetail).setVisibility(View.VISIBLE);

            TextView txtOfferTitleHeader = findViewById(R.id.txtOfferTitleHeader);
            TextView txt_OfferQtyHeader = findViewById(R.id.txt_OfferQtyHeader);
            TextView txtTotalPoint = findViewById(R.id.txtTotalPoint);

            txtOfferTitleHeader.setTypeface(tf_Helvetica_Bold);
            txt_OfferQtyHeader.setTypeface(tf_Helvetica_Bold);
            txtTotalPoint.setTypeface(tf_Helvetica_Bold);

            if (jOrderOffer != null && jOrderOffer.length() > 0) {
                findViewById(R.id.ll_OfferDetail).setVisibility(View.VISIBLE);
                AdpOffers objAdp = new AdpOffers(activity, jOrderOffer);
                if (objAdp.getCount() > 0) {
                    tbl_Offers.removeAllViews();
                    for (int i = 0; i < objAdp.getCount(); i++) {
                        View view = objAdp.getView(i, null, null);
                        view.setTag(i);
                        tbl_Offers.addView(view);
                    }
                }
            } else {
                findViewById(R.id.ll_OfferDetail).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.ll_OfferDetail).setVisibility(View.GONE);
        }
    }

    /**
     * Joins the non-blank address parts in a fixed order, each followed by " \n". A first line
     * "Flat 2" and a city "Town", with the other parts blank, give "Flat 2 \nTown \n". Every key
     * is required; a missing one throws and is caught.
     */
    private void loadAddress() {
        try {
            if (jObjDeliveryAddress != null) {

                destLang = jObjDeliveryAddress.getString("longitude");
                destLati = jObjDeliveryAddress.getString("latitude");

                StringBuilder strBulAddress = new StringBuilder();
                if (jObjDeliveryAddress.getString("deliveryaddress") != null
                        && jObjDeliveryAddress.getString("deliveryaddress").trim().length() > 0)
                    strBulAddress.append(jObjDeliveryAddress.getString("deliveryaddress") + " \n");
                if (jObjDeliveryAddress.getString("deliveryaddress1") != null
                        && jObjDeliveryAddress.getString("deliveryaddress1").trim().length() > 0)
                    strBulAddress.append(jObjDeliveryAddress.getString("deliveryaddress1") + " \n");
                if (jObjDeliveryAddress.getString("deliveryaddresslandmark") != null
                        && jObjDeliveryAddress.getString("deliveryaddresslandmark").trim().length() > 0)
                    strBulAddress.append(jObjDeliveryAddress.getString("deliveryaddresslandmark") + " \n");
                if (jObjDeliveryAddress.getString("deliveryaddresscity") != null
                        && jObjDeliveryAddress.getString("deliveryaddresscity").trim().length() > 0)
                    strBulAddress.append(jObjDeliveryAddress.getString("deliveryaddresscity") + " \n");
                if (jObjDeliveryAddress.getString("deliveryaddresszipcode") != null
                        && jObjDeliveryAddress.getString("deliveryaddresszipcode").trim().length() > 0)
                    strBulAddress.append(jObjDeliveryAddress.getString("deliveryaddresszipcode") + " \n");

                // When every part is blank, nothing below runs, so the address view, the
                // Directions button and destinationAddress keep their previous state.
                if (strBulAddress.length() > 0) {

                    destAddress = jObjDeliveryAddress.getString("deliveryaddress");

                    // Directions is shown only when both coordinates are non-blank and parse to
                    // non-zero, so "0" or "0.0" hides it. A non-numeric value throws
                    // NumberFormatException before destinationAddress is set.
                    if (destLang.trim().length() > 0 && Float.parseFloat(destLang) != 0
                            && destLati.trim().length() > 0 && Float.parseFloat(destLati) != 0)
                        findViewById(R.id.btnDirection).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.btnDirection).setVisibility(View.GONE);

                    destinationAddress = strBulAddress.toString();
                    txtAddress.setText(strBulAddress);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the alert OK button and the two print controls. OK hides the alert and, after a
     * successful status update, leaves the screen 500 ms later.
     */
    @Override
    public void MessageBoxClick(View v) {
        globalfunction.ButtonClickEffect(v);
        switch (v.getId()) {
            case R.id.btnOkPopup:
                cm.hide();
                if (alertFlag.equalsIgnoreCase("redirect")) {
                    alertFlag = "";
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            backEvent();
                        }
                    }, 500);
                }
                break;
            case R.id.btnPrinttwo:
            case R.id.imgPrint:
                // Both Bluetooth paths are prepared on every print tap. connect sets up the
                // BluetoothSPP channel, which printReceipt uses for printer names other than
                // SPP-R210. The next call sets up the Bixolon connection and schedules
                // printReceipt.
                try {
                    connect();
                    checkBluetoothPairedOrNotWithPrintingDevice();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            default:
                break;
        }
    }

    /**
     * When printRecent is false, it unpairs every registered printer address, empties the list,
     * sets printRecent back to true and opens the system Bluetooth settings. When printRecent is
     * true, it starts a thread that does nothing.
     */
    private void checkPrinting() {
        if (printRecent) {
            new Thread() {
                @Override
                public void run() {
                }
            }.start();
        } else {
            for (String address : pairedPrinters) {
                BluetoothUtil.unpairMac(address);
            }
            pairedPrinters.clear();
            printRecent = true;
            startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
        }
    }

    /**
     * Passes orderType back through a static field of OrderListingActivity, sets result code 1 and
     * finishes with a slide-right animation. The back arrow, the back key and the post-update
     * redirect all use it.
     */
    private void backEvent() {
        OrderListingActivity.orderTypeFromDetails = orderType;
        setResult(1);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private static final String TAG = "Handler";
    // Message codes reported by BixolonPrinter; the log texts name each one.
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is logged with its what, arg1 and arg2 before it is dispatched.
            Log.i(TAG, msg.what + " " + msg.arg1 + " " + msg.arg2);
            switch (msg.what) {
                case BixolonPrinter.MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "BixolonPrinter.MESSAGE_STATE_CHANGE");
                    switch (msg.arg1) {
                        case BixolonPrinter.STATE_CONNECTED:
                            Log.i(TAG, "BixolonPrinter.STATE_CONNECTED");
                            // connectedPrinter is what PairWithPrinterTask polls. CONNECTING and
                            // NONE both set it false, so polling resumes after a disconnect.
                            connectedPrinter = true;
                            isConnected = true;
                            break;
                        case BixolonPrinter.STATE_CONNECTING:
                            Log.i(TAG, "BixolonPrinter.STATE_CONNECTING");
                            connectedPrinter = false;
                            break;
                        case BixolonPrinter.STATE_NONE:
                            Log.i(TAG, "BixolonPrinter.STATE_NONE");
                            connectedPrinter = false;
                            break;
                    }
                    break;
                case 2:
                    Log.i(TAG, "BixolonPrinter.MESSAGE_READ");
                    break;
                case BixolonPrinter.MESSAGE_COMPLETE_PROCESS:
                    // The finished process is reported in arg1.
                    switch (msg.arg1) {
                        case BixolonPrinter.PROCESS_SET_SINGLE_BYTE_FONT:
                            Log.i(TAG, "BixolonPrinter.PROCESS_SET_SINGLE_BYTE_FONT");
                            break;
                        case 11:
                            Log.i(TAG, "BixolonPrinter.PROCESS_SET_DOUBLE_BYTE_FONT");
                            break;
                        case 19:
                            Log.i(TAG, "BixolonPrinter.PROCESS_DEFINE_NV_IMAGE");
                            break;
                        case 20:
                            Log.i(TAG, "BixolonPrinter.PROCESS_REMOVE_NV_IMAGE");
                            break;
                        case 21:
                            Log.i(TAG, "BixolonPrinter.PROCESS_UPDATE_FIRMWARE");
                            break;
                    }
                    break;
                case 4:
                    String connectedDeviceName = msg.getData().getString("device_name");
                    Log.i(TAG, "BixolonPrinter.MESSAGE_DEVICE_NAME - " + connectedDeviceName);
                    break;
                case 5:
                    String toastString = msg.getData().getString("toast");
                    Log.i(TAG, "BixolonPrinter.MESSAGE_TOAST - " + toastString);
                    break;
                case BixolonPrinter.MESSAGE_BLUETOOTH_DEVICE_SET:
                    Log.i(TAG, "BixolonPrinter.MESSAGE_BLUETOOTH_DEVICE_SET");
                    // When a search reports bonded devices, each new address is registered.
                    // connect is called for the first address whenever the list holds exactly one
                    // entry: with an empty list and three devices, only the first loop pass
                    // connects, since the sizes are then 2 and 3.
                    if (msg.obj != null) {
                        @SuppressWarnings("unchecked")
                        Set<BluetoothDevice> pairedDevices = (Set<BluetoothDevice>) msg.obj;
                        for (BluetoothDevice device : pairedDevices) {
                            if (!pairedPrinters.contains(device.getAddress())) {
                                pairedPrinters.add(device.getAddress());
                            }
                            if (pairedPrinters.size() == 1) {
                                bixolonPrinterApi.connect(pairedPrinters.get(0));
                                Log.v("TAG", "DEVICE CONNECTED");
                            }
                        }
                    }
                    break;
                case 10:
                    Log.i(TAG, "BixolonPrinter.MESSAGE_USB_DEVICE_SET");
                    // The USB and network device messages only show a toast when nothing was
                    // found.
                    if (msg.obj == null) {
                        Toast.makeText(getApplicationContext(), "No connected device",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 12:
                    Log.i(TAG, "BixolonPrinter.MESSAGE_NETWORK_DEVICE_SET");
                    if (msg.obj == null) {
                        Toast.makeText(getApplicationContext(), "No connectable device",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case BixolonPrinter.MESSAGE_PRINT_COMPLETE:
                    Log.i(TAG, "BixolonPrinter.MESSAGE_PRINT_COMPLETE");
                    break;
                case 9:
                    Log.i(TAG, "BixolonPrinter.MESSAGE_COMPLETE_PROCESS_BITMAP");
                    break;
            }
        }
    };

    /**
     * Creates the shared printer API with this activity's handler when none exists. Because the
     * field is static, an API already made by another instance, or made without a handler, is kept
     * as is.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (bixolonPrinterApi == null) {
            bixolonPrinterApi = new BixolonPrinter(this, handler, null);
        }
    }

    /**
     * Prints the receipt from jsonObj, jOrderItem, jOrderOffer and destinationAddress. A device
     * named SPP-R210 (in any case) gets the Bixolon layout, with wrapped text and two-column
     * lines. Any other name gets each line sent as a separate built command over bluetoothSPP. Any
     * exception, including a missing key, ends printing at that point and is logged.
     */
    public void printReceipt(String DeviceName) {
        String orderdate = "";
        try {

            if(DeviceName.equalsIgnoreCase("SPP-R210")){
                    bixolonPrinterApi.setSingleByteFont(19);
                    bixolonPrinterApi.lineFeed(2,false);
                    bixolonPrinterApi.printDotMatrixBitmap(bitmap, 1, -1, 50, true);
                    bixolonPrinterApi.lineFeed(2,false);
                    // The welcome line is left out when locationName is empty.
                    if (jsonObj.getString("locationName") != null && !(jsonObj.getString("locationName").equals(""))) {
                        PrintSPP210(("Welcome to " + jsonObj.getString("locationName") + "\n"), 0, 0);
                    }
                    PrintSPP210(Line + "\n",0,0);
                    PrintSPP210( "Order Type: " + jsonObj.getString("orderType") + "\n",0,0);
                    PrintSPP210("\n",0,0);
                    PrintSPP210("Order No: " + jsonObj.getString("orderNo") + "\n",0,0);
                    PrintSPP210("\n",0,0);
                    PrintSPP210("Date Ordered: " + jsonObj.getString("orderdate") + "\n",0,0);
                    PrintSPP210("\n",0,0);
                    PrintSPP210("Collection Time: " + jsonObj .getString("contactTime") + "\n",0,0);
                    PrintSPP210("\n",0,0);
                    PrintSPP210(Line + "\n",0,0);
                    PrintSPP210("Customer Name: " + jsonObj.getString("fullName") +"\n",0,0);
                    PrintSPP210("\n",0,0);
                    PrintSPP210("Contact No: " + jsonObj.getString("contactNo") + "\n",0,0);
                    PrintSPP210(Line + "\n",0,0);
                    bixolonPrinterApi.lineFeed(1, false);
                    // subTotal sums the item totalprice values. Discount, delivery and card charge
                    // are overwritten by each item, so the last item's values count. Items at 5.00
                    // and 7.50, with the last carrying delivery 2.00, card 0.30 and discount 1.00,
                    // give 5.00 + 7.50 + 2.00 + 0.30 - 1.00 = 13.80.
                    float subTotal = 0, delivaryCharges = 0, nettotal = 0,transactionCharges= 0, disCharges=0;
                    int offerType = 0;
                    // With no items, nettotal and offerType stay 0, so Net Total prints as zero
                    // and no payment label line is printed.
                    if (jOrderItem.length() > 0) {
                        float itemPrice,tmpDiscount,tmpDeliverycharges, tmpTransaction;

                        for (int i = 0; i < jOrderItem.length(); i++) {
                            String optionString = "";
                            JSONObject tmpData = jOrderItem.getJSONObject(i);
                            int qty = tmpData.getInt("qty");
                            String itemName = tmpData.getString("itemname");

                            itemPrice = (float) tmpData.getDouble("totalprice");
                            tmpDiscount = (float) tmpData.getDouble("discount");
                            tmpDeliverycharges = (float) tmpData.getDouble("deliveryCharges");
                            tmpTransaction = (float) tmpData.getDouble("cardCharge");

                            subTotal = subTotal + itemPrice;
                            disCharges = tmpDiscount;
                            delivaryCharges = tmpDeliverycharges;
                            transactionCharges = tmpTransaction;
                            offerType = tmpData.getInt("isOfferType");

                            JSONObject jsonPrice = tmpData.getJSONObject("price");
                            String size = jsonPrice.getString("type");
                            String total = globalfunction.formatCurrency(itemPrice, jsonObj.getString("currencycode"));
                            // Gives lines such as "2 X Wrap", with the formatted price padded to
                            // the right edge by printTextTwoColumns.
                            String itemString = qty + " X " + itemName;
                            // The item line is printed before its size and options.
                            printTextTwoColumns(itemString, total + "\n");
                            PrintSPP210( "Size : " + size + "\n",0,2);
                            JSONArray arrOption = tmpData.getJSONArray("OptionList");
                            if (arrOption.length() > 0) {
                                String tmpBreakFast = "";
                                String tmpCoffee = "";
                                for (int l = 0; l < arrOption.length(); l++) {
                                    JSONObject optionObj = arrOption.getJSONObject(l);
                                    String labelText = optionObj.getString("labelText");
                                    int parameterId = optionObj.getInt("parameterId");
                                    // The options under one label are joined and printed once,
                                    // after the last of them.
                                    boolean lastOfLabel = l == arrOption.length() - 1
                                            || !arrOption.getJSONObject(l + 1).getString("labelText").equals(labelText);
                                    // Options with an empty label are skipped entirely, including
                                    // their type text.
                                    if (!labelText.equals("")) {
                                        // Options with this label or parameterId 12 are joined
                                        // with commas: "Egg" then "Toast" print "Egg,Toast".
                                        if (labelText.equals("Select Breakfast") || parameterId == 12) {
                                            if (!tmpBreakFast.equalsIgnoreCase(""))
                                                tmpBreakFast = tmpBreakFast + "," + optionObj.getString("type");
                                            else
                                                tmpBreakFast = optionObj.getString("type");
                                            if (lastOfLabel) {
                                                PrintSPP210("\n",0,0);
                                                printText(labelText + "\n" + tmpBreakFast + "\n",0,2);
                                                tmpBreakFast = "";
                                            }
                                        } else if (labelText.equals("Select Coffee") || parameterId == 8) {
                                            if (!tmpCoffee.equalsIgnoreCase(""))
                                                tmpCoffee = tmpCoffee + "," + optionObj.getString("type");
                                            else
                                                tmpCoffee = optionObj.getString("type");
                                            if (lastOfLabel) {
                                                PrintSPP210("\n",0,0);
                                                printText(labelText + "\n" + tmpCoffee + "\n",0,2);
                                                tmpCoffee = "";
                                            }
                                        } else {
                                            // Other options keep a leading comma: after options X
                                            // and Y, the text is ",X,Y".
                                            optionString = optionString + "," + optionObj.getString("type");
                                            if (lastOfLabel) {
                                                printText(labelText + "\n" + optionString + "\n",0,2);
                                                optionString = "";
                                            }
                                        }
                                    }
                                }
                            }

                            // A blank line separates each item from the next.
                            bixolonPrinterApi.lineFeed(1, false);
                        }
                        nettotal = subTotal + delivaryCharges + transactionCharges - disCharges;
                        Log.e("Net Total", "" + nettotal);

                    }
                    // Each offer prints as "qty X title". redeempoint is read but not printed in
                    // this layout, and a missing key still ends the receipt.
                    if (jOrderOffer != null && jOrderOffer.length() > 0) {
                        PrintSPP210("Selected Offers: \n",0,2);
                        PrintSPP210(Line + "\n",0,0);
                        bixolonPrinterApi.lineFeed(1, false);
                        for (int i = 0; i < jOrderOffer.length(); i++) {
                            JSONObject tmpData = jOrderOffer.getJSONObject(i);
                            int qty = tmpData.getInt("qty");
                            String title = tmpData.getString("offertitle");
                            tmpData.getInt("redeempoint");
                            PrintSPP210(qty + " X " + title + "\n",0,2);
                            bixolonPrinterApi.lineFeed(1, false);
                        }
                    }
                    // The delivery line appears only for a positive charge; the separator after it
                    // is printed either way.
                    if (delivaryCharges > 0) {
                        printTextTwoColumns("Delivery Charges", globalfunction.formatCurrency(delivaryCharges, jsonObj.getString("currencycode")) + "\n");
                    }
                    PrintSPP210(Line + "\n",0,0);
                    // The last item's isOfferType picks the label for a positive discount. Types
                    // other than 1 to 3 print no discount line in this layout, although the
                    // discount is still subtracted in Net Total.
                    if (offerType == 1) {
                        if (disCharges > 0) {
                            printTextTwoColumns("Paid by Credits", globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")) + "\n");
                            PrintSPP210(Line + "\n",0,0);
                        }
                    } else if (offerType == 2) {
                        if (disCharges > 0) {
                            printTextTwoColumns("Paid by Stamps", globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")) + "\n");
                            PrintSPP210(Line + "\n",0,0);
                        }
                    } else if (offerType == 3) {
                        if (disCharges > 0) {
                            printTextTwoColumns("Paid by Gift Card", globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")) + "\n");
                            PrintSPP210(Line + "\n",0,0);
                        }
                    }
                    if (transactionCharges > 0) {
                        printTextTwoColumns("Transaction Fee", globalfunction.formatCurrency(transactionCharges, jsonObj.getString("currencycode")) + "\n");
                    }
                    printTextTwoColumns("Net Total", globalfunction.formatCurrency(nettotal, jsonObj.getString("currencycode")) + "\n");
                    PrintSPP210(Line + "\n",0,0);
                    // A blank paymentMode prints neither the mode nor its separator.
                    if (jsonObj.getString("paymentMode") != null && jsonObj.getString("paymentMode").length() > 0) {
                        PrintSPP210(jsonObj.getString("paymentMode") + "\n",0,0);
                        PrintSPP210(Line + "\n",0,0);
                    }
                    if (jsonObj.getString("note") != null && jsonObj.getString("note").length() > 0) {
                        PrintSPP210("Comment:",0,2);
                        PrintSPP210(jsonObj.getString("note") + "\n",0,2);
                        PrintSPP210(Line + "\n",0,0);
                    }

                    // The address block is printed only when orderType is exactly "Delivery", with
                    // the case matching.
                    if ("Delivery".equals(jsonObj.getString("orderType"))) {
                        PrintSPP210("Address :\n",0,2);
                        PrintSPP210(destinationAddress + "\n",0,0);
                        PrintSPP210(Line + "\n",0,0);
                    }

                    bixolonPrinterApi.lineFeed(3,false);
            }
            else {
                // Printers other than SPP-R210 still receive the Bixolon font and feed commands;
                // after that, every line goes through bluetoothSPP.
                bixolonPrinterApi.setSingleByteFont(19);
                bixolonPrinterApi.lineFeed(2, false);
                // Pauses PRINTING_SLEEP_TIME ms on this print thread before the first line is
                // sent.
                Thread.sleep(PRINTING_SLEEP_TIME);

                orderdate = jsonObj.getString("orderdate");

                // The two tokens are read and not used. With fewer than two whitespace-separated
                // tokens, nextToken throws NoSuchElementException and the receipt ends before any
                // line is sent over bluetoothSPP.
                StringTokenizer st = new StringTokenizer(orderdate);
                st.nextToken();
                st.nextToken();

                // Reformats the date from month-first with seconds and AM/PM to day-first without
                // seconds, keeping AM/PM. If parsing fails, dt stays empty and the line prints only
                // "Date Ordered: ".
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
                SimpleDateFormat sdfs = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
                String dt = "";
                try {
                    Date d = sdf.parse(orderdate);
                    dt = sdfs.format(d);
                    Log.e("Date", dt);
                    System.out.println("Time Display: " + sdfs.format(d));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
                // Two blank lines come before the header in this layout.
                PrintSPP310("\n");

                PrintSPP310("\n");
                if (jsonObj.getString("locationName") != null && !(jsonObj.getString("locationName").equals(""))) {
                    PrintSPP310("Welcome to " + jsonObj.getString("locationName"));
                }
                PrintSPP310( Line);
                PrintSPP310("Order Type: " + jsonObj.getString("orderType") + "\n");
                PrintSPP310("Order No: " + jsonObj.getString("orderNo") + "\n");
                PrintSPP310("Date Ordered: " + dt);
                PrintSPP310("Collection Time: " + jsonObj .getString("contactTime"));
                PrintSPP310(Line);
                PrintSPP310("Customer Name: " + jsonObj.getString("fullName") +"\n");
                PrintSPP310("Contact No: " + jsonObj.getString("contactNo"));
                PrintSPP310(Line);
                // Totals are worked out exactly as in the SPP-R210 branch: the item prices are
                // summed, and the last item's charges and discount apply.
                float subTotal = 0, delivaryCharges = 0, nettotal = 0,transactionCharges= 0, disCharges=0;
                int offerType = 0;
                if (jOrderItem.length() > 0) {
                    float itemPrice,tmpDiscount,tmpDeliverycharges, tmpTransaction;

                    for (int i = 0; i < jOrderItem.length(); i++) {
                        String optionString = "";
                        JSONObject tmpData = jOrderItem.getJSONObject(i);
                        int qty = tmpData.getInt("qty");
                        String itemName = tmpData.getString("itemname");

                        itemPrice = (float) tmpData.getDouble("totalprice");
                        tmpDiscount = (float) tmpData.getDouble("discount");
                        tmpDeliverycharges = (float) tmpData.getDouble("deliveryCharges");
                        tmpTransaction = (float) tmpData.getDouble("cardCharge");

                        offerType = tmpData.getInt("isOfferType");

                        subTotal = subTotal + itemPrice;
                        disCharges = tmpDiscount;
                        delivaryCharges = tmpDeliverycharges;
                        transactionCharges = tmpTransaction;

                        JSONObject jsonPrice = tmpData.getJSONObject("price");
                        String size = jsonPrice.getString("type");
                        // The price is put in parentheses directly after the item, with no
                        // padding: "2 X Wrap (<formatted price>)".
                        PrintSPP310indiffformat(qty + " X " + itemName, " (" + globalfunction.formatCurrency(itemPrice, jsonObj.getString("currencycode")) + ")\n");
                        PrintSPP310( "Size : " + size + "\n");
                        JSONArray arrOption = tmpData.getJSONArray("OptionList");
                             // Options are grouped the same way as in the SPP-R210 branch, but
                             // each group goes out as a single command with no wrapping.
                             if (arrOption.length() > 0) {
                                String tmpBreakFast = "";
                                String tmpCoffee = "";
                                for (int l = 0; l < arrOption.length(); l++) {
                                    JSONObject optionObj = arrOption.getJSONObject(l);
                                    String labelText = optionObj.getString("labelText");
                                    int parameterId = optionObj.getInt("parameterId");
                                    boolean lastOfLabel = l == arrOption.length() - 1
                                            || !arrOption.getJSONObject(l + 1).getString("labelText").equals(labelText);
                                    if (!labelText.equals("")) {
                                        if (labelText.equals("Select Breakfast") || parameterId == 12) {
                                            if (!tmpBreakFast.equalsIgnoreCase(""))
                                                tmpBreakFast = tmpBreakFast + "," + optionObj.getString("type");
                                            else
                                                tmpBreakFast = optionObj.getString("type");
                                            if (lastOfLabel) {
                                                PrintSPP310("\n");
                                                PrintSPP310(labelText + "\n" + tmpBreakFast + "\n");
                                                tmpBreakFast = "";
                                            }
                                        } else if (labelText.equals("Select Coffee") || parameterId == 8) {
                                            if (!tmpCoffee.equalsIgnoreCase(""))
                                                tmpCoffee = tmpCoffee + "," + optionObj.getString("type");
                                            else
                                                tmpCoffee = optionObj.getString("type");
                                            if (lastOfLabel) {
                                                PrintSPP310("\n");
                                                PrintSPP310(labelText + "\n" + tmpCoffee + "\n");
                                                tmpCoffee = "";
                                            }
                                        } else {
                                            optionString = optionString + "," + optionObj.getString("type");
                                            if (lastOfLabel) {
                                                PrintSPP310(labelText + "\n" + optionString + "\n");
                                                optionString = "";
                                            }
                                        }
                                    }
                            }
                        }

                        bixolonPrinterApi.lineFeed(1, false);

                    }
                    nettotal = subTotal + delivaryCharges + transactionCharges - disCharges;
                    Log.e("Net Total", "" + nettotal);

                }

                // As in the other layout, each offer prints only as "qty X title", and redeempoint
                // must still be present.
                if (jOrderOffer != null && jOrderOffer.length() > 0) {
                    PrintSPP310("Selected Offers: \n");
                    PrintSPP310(Line + "\n");
                    bixolonPrinterApi.lineFeed(1, false);
                    for (int i = 0; i < jOrderOffer.length(); i++) {
                        JSONObject tmpData = jOrderOffer.getJSONObject(i);
                        int qty = tmpData.getInt("qty");
                        String title = tmpData.getString("offertitle");
                        tmpData.getInt("redeempoint");
                        PrintSPP310(qty + " X " + title);
                        bixolonPrinterApi.lineFeed(1, false);
                    }
                }
                // Labels and amounts are joined with no padding, and each is sent as one command.
                if (delivaryCharges > 0) {
                    PrintSPP310indiffformat("Delivery Charges", globalfunction.formatCurrency(delivaryCharges, jsonObj.getString("currencycode")) + "\n");
                }
                if (offerType == 1) {
                    if (disCharges > 0) {
                        PrintSPP310indiffformat("Paid by Credits", globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")) + "\n");
                    }
                } else if (offerType == 2) {
                    if (disCharges > 0) {
                        PrintSPP310indiffformat("Paid by Stamps Redeemed", globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")) + "\n");
                    }
                } else if (offerType == 3) {
                    if (disCharges > 0) {
                        PrintSPP310indiffformat("Paid by Gift Card", globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")) + "\n");
                    }
                }
                if (transactionCharges > 0) {
                    PrintSPP310indiffformat("Transaction Fee", globalfunction.formatCurrency(transactionCharges, jsonObj.getString("currencycode")) + "\n");
                }
                    // A positive discount with no offer label above is printed as "Discount".
                    if (disCharges > 0 && (offerType < 1 || offerType > 3)) {
                        PrintSPP310indiffformat("Discount", " (" + globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")) + " )\n");
                    }
                // Net Total is the computed sum, shown in parentheses with no separating space
                // from the label.
                PrintSPP310indiffformat("Net Total", " (" + globalfunction.formatCurrency(nettotal, jsonObj.getString("currencycode")) + ")");
                PrintSPP310(Line);
                if (jsonObj.getString("paymentMode") != null && jsonObj.getString("paymentMode").length() > 0) {
                    PrintSPP310(jsonObj.getString("paymentMode"));
                    PrintSPP310(Line);
                }
                if (jsonObj.getString("note") != null && jsonObj.getString("note").length() > 0) {
                    PrintSPP310("Comment :\n");
                    PrintSPP310(jsonObj.getString("note"));
                    PrintSPP310(Line);
                }

                // The address is printed for orderType exactly "Delivery", as in the other layout.
                if ("Delivery".equals(jsonObj.getString("orderType"))) {
                    PrintSPP310("Address :\n");
                    PrintSPP310(destinationAddress + "\n");
                    PrintSPP310(Line);
                }
            }
        } catch (Exception e) {
            Log.e("ERROR", "Printing", e);
        }
    }


    /**
     * Sends the logo bitmap to the platform print framework through PrintHelper, scaled to fit the
     * page.
     */
    private void printImage() {
        PrintHelper photoPrinter = new PrintHelper(this);
        photoPrinter.setScaleMode(PrintHelper.SCALE_MODE_FIT);
        photoPrinter.printBitmap("Print Bitmap", bitmap);
    }

    /**
     * Three display strings for one receipt item: the line with its total, the size line and the
     * extras.
     */
    public class OrderItemBean {
        String OrderItemWithTotal;
        String OrderItemSize;
        String OrderItemExtras;
    }

    /**
     * Appends the same two fixed sample items to OrderItemList; each call adds them again.
     */
    public void AddDataToList()
    {
        OrderItemBean itemBean = new OrderItemBean();
        itemBean.OrderItemWithTotal = "1 x 30 WINGS (18.49)";
        itemBean.OrderItemSize = "Size: Regular";
        itemBean.OrderItemExtras = "(Blazin Hot+No. 1 Like it on The Side+ 3 Fries + Pepsi + Pepsi + Pepsi)";
        OrderItemBean itemBean1 = new OrderItemBean();
        itemBean1.OrderItemWithTotal = "1 x 50 WINGS (23.59)";
        itemBean1.OrderItemSize = "Size: Regular";
        itemBean1.OrderItemExtras = "(Teriyaki + I Want It Dipped+ Nacho Cheese+ Peri Salt)";
        OrderItemList.add(itemBean);
        OrderItemList.add(itemBean1);
    }

    // Wraps text longer than a printer line at the last space before the limit.
    private void printText(final String msg, final int alignment, final int attribute) {
        // The length includes any trailing "\n", so a 42-character line plus "\n" is 43 characters
        // and takes the wrapping path.
        if(msg.length() <= LINE_CHARS)
            bixolonPrinterApi.printText(msg, alignment, attribute, 0, false);
        else {
            String remainingMsg = msg;
            String currentMsg;
            String currentCharChunk;
            int lastSpaceIndex = 0;
            while(remainingMsg.length() > LINE_CHARS) {
                currentCharChunk = remainingMsg.substring(0, LINE_CHARS);
                // lastIndexOf looks only within the first LINE_CHARS characters. A space at index
                // 0 gives an empty piece, which is sent as a bare "\n".
                lastSpaceIndex = currentCharChunk.lastIndexOf(" ");
                // A line with no space is cut at its full width.
                currentMsg = (lastSpaceIndex < 0 ? currentCharChunk : currentCharChunk.substring(0,lastSpaceIndex).trim()) +"\n";
                bixolonPrinterApi.printText(currentMsg, alignment, attribute, 0, false);
                // The rest starts at the length of the printed piece including its "\n", which is
                // one past the cut. For a cut at index 38 with no leading blank, the piece is 38
                // characters plus "\n", so the rest starts at 39, just after the space. A cut
                // with no space leaves the rest at LINE_CHARS.
                remainingMsg = remainingMsg.substring(lastSpaceIndex < 0 ? LINE_CHARS : currentMsg.length(), remainingMsg.length());
            }
            // The last piece is at most LINE_CHARS characters long and is printed as it is.
            bixolonPrinterApi.printText(remainingMsg, alignment, attribute, 0, false);
        }
    }

    /**
     * Puts col_1 on the left and col_2 on the right of one printer line. When they do not fit with
     * a single space between them, each is sent on its own, with col_2 right-aligned. For "Net
     * Total" (9 characters) and "12.50\n" (6), the padding is 1 + (42 - 9 - 6) = 28 spaces, so the
     * visible text fills exactly 42 characters.
     */
    private void printTextTwoColumns(final String col_1, final String col_2) {
        if ((col_1.length()+col_2.length() + 1) > LINE_CHARS) {
            bixolonPrinterApi.printText(col_1, 0, 2, 0, false);
            bixolonPrinterApi.printText(col_2, 2, 2, 0, false);
        } else {
            int spaceChars = LINE_CHARS - col_1.length() - col_2.length();
            String spaceMsg = " ";
            for (int i = 0; i < spaceChars;i++) {
                spaceMsg = spaceMsg.concat(" ");
            }
            bixolonPrinterApi.printText(col_1 + spaceMsg + col_2, 0, 2, 0, false);
        }
    }

    /**
     * Same padding rule as printTextTwoColumns, but it sends attribute 0 instead of 2 for both the
     * joined line and the split parts.
     */
    private void printTextTwoColumnsForTotalAmount(final String col_1, final String col_2) {
        if ((col_1.length()+col_2.length() + 1) > LINE_CHARS) {
            bixolonPrinterApi.printText(col_1, 0, 0, 0, false);
            bixolonPrinterApi.printText(col_2, 2, 0, 0, false);
        } else {
            int spaceChars = LINE_CHARS - col_1.length() - col_2.length();
            String spaceMsg = " ";
            for (int i = 0; i < spaceChars;i++) {
                spaceMsg = spaceMsg.concat(" ");
            }
            bixolonPrinterApi.printText(col_1 + spaceMsg + col_2, 0, 0, 0, false);
        }
    }

    /**
     * Goes through printText, so SPP-R210 lines wrap at LINE_CHARS with the given alignment and
     * attribute.
     */
    public void PrintSPP210(String Text,int align,int fontSize) {
        printText(Text,align,fontSize);
    }

    /**
     * Builds one command for the text with code page 437, left alignment, large characters and
     * device font B, then sends it over bluetoothSPP. Each call builds a fresh command carrying
     * the full set of control sequences.
     */
    public void PrintSPP310(String Text) {
        Printer printer = TextPrinterBuilder.aPrinterBuilder()
                .withCodePage(CodePage.CP_437_USA)
                .withGeneralControlSequence(Alignment.LEFT)
                .withTextControlSequence(CharacterSize.LARGE)
                .withTextControlSequence(DeviceFont.DEVICE_FONT_B)
                .buildPrinter(Text);
        bluetoothSPP.send(printer.getCommand(), false);
    }

    /**
     * The label and value are joined with nothing between them, so any spacing must already be
     * part of valueString.
     */
    public void PrintSPP310indiffformat(String labelString, String valueString) {
        Printer printer = TextPrinterBuilder.aPrinterBuilder()
                .withCodePage(CodePage.CP_437_USA)
                .withGeneralControlSequence(Alignment.LEFT)
                .withTextControlSequence(CharacterSize.LARGE)
                .withTextControlSequence(DeviceFont.DEVICE_FONT_B)
                .buildPrinter(labelString + valueString);
        bluetoothSPP.send(printer.getCommand(), false);
    }

    /**
     * Pads the label and value to LINE_CHARS for the bluetoothSPP path. When they do not fit with
     * one space, they go out as two separate PrintSPP310 commands. The padding works as in
     * printTextTwoColumns: "Total" and "9.99" get 1 + (42 - 5 - 4) = 34 spaces.
     */
    public void PrintSPPR310(String labelString, String valueString) {
        String convstring = "";
        String emptyspace = " ";

        if (labelString.length() + valueString.length() + 1 > LINE_CHARS) {
            PrintSPP310(labelString);
            PrintSPP310(valueString);
        } else {
            int spaceChars = LINE_CHARS - labelString.length() - valueString.length();

            for (int i = 0; i < spaceChars; i++) {
                emptyspace = emptyspace.concat(" ");
            }

            convstring = labelString + emptyspace + valueString;

            Printer printer = TextPrinterBuilder.aPrinterBuilder()
                    .withCodePage(CodePage.CP_437_USA)
                    .withGeneralControlSequence(Alignment.LEFT)
                    .withTextControlSequence(CharacterSize.LARGE)
                    .withTextControlSequence(DeviceFont.DEVICE_FONT_B)
                    .buildPrinter(convstring);

            bluetoothSPP.send(printer.getCommand(), false);
        }
    }

    /**
     * Another receipt layout for the Bixolon API. It reads restaurantName and customerName from
     * jsonObj, joins all of an item's options with "+" into one line in parentheses, prints each
     * offer's redeem points and always prints the address. Totals follow the same rule as
     * printReceipt.
     */
    public void printSPP310Receipt() {
        try {
            printText("Welcome to " + jsonObj.getString("restaurantName") + "\n", 0, 1);
            printText(Line + "\n", 0, 1);
            printText("Order Type: " + jsonObj.getString("orderType") + "\n", 0, 1);
            printText("Order No: " + jsonObj.getString("orderNo") + "\n", 0, 1);
            printText("Date Ordered: " + jsonObj.getString("orderdate") + "\n", 0, 1);
            printText(Line + "\n", 0, 1);
            printText("Customer Name: " + jsonObj.getString("customerName") + "\n", 0, 1);
            printText("Contact No: " + jsonObj.getString("contactNo") + "\n", 0, 1);
            printText(Line + "\n", 0, 1);
            bixolonPrinterApi.lineFeed(1, false);
            float subTotal = 0, delivaryCharges = 0, nettotal = 0, transactionCharges = 0, disCharges = 0;
            if (jOrderItem.length() > 0) {
                float itemPrice, tmpDiscount, tmpDeliverycharges, tmpTransaction;

                for (int i = 0; i < jOrderItem.length(); i++) {
                    String optionString = "";
                    JSONObject tmpData = jOrderItem.getJSONObject(i);
                    int qty = tmpData.getInt("qty");
                    String itemName = tmpData.getString("itemname");

                    itemPrice = (float) tmpData.getDouble("totalprice");
                    tmpDiscount = (float) tmpData.getDouble("discount");
                    tmpDeliverycharges = (float) tmpData.getDouble("deliveryCharges");
                    tmpTransaction = (float) tmpData.getDouble("cardCharge");

                    subTotal = subTotal + itemPrice;
                    disCharges = tmpDiscount;
                    delivaryCharges = tmpDeliverycharges;
                    transactionCharges = tmpTransaction;

                    JSONObject jsonPrice = tmpData.getJSONObject("price");
                    String size = jsonPrice.getString("type");

                    JSONArray arrOption = tmpData.getJSONArray("OptionList");
                    if (arrOption.length() > 0) {
                        for (int l = 0; l < arrOption.length(); l++) {
                            JSONObject optionObj = arrOption.getJSONObject(l);
                            // Options are joined with no grouping by label: "Cheese" then "Onion"
                            // give "(Cheese+Onion)".
                            if (optionString.length() > 0) {
                                optionString = optionString + "+" + optionObj.getString("type");
                            } else {
                                optionString = optionObj.getString("type");
                            }
                        }
                    }

                    // Removes one trailing "+", which is present only when the last option's own
                    // type text ends with "+".
                    if(optionString.length() >0 && optionString.endsWith("+")){
                        optionString = optionString.substring(0, optionString.length() - 1);
                    }
                    String total = globalfunction.formatCurrency(itemPrice, jsonObj.getString("currencycode"));
                    printTextTwoColumns(qty + " X " + itemName, total + "\n");
                    printText("Size : " + size + "\n", 0, 2);
                    if (optionString != null && optionString.length() > 0)
                        printText("(" + optionString + ")\n", 0, 2);
                    bixolonPrinterApi.lineFeed(1, false);
                }
                nettotal = subTotal + delivaryCharges + transactionCharges - disCharges;
                Log.e("Net Total", "" + nettotal);

            }
            if (jOrderOffer != null && jOrderOffer.length() > 0) {
                printText("Selected Offers: \n", 0, 2);
                printText(Line + "\n", 0, 1);
                bixolonPrinterApi.lineFeed(1, false);
                for (int i = 0; i < jOrderOffer.length(); i++) {
                    JSONObject tmpData = jOrderOffer.getJSONObject(i);
                    int qty = tmpData.getInt("qty");
                    String title = tmpData.getString("offertitle");
                    int redeemPoint = tmpData.getInt("redeempoint");
                    printText(qty + " X " + title + "\n", 0, 2);
                    printText("RedeemPoints : " + redeemPoint + "\n", 0, 2);
                    bixolonPrinterApi.lineFeed(1, false);
                }
            }
            if (delivaryCharges > 0) {
                printTextTwoColumns("Delivery Charges", globalfunction.formatCurrency(delivaryCharges, jsonObj.getString("currencycode")) + "\n");
            }
            if (transactionCharges > 0) {
                printTextTwoColumns("Transaction Fee", globalfunction.formatCurrency(transactionCharges, jsonObj.getString("currencycode")) + "\n");
            }
            // Any positive discount is printed as "Discount", whatever isOfferType says.
            if (disCharges > 0) {
                printTextTwoColumns("Discount", globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")) + "\n");
            }
            printText(Line + "\n", 0, 1);
            printTextTwoColumns("Net Total", globalfunction.formatCurrency(nettotal, jsonObj.getString("currencycode")) + "\n");

            printText(Line + "\n", 0, 1);
            if (jsonObj.getString("paymentMode") != null && jsonObj.getString("paymentMode").length() > 0) {
                printText(jsonObj.getString("paymentMode") + "\n", 1, 0);
                printText(Line + "\n", 0, 1);
            }
            if (jsonObj.getString("note") != null && jsonObj.getString("note").length() > 0) {
                printText("Comment:\n", 0, 2);
                printText(jsonObj.getString("note") + "\n", 0, 2);
                printText(Line + "\n", 0, 1);
            }

            printText("Address :\n", 0, 2);
            printText(destinationAddress + "\n", 0, 1);
            printText(Line + "\n", 0, 1);

            bixolonPrinterApi.lineFeed(3, false);
        } catch (Exception e) {
            Log.e("ERROR", "Printing", e);
        }
    }

    /**
     * Fills the on-screen charges from the last item's discount, delivery, card charge, nettotal
     * and isOfferType, since each loop pass overwrites them. nettotal is that item's own
     * "nettotal" field, not a sum. With no items, nothing is changed.
     */
    private void setCharges() {
        try {
            if (jOrderItem.length() > 0) {
                float delivaryCharges = 0, transactionCharges = 0, disCharges = 0, tmpDiscount, tmpDeliverycharges, tmpTransaction;
                float nettotal=0;
                int offerType=0;
                for (int i = 0; i < jOrderItem.length(); i++) {
                    JSONObject tmpData = jOrderItem.getJSONObject(i);

                    // Read for its key only; a missing totalprice throws and leaves every charge
                    // row untouched.
                    tmpData.getDouble("totalprice");
                    tmpDiscount = (float) tmpData.getDouble("discount");
                    tmpDeliverycharges = (float) tmpData.getDouble("deliveryCharges");
                    tmpTransaction = (float) tmpData.getDouble("cardCharge");
                    nettotal = (float) tmpData.getDouble("nettotal");

                    offerType = tmpData.getInt("isOfferType");
                    disCharges = tmpDiscount;
                    delivaryCharges = tmpDeliverycharges;
                    transactionCharges = tmpTransaction;
                }

                Log.e("Net Total", "" + nettotal);
                if (delivaryCharges > 0) {
                    lnr_DeliveryCharge.setVisibility(View.VISIBLE);
                    txt_DeliveryCharge.setText(globalfunction.formatCurrency(delivaryCharges, jsonObj.getString("currencycode")));
                } else {
                    lnr_DeliveryCharge.setVisibility(View.GONE);
                }

                if (transactionCharges > 0) {
                    lnr_TransactionCharge.setVisibility(View.VISIBLE);
                    txt_TransactionCharge.setText(globalfunction.formatCurrency(transactionCharges, jsonObj.getString("currencycode")));
                } else {
                    lnr_TransactionCharge.setVisibility(View.GONE);
                }

                if (offerType == 1) {
                    if (disCharges > 0) {
                        lnr_Discount.setVisibility(View.VISIBLE);
                        txtDiscountLbl.setText("Paid by Credits");
                        txt_Discount.setText(globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")));
                    } else {
                        lnr_Discount.setVisibility(View.GONE);
                    }
                } else if (offerType == 2) {
                    if (disCharges > 0) {
                        lnr_Discount.setVisibility(View.VISIBLE);
                        txtDiscountLbl.setText("Paid by Stamps");
                        txt_Discount.setText(globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")));
                    } else {
                        lnr_Discount.setVisibility(View.GONE);
                    }
                } else if (offerType == 3) {
                    if (disCharges > 0) {
                        lnr_Discount.setVisibility(View.VISIBLE);
                        txtDiscountLbl.setText("Paid by Gift Card");
                        txt_Discount.setText(globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")));
                    } else {
                        lnr_Discount.setVisibility(View.GONE);
                    }
                } else {
                    if (disCharges > 0) {
                        lnr_Discount.setVisibility(View.VISIBLE);
                        txt_Discount.setText(globalfunction.formatCurrency(disCharges, jsonObj.getString("currencycode")));
                    } else {
                        lnr_Discount.setVisibility(View.GONE);
                    }
                }


                // Both branches set the text and show the row, so the total appears even when it
                // is zero or negative.
                if(nettotal > 0) {
                    lnr_TotalAmount.setVisibility(View.VISIBLE);
                    txt_TotalAmount.setText(globalfunction.formatCurrency(nettotal, jsonObj.getString("currencycode")));
                }
                else {
                    txt_TotalAmount.setText(globalfunction.formatCurrency(nettotal, jsonObj.getString("currencycode")));
                    lnr_TotalAmount.setVisibility(View.VISIBLE);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Set bonded device list.
     */
    private void setBondedDevices() {
        // Cleared here; checkDevice sets it again while scanning the entries built below.
        logicalName = null;
        bondedDevices.clear();
        // A device with a null name gives the entry "null (address)", because string concatenation
        // turns null into "null".
        for (final BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
            bondedDevices.add(device.getName() + DEVICE_ADDRESS_START + device.getAddress() + DEVICE_ADDRESS_END);
        }
        if (arrayAdapter != null) {
            arrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the printer configuration file, creating a new one if it cannot be opened.
     */
    private void initNewPrinter() {
        bxlConfigLoader = new BXLConfigLoader(this);
        try {
            bxlConfigLoader.openFile();
        } catch (Exception e) {
            e.printStackTrace();
            bxlConfigLoader.newFile();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Looks for a bonded SPP-R210 or SPP-R310 printer and registers its address.
     */
    private void checkDevice() {
        if (bondedDevices != null && bondedDevices.size() > 0) {
            for (int i = 0; i < bondedDevices.size(); i++) {
                final String pairedDevice = (String) bondedDevices.get(i);
                // logicalName is set for every entry scanned. With no SPP-R210 or SPP-R310
                // present, it ends up as the last device's name, and no entry is written.
                logicalName = pairedDevice.substring(0, pairedDevice.indexOf(DEVICE_ADDRESS_START));
                if (logicalName.indexOf("SPP-R210") >= 0) {
                    setAddress(pairedDevice);
                    break;
                } else if (logicalName.indexOf("SPP-R310") >= 0) {
                    setAddress(pairedDevice);
                    break;
                }
            }
        }
    }

    /**
     * Replaces all printer configuration entries with one for the given device.
     *
     * @param deviceInfo device name followed by its address in parentheses
     */
    private void setAddress(String deviceInfo) {
        // Takes the text between " (" and the first ")", so "SPP-R310 (X)" gives "X".
        final String addr = deviceInfo.substring(deviceInfo.indexOf(DEVICE_ADDRESS_START) + 2, deviceInfo.indexOf(DEVICE_ADDRESS_END));
        JposEntry entry;
        try {
            // Every existing entry is removed first, so after saveFile the configuration holds
            // only the entry added below.
            for (final Iterator i = bxlConfigLoader.getEntries().iterator(); i.hasNext(); ) {
                entry = (JposEntry) i.next();
                bxlConfigLoader.removeEntry(entry.getLogicalName());
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        String productName = setProductName(logicalName);
        if (productName.length() == 0) {
            productName = logicalName;
        }

        try {
            // The entry is stored under the device name with the looked-up product name and the
            // address, then written to the file.
            bxlConfigLoader.addEntry(logicalName, 2, productName, 0, addr);
            bxlConfigLoader.saveFile();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Maps a bonded device name to the printer product name.
     *
     * @param productName device name
     * @return product name, "SPP-R200II" when no known model matches
     */
    private String setProductName(String productName) {
        // Names are matched in order, starting with SPP-R200II. "SPP-R200II" is 10 characters long
        // and returns as is. "SPP-R200III" has "I" at index 10 and maps to SPP-R200III. A name
        // containing SPP-R210 maps to SPP-R210.
        String newProductName = "SPP-R200II";
        if (productName.indexOf("SPP-R200II") >= 0) {
            if (productName.length() <= 10) {
                return newProductName;
            }
            if (productName.substring(10, 11).equals("I")) {
                newProductName = "SPP-R200III";
            }
        } else if (productName.indexOf("SPP-R210") >= 0) {
            newProductName = "SPP-R210";
        } else if (productName.indexOf("SPP-R310") >= 0) {
            newProductName = "SPP-R310";
        } else if (productName.indexOf("SPP-R300") >= 0) {
            newProductName = "SPP-R300";
        } else if (productName.indexOf("SPP-R400") >= 0) {
            newProductName = "SPP-R400";
        }
        return newProductName;
    }

}
