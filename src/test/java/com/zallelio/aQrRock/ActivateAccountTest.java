/*
 * Robolectric tests for account activation that use the ServerTestSupport helpers. Each test opens
 * ActivateActivity from the login screen's button and requests an SMS code for a phone. It then
 * fills in the ID card, user name and both passwords, clicks activate, and waits for a toast or
 * for the screen to finish. The tests cover success followed by login, a new activation for a
 * person who already has an account, each refusal message, an unknown phone, checks made before
 * any call, and closing during a pending call.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** Activating an account with ID card, phone and SMS code, then logging in with it. */
@RunWith(RobolectricTestRunner.class)
public class ActivateAccountTest extends ServerTest {
	private static final String LI_SI_ID = "110101199202022345";
	private static final String LI_SI_PHONE = "13800000002";

	@Before
	public void setUp() {
		// Each test starts with this global flag cleared, since the value outlives a single test.
		globaldata.CancelAccountFlag = false;
	}

	private static ActivateActivity openFromLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return ServerTestSupport.startedBy(login, R.id.bt_logingoactivate, ActivateActivity.class);
	}

	private static void type(ActivateActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Clears the code field first so a code left from an earlier request is not taken as the new
	 * one. It then waits until a code appears or a new toast is counted; an empty result means the
	 * request was refused.
	 */
	private static String getCode(ActivateActivity activity, String phone) throws InterruptedException {
		EditText phoneField = activity.findViewById(R.id.et_regestphoneno);
		EditText codeField = activity.findViewById(R.id.et_regestverifyno);
		codeField.setText("");
		phoneField.requestFocus();
		phoneField.setText(phone);
		codeField.requestFocus();
		View getCode = activity.findViewById(R.id.bt_regestgetverifyno);
		assertTrue(getCode.isEnabled());
		int toasts = ShadowToast.shownToastCount();
		getCode.performClick();
		ServerTestSupport.idleUntil(() -> codeField.length() > 0 || ShadowToast.shownToastCount() > toasts);
		return codeField.getText().toString();
	}

	private static void activate(ActivateActivity activity, String idCard, String user, String password) {
		type(activity, R.id.et_regestidcardno, idCard);
		type(activity, R.id.et_regestacount, user);
		type(activity, R.id.et_regestpsw, password);
		type(activity, R.id.et_regestcomfirepsw, password);
		activity.findViewById(R.id.bt_regestactivate).performClick();
	}

	private static void idleUntilToast(String text) throws InterruptedException {
		ServerTestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void activatedAccountLogsIn() throws Exception {
		ActivateActivity activity = openFromLogin();
		// The get-code button starts disabled; getCode asserts it is enabled once a phone has been
		// typed.
		assertFalse(activity.findViewById(R.id.bt_regestgetverifyno).isEnabled());
		// A received code is exactly six digits.
		assertTrue(getCode(activity, LI_SI_PHONE).matches("\\d{6}"));

		activate(activity, LI_SI_ID, "lisi", "ls2024");
		// Success shows as the screen finishing, with the activation toast as the latest one.
		ServerTestSupport.idleUntil(activity::isFinishing);
		assertEquals(activity.getString(R.string.gsActivationOKString), ShadowToast.getTextOfLatestToast());

		assertTrue(ServerTestSupport.logsIn("lisi", "ls2024"));
		// After login, the global card number holds the value the server returned for this
		// account.
		assertEquals("10000002", globaldata.gUserCardNoString);
	}

	@Test
	public void personWithAnAccountSetsItAnew() throws Exception {
		ActivateActivity activity = openFromLogin();
		getCode(activity, "13800000004");
		// This person already has an account; activating again sets a new name and password, and
		// the old password is then rejected.
		activate(activity, "110101199404044567", "zhaoliu", "zl2024");
		ServerTestSupport.idleUntil(activity::isFinishing);

		assertTrue(ServerTestSupport.logsIn("zhaoliu", "zl2024"));
		assertFalse(ServerTestSupport.logsIn("zhaoliu", "654321"));
	}

	@Test
	public void registryRefusalsShowTheirOwnMessages() throws Exception {
		ActivateActivity activity = openFromLogin();
		String code = getCode(activity, LI_SI_PHONE);

		// An ID card that does not match the phone is refused first.
		activate(activity, "110101199909099999", "lisi", "ls2024");
		idleUntilToast(activity.getString(R.string.gsRegisterErrIDorPhoneString));

		// Changes only the last digit of the valid code, 0 to 1 and any other digit to 0, so the
		// code stays six digits but is wrong; for example, 482915 becomes 482910.
		type(activity, R.id.et_regestverifyno, code.substring(0, 5) + (code.endsWith("0") ? "1" : "0"));
		activate(activity, LI_SI_ID, "lisi", "ls2024");
		idleUntilToast(activity.getString(R.string.gsPhoneVerificationErrString));

		// A third phone reaches the refusal shown by gsRegisterErrNoOpenCardString.
		getCode(activity, "13800000003");
		activate(activity, "110101199303033456", "wangwu", "ww2024");
		idleUntilToast(activity.getString(R.string.gsRegisterErrNoOpenCardString));

		getCode(activity, LI_SI_PHONE);
		// A user name already used by another account is refused. The screen stays open, and the
		// existing account still logs in with its own password.
		activate(activity, LI_SI_ID, "zhaoliu", "ls2024");
		idleUntilToast(activity.getString(R.string.gsRegisterUserNameExistString));
		assertFalse(activity.isFinishing());
		assertTrue(ServerTestSupport.logsIn("zhaoliu", "654321"));
	}

	@Test
	public void unknownPhoneGetsNoCode() throws Exception {
		ActivateActivity activity = openFromLogin();
		// An unknown phone gets no code, only the get-code error toast.
		assertEquals("", getCode(activity, "13999999999"));
		assertEquals(activity.getString(R.string.gsGetVerificatyErrString), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void allDigitUserNameOrUnlikePasswordsAreRefusedBeforeAnyCall() {
		ActivateActivity activity = openFromLogin();
		type(activity, R.id.et_regestphoneno, LI_SI_PHONE);
		type(activity, R.id.et_regestverifyno, "123456");
		// An all-digit user name is refused at once, without waiting. The progress bar stays
		// invisible, which shows no call was started.
		activate(activity, LI_SI_ID, "20240101", "ls2024");

		assertEquals(activity.getString(R.string.gsUsernameNotAllNoString), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.regestProgressBar).getVisibility());

		// Resetting makes the next assertion depend on a new toast rather than the earlier one.
		ShadowToast.reset();
		type(activity, R.id.et_regestacount, "lisi");
		// The confirmation now differs from the password by one character.
		type(activity, R.id.et_regestcomfirepsw, "ls2025");
		activity.findViewById(R.id.bt_regestactivate).performClick();
		assertEquals(activity.getString(R.string.gsTwisPswdifString), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.regestProgressBar).getVisibility());
	}

	@Test
	public void closingWhileTheRegistryIsCalledShowsNoDialog() throws Exception {
		ActivateActivity activity = openFromLogin();
		ServerSocket silent = ServerTestSupport.silentServer();
		type(activity, R.id.et_regestphoneno, LI_SI_PHONE);
		type(activity, R.id.et_regestverifyno, "123456");
		activate(activity, LI_SI_ID, "lisi", "ls2024");
		// Closing with regestuCancel while the call is pending is expected to leave no dialog
		// showing.
		assertFalse(ServerTestSupport.dialogShownAfterClosing(activity, R.id.regestuCancel, R.id.regestProgressBar, silent));
	}
}
