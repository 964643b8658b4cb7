/*
 * Fills its list once the activity exists, from a snapshot of DataController's device map taken at
 * that moment. Each row shows the name and connection state and carries a Recordings button. Both
 * the row tap and the button report the row position to the host activity, which must implement
 * OnDeviceListItemClickListener.
 */
package com.lanvirel.asg.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvirel.asg.R;
import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.Device;

import java.util.ArrayList;

/**
 * The devices of the account logged in. A tap on a row opens its live view; its Recordings
 * button opens its recordings.
 */
public class DeviceListFragment extends ListFragment {

    public interface OnDeviceListItemClickListener {
        void onDeviceListItemClick(int index);

        void onDeviceRecordingItemClick(int index);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Copied into an ArrayList for index access; positions follow the map's iteration order at
        // this moment.
        final ArrayList<Device> devices = new ArrayList<>(DataController.getInstance(getActivity()).getDevices().values());
        setListAdapter(new ArrayAdapter<Device>(getActivity(), R.layout.device_list_item, R.id.device_name, devices) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the row and sets device_name from toString,
                // which the next lines overwrite.
                View row = super.getView(position, convertView, parent);
                Device device = devices.get(position);
                ((TextView) row.findViewById(R.id.device_name)).setText(device.getName());
                ((TextView) row.findViewById(R.id.device_state)).setText(device.isConnected() ? "Connected" : "Disconnected");
                // A fresh listener is set on every bind because a reused row would otherwise keep
                // the position of the device it showed before.
                row.findViewById(R.id.device_recordings).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((OnDeviceListItemClickListener) getActivity()).onDeviceRecordingItemClick(position);
                    }
                });
                return row;
            }
        });
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        ((OnDeviceListItemClickListener) getActivity()).onDeviceListItemClick(position);
    }
}
