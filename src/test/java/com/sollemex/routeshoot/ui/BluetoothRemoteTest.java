/*
 * Robolectric tests drive the Bluetooth LE remote feature through the settings screens and
 * MainActivity, using a BleRemote device that advertises and records the LED codes written to it.
 * Connection state lives in static fields of BluetoothLeService and MainActivity, so each test
 * starts and ends by disconnecting and clearing mDevice. Helpers reach Settings the way a user
 * would, through the flash button and quick settings. They tap preference rows by finding each
 * row's position in the list.
 */
package com.sollemex.routeshoot.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import com.sollemex.routeshoot.R;
import com.sollemex.routeshoot.util.BluetoothLeService;
import device.BleRemote;
import device.Device;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The Bluetooth LE remote: enable in settings, connect/disconnect, connect on start, LED codes. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothRemoteTest {

    @Before
    public void setUp() {
        Device.install(RuntimeEnvironment.getApplication());
        // Statics outlive a test, so any connection and remembered device left by an earlier test
        // are dropped first.
        BluetoothLeService.disconnect(null);
        BluetoothLeService.mDevice = null;
    }

    /** Leaves no connection behind for other tests. */
    @After
    public void tearDown() {
        BluetoothLeService.disconnect(null);
        BluetoothLeService.mDevice = null;
    }

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.showSurfaces(main);
        return main;
    }

    /** Flash button → quick settings More... → Settings. */
    private SettingsActivity openSettings(MainActivity main) {
        main.onClickFlash(null);
        // Each screen is built from the intent the previous one started, so the chain follows real
        // navigation.
        QuickSettings quick = Robolectric.buildActivity(QuickSettings.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ListView list = quick.findViewById(R.id.lstQuickSettings);
        for (int i = 0; i < list.getCount(); i++) {
            // The More... row is found by its item text, not by a fixed position.
            if ("More...".equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent settings = shadowOf(quick).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
    }

    /** A tap on a row of the settings list. */
    private static Preference tap(SettingsActivity settings, int key) {
        ListView list = settings.getListView();
        Preference pref = settings.findPreference(settings.getString(key));
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are matched by identity with the preference object, and the click goes through
            // the list as a user tap would.
            if (list.getItemAtPosition(i) == pref) {
                list.performItemClick(null, i, i);
            }
        }
        // Idling runs the work the click posted to the main thread before the caller checks
        // results.
        ShadowLooper.idleMainLooper();
        return pref;
    }

    @Test
    public void settingsConnectsFirstRemoteAndDisconnects() {
        BleRemote.advertise(RuntimeEnvironment.getApplication());
        MainActivity main = start();
        SettingsActivity settings = openSettings(main);

        // With a remote advertising, turning the Bluetooth preference on connects to it at once
        // and enables the connect row.
        tap(settings, R.string.pref_key_bluetooth);
        Preference connect = settings.findPreference(settings.getString(R.string.pref_key_bluetooth_connect));
        assertTrue(connect.isEnabled());
        assertEquals(BleRemote.ADDRESS, BluetoothLeService.mDevice.getAddress());
        assertTrue(BluetoothLeService.Connection);
        assertTrue(MainActivity.bluetoothConnected);

        settings = openSettings(main);
        // After this tap the row's title equals the disconnect string, the first GATT is closed
        // and both connection flags are false.
        assertEquals(settings.getString(R.string.disconnect), tap(settings, R.string.pref_key_bluetooth_connect).getTitle());
        BluetoothGatt gatt = shadowOf(BluetoothLeService.mDevice).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(BluetoothLeService.Connection);
        assertFalse(MainActivity.bluetoothConnected);

        // Connect again from the same button.
        tap(settings, R.string.pref_key_bluetooth_connect);
        assertTrue(BluetoothLeService.Connection);
    }

    @Test
    public void adapterOffAsksToEnableBluetooth() {
        MainActivity main = start();
        SettingsActivity settings = openSettings(main);
        // With the adapter off, enabling the preference only requests the system enable screen,
        // and no device is picked.
        tap(settings, R.string.pref_key_bluetooth);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(settings).getNextStartedActivity().getAction());
        assertEquals(null, BluetoothLeService.mDevice);

        // The next start with Bluetooth on and the adapter still off asks too.
        main = start();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void startWithBluetoothOnScansOrConnectsKnownRemote() {
        BluetoothDevice remote = BleRemote.advertise(RuntimeEnvironment.getApplication());
        // The preference is stored before the activity is built, so starting the activity itself
        // finds and connects the remote.
        bluetoothOn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(remote, BluetoothLeService.mDevice);
        assertTrue(MainActivity.bluetoothConnected);

        // Back to the app with the remote known but not connected: it connects without a scan.
        controller.pause().stop();
        // Only the link is dropped; mDevice stays set for the restart to use.
        BluetoothLeService.disconnect(null);
        controller.start();
        ShadowLooper.idleMainLooper();
        assertTrue(BluetoothLeService.Connection);
        // Two GATT objects on the same remote device mean one per connection, both made on the
        // remembered device.
        assertEquals(2, shadowOf(remote).getBluetoothGatts().size());
    }

    @Test
    public void recordAndBookmarksWriteLedCodes() {
        BleRemote.advertise(RuntimeEnvironment.getApplication());
        bluetoothOn();
        MainActivity main = start();
        ShadowLooper.idleMainLooper();
        // A location fix is given first; pressing Record must then start recording.
        Device.fix(main, 51.5, -0.1, 20, 3);

        main.onClickRecord(main.findViewById(R.id.imageButtonRecord));
        assertTrue(MainActivity.isRecording);
        assertEquals(Arrays.asList(1), BleRemote.ledCodes);

        main.onClickBookmark(main.findViewById(R.id.imageButtonBookmark1));
        // A point bookmark writes 0 then 3; after 500 ms of main-looper time the code returns to 1
        // while recording goes on.
        assertEquals(Arrays.asList(1, 0, 3), BleRemote.ledCodes);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(1, 0, 3, 1), BleRemote.ledCodes);

        // Linear bookmark 1 on (3); stopping the recording ends it (2), then stop (0).
        main.onClickBookmark(main.findViewById(R.id.imageButtonBookmark2));
        assertEquals(Arrays.asList(1, 0, 3, 1, 3), BleRemote.ledCodes);
        main.onClickRecord(main.findViewById(R.id.imageButtonRecord));
        assertFalse(MainActivity.isRecording);
        assertEquals(Arrays.asList(1, 0, 3, 1, 3, 2, 0), BleRemote.ledCodes);
    }

    /**
     * commit writes the preference synchronously, so a MainActivity built next reads Bluetooth as
     * on.
     */
    private static void bluetoothOn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_key_bluetooth), true).commit();
    }
}
