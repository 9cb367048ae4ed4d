/*
 * Robolectric tests of receipt printing from the order detail screen, checked through two static
 * capture buffers: the Bixolon printer's text in BixolonPrinter.PRINTED and raw blocks sent over
 * the SPP link in BluetoothSPP.SENT. setUp clears both. Each end-to-end test bonds fake devices,
 * opens an order through login and the order list, presses a print view, lets five seconds pass,
 * then checks the captured output with assertInOrder. The other tests reach private methods of
 * OrderDetailActivity through reflection and call them on a screen with no order. Reads of the
 * buffers lock on the buffer itself.
 */
package com.talrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.bixolon.printer.BixolonPrinter;
import com.bxl.config.editor.BXLConfigLoader;
import com.talrera.utils.PrefUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Printing an order's receipt over Bluetooth from the order detail screen (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class PrintJobTest {

    /**
     * Thirty-two dashes. A receipt printed through the Bixolon path ends with this line and four
     * newlines, so the tests wait for that suffix as the sign that printing has finished.
     */
    private static final String LINE = "--------------------------------";
    // ESC @, ESC t 0 (code page 437), ESC a 0 (left), GS ! 0x11 (large), ESC M 1 (font B)
    private static final byte[] SPP_HEADER = {0x1B, '@', 0x1B, 't', 0, 0x1B, 'a', 0, 0x1D, '!', 0x11, 0x1B, 'M', 1};

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The captured output is static and is appended to across calls, so without this reset an
        // earlier test's receipt would still be there and the endsWith and assertInOrder checks
        // could match stale text.
        AppHost.startServer();
        synchronized (BixolonPrinter.PRINTED) {
            BixolonPrinter.PRINTED.setLength(0);
        }
        BluetoothSPP.SENT.clear();
    }

    @Test
    public void printsOpenedOrderOnBondedBixolonPrinter() throws Exception {
        // a headset bonded before the printer is passed over
        bond(true, "Headset 00:AA:00:00:00:01", "SPP-R210 00:11:22:33:44:55");
        Activity login = AppHost.follow(AppHost.launch(launchIntent()));
        ((EditText) login.findViewById(R.id.edtUserName)).setText("manager");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("pass1234");
        login.findViewById(R.id.btnLogin).performClick();
        // Waits for the login to start its next screen before following it, because the login
        // completes asynchronously against the server.
        AppHost.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity detail = tapOrder(AppHost.follow(login), 1038);

        print(detail, R.id.btnPrinttwo);
        AppHost.idleUntil(() -> printed().endsWith(LINE + "\n\n\n\n"));

        // The expected date is taken from the JSON extra the detail screen was opened with, so the
        // check does not depend on when the order data was made.
        JSONObject row = new JSONObject(detail.getIntent().getStringExtra("orderDetail"));
        // Each amount is right-aligned to a 42-character line. For example, "1 X Margherita Pizza"
        // has 20 characters, and 16 spaces plus "£10.50" bring it to 42. Gaps between the parts
        // are allowed, but their order is not.
        assertInOrder(printed(), "[image ", "Welcome to Cardiff Bay\n", "Order Type: Delivery\n", "Order No: TG1038\n",
                "Date Ordered: " + row.getString("orderdate") + "\n", "Customer Name: Emma Jones\n",
                "Contact No: 07700 900101\n",
                "1 X Margherita Pizza                £10.50\n", "Size : Large\n", ",Olives,Mushrooms\n",
                "2 X Chips                            £6.40\n", "Selected Offers: \n", "1 X Free Garlic Dip\n",
                "Delivery Charges                     £2.50\n", "Transaction Fee                      £0.50\n",
                "Net Total                           £19.90\n", "Pay by Card\n", "Comment:Ring the bell twice\n",
                "Address :\n12 Bute Street \nFlat 3 \n", "CF10 5AG \n\n" + LINE + "\n");
        // If the options were printed one by one, a line ",Olives\n" would appear. Joined, they
        // form the single ",Olives,Mushrooms" line.
        assertFalse("options printed once, joined", printed().contains(",Olives\n"));
    }

    @Test
    public void collectionReceiptShowsCollectionTimeAndNoAddressOrOffers() throws Exception {
        bond(true, "SPP-R210 00:11:22:33:44:55");
        Activity detail = openOrder(1037);

        // The image print view starts the same delayed print as the button.
        print(detail, R.id.imgPrint);
        AppHost.idleUntil(() -> printed().endsWith(LINE + "\n\n\n\n"));

        String receipt = printed();
        assertInOrder(receipt, "Order Type: Collection\n", "Collection Time: 19:15\n", "Customer Name: Oliver Smith\n",
                "2 X Chicken Burger                  £13.90\n", "Select Sauce\n,Garlic Mayo\n",
                "Net Total                           £16.40\n", "Cash on Collection\n");
        // A collection order prints its time instead of an address, and this one has no offers and
        // no comment.
        assertFalse(receipt.contains("Address :"));
        assertFalse(receipt.contains("Selected Offers"));
        assertFalse(receipt.contains("Comment:"));
    }

    @Test
    public void otherPrinterGetsEscPosReceiptOverSppAndBluetoothOffAlerts() throws Exception {
        // With this model bonded, output goes to the SPP capture as ESC/POS blocks, not to the
        // Bixolon buffer.
        bond(true, "SPP-R310 00:11:22:33:44:66");
        Activity detail = openOrder(1038);

        print(detail, R.id.btnPrinttwo);
        // The last LINE block comes after the address block, so this waits until the whole receipt
        // has been sent.
        AppHost.idleUntil(() -> sentTexts().contains("Address :\n")
                && sentTexts().lastIndexOf(LINE) > sentTexts().indexOf("Address :\n"));

        List<String> texts = sentTexts();
        for (byte[] block : BluetoothSPP.SENT) {
            // sentTexts relies on this layout: a fixed header, then text, then a final LF byte.
            assertTrue(Arrays.equals(SPP_HEADER, Arrays.copyOf(block, SPP_HEADER.length)));
            assertEquals(0x0A, block[block.length - 1]);
        }
        String orderdate = new JSONObject(detail.getIntent().getStringExtra("orderDetail")).getString("orderdate");
        // This path prints the order date reformatted from month-first with seconds to day-first
        // without seconds, keeping the 12-hour AM/PM form.
        String shown = new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").parse(orderdate));
        // Joining with "|" puts a block boundary at each bar. Here labels and amounts share one
        // block without padding, and "Address :" is a block of its own, with the address lines in
        // the next block.
        assertInOrder(String.join("|", texts), "Welcome to Cardiff Bay|", "Order Type: Delivery\n|", "Order No: TG1038\n|",
                "Date Ordered: " + shown + "|", "Customer Name: Emma Jones\n|", "1 X Margherita Pizza (£10.50)\n|",
                "Size : Large\n|", "Extra Toppings\n,Olives,Mushrooms\n|", "2 X Chips (£6.40)\n|", "1 X Free Garlic Dip|", "Delivery Charges£2.50\n|",
                "Transaction Fee£0.50\n|", "Net Total (£19.90)|", "Pay by Card|", "Comment :\n|", "Ring the bell twice|",
                "Address :\n|12 Bute Street \nFlat 3 \nOpposite the station \nCardiff \nCF10 5AG \n\n|" + LINE);
        // indexOf matches the whole decoded text, so this picks the exact block. Each character
        // before the pound sign takes one byte, so the offset is the header length plus 11.
        byte[] netTotal = BluetoothSPP.SENT.get(texts.indexOf("Net Total (£19.90)"));
        assertEquals((byte) 0x9C, netTotal[SPP_HEADER.length + "Net Total (".length()]); // £ in code page 437
        assertFalse("options printed once, joined", texts.contains("Extra Toppings\n,Olives\n"));

        // Bluetooth switched off: the print button only alerts, and nothing goes over the SPP link.
        BluetoothSPP.SENT.clear();
        bond(false, "SPP-R310 00:11:22:33:44:66");
        // Relaunching the same intent reopens order 1038 with the adapter now switched off.
        Activity again = AppHost.launch(detail.getIntent());
        again.findViewById(R.id.imgPrint).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AppHost.idleFor(1000);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Connect and enable bluetooth!", shadowOf(alert).getMessage().toString());
        // The SPP capture was cleared before relaunching, so any send would show up here.
        assertTrue(BluetoothSPP.SENT.isEmpty());
    }

    @Test
    public void printTextWrapsLongTextAtTheLastSpaceOfEachLine() throws Exception {
        OrderDetailActivity detail = connectedDetail();
        Method printText = method("printText", String.class, int.class, int.class);

        // Lines wrap at 42 characters. The first line holds 39 characters, because adding "
        // neighbour" would reach 49, so it is cut at the last space and that space is dropped.
        printText.invoke(detail, "Please leave the bag with the next door neighbour at number 14 and then ring the bell twice\n", 0, 2);
        assertEquals("Please leave the bag with the next door\nneighbour at number 14 and then ring the\nbell twice\n", printed());

        // 41 digits plus the newline make 42 characters, which fit, so nothing is wrapped.
        String exactly42 = "12345678901234567890123456789012345678901\n";
        printText.invoke(detail, exactly42, 0, 0);
        assertTrue(printed().endsWith("bell twice\n" + exactly42));

        // no space to cut at: the line is cut at its full width
        printText.invoke(detail, "https://maps.example/place/21-Mount-Stuart-Square-Cardiff\n", 0, 0);
        // With no space in the first 42 characters, a newline is inserted right after the 42nd.
        assertTrue(printed().endsWith(exactly42 + "https://maps.example/place/21-Mount-Stuart\n-Square-Cardiff\n"));
    }

    @Test
    public void twoColumnsArePaddedToTheLineWidthOrSplitWhenTooLong() throws Exception {
        OrderDetailActivity detail = connectedDetail();
        Method columns = method("printTextTwoColumns", String.class, String.class);

        columns.invoke(detail, "Net Total", "£19.90\n");
        // 9 characters, 27 spaces and the 6-character amount fill exactly 42, which the next line
        // checks without the newline.
        assertEquals("Net Total" + spaces(27) + "£19.90\n", printed());
        assertEquals(42, printed().length() - 1);

        // Reset so the next assertEquals sees only the second call's output.
        synchronized (BixolonPrinter.PRINTED) {
            BixolonPrinter.PRINTED.setLength(0);
        }
        String longItem = "1 X Extra Large Pepperoni Pizza Stuffed Crust";
        columns.invoke(detail, longItem, "£12.50\n");
        // A 45-character left column leaves no room for padding, so both columns are printed back
        // to back.
        assertEquals(longItem + "£12.50\n", printed());
    }

    @Test
    public void productNameFollowsTheBondedDeviceName() throws Exception {
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        Method name = method("setProductName", String.class);
        // Known model names are kept, a suffix after an underscore or a trailing "i" is dropped,
        // and an unknown name falls back to SPP-R200II. The device name is used as the assertion
        // message.
        String[][] cases = {{"SPP-R200II", "SPP-R200II"}, {"SPP-R200III", "SPP-R200III"}, {"SPP-R200II_01", "SPP-R200II"},
                {"SPP-R210_7A", "SPP-R210"}, {"SPP-R310", "SPP-R310"}, {"SPP-R300i", "SPP-R300"}, {"SPP-R400", "SPP-R400"},
                {"Kitchen Printer", "SPP-R200II"}};
        for (String[] c : cases) {
            assertEquals(c[0], c[1], name.invoke(detail, c[0]));
        }
    }

    @Test
    public void openingTheDetailRecordsTheFirstBondedSppPrinterAlone() throws Exception {
        BXLConfigLoader earlier = new BXLConfigLoader(context);
        // A config file already holding an entry shows that opening the screen replaces the
        // entries instead of adding to them.
        earlier.newFile();
        earlier.addEntry("Old Printer", 2, "SPP-R200II", 0, "00:00:00:00:00:01");
        earlier.saveFile();
        bond(true, "Headset 00:AA:00:00:00:01", "SPP-R310_7A 00:AA:00:00:00:02", "SPP-R210 00:AA:00:00:00:03");

        Robolectric.buildActivity(OrderDetailActivity.class).setup();

        BXLConfigLoader config = new BXLConfigLoader(context);
        config.openFile();
        // Only the first printer-named device is stored, under its full name, with the model from
        // the setProductName mapping. The headset is skipped and the later SPP-R210 is not added.
        assertEquals("[SPP-R310_7A (SPP-R310, category 2, bus 0, 00:AA:00:00:00:02)]", config.getEntries().toString());
    }

    // Bonds the given "name address" devices, in order, to Robolectric's Bluetooth adapter.
    private static void bond(boolean enabled, String... devices) {
        // A LinkedHashSet keeps the given order, which the first-printer tests depend on.
        Set<BluetoothDevice> bonded = new LinkedHashSet<>();
        for (String d : devices) {
            // The address is taken after the last space, so a device name may itself contain
            // spaces.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(d.substring(d.lastIndexOf(' ') + 1));
            shadowOf(device).setName(d.substring(0, d.lastIndexOf(' ')));
            bonded.add(device);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(bonded);
        // The enabled flag decides whether printing goes ahead or the Bluetooth alert is shown.
        shadowOf(adapter).setEnabled(enabled);
    }

    private android.content.Intent launchIntent() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    // Logged in as LoginActivity leaves it for the manager, then the order tapped in the list.
    private Activity openOrder(int orderId) throws Exception {
        // Stores the login state under "restapp" so that the login screen forwards straight to the
        // order list, as LoginActivity does after a real login.
        SharedPreferences prefs = context.getSharedPreferences("restapp", Context.MODE_PRIVATE);
        PrefUtils.saveUser(prefs, 101);
        PrefUtils.saveUserType(prefs, 1);
        PrefUtils.saveRestaruantId(prefs, 1);
        PrefUtils.saveRestaruantLogo(prefs, "");
        PrefUtils.saveUserDetail(prefs, "{\"firstname\":\"Alice\"}");
        PrefUtils.saveLogin(prefs, "true");
        return tapOrder(AppHost.follow(AppHost.launch(launchIntent())), orderId);
    }

    private static Activity tapOrder(Activity listing, int orderId) throws Exception {
        ListView list = listing.findViewById(R.id.listOrders);
        // Waits for the order list to load from the server before searching it.
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item's toString is the order JSON; a matching row is clicked with its
            // position as its id.
            if (new JSONObject(list.getAdapter().getItem(i).toString()).getInt("orderId") == orderId) {
                list.performItemClick(null, i, i);
            }
        }
        Activity detail = AppHost.follow(listing);
        ViewGroup items = detail.findViewById(R.id.tbl_menuItem);
        // Printing reads the rendered order, so this waits until the menu item rows are filled in.
        AppHost.idleUntil(() -> items.getChildCount() > 0);
        return detail;
    }

    // Presses the print view and lets the five seconds the screen waits before printing pass.
    private static void print(Activity detail, int viewId) {
        detail.findViewById(viewId).performClick();
        // Advances the main looper's clock so the screen's delayed print runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    // A detail screen with no order, its Bixolon printer connected.
    private static OrderDetailActivity connectedDetail() throws Exception {
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class).setup().get();
        Field api = OrderDetailActivity.class.getDeclaredField("bixolonPrinterApi");
        api.setAccessible(true);
        ((BixolonPrinter) api.get(null)).connect("00:11:22:33:44:55");
        // Clears whatever reached the buffer during setup or connect, so each test compares only
        // its own output.
        synchronized (BixolonPrinter.PRINTED) {
            BixolonPrinter.PRINTED.setLength(0);
        }
        return detail;
    }

    private static Method method(String name, Class<?>... types) throws Exception {
        // getDeclaredMethod looks only at members declared by OrderDetailActivity, which covers
        // private ones but not inherited ones.
        Method m = OrderDetailActivity.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    private static String printed() {
        synchronized (BixolonPrinter.PRINTED) {
            return BixolonPrinter.PRINTED.toString();
        }
    }

    // Each block's text: after the settings, up to the closing LF, decoded in code page 437.
    private static List<String> sentTexts() {
        List<String> texts = new ArrayList<>();
        synchronized (BluetoothSPP.SENT) {
            for (byte[] block : BluetoothSPP.SENT) {
                // Skips the header bytes and the final LF, then decodes with code page 437, which
                // turns byte 0x9C back into a pound sign.
                texts.add(new String(block, SPP_HEADER.length, block.length - SPP_HEADER.length - 1, Charset.forName("IBM437")));
            }
        }
        return texts;
    }

    private static String spaces(int n) {
        char[] c = new char[n];
        Arrays.fill(c, ' ');
        return new String(c);
    }

    private static void assertInOrder(String text, String... parts) {
        int at = 0;
        for (String part : parts) {
            // Each part is searched for from the end of the previous match, so the parts must
            // appear in the given order and cannot overlap.
            int found = text.indexOf(part, at);
            assertTrue("missing in order: " + part + "\nin:\n" + text, found >= 0);
            at = found + part.length();
        }
    }
}
