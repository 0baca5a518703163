/*
 * Checks the settings tab with no server. setUp builds the activity and then stores a full
 * remembered login in the preferences file the app uses. The log-out tests open the confirmation
 * dialog and press its positive or neutral button; the row test clicks each row, first with a
 * network and then with none, and reads each started intent from the activity's shadow.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab: log out, and each of its rows opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class GlobalSetingActivityTest {
	private GlobalSetingActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(GlobalSetingActivity.class).setup().get();
		// Written after setup, so only code run by later clicks sees these values; commit writes
		// them before the tests go on.
		prefs().edit()
				.putBoolean("PrivacyPolicyFlag", true)
				.putString("UserName", "test")
				.putString("Password", "123456")
				.putString("UserCardNo", "10000001")
				.putString("QRCodeType", "2")
				.putBoolean("AutoLoginFlag", true)
				.commit();
	}

	private SharedPreferences prefs() {
		// The same preferences file name the login screen reads and writes.
		return activity.getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE);
	}

	private AlertDialog logOutDialog() {
		activity.findViewById(R.id.setup_cancel_account).performClick();
		// Cast to AlertDialog so its buttons can be fetched and pressed.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void confirmedLogOutClearsTheLoginAndReturnsToIt() {
		logOutDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs work posted by the click, so the stored values, started activity and
		// finishing state are settled before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// Log-out blanks the password and card number and turns auto-login off but keeps the user
		// name.
		assertEquals("", prefs().getString("Password", null));
		assertEquals("", prefs().getString("UserCardNo", null));
		assertFalse(prefs().getBoolean("AutoLoginFlag", true));
		assertEquals("test", prefs().getString("UserName", null));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		// The login screen is built from the very intent the settings tab started; with auto-login
		// off it stays open, with only the name filled in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals("test", ((EditText) login.findViewById(R.id.et_loginusename)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.et_loginPassward)).getText().toString());
		assertFalse(login.isFinishing());
	}

	@Test
	public void cancelledLogOutKeepsTheLogin() {
		AlertDialog dialog = logOutDialog();
		// The neutral button is the cancel choice here: it dismisses the dialog and changes
		// nothing.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(dialog.isShowing());
		assertEquals("123456", prefs().getString("Password", null));
		assertTrue(prefs().getBoolean("AutoLoginFlag", false));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void eachRowOpensItsScreenAndNetworkRowsNeedANetwork() {
		// Parallel arrays: the row at each index must start the screen at the same index.
		int[] rows = {R.id.setup_AccountManag, R.id.setup_GuestAuth, R.id.setup_ShortcutDoor,
				R.id.setup_BluetoothDistance, R.id.setup_AccountFaultRepair, R.id.setup_about};
		Class<?>[] screens = {AccountManageActivity.class, VisitorListActivity.class,
				ShortcutDoorControllerActivity.class, BluetoothDistanceSettingActivity.class,
				FaultRepairActivity.class, AboutSoftwareActivity.class};
		for (int i = 0; i < rows.length; i++) {
			activity.findViewById(rows[i]).performClick();
			// getNextStartedActivity also removes the intent it returns, so each click is checked
			// against its own start.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		// With no active network, only the account, visitor and fault report rows are checked;
		// each must show the connection toast and start nothing.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (int row : new int[] {R.id.setup_AccountManag, R.id.setup_GuestAuth, R.id.setup_AccountFaultRepair}) {
			// Cleared so the toast read belongs to this click only.
			ShadowToast.reset();
			activity.findViewById(row).performClick();
			assertEquals(activity.getString(R.string.gsConnectFailed), ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
	}
}
