/*
 * Exercises the fault report screen. opened() builds the activity and idles until its progress bar
 * is no longer visible, which is when the door spinner has been filled; submit() types the text,
 * presses the button and waits on the same bar. Tests cover refused blank and overlong text, a
 * stored report tied to the chosen door, a door removed from the server, a stopped server, and
 * closing the screen while a report is being sent.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccessServer;

/** A fault report on one of the user's doors against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class FaultRepairActivityTest extends ServerTest {
	@Before
	public void setUp() {
		ServerTestSupport.loggedIn("test", "123456", "10000001");
	}

	private static FaultRepairActivity opened() throws InterruptedException {
		FaultRepairActivity activity = Robolectric.buildActivity(FaultRepairActivity.class).setup().get();
		View bar = activity.findViewById(R.id.faultRepairProgressBar);
		// The bar stays visible while the door list loads, so waiting for it to leave VISIBLE
		// means the spinner is ready.
		ServerTestSupport.idleUntil(() -> bar.getVisibility() != View.VISIBLE);
		return activity;
	}

	private static void submit(FaultRepairActivity activity, String text) throws InterruptedException {
		((EditText) activity.findViewById(R.id.et_problemContent)).setText(text);
		activity.findViewById(R.id.bt_faultRepairSubmit).performClick();
		View bar = activity.findViewById(R.id.faultRepairProgressBar);
		ServerTestSupport.idleUntil(() -> bar.getVisibility() != View.VISIBLE);
	}

	@Test
	public void reportOnAChosenDoorIsAccepted() throws Exception {
		FaultRepairActivity activity = opened();
		Spinner doors = activity.findViewById(R.id.spinner_doordots);
		List<Object> names = new ArrayList<>();
		// The spinner holds the door names in the server's order, checked as one list.
		for (int i = 0; i < doors.getCount(); i++)
			names.add(doors.getItemAtPosition(i));
		assertEquals(List.of("Lobby front door", "Lobby back door", "Office door in", "Meeting room in", "Warehouse gate",
				"Garage door"), names);

		submit(activity, "   ");
		// Text of spaces only counts as empty.
		assertEquals(activity.getString(R.string.gsFaultContextEmptyString), ShadowToast.getTextOfLatestToast());
		// Makes exactly 200 characters: the 15-character prefix plus 200 x's is cut to 200, so
		// appending one more x gives 201, which is refused.
		String longest = ("Gate lock jams " + "x".repeat(200)).substring(0, 200);
		submit(activity, longest + "x");
		assertEquals(activity.getString(R.string.gsFaultRepairContextMaxLengthString), ShadowToast.getTextOfLatestToast());
		// Neither refused submit reached the server.
		assertTrue(server.reports.isEmpty());

		// Position 4 is the Warehouse gate, expected below as 2/3/1; the looper is idled so any
		// selection callback has run before submitting.
		doors.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();
		submit(activity, longest);
		assertEquals(activity.getString(R.string.gsFaultRepairOKString), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.reports.size());
		AccessServer.Report report = server.reports.get(0);
		assertEquals("test 2/3/1 " + longest, report.userName + " " + report.lineId + "/" + report.dpuId + "/" + report.dotId
				+ " " + report.describe);
		// The report time is sent as a date and time to the second, with no zone part.
		assertTrue(report.reportTime.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void doorGoneFromServerGivesTheFailureToast() throws Exception {
		FaultRepairActivity activity = opened();
		// Door 1/1/1 is the spinner's first and default entry, so removing it after the list
		// loaded makes the server reject this report.
		server.dots.remove(server.dot("1", "1", "1"));
		submit(activity, "Door does not close");
		assertEquals(activity.getString(R.string.gsFaultRepairErrorString), ShadowToast.getTextOfLatestToast());
		assertTrue(server.reports.isEmpty());
	}

	@Test
	public void withoutServerNoDoorIsOfferedAndSubmitAsksForOne() throws Exception {
		// Stopped before the screen opens, so the door list load itself fails.
		server.stop();
		FaultRepairActivity activity = opened();
		assertEquals(activity.getString(R.string.gsConnectFailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner_doordots)).getCount());
		((EditText) activity.findViewById(R.id.et_problemContent)).setText("Door does not close");
		// With no doors loaded, submitting non-empty text is refused locally for lack of a door,
		// not for the text.
		activity.findViewById(R.id.bt_faultRepairSubmit).performClick();
		assertEquals(activity.getString(R.string.gsFaultRepairDotEmptyString), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closingWhileTheReportIsSentShowsNoDialog() throws Exception {
		FaultRepairActivity activity = opened();
		// The silent socket takes the report request without replying, leaving the screen
		// mid-request when it is closed.
		ServerSocket silent = ServerTestSupport.silentServer();
		((EditText) activity.findViewById(R.id.et_problemContent)).setText("Door does not close");
		activity.findViewById(R.id.bt_faultRepairSubmit).performClick();
		assertFalse(ServerTestSupport.dialogShownAfterClosing(activity, R.id.faultRepairuCancel, R.id.faultRepairProgressBar, silent));
	}
}
