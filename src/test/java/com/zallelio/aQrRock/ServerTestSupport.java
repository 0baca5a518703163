package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelio.xmldata.globaldata;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccessServer;

/** Starts the stand-in web service on 127.0.0.1 and points the app at it, as the server settings do. */
final class ServerTestSupport {
	/**
	 * The path after host and port; the global URL ends in it.
	 */
	static final String SUFFIX = "WebService/AccessWS.asmx";

	private ServerTestSupport() {
	}

	static AccessServer startServer() {
		// Port 0 takes any free port. The preferences match what the settings screen saves.
		AccessServer server = AccessServer.start(0);
		String url = "http://127.0.0.1:" + server.port();
		RuntimeEnvironment.getApplication().getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE).edit()
				.putBoolean("PrivacyPolicyFlag", true)
				.putString("WebServerIP", "127.0.0.1")
				.putString("WebServerPort", String.valueOf(server.port()))
				.putString("WebServerSuffix", SUFFIX)
				.putString("WebServerURL", url)
				.commit();
		globaldata.webServerURLString = url + "/" + SUFFIX;
		return server;
	}

	/**
	 * Points the app at a loopback port that takes calls and answers none, so that a call stays in
	 * flight; closing the socket then fails it as a lost connection does.
	 */
	static ServerSocket silentServer() throws IOException {
		// Connections complete in the backlog of 50 without accept, so the call waits for a reply
		// that never comes.
		ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		globaldata.webServerURLString = "http://127.0.0.1:" + silent.getLocalPort() + "/" + SUFFIX;
		return silent;
	}

	/** Closes the screen with its cancel button while its call is in flight, fails the call and tells whether a dialog was then shown. */
	static boolean dialogShownAfterClosing(Activity activity, int cancel, int progressBar, ServerSocket silent)
			throws IOException, InterruptedException {
		// Compared by identity, since the latest dialog may be one from before the close.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(cancel).performClick();
		silent.close();
		View bar = activity.findViewById(progressBar);
		idleUntil(() -> bar.getVisibility() != View.VISIBLE);
		return ShadowAlertDialog.getLatestAlertDialog() != before;
	}

	/** The logged-in user, as LoginActivity leaves it. */
	static void loggedIn(String user, String password, String cardNo) {
		globaldata.gUserNameString = user;
		globaldata.gPasswardString = password;
		globaldata.gUserCardNoString = cardNo;
	}

	/** Lets the worker threads reach the server and the main looper handle their replies. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// A 10-second wall-clock limit, because real worker threads are waited on. The 20 ms sleep
		// lets them run between idles.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	/** Clicks the view and returns the screen that click started, built and set up from its intent. */
	static <T extends Activity> T startedBy(Activity from, int viewId, Class<T> screen) {
		from.findViewById(viewId).performClick();
		return started(from, screen);
	}

	/** Checks that the next activity started from {@code from} is the screen and returns it, built and set up from the intent. */
	static <T extends Activity> T started(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** The text of one field of a list row. */
	static String row(ListView list, int position, int field) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
	}

	/** Taps a list row as the user would. */
	static void tap(ListView list, int position) {
		// Passes a freshly built row view and an id of 0.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	/** Logs in on a new login screen; true if it went on, false if it stayed with a toast. */
	static boolean logsIn(String user, String password) throws InterruptedException {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_loginusename)).setText(user);
		((EditText) login.findViewById(R.id.et_loginPassward)).setText(password);
		int toasts = ShadowToast.shownToastCount();
		login.findViewById(R.id.bt_login).performClick();
		// Waits until login finishes or a new toast appears, whichever comes first.
		idleUntil(() -> login.isFinishing() || ShadowToast.shownToastCount() > toasts);
		return login.isFinishing();
	}
}
