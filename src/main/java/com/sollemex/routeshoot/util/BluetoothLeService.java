/*
 * Finds, connects to and drives a Bluetooth LE remote through static state shared by the whole
 * app. startScan looks for a device advertising the service and hands the first result to connect.
 * The GATT callback sets Connection and MainActivity.bluetoothConnected only after service
 * discovery finds that service, and clears them on disconnect. controlLED queues one-byte codes,
 * each finished write starting the next, and disconnect stops everything and empties the queue.
 */
package com.sollemex.routeshoot.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.sollemex.routeshoot.ui.MainActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The Bluetooth LE remote with LEDs.
 */
@SuppressLint({ "NewApi", "MissingPermission" })
public class BluetoothLeService {

    /** The remote's service and its LED characteristic (one byte: the LED code). */
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID LED_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    public static BluetoothDevice mDevice;
    // Set true only when discovery finds the service, and cleared on disconnect; controlLED does
    // nothing while it is false.
    public static boolean Connection;

    private static BluetoothGatt mBluetoothGatt;
    // Non-null while a scan runs, so it also stops startScan from starting a second scan.
    private static BluetoothLeScanner mScanner;
    // LED codes waiting for the previous write to finish: GATT takes one write at a time.
    private static final LinkedList<Integer> mLedCodes = new LinkedList<Integer>();
    // True while a write has been sent and its callback has not yet come; controlLED only starts
    // writing when it is false.
    private static boolean mWriting;

    private static BluetoothAdapter getAdapter() {
        return ((BluetoothManager) MainActivity.Context
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The first remote found while scanning is the one used.
            if (mScanner != null) {
                // The enclosing check drops results that arrive after stopScan has cleared
                // mScanner, so only one connect follows a scan.
                mDevice = result.getDevice();
                stopScan();
                connect();
            }
        }
    };

    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The flags are not set here but after discovery, so controlLED ignores codes
                // until the service can be looked up.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Connection = false;
                MainActivity.bluetoothConnected = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(SERVICE_UUID) != null) {
                Connection = true;
                MainActivity.bluetoothConnected = true;
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            // Called after every write, whatever its status, so the queue keeps moving.
            writeNextLED();
        }
    };

    /** Scans for a remote advertising the service; the first found is connected. */
    public static void startScan() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || mScanner != null)
            return;
        mScanner = adapter.getBluetoothLeScanner();
        if (mScanner == null)
            return;
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(
                new ParcelUuid(SERVICE_UUID)).build();
        mScanner.startScan(Collections.singletonList(filter),
                new ScanSettings.Builder().build(), mScanCallback);
    }

    private static void stopScan() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }

    /** Connects to mDevice; Connection is set once its services are found. */
    public static void connect() {
        if (mDevice == null)
            return;
        if (mBluetoothGatt != null)
            mBluetoothGatt.close();
        // Any earlier GATT is closed first so only one connection is held; autoConnect false asks
        // for a direct connection.
        mBluetoothGatt = mDevice.connectGatt(MainActivity.Context, false, mGattCallback);
    }

    /** Writes the code byte to the remote's LED characteristic when connected. */
    public static synchronized void controlLED(int code) {
        if (!Connection)
            return;
        mLedCodes.add(code);
        // Codes pile up in the queue while a write is in flight; the write callback drains them.
        if (!mWriting)
            writeNextLED();
    }

    private static synchronized void writeNextLED() {
        Integer code = mLedCodes.poll();
        // Cleared first, so an empty queue, a missing GATT or a missing characteristic leaves the
        // service ready for the next controlLED.
        mWriting = false;
        if (code == null || mBluetoothGatt == null)
            return;
        BluetoothGattService service = mBluetoothGatt.getService(SERVICE_UUID);
        BluetoothGattCharacteristic led = service == null ? null : service.getCharacteristic(LED_UUID);
        if (led == null)
            return;
        // Only the low eight bits of the code are sent: 257 becomes 1.
        led.setValue(new byte[] { code.byteValue() });
        mWriting = true;
        // When the write cannot be started no callback will come, so the next code is tried at
        // once.
        if (!mBluetoothGatt.writeCharacteristic(led))
            writeNextLED();
    }

    /** Stops a scan, closes the connection and clears both connection flags. */
    public static synchronized void disconnect(Context context) {
        stopScan();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Queued codes are dropped so they are not sent over a later connection.
        mLedCodes.clear();
        mWriting = false;
        Connection = false;
        MainActivity.bluetoothConnected = false;
    }
}
