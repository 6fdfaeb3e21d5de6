/*
 * Drives DeviceListActivity under Robolectric. open builds the activity and presses scan. found
 * and finishDiscovery send the broadcasts a real discovery would, then run the main looper so the
 * activity's receiver handles them. tap clicks a row as its adapter draws it. Each test then reads
 * the rows shown and the result the activity has set before finishing, if any.
 */
package com.galtelio.edu.zxapp.pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.DeviceListActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** DeviceListActivity (nothing in the app starts it): paired and discovered devices; a pick returns its address. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /**
     * The Robolectric application, used both to build intents and to send the discovery
     * broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private DeviceListActivity open() {
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class,
                new Intent(app, DeviceListActivity.class)).setup().get();
        // Pressing scan has to start discovery on the default adapter; the next assertion stops
        // the test here if it does not.
        activity.findViewById(R.id.button_scan).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        return activity;
    }

    private static BluetoothDevice device(String name, String address) {
        // The device is built for the given address without an adapter behind it; its name can
        // only be set through the shadow.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Plays the system's side of the discovery. */
    private void found(BluetoothDevice device) {
        // The RSSI extra is a short; with -60 the found row reads "[RSSI : -60dBm]" between the
        // name and the address.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        // Broadcast delivery is queued on the main looper, so without this idle the receiver has
        // not run when the test reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void finishDiscovery() {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row; the position doubles as the
        // row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void choosingADiscoveredDeviceReturnsItsAddress() {
        // The bonded set is given before open so the paired list is already filled when the
        // activity is created.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                Collections.singleton(device("Paired pen", "9C:7B:D2:A0:00:01")));
        DeviceListActivity activity = open();
        ListView paired = (ListView) activity.findViewById(R.id.paired_devices);
        // A paired row is the name and the address on two lines, with no signal strength.
        assertEquals("Paired pen\n9C:7B:D2:A0:00:01", paired.getAdapter().getItem(0));

        found(device("Smartpen", "9C:7B:D2:A0:00:07"));
        finishDiscovery();
        ListView found = (ListView) activity.findViewById(R.id.new_devices);
        assertEquals(1, found.getCount());
        assertEquals("Smartpen\n[RSSI : -60dBm] 9C:7B:D2:A0:00:07", found.getAdapter().getItem(0));

        // Picking a found row must finish the activity with RESULT_OK, put the address under
        // "device_address" and stop the running discovery.
        tap(found, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("9C:7B:D2:A0:00:07", shadowOf(activity).getResultIntent().getStringExtra("device_address"));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    /** Nothing paired, nothing found: the notice rows can't be chosen. */
    @Test
    public void noDeviceLeavesNothingToChoose() {
        DeviceListActivity activity = open();
        finishDiscovery();
        ListView paired = (ListView) activity.findViewById(R.id.paired_devices);
        ListView found = (ListView) activity.findViewById(R.id.new_devices);
        assertEquals("未匹配的设备", paired.getAdapter().getItem(0));
        assertEquals("没有找到设备", found.getAdapter().getItem(0));

        // Tapping the notice rows sets no result, so the activity keeps running and its result
        // code stays at the default RESULT_CANCELED.
        tap(paired, 0);
        tap(found, 0);
        assertFalse(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
