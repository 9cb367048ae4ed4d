package com.talrera.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class BluetoothUtil {

	/**
	 * Removes the bond (pairing) of the device with that MAC address. removeBond is not in the
	 * public SDK, so it is called by reflection.
	 */
	public static void unpairMac(String address) {
		try {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			device.getClass().getMethod("removeBond").invoke(device);
		} catch (Exception e) {
			Log.e("BluetoothUtil", "unpair " + address + " failed", e);
		}
	}
}
