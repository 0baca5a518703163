/*
 * Checks that the distance seek bar turns its progress into an RSSI threshold and shows it in dBm.
 * It also checks that the value is stored in shared preferences and global state and restored when
 * the screen opens again.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallelio.xmldata.globaldata;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The distance seek bar sets and stores the Bluetooth RSSI threshold. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDistanceSettingActivityTest {

	@After
	public void tearDown() {
		// Puts the global threshold back to -88, the value a fresh screen is expected to show, so
		// that other tests see it unchanged.
		globaldata.gIrssi = -88;
	}

	private static BluetoothDistanceSettingActivity open() {
		return Robolectric.buildActivity(BluetoothDistanceSettingActivity.class).setup().get();
	}

	private static SeekBar seekBar(BluetoothDistanceSettingActivity activity) {
		return activity.findViewById(R.id.seekBar_distance);
	}

	private static String shown(BluetoothDistanceSettingActivity activity) {
		return ((TextView) activity.findViewById(R.id.tw_distanceDBM)).getText().toString();
	}

	private static int stored() {
		SharedPreferences sp = RuntimeEnvironment.getApplication()
				.getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE);
		// Fails if the key was never written, so the default 0 cannot pass as a stored value.
		assertTrue(sp.contains("gUserSetRssiThreshold"));
		return sp.getInt("gUserSetRssiThreshold", 0);
	}

	@Test
	public void movingTheSeekBarStoresAndShowsTheThreshold() {
		BluetoothDistanceSettingActivity activity = open();
		// Both checked pairs fit threshold = -40 - progress: progress 48 gives -88 and progress 10
		// gives -50.
		assertEquals(48, seekBar(activity).getMax());
		assertEquals(48, seekBar(activity).getProgress());
		assertEquals("-88 dBm", shown(activity));

		// Setting the progress in code triggers the activity's listener, so storing happens
		// without a touch.
		seekBar(activity).setProgress(10);

		assertEquals(-50, stored());
		assertEquals(-50, globaldata.gIrssi);
		assertEquals("-50 dBm", shown(activity));

		// A second instance reads the stored value back into the bar and the text.
		BluetoothDistanceSettingActivity again = open();
		assertEquals(10, seekBar(again).getProgress());
		assertEquals("-50 dBm", shown(again));
	}
}
