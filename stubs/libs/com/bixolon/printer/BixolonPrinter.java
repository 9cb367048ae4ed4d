// Stand-in for the Bixolon printer SDK's BixolonPrinter: the Bluetooth receipt printer. There is no
// printer to reach, so connecting always succeeds and is reported to the handler the app gave;
// whatever is printed is kept in PRINTED and logged, so a run can read the receipt.
package com.bixolon.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Set;

public class BixolonPrinter {

    // Message codes (msg.what) and their arguments, as the app's handler reads them.
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_COMPLETE_PROCESS = 3;
    public static final int MESSAGE_BLUETOOTH_DEVICE_SET = 7;
    public static final int MESSAGE_PRINT_COMPLETE = 8;

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    public static final int PROCESS_SET_SINGLE_BYTE_FONT = 10;

    private static final String TAG = "BixolonPrinter";

    /** Everything printed in this process, in order. */
    public static final StringBuilder PRINTED = new StringBuilder();

    private final Context context;
    private final Handler handler;
    private volatile int state = STATE_NONE;
    private volatile String address;

    /**
     * @param handler receives the state and completion messages; null for none
     * @param looper  unused here: the messages go to the handler's own looper
     */
    public BixolonPrinter(Context context, Handler handler, Looper looper) {
        this.context = context;
        this.handler = handler;
    }

    private void report(int what, int arg1, Object obj) {
        if (handler != null) {
            handler.obtainMessage(what, arg1, -1, obj).sendToTarget();
        }
    }

    public void connect(String address) {
        report(MESSAGE_STATE_CHANGE, STATE_CONNECTING, null);
        this.address = address;
        state = STATE_CONNECTED;
        Log.i(TAG, "connected to " + address);
        report(MESSAGE_STATE_CHANGE, STATE_CONNECTED, null);
    }

    public void disconnect() {
        state = STATE_NONE;
        Log.i(TAG, "disconnected from " + address);
        report(MESSAGE_STATE_CHANGE, STATE_NONE, null);
    }

    /** Reports the bonded Bluetooth devices (null when there are none). */
    public void findBluetoothPrinters() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        Set<BluetoothDevice> devices = adapter != null ? adapter.getBondedDevices() : null;
        report(MESSAGE_BLUETOOTH_DEVICE_SET, 0, devices == null || devices.isEmpty() ? null : devices);
    }

    public void setSingleByteFont(int codePage) {
        Log.i(TAG, "single byte font " + codePage);
        report(MESSAGE_COMPLETE_PROCESS, PROCESS_SET_SINGLE_BYTE_FONT, null);
    }

    public void printText(String text, int alignment, int attribute, int size, boolean getResponse) {
        print(text, getResponse);
    }

    public void lineFeed(int lines, boolean getResponse) {
        StringBuilder feed = new StringBuilder();
        for (int i = 0; i < lines; i++) {
            feed.append('\n');
        }
        print(feed.toString(), getResponse);
    }

    public void printDotMatrixBitmap(Bitmap bitmap, int alignment, int width, int level, boolean getResponse) {
        print("[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]\n", getResponse);
    }

    private void print(String text, boolean getResponse) {
        if (state != STATE_CONNECTED) {
            Log.w(TAG, "not connected, not printed: " + text);
            return;
        }
        synchronized (PRINTED) {
            PRINTED.append(text);
        }
        Log.i(TAG, "printed: " + text);
        if (getResponse) {
            report(MESSAGE_PRINT_COMPLETE, 0, null);
        }
    }
}
