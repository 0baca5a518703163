/*
 * Drives the door list screen under Robolectric while a local server records events. Each test
 * seeds a logged-in user, builds the activity, waits until the pull-down list has rows beyond its
 * header, then taps a row. The first test checks row text, a recorded open event, a refused door
 * and the unset shortcut button. The others check the connection dialog after the server stops,
 * and that no dialog follows closing the screen during a request that gets no answer.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ListView;

import com.zallelio.widget.PullDownListView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccessServer;

/** Remote door opening from the door list against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class ControlDotListActivityTest extends ServerTest {
	@Before
	public void setUp() {
		// Seeds the logged-in state every test here needs; the card number given is the one later
		// expected in the recorded open event.
		ServerTestSupport.loggedIn("test", "123456", "10000001");
	}

	private static ListView doorList(ControlDotListActivity activity) throws InterruptedException {
		// The rows live in the inner list of the PullDownListView, and position 0 of that list is
		// a header, so door rows start at 1.
		ListView list = ((PullDownListView) activity.findViewById(R.id.sreach_controldot_list)).mListView;
		// Door rows arrive from a background request, so the main looper is idled until the count
		// exceeds the header rows alone.
		ServerTestSupport.idleUntil(() -> list.getCount() > list.getHeaderViewsCount());
		return list;
	}

	private void awaitToast(ControlDotListActivity activity, int text) throws InterruptedException {
		String expected = activity.getString(text);
		// The toast comes from the reply to a background request, so it is waited for instead of
		// read at once.
		ServerTestSupport.idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void doorsFillAndTappingOneOpensItRemotely() throws Exception {
		ControlDotListActivity activity = Robolectric.buildActivity(ControlDotListActivity.class).setup().get();
		ListView list = doorList(activity);
		// One header row plus six doors.
		assertEquals(1 + 6, list.getCount());
		assertEquals("Lobby front door", ServerTestSupport.row(list, 1, R.id.ItemTitle));
		assertEquals("  Lobby controller", ServerTestSupport.row(list, 1, R.id.ItemText));
		assertEquals("Warehouse gate", ServerTestSupport.row(list, 5, R.id.ItemTitle));

		ServerTestSupport.tap(list, 1);
		awaitToast(activity, R.string.gsRemoteDoorSuccess);
		// A successful open is reported by the toast only, with no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AccessServer.Event opened = server.events.get(server.events.size() - 1);
		assertEquals("1/1/1 10000001 20", opened.lineId + "/" + opened.dpuId + "/" + opened.dotId + " "
				+ opened.cardNo + " " + opened.evCode);

		// Counting events before the second tap lets the next check prove that the refused door
		// added no event.
		int events = server.events.size();
		ServerTestSupport.tap(list, 5);
		awaitToast(activity, R.string.gsRemoteDoorFailed);
		assertEquals(events, server.events.size());

		// The shortcut button answers synchronously, so its toast is read without waiting; no
		// shortcut door has been set in this test.
		activity.findViewById(R.id.bt_ShortcutOpenDoor).performClick();
		assertEquals(activity.getString(R.string.gsShortcutNotSettingString), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openingWithoutTheServerShowsTheConnectionDialog() throws Exception {
		ControlDotListActivity activity = Robolectric.buildActivity(ControlDotListActivity.class).setup().get();
		ListView list = doorList(activity);
		// Stopped only after the list has loaded, so just the open request fails.
		server.stop();

		ServerTestSupport.tap(list, 1);
		ServerTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.gsConnectFailed), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void closingWhileADoorIsOpenedShowsNoDialog() throws Exception {
		ControlDotListActivity activity = Robolectric.buildActivity(ControlDotListActivity.class).setup().get();
		ListView list = doorList(activity);
		// The silent socket is handed to the closing helper together with the cancel button and
		// progress bar ids; the tap starts a request that it does not answer.
		ServerSocket silent = ServerTestSupport.silentServer();
		ServerTestSupport.tap(list, 1);
		assertFalse(ServerTestSupport.dialogShownAfterClosing(activity, R.id.doordotuCancel, R.id.doordotProgressBar, silent));
	}
}
