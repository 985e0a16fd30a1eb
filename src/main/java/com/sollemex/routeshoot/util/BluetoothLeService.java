package com.sollemex.routeshoot.util;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * The Bluetooth LE remote with LEDs.
 */
public class BluetoothLeService {

    public static BluetoothDevice mDevice;
    public static boolean Connection;

    public static void startScan() {
        // Filled in by its own issue (SPEC §2 util.BluetoothLeService).
    }

    public static void connect() {
        // Filled in by its own issue (SPEC §2 util.BluetoothLeService).
    }

    public static void controlLED(int code) {
        // Filled in by its own issue (SPEC §2 util.BluetoothLeService).
    }

    public static void disconnect(Context context) {
        // Filled in by its own issue (SPEC §2 util.BluetoothLeService).
    }
}
