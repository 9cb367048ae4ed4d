// Stand-in for the BluetoothSPP library (akexorcist): the serial (SPP) Bluetooth link to the
// receipt printer. There is no device to reach: autoConnect links to the first bonded device whose
// name holds the keyword, and everything sent over the link is kept in SENT and logged.
package app.akexorcist.bluetotohspp.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BluetoothSPP {

    public interface AutoConnectionListener {
        void onAutoConnectionStarted();

        void onNewConnection(String name, String address);
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    private static final String TAG = "BluetoothSPP";

    /** Every block sent in this process, in order. */
    public static final List<byte[]> SENT = Collections.synchronizedList(new ArrayList<byte[]>());

    private final BluetoothAdapter adapter;
    private boolean serviceSetUp = false;
    private volatile boolean connected = false;
    private String deviceAddress;

    private AutoConnectionListener autoConnectionListener;
    private OnDataReceivedListener onDataReceivedListener;

    public BluetoothSPP(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public boolean isServiceAvailable() {
        return serviceSetUp;
    }

    public void setupService() {
        serviceSetUp = true;
    }

    /** @param isAndroid true to talk to another Android device, false for a plain SPP device */
    public void startService(boolean isAndroid) {
        Log.i(TAG, "service started for " + (isAndroid ? "an Android device" : "an SPP device"));
    }

    public void setAutoConnectionListener(AutoConnectionListener listener) {
        this.autoConnectionListener = listener;
    }

    /** The printer sends nothing back in this stand-in; the listener is kept for the link. */
    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        this.onDataReceivedListener = listener;
    }

    /** Connects to the first bonded device whose name contains keywordName. */
    public void autoConnect(String keywordName) {
        if (autoConnectionListener != null) {
            autoConnectionListener.onAutoConnectionStarted();
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            String name = device.getName();
            if (name != null && name.contains(keywordName)) {
                deviceAddress = device.getAddress();
                connected = true;
                Log.i(TAG, "connected to " + name + " " + deviceAddress);
                if (autoConnectionListener != null) {
                    autoConnectionListener.onNewConnection(name, deviceAddress);
                }
                return;
            }
        }
        Log.i(TAG, "no bonded device named like " + keywordName);
    }

    /** Sends data over the link, followed by CR LF when CRLF is true. */
    public void send(byte[] data, boolean CRLF) {
        if (!connected) {
            Log.w(TAG, "not connected, not sent: " + readable(data));
            return;
        }
        byte[] out = data;
        if (CRLF) {
            out = Arrays.copyOf(data, data.length + 2);
            out[data.length] = 0x0D;
            out[data.length + 1] = 0x0A;
        }
        SENT.add(out);
        Log.i(TAG, "sent to " + deviceAddress + ": " + readable(out));
    }

    // Printable bytes as characters, control and non-ASCII bytes as <hex>.
    private static String readable(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            int c = b & 0xFF;
            if (c == '\n' || (c >= 0x20 && c < 0x7F)) {
                text.append((char) c);
            } else {
                text.append(String.format("<%02X>", c));
            }
        }
        return text.toString();
    }
}
