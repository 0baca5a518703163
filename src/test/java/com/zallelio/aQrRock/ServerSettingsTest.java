/*
 * Checks SetWebServiceActivity, reached from the login screen's settings button, against the web
 * service that ServerTest starts. The first test clears the saved address, enters IP, port and
 * suffix, tests the connection and reveals the suffix with the advanced button. It then saves and
 * checks globaldata.webServerURLString and the four keys in AccessBLT_UserData, and reopens the
 * screen to see them loaded. The others test against a port where nothing listens and against a
 * silent server closed mid-call.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.zallelio.xmldata.globaldata;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The server settings screen saves the address and tests the connection to it. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest extends ServerTest {
	private static SharedPreferences prefs() {
		// This is the preference file ServerTestSupport.startServer writes, so reads here see what
		// the screen saved.
		return RuntimeEnvironment.getApplication().getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE);
	}

	private static SetWebServiceActivity openFromLogin() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		return ServerTestSupport.startedBy(login, R.id.bt_loginsetWebServer, SetWebServiceActivity.class);
	}

	private static String text(SetWebServiceActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void firstSetupTestsAndSavesTheAddress() throws Exception {
		// commit rather than apply, so the keys are gone before the screen is built.
		prefs().edit().remove("WebServerIP").remove("WebServerPort").remove("WebServerSuffix")
				.remove("WebServerURL").commit();
		globaldata.webServerURLString = null;
		SetWebServiceActivity activity = openFromLogin();
		View suffix = activity.findViewById(R.id.et_websetsuffixURLString);
		// The suffix field stays invisible until Advanced is pressed, yet the setText below still
		// fills it.
		assertEquals(View.INVISIBLE, suffix.getVisibility());

		((EditText) activity.findViewById(R.id.et_websetServerIP)).setText("127.0.0.1");
		((EditText) activity.findViewById(R.id.et_websetServerPort)).setText(String.valueOf(server.port()));
		((EditText) suffix).setText(ServerTestSupport.SUFFIX);
		// Counted before the click, so the wait ends on a new toast or on any dialog, and the
		// assert then tells which outcome came.
		int toasts = ShadowToast.shownToastCount();
		activity.findViewById(R.id.bt_websettestConnectButton).performClick();
		ServerTestSupport.idleUntil(() -> ShadowToast.shownToastCount() > toasts
				|| ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(activity.getString(R.string.gsTestConnectSucceeded), ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.bt_websetAdvanced).performClick();
		assertEquals(View.VISIBLE, suffix.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.websetsuffixLabel).getVisibility());
		assertEquals(ServerTestSupport.SUFFIX, text(activity, R.id.et_websetsuffixURLString));

		// Save finishes the screen and stores the URL without the suffix under WebServerURL, while
		// globaldata gets that URL with "/" and the suffix appended.
		activity.findViewById(R.id.bt_webseturlsaveButton).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.gsSaveWebServerIP), ShadowToast.getTextOfLatestToast());
		String url = "http://127.0.0.1:" + server.port();
		assertEquals(url + "/" + ServerTestSupport.SUFFIX, globaldata.webServerURLString);
		assertEquals("127.0.0.1", prefs().getString("WebServerIP", ""));
		assertEquals(String.valueOf(server.port()), prefs().getString("WebServerPort", ""));
		assertEquals(ServerTestSupport.SUFFIX, prefs().getString("WebServerSuffix", ""));
		assertEquals(url, prefs().getString("WebServerURL", ""));

		// A fresh screen fills its fields from the saved preferences.
		SetWebServiceActivity again = Robolectric.buildActivity(SetWebServiceActivity.class).setup().get();
		assertEquals("127.0.0.1", text(again, R.id.et_websetServerIP));
		assertEquals(String.valueOf(server.port()), text(again, R.id.et_websetServerPort));
		assertEquals(ServerTestSupport.SUFFIX, text(again, R.id.et_websetsuffixURLString));
	}

	@Test
	public void testConnectionWhereNothingListensShowsFailure() throws Exception {
		int deadPort;
		// Binding port 0 takes a free port from the system; the try closes the socket, so nothing
		// listens there when the screen connects.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			deadPort = socket.getLocalPort();
		}
		SetWebServiceActivity activity = openFromLogin();
		((EditText) activity.findViewById(R.id.et_websetServerPort)).setText(String.valueOf(deadPort));
		activity.findViewById(R.id.bt_websettestConnectButton).performClick();
		ServerTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.gsTestConnectFailed), shadowOf(dialog).getMessage().toString());
		assertFalse(activity.isFinishing());
		// A failed test leaves the screen open and the saved port unchanged.
		assertEquals(String.valueOf(server.port()), prefs().getString("WebServerPort", ""));
	}

	@Test
	public void closingWhileTheConnectionIsTestedShowsNoDialog() throws Exception {
		SetWebServiceActivity activity = openFromLogin();
		// silentServer takes the connection but never answers, so the test call is still in flight
		// when cancel is pressed.
		ServerSocket silent = ServerTestSupport.silentServer();
		((EditText) activity.findViewById(R.id.et_websetServerPort)).setText(String.valueOf(silent.getLocalPort()));
		activity.findViewById(R.id.bt_websettestConnectButton).performClick();
		assertFalse(ServerTestSupport.dialogShownAfterClosing(activity, R.id.websetuCancel, R.id.websetProgressBar, silent));
	}
}
