/*
 * Drives the shortcut-door flow through real activities: settings opens the controller list, and a
 * controller row opens its door list. Tapping a door there toggles it as the shortcut in the
 * AccessBLT_UserData preferences, and the door-list screen's shortcut button then opens it through
 * the server. The helpers are chained in that order, and controllerList must run first because
 * doorsOf starts from the controller activity it stores in controllers. Each door is checked by
 * its name label, its LED drawable resource and the saved preference keys.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelio.widget.PullDownListView;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.AccessServer;

/** Choosing the shortcut door from settings and opening it from the door list. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutDoorTest extends ServerTest {
	/**
	 * Set by controllerList and read by doorsOf and the pause/resume step, so it holds the
	 * controller screen of the current test only.
	 */
	private ActivityController<ShortcutDoorControllerActivity> controllers;

	@Before
	public void setUp() {
		// Each test starts logged in with card number 10000001, which is the card the server
		// records in every opened-door event below.
		ServerTestSupport.loggedIn("test", "123456", "10000001");
	}

	private ListView controllerList() throws InterruptedException {
		GlobalSetingActivity settings = Robolectric.buildActivity(GlobalSetingActivity.class).setup().get();
		settings.findViewById(R.id.setup_ShortcutDoor).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(ShortcutDoorControllerActivity.class.getName(), intent.getComponent().getClassName());
		controllers = Robolectric.buildActivity(ShortcutDoorControllerActivity.class, intent).setup();
		ListView list = ((PullDownListView) controllers.get().findViewById(R.id.sreach_control_list)).mListView;
		// The list counts its header rows too, so it has loaded only once getCount exceeds the
		// header count.
		ServerTestSupport.idleUntil(() -> list.getCount() > list.getHeaderViewsCount());
		return list;
	}

	private LinearLayout doorsOf(ListView list, int position) throws InterruptedException {
		ServerTestSupport.tap(list, position);
		// A tap on a controller row starts the door screen; its door rows are added as children of
		// ls_door_item_v once the load returns, hence the wait for a first child.
		ShortcutOpenDoorActivity doors = ServerTestSupport.started(controllers.get(), ShortcutOpenDoorActivity.class);
		LinearLayout items = doors.findViewById(R.id.ls_door_item_v);
		ServerTestSupport.idleUntil(() -> items.getChildCount() > 0);
		return items;
	}

	private static String name(View door) {
		return ((TextView) door.findViewById(R.id.lb_dotid)).getText().toString();
	}

	private static int led(View door) {
		// Compares the resource id the LED background was created from: blueledlager marks the
		// shortcut door, blueledlageroff any other.
		return shadowOf(door.findViewById(R.id.img_doticon).getBackground()).getCreatedFromResId();
	}

	private static void tapExpecting(View door, int toast) {
		door.performClick();
		assertEquals(door.getContext().getString(toast), ShadowToast.getTextOfLatestToast());
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication()
				.getSharedPreferences("AccessBLT_UserData", Context.MODE_PRIVATE);
	}

	private String openShortcutFromDoorList() throws InterruptedException {
		ControlDotListActivity remote = Robolectric.buildActivity(ControlDotListActivity.class).setup().get();
		ListView list = ((PullDownListView) remote.findViewById(R.id.sreach_controldot_list)).mListView;
		ServerTestSupport.idleUntil(() -> list.getCount() > list.getHeaderViewsCount());
		// The event count is taken before the tap so the new event can be picked by index
		// afterwards; the assertion requires exactly one new event.
		int events = server.events.size();
		remote.findViewById(R.id.bt_ShortcutOpenDoor).performClick();
		String success = remote.getString(R.string.gsRemoteDoorSuccess);
		ServerTestSupport.idleUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(events + 1, server.events.size());
		AccessServer.Event opened = server.events.get(events);
		// Formats the opened door as line/DPU/dot followed by the card number, e.g. 1/1/2
		// 10000001.
		return opened.lineId + "/" + opened.dpuId + "/" + opened.dotId + " " + opened.cardNo;
	}

	@Test
	public void doorChosenAsShortcutIsOpenedByTheShortcutButton() throws Exception {
		ListView list = controllerList();
		// One header row plus four controllers, so controller rows start at position 1.
		assertEquals(1 + 4, list.getCount());
		assertEquals("Lobby controller", ServerTestSupport.row(list, 1, R.id.ItemTitle));
		assertEquals("AC-2000  V3.20  Online  192.168.1.101", ServerTestSupport.row(list, 1, R.id.ItemText));
		assertEquals("AC-1000  V2.05  Offline  192.168.2.101", ServerTestSupport.row(list, 3, R.id.ItemText));

		LinearLayout doors = doorsOf(list, 1);
		assertEquals(2, doors.getChildCount());
		assertEquals("Lobby front door", name(doors.getChildAt(0)));
		assertEquals("Lobby back door", name(doors.getChildAt(1)));
		assertEquals(R.drawable.blueledlageroff, led(doors.getChildAt(1)));

		View back = doors.getChildAt(1);
		tapExpecting(back, R.string.gsSetingShortcutDoorOKString);
		assertEquals(R.drawable.blueledlager, led(back));
		assertEquals("1/1/97", prefs().getString("ShortcutLineID", "") + "/" + prefs().getString("ShortcutDPUID", "")
				+ "/" + prefs().getString("ShortcutDotID", ""));
		// A second tap on the marked door cancels the shortcut and turns its LED off.
		tapExpecting(back, R.string.gsSetingShortcutDoorCancelString);
		assertEquals(R.drawable.blueledlageroff, led(back));
		// Cancelling leaves the key present but empty, so the default x is not returned.
		assertEquals("", prefs().getString("ShortcutLineID", "x"));
		tapExpecting(back, R.string.gsSetingShortcutDoorOKString);

		// Pausing and resuming the controller screen reloads its rows, and the controller holding
		// the shortcut gets the asterisk suffix in its title.
		controllers.pause().resume();
		assertEquals("Lobby controller        *  ", ServerTestSupport.row(list, 1, R.id.ItemTitle));
		assertEquals("1/1/2 10000001", openShortcutFromDoorList());
	}

	@Test
	public void choosingAnotherDoorOfTheSameControllerMovesTheShortcut() throws Exception {
		LinearLayout doors = doorsOf(controllerList(), 1);
		View front = doors.getChildAt(0), back = doors.getChildAt(1);
		tapExpecting(front, R.string.gsSetingShortcutDoorOKString);
		tapExpecting(back, R.string.gsSetingShortcutDoorOKString);
		// Only one door per controller is marked: choosing the back door turns the front door's
		// LED off and overwrites the saved dot id.
		assertEquals(R.drawable.blueledlageroff, led(front));
		assertEquals(R.drawable.blueledlager, led(back));
		assertEquals("97", prefs().getString("ShortcutDotID", ""));
	}

	@Test
	public void controllerWithTwoDotsPerDoorOffersItsEntriesAndOpensTheRightDoor() throws Exception {
		LinearLayout doors = doorsOf(controllerList(), 2);
		assertEquals(2, doors.getChildCount());
		assertEquals("Office door in", name(doors.getChildAt(0)));
		assertEquals("Meeting room in", name(doors.getChildAt(1)));
		// This controller's entry is also saved with dot id 97, yet the server receives dot 3 when
		// it is opened.
		tapExpecting(doors.getChildAt(1), R.string.gsSetingShortcutDoorOKString);
		assertEquals("97", prefs().getString("ShortcutDotID", ""));
		assertEquals("1/2/3 10000001", openShortcutFromDoorList());
	}

	@Test
	public void faceTerminalOffersItsDoorAndItReopensMarked() throws Exception {
		ListView list = controllerList();
		LinearLayout doors = doorsOf(list, 4);
		assertEquals(1, doors.getChildCount());
		assertEquals("Garage door", name(doors.getChildAt(0)));
		tapExpecting(doors.getChildAt(0), R.string.gsSetingShortcutDoorOKString);

		// Reopening the same controller's door list shows the saved door already marked.
		assertEquals(R.drawable.blueledlager, led(doorsOf(list, 4).getChildAt(0)));
		assertEquals("2/4/1 10000001", openShortcutFromDoorList());
	}

	@Test
	public void shortcutSavedOnADoorNoLongerShownMovesToTheTappedOne() throws Exception {
		prefs().edit().putString("ShortcutLineID", "1").putString("ShortcutDPUID", "2").putString("ShortcutDotID", "96")
				.putString("ShortcutDotTag", "2").commit();
		LinearLayout doors = doorsOf(controllerList(), 2);
		tapExpecting(doors.getChildAt(1), R.string.gsSetingShortcutDoorOKString);
		// The tap replaces the stale entry: the tag becomes 3 and the tapped row is marked.
		assertEquals("3", prefs().getString("ShortcutDotTag", ""));
		assertEquals(R.drawable.blueledlager, led(doors.getChildAt(1)));
	}

	@Test
	public void closingWhileTheDoorsLoadShowsNoDialog() throws Exception {
		ListView list = controllerList();
		// The socket from silentServer is handed to the helper with the cancel and progress-bar
		// ids; the door screen is closed while its load is pending, and the assertion requires
		// that no dialog appears afterwards.
		ServerSocket silent = ServerTestSupport.silentServer();
		ServerTestSupport.tap(list, 1);
		ShortcutOpenDoorActivity doors = ServerTestSupport.started(controllers.get(), ShortcutOpenDoorActivity.class);
		assertFalse(ServerTestSupport.dialogShownAfterClosing(doors, R.id.uCancel, R.id.searchProgressBar, silent));
	}
}
