/*
 * Checks the privacy policy dialog of a first start. showPolicy builds the login screen with no
 * stored flag and compares the dialog text with the named asset, read through
 * LoginActivity.getString. Agreeing stores the flag, so a later start adds no new dialog; the zh
 * qualifier makes the screen pick the Chinese asset.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** On the first run the login screen shows the privacy policy from the assets. */
@RunWith(RobolectricTestRunner.class)
public class LoginPrivacyPolicyTest {

	private LoginActivity activity;

	private AlertDialog showPolicy(String asset) throws Exception {
		activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		// The expected text is read by the app's own stream reader, so the check is on which asset
		// was shown, not on how it was read.
		String policy = LoginActivity.getString(activity.getAssets().open(asset));
		assertEquals(policy, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		return dialog;
	}

	@Test
	public void agreeingStoresTheFlagAndKeepsTheLoginScreen() throws Exception {
		AlertDialog dialog = showPolicy("privacyPolicy_en.txt");

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Read from the application's preferences, the same file the login screen writes.
		assertTrue(RuntimeEnvironment.getApplication()
				.getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE)
				.getBoolean("PrivacyPolicyFlag", false));
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		// the next start goes straight to the login screen
		Robolectric.buildActivity(LoginActivity.class).setup();
		// No new dialog was made: the latest dialog is still the one agreed to above.
		assertSame(dialog, ShadowAlertDialog.getLatestDialog());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleShowsTheChinesePolicy() throws Exception {
		showPolicy("privacyPolicy_zh.txt");
	}
}
