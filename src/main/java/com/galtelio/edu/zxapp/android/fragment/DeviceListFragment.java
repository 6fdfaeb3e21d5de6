/*
 * Lists the devices held by the host BoundDeviceListActivity and passes the tapped one back
 * through selectDevice. Each device is a String array whose element 0 is shown as a name with
 * element 1 in brackets beneath it. onActivityCreated fetches the list and the inflater before
 * attaching DeviceAdapter, because the adapter reads both on every call.
 */
package com.galtelio.edu.zxapp.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtelio.edu.zxapp.R;
import com.galtelio.edu.zxapp.android.activity.BoundDeviceListActivity;

import java.util.List;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

/**
 * 已有设备列表
 */
public class DeviceListFragment extends RoboFragment implements AdapterView.OnItemClickListener {

    public static DeviceListFragment newInstance() {
        DeviceListFragment fragment = new DeviceListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @InjectView(R.id.list_view)                     private ListView listView;
    /**
     * These four fields stay null until onActivityCreated sets them.
     */
    private BaseAdapter adapter;
    private BoundDeviceListActivity activity;
    private List<String[]> devices;
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_have_devices, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fails with ClassCastException unless the host is BoundDeviceListActivity.
        this.activity = (BoundDeviceListActivity) getActivity();

        this.devices = this.activity.getDevices();
        this.inflater = LayoutInflater.from(this.activity);

        // Created only after devices and inflater are set, since getCount and getView read them as
        // soon as the ListView uses the adapter.
        this.adapter = new DeviceAdapter();

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns the device array at the same index as the row, so the selection matches
        // what was displayed.
        String[] device = (String[]) this.adapter.getItem(position);
        this.activity.selectDevice(device);
    }

    class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // An empty list gives zero rows, and getView is then never called.
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return this.getDevice(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows keep their inflated layout; only new rows are inflated, without a
            // parent.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_have_devices_item, null);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.item_txt);
            String[] device = this.getDevice(position);
            // Each array needs at least two elements: {"P1", "01"} shows "P1" with "[01]" on the
            // next line.
            textView.setText(device[0] + "\n[" + device[1] + "]");

            return convertView;
        }

        public String[] getDevice(int position) {
            return devices.get(position);
        }

    }

}
