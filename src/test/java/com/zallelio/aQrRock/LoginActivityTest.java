/*
 * Runs the login screen against a local server. typeAndLogin builds the activity, fills the name,
 * password and auto-login box, then presses the login button. The first test follows three starts
 * in a row: a typed login that stores the account, an automatic login from the stored values, and
 * an offline start with no network. The second covers a wrong password and then a stopped server;
 * the third a blank name refused before any request.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zallelio.xmldata.globaldata;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Login against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTest {
	@Before
	public void setUp() {
		// Static flag reset before each test, and in the first test again before each new start.
		globaldata.CancelAccountFlag = false;
	}

	private LoginActivity typeAndLogin(String user, String password, boolean autoLogin) {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.et_loginusename)).setText(user);
		((EditText) activity.findViewById(R.id.et_loginPassward)).setText(password);
		((CheckBox) activity.findViewById(R.id.AutoLogincheckBox)).setChecked(autoLogin);
		activity.findViewById(R.id.bt_login).performClick();
		return activity;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE);
	}

	@Test
	public void seededAccountLogsInAndIsRemembered() throws Exception {
		LoginActivity activity = typeAndLogin("test", "123456", true);
		// The login request runs in the background, and the screen finishes once it succeeds.
		ServerTestSupport.idleUntil(activity::isFinishing);

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainTabsActivity.class.getName(), next.getComponent().getClassName());
		// Besides the preferences, a successful login fills the global card number and QR code
		// type.
		assertEquals("10000001", globaldata.gUserCardNoString);
		assertEquals("2", globaldata.gQRCodeTypeString);
		SharedPreferences sp = prefs(activity);
		assertEquals("test", sp.getString("UserName", ""));
		assertEquals("123456", sp.getString("Password", ""));
		assertEquals("10000001", sp.getString("UserCardNo", ""));
		assertTrue(sp.getBoolean("AutoLoginFlag", false));

		// the next start logs in by itself
		globaldata.CancelAccountFlag = false;
		// Nothing is typed here: the stored name, password and auto-login flag are enough for the
		// screen to log in by itself.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ServerTestSupport.idleUntil(again::isFinishing);
		assertEquals(MainTabsActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());

		// with no network it goes on offline, with the default Bluetooth threshold where none is stored
		globaldata.CancelAccountFlag = false;
		// Zeroed so the check below proves that this start set the value.
		globaldata.gIrssi = 0;
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Offline, the screen finishes during setup itself, with no waiting.
		assertTrue(offline.isFinishing());
		assertEquals(MainTabsActivity.class.getName(),
				shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
		assertEquals(-88, globaldata.gIrssi);
	}

	@Test
	public void wrongPasswordOrNoServerIsRefusedAndStays() throws Exception {
		LoginActivity activity = typeAndLogin("test", "wrong", false);
		String failed = activity.getString(R.string.gsLoginFailed);
		// The refusal comes back from the server, so its toast is waited for.
		ServerTestSupport.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// A second attempt with the server stopped: a connection dialog appears instead of the
		// toast, and the screen still stays.
		server.stop();
		activity.findViewById(R.id.bt_login).performClick();
		ServerTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.gsConnectFailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void emptyNameIsRefusedBeforeAnyCall() {
		LoginActivity activity = typeAndLogin("", "123456", false);
		// Read without idling because a blank name is refused before any request starts.
		assertEquals(activity.getString(R.string.gsp_InputUsernameString), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
