/*
 * Robolectric tests of the loyalty screens. A manager logs in, the scan screen finds a customer
 * from a code typed into its dialog or from QR text handed to zxing's decode callback, and the
 * customer screen then adds or redeems stamps for restaurant 1 or reward points for restaurant 5.
 * The helpers keep no state of their own: they find dialogs through ShadowDialog's latest dialog,
 * find next screens through the shadow's started activities, and read balances and server replies
 * from the views. Each step must finish its dialog before the next one starts, because alert and
 * dismissAlert only look at the latest dialog.
 */
package com.talrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** Loyalty: the scanner finds a customer by code or QR, the customer screen adds and redeems stamps or points. */
@RunWith(RobolectricTestRunner.class)
public class LoyaltyJobTest {

    /**
     * Runs before every test, so the server, the camera and the media player are ready before any
     * screen is launched.
     */
    @Before
    public void setUp() {
        AppHost.startServer();
        // The device has a back camera the user let the app use: zxing opens it through Robolectric's camera shadow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera id 0 is registered as a back-facing camera, so the scanner has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // The scanner beeps on a decode: let Robolectric's media player play any sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    @Test
    public void managerFindsCustomerByCodeThenAddsAndRedeemsStamps() throws Exception {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.talrera");
        // The launch intent opens the first screen, AppHost.follow moves on to the login screen,
        // and after the login the next follow opens the order list.
        Activity orders = login(AppHost.follow(AppHost.launch(start)), "manager");
        orders = AppHost.follow(orders);
        assertTrue(orders instanceof OrderListingActivity);
        Activity scan = scannerFrom(orders);
        // The camera opens on its own thread; a failure would show zxing's camera error
        AppHost.idleFor(1000);
        BarcodeView camera = ((DecoratedBarcodeView) scan.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        assertFalse(camera.isCameraClosed());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(scan.isFinishing());

        // Opening the customer also finishes the scan screen.
        Activity detail = byCode(scan, "TG7K2M9Q");
        assertTrue(scan.isFinishing());
        // The customer screen prefixes each value with a space, so the expected texts include it.
        assertEquals(" 2001", text(detail, R.id.txtCustomerIdValue));
        assertEquals(" Emma", text(detail, R.id.txtCustomerNameValue));
        assertEquals(" emma.jones@mail.example", text(detail, R.id.txtCustomerEmailValue));
        assertEquals(" 07700 900101", text(detail, R.id.txtCustomerPhoneValue));
        assertEquals(" TG7K2M9Q", text(detail, R.id.txtCustomerQrValue));
        assertEquals("Stamps Collected:", text(detail, R.id.StampsCollected));
        // The starting balance is read rather than fixed, so the sums below are checked relative
        // to it.
        int stamps = balance(detail);

        Dialog add = open(detail, R.id.btnEarnStamp);
        type(add, R.id.edtCode, "2");
        type(add, R.id.edtComment, "Birthday visit");
        String message = send(add);
        assertEquals("Birthday visit", sentComment());
        assertTrue(message, message.startsWith("2 stamps added for Emma"));
        assertTrue(message, message.endsWith("Balance: " + (stamps + 2) + "."));
        assertEquals(stamps + 2, balance(detail));
        dismissAlert();

        // Redeeming takes the card's 9 stamps
        message = send(open(detail, R.id.btnRedeemStamp));
        assertTrue(message, message.startsWith("9 stamps redeemed for Emma"));
        // After adding two stamps the balance is stamps + 2. Redeeming 9 then leaves stamps + 2 -
        // 9 = stamps - 7.
        assertEquals(stamps - 7, balance(detail));
        dismissAlert();

        // The server keeps the new balance: finding her again shows it
        assertEquals(stamps - 7, balance(byCode(scannerFrom(orders), "TG7K2M9Q")));
    }

    @Test
    public void scannerRefusesEmptyAndUnknownCodesAndTakesEightCharacters() {
        Activity scan = scanner("manager");
        Dialog code = open(scan, R.id.btnAddCode);
        // An empty code is refused before any request: the alert shows, and after it is closed the
        // code dialog is still open.
        code.findViewById(R.id.btnOk).performClick();
        assertEquals("Please Enter 8 digit Customer Code!", alert());
        dismissAlert();
        assertTrue(code.isShowing());

        type(code, R.id.edtCode, "ZZ4Q8W2X");
        // send checks that the dialog closed. The unknown code then only brings the server's
        // message: no screen is started and the scan screen stays open.
        assertEquals("No customer found for this code.", send(code));
        dismissAlert();
        assertNull(shadowOf(scan).peekNextStartedActivity());
        assertFalse(scan.isFinishing());

        // The field keeps 8 characters, so a code typed with one too many still finds the customer
        Activity detail = byCode(scan, "TG9P3R6TX");
        assertEquals(" 2003", text(detail, R.id.txtCustomerIdValue));
        assertEquals(" TG9P3R6T", text(detail, R.id.txtCustomerQrValue));
    }

    @Test
    public void decodedQrJsonFindsTheCustomerOnce() throws Exception {
        Activity scan = scanner("manager");
        // Plain text, and JSON with no customerQrCode key, are both refused with a toast. The
        // toast is reset between the two, so the second check sees a new toast rather than the
        // first one.
        decode(scan, "TG2W5X8Z");
        assertEquals("Invalid QR CODE!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        decode(scan, "{\"orderId\":\"TG2W5X8Z\"}");
        assertEquals("Invalid QR CODE!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scan).peekNextStartedActivity());

        // an unknown customer's code: its alert, and once closed the next code is read
        decode(scan, "{\"customerQrCode\":\"ZZ4Q8W2X\"}");
        // The lookup reply arrives asynchronously, so the test waits for the alert before reading
        // it.
        AppHost.idleUntil(() -> alert() != null);
        assertEquals("No customer found for this code.", alert());
        dismissAlert();

        // The decoder keeps calling back while the code is in view: only the first starts a lookup
        decode(scan, "{\"customerQrCode\":\"TG2W5X8Z\"}");
        decode(scan, "{\"customerQrCode\":\"TG2W5X8Z\"}");
        // follow takes the single started activity. The second decode must not queue another one,
        // which the idle second and the null peek at the end confirm.
        Activity detail = follow(scan);
        assertEquals(" 2004", text(detail, R.id.txtCustomerIdValue));
        assertEquals(" Harry", text(detail, R.id.txtCustomerNameValue));
        assertEquals(0, balance(detail));
        AppHost.idleFor(1000);
        assertNull(shadowOf(scan).peekNextStartedActivity());
    }

    @Test
    public void stampsRefuseEmptyAndZeroAndRedeemUnderTen() {
        // This customer starts with 9 stamps, one short of the 10 that the redeem check below
        // needs.
        Activity detail = byCode(scanner("manager"), "TG9P3R6T");
        assertEquals(9, balance(detail));

        Dialog add = open(detail, R.id.btnEarnStamp);
        // With the count empty, OK only raises an alert. A count of 0 also raises an alert and
        // clears the field.
        add.findViewById(R.id.btnOk).performClick();
        assertEquals("Please Enter No Of Stamps!", alert());
        dismissAlert();
        type(add, R.id.edtCode, "0");
        add.findViewById(R.id.btnOk).performClick();
        assertEquals("Please Enter Valid No Of Stamps!", alert());
        dismissAlert();
        assertEquals("", text(add, R.id.edtCode));
        add.findViewById(R.id.btnCancel).performClick();

        // Under 10 stamps no redeem dialog opens, only the message
        int shown = ShadowDialog.getShownDialogs().size();
        detail.findViewById(R.id.btnRedeemStamp).performClick();
        assertEquals("You don't have enough Stamps to redeem", alert());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        dismissAlert();
        // Half a second later the balance is still 9, so the refused redeem sent no change.
        AppHost.idleFor(500);
        assertEquals(9, balance(detail));
    }

    @Test
    public void restaurantFiveAddsAndRedeemsPointsBelowTheBalance() throws Exception {
        Activity scan = scanner("manager5");
        Activity detail = byCode(scan, "RC5B7D3F");
        assertEquals(" Grace", text(detail, R.id.txtCustomerNameValue));
        // Restaurant 5 uses points, so the same views are labelled for points instead of stamps.
        assertEquals("Reward Points:", text(detail, R.id.StampsCollected));
        assertEquals("ADD POINTS", text(detail, R.id.btnEarnStamp));
        assertEquals("REDEEM POINTS", text(detail, R.id.btnRedeemStamp));
        int points = balance(detail);

        Dialog add = open(detail, R.id.btnEarnStamp);
        type(add, R.id.edtCode, "0");
        add.findViewById(R.id.btnOk).performClick();
        assertEquals("Please Enter Valid No Of Reward points!", alert());
        dismissAlert();
        type(add, R.id.edtCode, "10");
        type(add, R.id.edtComment, "Party of six");
        String message = send(add);
        assertEquals("Party of six", sentComment());
        assertTrue(message, message.startsWith("10 reward points added for Grace"));
        assertEquals(points + 10, balance(detail));
        dismissAlert();

        Dialog redeem = open(detail, R.id.btnRedeemStamp);
        // Zero and non-numeric input are both refused with the same message before any request is
        // sent.
        for (String invalid : new String[]{"0", "TEN"}) {
            type(redeem, R.id.edtCode, invalid);
            redeem.findViewById(R.id.btnOk).performClick();
            assertEquals("Please Enter Valid No Of Reward points!", alert());
            dismissAlert();
        }
        // The balance after adding ten is points + 10. Asking for exactly that amount is refused,
        // so a redeem must be strictly lower than the balance.
        type(redeem, R.id.edtCode, String.valueOf(points + 10));
        redeem.findViewById(R.id.btnOk).performClick();
        assertEquals("Redeem must be lower than actual redeem points of customer!", alert());
        dismissAlert();
        // Redeeming 25 from points + 10 leaves points + 10 - 25 = points - 15.
        type(redeem, R.id.edtCode, "25");
        message = send(redeem);
        assertTrue(message, message.endsWith("Balance: " + (points - 15) + "."));
        assertEquals(points - 15, balance(detail));
        dismissAlert();

        // A customer with 0 points gets only the refusal message from the redeem button.
        Activity jack = byCode(scanner("manager5"), "RC8L1M4P");
        assertEquals(0, balance(jack));
        jack.findViewById(R.id.btnRedeemStamp).performClick();
        assertEquals("You don't have enough points to redeem", alert());
    }

    /** Logs in on the login screen and returns it once it has opened the next screen. */
    private static Activity login(Activity login, String user) {
        ((EditText) login.findViewById(R.id.edtUserName)).setText(user);
        ((EditText) login.findViewById(R.id.edtPassword)).setText("pass1234");
        // The login reply arrives asynchronously. The helper waits until the next activity is
        // queued but leaves it queued, so the caller can take or follow it.
        login.findViewById(R.id.btnLogin).performClick();
        AppHost.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Logs in, then opens the scanner with the intent the orders screen's scan button sends. */
    private static Activity scanner(String user) {
        // The login screen is launched directly, not through the launch screen. The queued next
        // screen is checked to be the order list, and then a new scan screen is launched without
        // opening the order list itself.
        Intent next = shadowOf(login(AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)), user))
                .getNextStartedActivity();
        assertEquals(OrderListingActivity.class.getName(), next.getComponent().getClassName());
        return AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class));
    }

    private static Activity scannerFrom(Activity orders) {
        // On the order list the btnChatNow button starts the scan screen, and the intent it
        // started is launched as is.
        orders.findViewById(R.id.btnChatNow).performClick();
        return AppHost.launch(shadowOf(orders).getNextStartedActivity());
    }

    /** Types the code in the scanner's code dialog and returns the customer screen it opens. */
    private static Activity byCode(Activity scan, String code) {
        Dialog dialog = open(scan, R.id.btnAddCode);
        type(dialog, R.id.edtCode, code);
        dialog.findViewById(R.id.btnOk).performClick();
        // The lookup runs on the server, so the helper waits in follow for the customer screen to
        // be started.
        return follow(scan);
    }

    private static Activity follow(Activity scan) {
        // Waits for the started intent, launches it, and checks that the screen is the customer
        // screen, so a wrong screen fails at once.
        AppHost.idleUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Activity next = AppHost.launch(shadowOf(scan).getNextStartedActivity());
        assertTrue(next instanceof CustomerDetailActivity);
        return next;
    }

    /** Hands the scanner's decode callback what zxing decoded from a QR code. */
    private static void decode(Activity scan, String text) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) scan.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        // callback is a private field of zxing's BarcodeView, read through reflection. Calling
        // barcodeResult on it with a QR_CODE result, with no raw bytes, result points or source
        // data, stands for one decode of the given text.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    private static Dialog open(Activity activity, int button) {
        // Returns the latest dialog, which is the one the click opened only if the click opened
        // one. Otherwise it is whichever dialog was shown last.
        activity.findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    /** Presses the dialog's OK and waits for the message the server's reply brings. */
    private static String send(Dialog dialog) {
        dialog.findViewById(R.id.btnOk).performClick();
        // OK must close the dialog before the reply arrives. The wait then returns once the
        // server's message is showing.
        assertFalse(dialog.isShowing());
        AppHost.idleUntil(() -> alert() != null);
        return alert();
    }

    /** The text of the message dialog on screen, or null. */
    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog, when it is hidden, or when it has no message view, as the
        // code and customer forms do not.
        TextView message = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.txtMessagePopup) : null;
        return message == null ? null : message.getText().toString();
    }

    private static void dismissAlert() {
        // After OK the latest dialog must no longer show a message, so the next step starts with
        // no alert on screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOkPopup).performClick();
        assertNull(alert());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The comment of the last earn request the customer screen sent. */
    private static String sentComment() throws Exception {
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("request");
        // The last log line under the tag "request" is parsed as JSON. Its comment is trimmed
        // because the comparison ignores surrounding spaces.
        return new JSONObject(sent.get(sent.size() - 1).msg).getString("comment").trim();
    }

    private static int balance(Activity detail) {
        // The balance view's text is trimmed before parsing, so spaces around the number do not
        // matter. Non-numeric text throws.
        return Integer.parseInt(text(detail, R.id.valueNoOfStamps).trim());
    }
}
