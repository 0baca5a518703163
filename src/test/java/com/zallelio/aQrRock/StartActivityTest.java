/*
 * Checks that building StartActivity resets the login globals, the QR type and the start date in
 * globaldata, and that about a second later it starts LoginActivity and finishes.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zallelio.xmldata.globaldata;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher resets the shared state and opens the login screen after 1 s. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void resetsStateAndOpensLoginAfterOneSecond() throws Exception {
		// Non-default values are planted first so the resets below are visible.
		globaldata.gUserNameString = "someone";
		globaldata.gPasswardString = "secret";
		globaldata.CancelAccountFlag = true;
		globaldata.gQRCodeTypeString = "2";

		// Taken before setup so the delay is measured from the activity's creation.
		long start = System.currentTimeMillis();
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();

		assertEquals("", globaldata.gUserNameString);
		assertEquals("", globaldata.gPasswardString);
		assertEquals(false, globaldata.CancelAccountFlag);
		assertEquals("1", globaldata.gQRCodeTypeString);
		assertEquals("1900-01-01", globaldata.gsetupStartString);

		Intent next = null;
		// A five-second ceiling keeps the poll from hanging if LoginActivity is never started.
		long deadline = System.currentTimeMillis() + 5000;
		// the thread starts LoginActivity and only then finishes: wait for both
		while ((next == null || !activity.isFinishing()) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
			if (next == null) {
				next = shadowOf(activity).getNextStartedActivity();
			}
		}
		assertNotNull("LoginActivity was not started", next);
		// The launch must not come before one second has passed.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
