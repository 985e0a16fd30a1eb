/*
 * Device stand-in for Robolectric runs: the Bluetooth LE remote with LEDs, over Robolectric's
 * Bluetooth shadows. advertise() turns the phone's Bluetooth on and makes the remote advertise its
 * service (a scan result the LE scanner hands to a scan whose filter matches it). A GATT connection
 * to it connects (posted to the main looper, as a radio answers later) and offers the service with
 * its writable LED characteristic on discovery. Every LED code the app writes is kept in ledCodes.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class BleRemote {

    /** The remote's service and LED characteristic, as its firmware has them. */
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID LED = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final String ADDRESS = "00:11:22:AA:BB:CC";

    /** LED codes written to the remote, in order. */
    public static final List<Integer> ledCodes = new ArrayList<>();

    private BleRemote() {
    }

    /** Bluetooth on, the remote advertising; returns the remote. */
    public static BluetoothDevice advertise(Context context) {
        ledCodes.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice remote = adapter.getRemoteDevice(ADDRESS);
        shadowOf(remote).setGattConnectionInterceptor(BleRemote::answer);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(remote, ScanRecord.parseFromBytes(advertisement()), -50, SystemClock.elapsedRealtimeNanos()));
        return remote;
    }

    private static void answer(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(LED,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        BluetoothGattCallback app = shadow.getGattCallback();
        // Only these three callbacks reach the app; reads, descriptor writes and MTU changes from
        // the wrapped callback never arrive.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Only the first byte of each write is kept, sign-extended, so a code of 0xFF is
                // recorded as -1.
                ledCodes.add((int) c.getValue()[0]);
                app.onCharacteristicWrite(g, c, status);
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(ADDRESS));
    }

    /** Advertising data: flags, then the complete list of 128-bit service UUIDs. */
    private static byte[] advertisement() {
        ByteBuffer b = ByteBuffer.allocate(3 + 18).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        b.put((byte) 17).put((byte) 0x07);
        b.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        return b.array();
    }
}
