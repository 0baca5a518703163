/*
 * Lets the user set the signal strength threshold used for Bluetooth distance. A SeekBar position
 * maps to dBm, and each change saves the value to globaldata.gIrssi and to the
 * "AccessBLT_UserData" preferences; on start the bar is restored from the stored value.
 */
package com.zallelio.aQrRock;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallelio.xmldata.globaldata;

//识别蓝牙距离
public class BluetoothDistanceSettingActivity extends Activity {

	private Button mCancelButton;
	private SeekBar mSeekBarDistance;
	private TextView mTw_distanceDBM;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globaldata.setTranslucentStatus(this.getWindow());
		setContentView(R.layout.activity_bluetooth_distance_setting);
		findViewById();
		setListener();
		init();
	}

	private void findViewById() {
		mCancelButton = findViewById(R.id.bt_distanceSettingCancel);
		mSeekBarDistance = findViewById(R.id.seekBar_distance);
		mTw_distanceDBM = findViewById(R.id.tw_distanceDBM);
	}

	private void setListener() {
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BluetoothDistanceSettingActivity.this.finish();
			}
		});

		mSeekBarDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Position p maps to -p-40 dBm, so 0 gives -40 and 48 gives -88; a larger position
				// means a weaker threshold.
				globaldata.gIrssi = -progress - 40;
				SharedPreferences prefuserset = getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE);
				SharedPreferences.Editor userset = prefuserset.edit();
				userset.putInt("gUserSetRssiThreshold", globaldata.gIrssi);
				// apply() writes asynchronously, so saving on every step of a drag does not block
				// the UI.
				userset.apply();
				mTw_distanceDBM.setText(globaldata.gIrssi + " dBm");
			}
		});
	}

	private void init() {

		SharedPreferences prefuserset = getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE);
		int rssiThreshold = prefuserset.getInt("gUserSetRssiThreshold", -88);
		mTw_distanceDBM.setText(String.valueOf(rssiThreshold)+" dBm");
		// Inverse of the mapping in onProgressChanged: the default -88 gives position 48.
		// Listeners are set first, so this fires onProgressChanged when the position changes,
		// which rewrites the same value and sets globaldata.gIrssi.
		mSeekBarDistance.setProgress(-(rssiThreshold+40));

	}
}
