/*
 * Covers resetting a forgotten password from the login screen. getCode() fills the phone field,
 * moves focus off it so the number is checked, presses the get-code button and waits for either a
 * filled code field or a new toast. A correct code finishes the reset screen and starts the
 * account screen in a mode without the old password field, where the new password is set and then
 * proven by logging in with it and failing with the old one. Other tests cover an unknown phone, a
 * wrong code, a short number and closing mid-request.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.zallelio.xmldata.globaldata;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A forgotten password is reset by SMS code in the retrieve mode of the account screen. */
@RunWith(RobolectricTestRunner.class)
public class ForgottenPasswordTest extends ServerTest {
	/**
	 * Phone number linked to the seeded test account, since resetting through it changes that
	 * account's password.
	 */
	private static final String TEST_PHONE = "13800000001";

	@Before
	public void setUp() {
		// Static flag shared across tests in the process, reset so each test starts from the same
		// state.
		globaldata.CancelAccountFlag = false;
	}

	private static ForgetPswActivity openFromLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return ServerTestSupport.startedBy(login, R.id.bt_loginforgetpsw, ForgetPswActivity.class);
	}

	private static String getCode(ForgetPswActivity activity, String phone) throws InterruptedException {
		EditText phoneField = activity.findViewById(R.id.et_forgetpswphoneno);
		EditText codeField = activity.findViewById(R.id.et_forgetpswverifyno);
		// Focus goes from the phone field to the code field so the number is checked when the
		// phone field loses focus; that check leaves the button enabled.
		phoneField.requestFocus();
		phoneField.setText(phone);
		codeField.requestFocus();
		View getCode = activity.findViewById(R.id.bt_forgetpswgetverifyno);
		assertTrue(getCode.isEnabled());
		// Counting toasts first lets the wait catch an error toast even if its text repeats an
		// earlier one.
		int toasts = ShadowToast.shownToastCount();
		getCode.performClick();
		// Ends on either outcome: a code written into the field, or any new toast.
		ServerTestSupport.idleUntil(() -> codeField.length() > 0 || ShadowToast.shownToastCount() > toasts);
		return codeField.getText().toString();
	}

	@Test
	public void newPasswordSetBySmsCodeLogsIn() throws Exception {
		ForgetPswActivity forget = openFromLogin();
		assertTrue(getCode(forget, TEST_PHONE).matches("\\d{6}"));
		forget.findViewById(R.id.bt_forgetpswComfi).performClick();
		// The reset screen finishes once the code is accepted; the activity it started is taken
		// next.
		ServerTestSupport.idleUntil(forget::isFinishing);

		AccountManageActivity account = ServerTestSupport.started(forget, AccountManageActivity.class);
		// The invisible old password field shows the screen is in its retrieve mode, where no old
		// password is asked for.
		assertEquals(View.INVISIBLE, account.findViewById(R.id.account_oldpsw).getVisibility());
		((EditText) account.findViewById(R.id.textview_newpsw)).setText("reset77");
		((EditText) account.findViewById(R.id.textview_comfinpsw)).setText("reset77");
		account.findViewById(R.id.bt_accountmodify).performClick();
		String ok = account.getString(R.string.gsAccountPswOKString);
		// Saving the password is a server request, so the success toast is waited for.
		ServerTestSupport.idleUntil(() -> ok.equals(ShadowToast.getTextOfLatestToast()));

		// Both logins go to the server, so only the new password works after the reset.
		assertTrue(ServerTestSupport.logsIn("test", "reset77"));
		assertFalse(ServerTestSupport.logsIn("test", "123456"));
	}

	@Test
	public void wrongCodeOrUnknownPhoneIsRefused() throws Exception {
		ForgetPswActivity forget = openFromLogin();
		// An unknown number gets no code, so the field stays empty and an error toast appears.
		assertEquals("", getCode(forget, "13999999999"));
		assertEquals(forget.getString(R.string.gsGetVerificatyErrString), ShadowToast.getTextOfLatestToast());

		// The last digit is then swapped, 0 for 1 and any other for 0, e.g. 483920 becomes 483921
		// and 483927 becomes 483920, so the typed code always differs from the real one.
		String code = getCode(forget, TEST_PHONE);
		((EditText) forget.findViewById(R.id.et_forgetpswverifyno))
				.setText(code.substring(0, 5) + (code.endsWith("0") ? "1" : "0"));
		forget.findViewById(R.id.bt_forgetpswComfi).performClick();
		String wrong = forget.getString(R.string.gsPhoneVerificationErrString);
		ServerTestSupport.idleUntil(() -> wrong.equals(ShadowToast.getTextOfLatestToast()));
		// A refused code keeps the reset screen open and starts nothing.
		assertFalse(forget.isFinishing());
		assertNull(shadowOf(forget).getNextStartedActivity());
	}

	@Test
	public void shortPhoneNumberIsRefusedOnLeavingTheField() {
		ForgetPswActivity forget = openFromLogin();
		EditText phoneField = forget.findViewById(R.id.et_forgetpswphoneno);
		phoneField.requestFocus();
		// Four digits fail the length check that runs when focus leaves the field, and the
		// get-code button stays disabled.
		phoneField.setText("1380");
		forget.findViewById(R.id.et_forgetpswverifyno).requestFocus();
		assertEquals(forget.getString(R.string.gsInputPhoneNoErrString), ShadowToast.getTextOfLatestToast());
		assertFalse(forget.findViewById(R.id.bt_forgetpswgetverifyno).isEnabled());
	}

	@Test
	public void closingWhileTheCodeIsCheckedShowsNoDialog() throws Exception {
		ForgetPswActivity forget = openFromLogin();
		// The silent socket leaves the code check unanswered, so the screen is closed mid-request.
		ServerSocket silent = ServerTestSupport.silentServer();
		((EditText) forget.findViewById(R.id.et_forgetpswphoneno)).setText(TEST_PHONE);
		((EditText) forget.findViewById(R.id.et_forgetpswverifyno)).setText("123456");
		forget.findViewById(R.id.bt_forgetpswComfi).performClick();
		assertFalse(ServerTestSupport.dialogShownAfterClosing(forget, R.id.forgetpswuCancel, R.id.forgetpswProgressBar, silent));
	}
}
