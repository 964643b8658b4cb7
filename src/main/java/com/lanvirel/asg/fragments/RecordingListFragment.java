/*
 * Lists recordings from DataController. The host chooses the set by calling setListAdapter for all
 * devices or setListAdapterForDevice for one, and both bind through show with one two-line row per
 * recording. Taps report the row position to the host activity, which must implement
 * OnRecordingListItemClickListener and resolve that position against the same list that was shown.
 */
package com.lanvirel.asg.fragments;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvirel.asg.model.DataController;
import com.lanvirel.asg.model.Recording;

import java.util.ArrayList;

/**
 * Recordings, each with its date and time, device and type. A tap plays one.
 */
public class RecordingListFragment extends ListFragment {
    /**
     * Indexed by Recording.getType(): 0 Alarm, 1 Scheduled, 2 Manual; any other type throws
     * ArrayIndexOutOfBoundsException when its row is bound.
     */
    private static final String[] TYPES = {"Alarm", "Scheduled", "Manual"};

    public interface OnRecordingListItemClickListener {
        void onRecordingListItemClick(int index);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        ((OnRecordingListItemClickListener) getActivity()).onRecordingListItemClick(position);
    }

    /**
     * Shows the recordings of every device.
     */
    public void setListAdapter() {
        // Wrapped in a new ArrayList because show takes one.
        show(new ArrayList<>(DataController.getInstance(getActivity()).getAllRecordings()));
    }

    /**
     * Shows the recordings of one device, in the order its clicks read them.
     */
    public void setListAdapterForDevice(String deviceName) {
        // The list is passed without a copy, so the adapter holds the very list DataController
        // returned.
        show(DataController.getInstance(getActivity()).getRecordingsForDevice(deviceName));
    }

    private void show(final ArrayList<Recording> recordings) {
        setListAdapter(new ArrayAdapter<Recording>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, recordings) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Recording recording = recordings.get(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(recording.getDateTime());
                ((TextView) row.findViewById(android.R.id.text2)).setText(recording.getDeviceName() + " - " + TYPES[recording.getType()]);
                return row;
            }
        });
    }
}
