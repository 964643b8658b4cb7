package com.lanvirel.asg;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockActivity;
import com.lanvirel.asg.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Asks for a date and time range and a recording type, and hands them back to
 * RecordingListActivity: StartDate and EndDate as yyyy-MM-dd, StartTime and EndTime as seconds
 * since 1970, RecordingType as the type[] query part.
 */
public class SearchRecordingActivity extends SherlockActivity {
	private static final String TAG = SearchRecordingActivity.class.getSimpleName();
	private static final String[] RECORDING_TYPES = {Utils.RECORDING_TYPE_ALL, "type[]=a", "type[]=cr", "type[]=mr"};

	private EditText mStartDateView;
	private EditText mStartTimeView;
	private EditText mEndDateView;
	private EditText mEndTimeView;
	private Spinner mRecordingTypeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_search_recording);
		mStartDateView = (EditText) findViewById(R.id.start_date);
		mStartTimeView = (EditText) findViewById(R.id.start_time);
		mEndDateView = (EditText) findViewById(R.id.end_date);
		mEndTimeView = (EditText) findViewById(R.id.end_time);
		mRecordingTypeView = (Spinner) findViewById(R.id.recording_type);
		mStartDateView.setText(Utils.getStartDateV1());
		mStartTimeView.setText("00:00");
		mEndDateView.setText(Utils.getStopDateV1());
		mEndTimeView.setText("23:59");
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				search();
			}
		});
	}

	private void search() {
		Log.d(TAG, "search");
		String startDate = mStartDateView.getText().toString().trim();
		String endDate = mEndDateView.getText().toString().trim();
		String startTime = toSeconds(startDate, mStartTimeView);
		String endTime = toSeconds(endDate, mEndTimeView);
		if (startTime == null || endTime == null) {
			return;
		}
		Intent data = new Intent();
		data.putExtra("StartDate", startDate);
		data.putExtra("EndDate", endDate);
		data.putExtra("StartTime", startTime);
		data.putExtra("EndTime", endTime);
		data.putExtra("RecordingType", RECORDING_TYPES[mRecordingTypeView.getSelectedItemPosition()]);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The date and the time field as seconds since 1970, or null with the field marked when they
	 * do not read as yyyy-MM-dd HH:mm.
	 */
	private String toSeconds(String date, EditText timeView) {
		Log.d(TAG, "toSeconds");
		SimpleDateFormat format = new SimpleDateFormat(Utils.DATE_FORMAT + " HH:mm", Locale.US);
		format.setLenient(false);
		try {
			return String.valueOf(format.parse(date + " " + timeView.getText().toString().trim()).getTime() / 1000);
		} catch (ParseException e) {
			timeView.setError("yyyy-MM-dd HH:mm");
			return null;
		}
	}
}
