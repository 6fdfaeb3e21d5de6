/*
 * Pairs a smart pen over Bluetooth. Discovery broadcasts add unbonded devices that pass
 * isPenAddress to devices, merged by address; a 10-second timeout armed when discovery starts, or
 * reaching ten devices, ends the search and shows the device list or a failure fragment. Fragments
 * read getDevices and call selectDevice, which shows progress and calls requestConnect; the
 * inherited callbacks onPenConnected, onConnectFailed and onPasswordCountReceived drive the rest.
 * When the session already holds pen serial numbers, the progress dialog is skipped and a failed
 * connection is retried once after seven seconds through connectSavedDevice.
 */
package com.galtelio.edu.zxapp.android.activity;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.controls.AlertHelper;
import com.galtelio.edu.zxapp.android.dialog.PasswordInputDialog;
import com.galtelio.edu.zxapp.android.fragment.ConnectionSuccessFragment;
import com.galtelio.edu.zxapp.android.fragment.DeviceListFragment;
import com.galtelio.edu.zxapp.android.fragment.MatchingFailureFragment;
import com.galtelio.edu.zxapp.android.fragment.SearchFragment;
import com.galtelio.edu.zxapp.util.AppLogger;
import com.galtelio.edu.zxapp.util.SubjectChecker;
import com.galtelio.edu.zxapp.util.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.roboguice.shaded.goole.common.base.Throwables;

import roboguice.inject.ContentView;

/**
 * The layout is set by the RoboGuice annotation, so onCreate does not call setContentView.
 */
@ContentView(R.layout.activity_bound_device_list)
public class BoundDeviceListActivity extends NsActivity {

    /**
     * Any message it gets, whatever its what value, ends the search: the device list if at least
     * one pen was found, the failure fragment otherwise.
     */
    private Handler messageHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            try {
                if (devices.size() == 0) {
                    showErrorFragment();
                } else {
                    showDeviceListFragment();
                }
            } catch (Exception e) {
                AppLogger.error("err", e);
            }
        }
    };

    private ProgressDialog progressDialog;
    /**
     * The what value of the 10-second timeout message; stopDiscovery and the ten-device check look
     * only for this value.
     */
    private int refreshMessageWhat = 1;
    /**
     * Allows one automatic reconnect in onConnectFailed; cleared when used and set again by
     * showSearchFragment.
     */
    private boolean retryPending = true;
    private SharedPreferences preferences;

    //------model------
    private List<String[]> devices = new ArrayList<String[]>(10) {
        // Each entry is {name, address}; add goes through addUnique, so discovery and any other
        // caller get merging by address.
        @Override public boolean add(String[] object) {
            return addUnique(object);
        }

        // A repeat address is not added; it only fills in a missing name. Example: {null, X} then
        // {"Pen", X} leaves one entry {"Pen", X} and the second add returns false.
        public boolean addUnique(String[] object) {
            for (String[] strings : this) {
                if (strings[1].equals(object[1])) {
                    if (strings[0] == null || strings[0].equals("")) {
                        strings[0] = object[0];
                    }
                    return false;
                }
            }
            return super.add(object);
        }
    };

    /**
     * Set by selectDevice before connecting, so fragments can read which device is being paired.
     */
    private String[] selectedDevice;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Receiving starts and the Bluetooth receiver is registered before the search fragment
        // shows.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setLeftText("返回");
        setTitle("配对智能笔");
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请耐心等待...");
        progressDialog.setCancelable(false);

        startReceiving();
        registerBluetoothReceiver();
        showSearchFragment();
    }

    @Override
    public void onLeftClick() {
        finish();
    }

    private void registerBluetoothReceiver() {
        Log.i("zxapp", "启动蓝牙监听");
        // Register the BroadcastReceiver
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver is registered for two filters; the single unregisterReceiver call in
        // onDestroy removes both.
        registerReceiver(bluetoothReceiver, filter); // Don't forget to unregister during onDestroy

        IntentFilter filter2 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        registerReceiver(bluetoothReceiver, filter2); // Don't forget to unregister during onDestroy
    }

    private void unregisterBluetoothReceiver() {
        Log.i("zxapp", "删除蓝牙监听");
        unregisterReceiver(bluetoothReceiver);
    }

    // BroadcastReceiver for bluetooth discovery events.
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        @TargetApi(5)
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("zxapp", "receive " + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Discovery has found a device. Get the BluetoothDevice
                // object and its info from the Intent.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress(); // MAC address
                // Falls back to Short.MIN_VALUE when the broadcast carries no signal strength; the
                // value is only logged.
                short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                AppLogger.info("bluetooth search mac=" + deviceHardwareAddress);
                // Devices already bonded are skipped, as are addresses isPenAddress rejects.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED &&
                        isPenAddress(deviceHardwareAddress)) {
                    Log.i("zxapp", deviceName + '\n' +
                            "[RSSI : " + rssi + "dBm] " + deviceHardwareAddress);
                    devices.add(new String[]{deviceName, deviceHardwareAddress});
                }
                // Ten pens are enough, so this drops the pending 10-second timeout and shows the
                // result at once, only while that timeout is pending, so later finds do not show
                // it again. The immediate message uses what 0, so stopDiscovery does not remove it.
                if (devices.size() >= 10 && messageHandler.hasMessages(refreshMessageWhat)) {
                    stopDiscovery();
                    messageHandler.obtainMessage().sendToTarget();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                // Arms the 10-second timeout each time discovery starts.
                messageHandler.sendEmptyMessageDelayed(refreshMessageWhat, 10 * 1000);
            }
        }
    };

    public void showSearchFragment() {
        // Re-arms the single automatic reconnect in onConnectFailed and empties the list
        // before a new search.
        retryPending = true;
        devices.clear();
        this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, SearchFragment.newInstance()).commit();
    }

    public void showDeviceListFragment() {
        this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, DeviceListFragment.newInstance()).commit();
    }

    public void showSuccessFragment() {
        this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, ConnectionSuccessFragment.newInstance()).commit();
    }

    public void showErrorFragment() {
        this.getSupportFragmentManager().beginTransaction().replace(R.id.fragment, MatchingFailureFragment.newInstance()).commit();
    }

    /**
     * Returns the live list, so fragments see later finds and the clear done by
     * showSearchFragment.
     */
    public List<String[]> getDevices() {
        return devices;
    }

    public String[] getSelectedDevice() {
        return selectedDevice;
    }

    /**
     * device[1] is the address; the name in device[0] is only kept in selectedDevice.
     */
    public void selectDevice(String[] device) {
        selectedDevice = device;
        showProgress();
        requestConnect(device[1]);
    }

    private void showProgress() {
        // The dialog is used only when the session has no pen serial numbers; with saved serials
        // the connection runs without it.
        if (!SubjectChecker.hasPenSerialNumbers()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (!SubjectChecker.hasPenSerialNumbers()) {
            progressDialog.cancel();
        }
    }

    @Override protected void onPenConnected(String mac) {
        hideProgress();
        showSuccessFragment();
    }

    @Override protected void onConnectFailed() {
        // With saved serials, the first failure schedules one retry after seven seconds and the
        // next shows the failure fragment; without them, progress is hidden and a toast shown.
        if (SubjectChecker.hasPenSerialNumbers()) {
            if (retryPending) {
                retryPending = false;
                // This separate handler's message fires connectSavedDevice once; its what value
                // has no link to messageHandler.
                new Handler() {
                    @Override public void handleMessage(Message msg) {
                        // Skipped once the user has left the screen.
                        if (!isFinishing()) {
                            connectSavedDevice();
                        }
                    }
                }.sendEmptyMessageDelayed(1, 7000);
                AppLogger.info("笔连接失败,7秒后重试一次");
            } else {
                showErrorFragment();
            }
        } else {
            hideProgress();
            AlertHelper.showShortToast(this, "连接失败");
        }
    }

    /**
     * Expects JSON with integer fields retry_count (remaining tries) and reset_count (total).
     */
    @Override protected void onPasswordCountReceived(String data) {
        hideProgress();

        JSONObject object = null;
        try {
            object = new JSONObject(data);

            int remain = object.getInt("retry_count");
            int total = object.getInt("reset_count");

            // 剩余次数不多于1次时，直接使用已保存的密码
            if (remain <= 1) {
                // Falls back to a fixed default when no password was ever saved.
                String pwd = preferences.getString("input_password", "0000");
                sendPassword(pwd);
            } else {
                new PasswordInputDialog(this, this, remain, total).show();
            }
        } catch (JSONException e) {
            // A parse error shows the stack trace in a toast, and no password is sent.
            e.printStackTrace();
            Toast.makeText(this, Throwables.getStackTraceAsString(e), Toast.LENGTH_SHORT).show();
        }
    }

    public void savePassword(String pwd) {
        // The entry is kept so a later prompt with one try or fewer left reuses it; commit writes
        // it synchronously.
        preferences.edit().putString("input_password", pwd).commit();
        showProgress();
        sendPassword(pwd);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Teardown runs after super.onDestroy: the Bluetooth receiver is removed, the timeout
        // dropped, then receiving stopped.
        unregisterBluetoothReceiver();
        stopDiscovery();
        stopReceiving();
    }

    private void stopDiscovery() {
        // Only drops the pending timeout message; it makes no Bluetooth adapter call.
        if (messageHandler.hasMessages(refreshMessageWhat)) {
            messageHandler.removeMessages(refreshMessageWhat);
        }
    }

    public boolean isPenAddress(String address) {
        // Case-sensitive prefix test: addresses starting with the three-octet prefix pass unless
        // they also start with the four-octet prefix that extends it.
        return address.startsWith("9C:7B:D2") && !address.startsWith("9C:7B:D2:01");
    }

    private String[] getSavedMac() {
        // The saved serials come from the user session, not from discovery.
        return UserSession.getPenSerialNumbers();
    }

    public void connectSavedDevice() {
        // Only the first saved serial is used, sent with a fixed display name; a missing list or a
        // serial that cannot be formatted shows the failure fragment.
        final String[] subjects = getSavedMac();
        if (subjects != null && subjects.length > 0) {
            String formatPenMac = formatMac(subjects[0]);
            if (formatPenMac != null) {
                AppLogger.info("蓝牙连接，mac=" + formatPenMac);
                this.selectDevice(new String[] {"ZXYX Smartpen", formatPenMac});
            } else {
                AppLogger.warn("学生未绑定笔，不能连接蓝牙");
                this.showErrorFragment();
            }
        } else {
            AppLogger.warn("学生未绑定笔，不能连接蓝牙");
            this.showErrorFragment();
        }
    }

    private String formatMac(String penMac) {
        // Needs exactly twelve characters, else null; the characters themselves are not checked.
        if (penMac == null || penMac.length() != 12) {
            return null;
        }

        // Splits into colon-separated pairs: "0A1B2C3D4E5F" becomes "0A:1B:2C:3D:4E:5F".
        StringBuilder sb = new StringBuilder();
        sb.append(penMac.substring(0, 2)).append(":");
        sb.append(penMac.substring(2, 4)).append(":");
        sb.append(penMac.substring(4, 6)).append(":");
        sb.append(penMac.substring(6, 8)).append(":");
        sb.append(penMac.substring(8, 10)).append(":");
        sb.append(penMac.substring(10, 12));
        return sb.toString();
    }

}
