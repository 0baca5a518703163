/*
 * Robolectric tests for changing the password from the settings screen. Each test starts logged in
 * and opens AccountManageActivity through the settings button. It fills the old, new and confirm
 * fields and clicks modify. A helper logs in through a fresh LoginActivity and reports success as
 * that screen finishing. The tests cover a mismatch caught locally, a successful change reaching
 * the global and stored password and the next automatic login, wrong or empty old passwords, and
 * closing while the change is pending.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zallelio.xmldata.globaldata;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The logged-in user changes the password from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends ServerTest {
	@Before
	public void setUp() {
		// Starts every test with the user test already logged in, through the support helper.
		ServerTestSupport.loggedIn("test", "123456", "10000001");
		globaldata.CancelAccountFlag = false;
	}

	private static AccountManageActivity openFromSettings() {
		GlobalSetingActivity settings = Robolectric.buildActivity(GlobalSetingActivity.class).setup().get();
		return ServerTestSupport.startedBy(settings, R.id.setup_AccountManag, AccountManageActivity.class);
	}

	private static void change(AccountManageActivity activity, String old, String password, String confirm) {
		((EditText) activity.findViewById(R.id.textview_oldpsw)).setText(old);
		((EditText) activity.findViewById(R.id.textview_newpsw)).setText(password);
		((EditText) activity.findViewById(R.id.textview_comfinpsw)).setText(confirm);
		activity.findViewById(R.id.bt_accountmodify).performClick();
	}

	private static boolean logsIn(String user, String password, boolean autoLogin) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_loginusename)).setText(user);
		((EditText) login.findViewById(R.id.et_loginPassward)).setText(password);
		((CheckBox) login.findViewById(R.id.AutoLogincheckBox)).setChecked(autoLogin);
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.bt_login).performClick();
		// Waits for either outcome, finishing on success or a new toast on failure; the count
		// taken before the click tells new toasts from old ones.
		ServerTestSupport.idleUntil(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return login.isFinishing();
	}

	@Test
	public void changedPasswordLogsInAndTheOldOneNot() throws Exception {
		// Auto-login is checked here so that the LoginActivity started later is expected to log in
		// by itself, as asserted below.
		assertTrue(logsIn("test", "123456", true));
		// Set before the screen opens, which is then expected to show the old-password row.
		globaldata.gsRetrievePswFlag = true;
		AccountManageActivity activity = openFromSettings();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.account_oldpsw).getVisibility());

		// The confirmation differs, so the change is refused on the screen and the progress bar
		// stays hidden.
		change(activity, "123456", "changed9", "changed8");
		assertEquals(activity.getString(R.string.gsTwisPswdifString), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.accountManageProgressBar).getVisibility());

		change(activity, "123456", "changed9", "changed9");
		String ok = activity.getString(R.string.gsAccountPswOKString);
		ServerTestSupport.idleUntil(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
		// The new password replaces both the global value and the saved preference.
		assertEquals("changed9", globaldata.gPasswardString);
		assertEquals("changed9", activity.getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE)
				.getString("Password", ""));

		// Cleared again before a new LoginActivity starts; it must finish by itself, without a
		// click, using the new saved password.
		globaldata.CancelAccountFlag = false;
		LoginActivity nextStart = Robolectric.buildActivity(LoginActivity.class).setup().get();
		int toasts = ShadowToast.shownToastCount();
		ServerTestSupport.idleUntil(() -> nextStart.isFinishing() || ShadowToast.shownToastCount() > toasts);
		assertTrue(nextStart.isFinishing());
		assertTrue(logsIn("test", "changed9", false));
		assertFalse(logsIn("test", "123456", false));
	}

	@Test
	public void wrongOrMissingOldPasswordChangesNothing() throws Exception {
		AccountManageActivity activity = openFromSettings();
		// An empty old password is caught on the screen with a prompt. A wrong one is answered
		// with the failure toast, and the global password keeps its starting value.
		change(activity, "", "changed9", "changed9");
		assertEquals(activity.getString(R.string.gsp_InputOldPswString), ShadowToast.getTextOfLatestToast());

		change(activity, "654321", "changed9", "changed9");
		String failed = activity.getString(R.string.gsAccountPswFaildString);
		ServerTestSupport.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("123456", globaldata.gPasswardString);
		assertTrue(logsIn("test", "123456", false));
	}

	@Test
	public void closingWhileTheChangeIsSentShowsNoDialog() throws Exception {
		AccountManageActivity activity = openFromSettings();
		ServerSocket silent = ServerTestSupport.silentServer();
		change(activity, "123456", "changed9", "changed9");
		// Closing with the cancel button while the change is pending is expected to leave no
		// dialog showing.
		assertFalse(ServerTestSupport.dialogShownAfterClosing(activity, R.id.bt_accountModifyCancel,
				R.id.accountManageProgressBar, silent));
	}
}
