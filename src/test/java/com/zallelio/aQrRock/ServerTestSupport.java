package com.zallelio.aQrRock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.zallelio.xmldata.globaldata;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import server.AccessServer;

/** Starts the stand-in web service on 127.0.0.1 and points the app at it, as the server settings do. */
final class ServerTestSupport {
	static final String SUFFIX = "WebService/AccessWS.asmx";

	private ServerTestSupport() {
	}

	static AccessServer startServer() {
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

	/** The logged-in user, as LoginActivity leaves it. */
	static void loggedIn(String user, String password, String cardNo) {
		globaldata.gUserNameString = user;
		globaldata.gPasswardString = password;
		globaldata.gUserCardNoString = cardNo;
	}

	/** Lets the worker threads reach the server and the main looper handle their replies. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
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
}
