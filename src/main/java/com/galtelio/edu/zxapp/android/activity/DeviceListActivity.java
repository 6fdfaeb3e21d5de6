/*
 * Lets the user pick a Bluetooth device and returns its address to the caller. onCreate fills one
 * list with bonded devices and registers discoveryReceiver. The scan button starts discovery, and
 * the receiver appends each unbonded device it finds and adds a placeholder when discovery ends
 * empty. Both lists share deviceClickListener, which cuts the address off the end of the tapped
 * row and finishes with RESULT_OK and a device_address extra. onDestroy cancels discovery and
 * unregisters the receiver.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;

import java.util.Set;

public class DeviceListActivity extends ActionBarActivity {
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> pairedDevicesAdapter;
    private ArrayAdapter<String> newDevicesAdapter;
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Default result, so leaving without tapping a device reports RESULT_CANCELED to the
        // caller.
        setResult(Activity.RESULT_CANCELED);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((Button) findViewById(R.id.button_scan)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startScan();
				// The button is hidden after one press, so it starts only one scan per screen.
				v.setVisibility(View.GONE);
			}
		});
        
        pairedDevicesAdapter = new ArrayAdapter<String>(this, R.layout.listview_device_name);
        newDevicesAdapter = new ArrayAdapter<String>(this, R.layout.listview_device_name);

        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesAdapter);
        pairedListView.setOnItemClickListener(deviceClickListener);

        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(deviceClickListener);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(discoveryReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The same receiver is registered for both actions; onReceive tells them apart by the
        // intent action.
        this.registerReceiver(discoveryReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                // Each row ends with the device address after a newline, which the click listener
                // relies on.
                pairedDevicesAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            pairedDevicesAdapter.add("未匹配的设备");
        }
    }

    @TargetApi(5)
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        this.unregisterReceiver(discoveryReceiver);
    }

	private AdapterView.OnItemClickListener deviceClickListener = new AdapterView.OnItemClickListener() {
		@TargetApi(5)
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			bluetoothAdapter.cancelDiscovery();

			String info = ((TextView) view).getText().toString();
			// 占位提示项不含 17 位的设备地址
			if (info.length() < 17) {
				return;
			}
			// Both row formats end with the 17-character address; for a row of length 25 this is
			// substring(8).
			String address = info.substring(info.length() - 17);

			Intent intent = new Intent();
			intent.putExtra("device_address", address);
			// Only this path replaces the RESULT_CANCELED set in onCreate.
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	/**
	 * 设备搜索监听器
	 */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@TargetApi(5)
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Short.MIN_VALUE is the fallback when the intent carries no RSSI, and it is then
				// shown as is.
				short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE); 

				// Devices that were bonded at start are already in the paired list, so they are
				// skipped here to avoid showing them twice.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					newDevicesAdapter.add(device.getName() + "\n[RSSI : " + rssi + "dBm] " + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle(R.string.select_device);
				// The placeholder is added only when discovery ended with no new device rows.
				if (newDevicesAdapter.getCount() == 0) {
					String noDevices = getResources().getText(R.string.none_found).toString();
					newDevicesAdapter.add(noDevices);
				}
			}
		}
	};

	@TargetApi(5)
	private void startScan() {
		setProgressBarIndeterminateVisibility(true);
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);

		// A discovery already in progress is cancelled so that startDiscovery begins a fresh scan.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();
	}
}
