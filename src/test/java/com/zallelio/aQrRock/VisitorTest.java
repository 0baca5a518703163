/*
 * Exercises the visitor screens against the test server: VisitorListActivity lists visitors, its
 * add button or a row tap opens CreateVisitorActivity, and that screen creates, modifies or
 * deletes a visitor. Each server call is awaited by watching the screen's progress bar leave
 * VISIBLE, and results are checked through the toast text and through the server's visitors list.
 * The list is kept paused while the edit screen runs and resumed afterwards so its rows reload.
 * Input checks that fail on the device leave the progress bar invisible and the server's visitor
 * count unchanged.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelio.widget.PullDownListView;
import com.zallelio.xmldata.VisitorListdata;
import com.zallelio.xmldata.globaldata;

import java.net.ServerSocket;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AccessServer;

/** The visitor list and creating, changing and deleting a visitor against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class VisitorTest extends ServerTest {
	@Before
	public void setUp() {
		ServerTestSupport.loggedIn("test", "123456", "10000001");
		// globaldata is static, so a fresh empty selection keeps one test's visitor out of the
		// next.
		globaldata.gSelectVisitorListdata = new VisitorListdata();
	}

	private static void awaitCall(Activity activity, int progressBar) throws InterruptedException {
		View bar = activity.findViewById(progressBar);
		// The bar is visible while a call runs, so leaving VISIBLE marks the call's end.
		ServerTestSupport.idleUntil(() -> bar.getVisibility() != View.VISIBLE);
	}

	private static List<String> titles(VisitorListActivity activity) throws InterruptedException {
		awaitCall(activity, R.id.visitlistProgressBar);
		ListView list = ((PullDownListView) activity.findViewById(R.id.sreach_vistor_list)).mListView;
		List<String> titles = new ArrayList<>();
		// Starts after the header rows and builds each row through the adapter, so every visitor
		// row is read, whether or not it is on screen.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ItemTitle)).getText().toString());
		return titles;
	}

	private static CreateVisitorActivity tapVisitor(VisitorListActivity activity, int index) {
		ListView list = ((PullDownListView) activity.findViewById(R.id.sreach_vistor_list)).mListView;
		// index counts visitors only; the header count is added to reach the list position.
		ServerTestSupport.tap(list, index + list.getHeaderViewsCount());
		return ServerTestSupport.started(activity, CreateVisitorActivity.class);
	}

	private static void type(Activity activity, String name, String phone, String idCard) {
		((EditText) activity.findViewById(R.id.et_guestacount)).setText(name);
		((EditText) activity.findViewById(R.id.et_guestphoneno)).setText(phone);
		((EditText) activity.findViewById(R.id.et_questidcardno)).setText(idCard);
	}

	private static void pickDate(Activity activity, int field, LocalDate date) {
		activity.findViewById(field).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months run from 0 and LocalDate's from 1, hence the minus one; March,
		// for example, is passed as 2.
		dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the date-set callback, so the text view holds the picked
		// date before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickTime(Activity activity, int field, int hour, int minute) {
		activity.findViewById(field).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(hour, minute);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private AccessServer.Visitor visitor(String name) {
		for (AccessServer.Visitor v : server.visitors)
			if (v.name.equals(name))
				return v;
		// null when the server no longer holds a visitor of that name.
		return null;
	}

	@Test
	public void visitorIsCreatedListedChangedAndDeleted() throws Exception {
		// The controller is kept so the list can be paused while the edit screen runs and resumed
		// to reload its rows.
		ActivityController<VisitorListActivity> listController = Robolectric.buildActivity(VisitorListActivity.class).setup();
		VisitorListActivity list = listController.get();
		assertEquals(List.of("Chen Qi (visitor)", "Sun Ba (visitor)"), titles(list));

		LocalDate today = LocalDate.now();
		list.findViewById(R.id.bt_addvisitor).performClick();
		listController.pause();
		CreateVisitorActivity create = ServerTestSupport.started(list, CreateVisitorActivity.class);
		// The QR button stays off until the new visitor has a card number.
		assertFalse(create.findViewById(R.id.bt_goShowQRCode).isEnabled());
		type(create, "Qian Shi", "13900000009", "110101199009099999");
		create.findViewById(R.id.bt_guestcreate).performClick();
		awaitCall(create, R.id.guestProgressBar);
		assertEquals(create.getString(R.string.gsCreateVisitorOKString), ShadowToast.getTextOfLatestToast());
		assertTrue(create.findViewById(R.id.bt_goShowQRCode).isEnabled());
		AccessServer.Visitor created = visitor("Qian Shi");
		// The server assigns the next card, 20000004, and the screen copies it into the global
		// selection.
		assertEquals("20000004", created.cardNo);
		assertEquals("20000004", globaldata.gSelectVisitorListdata.getVisitorCardNoString());
		String day = text(create, R.id.textview_startDate);
		// The default start is tomorrow; both today plus one and a fresh now plus one are
		// accepted, so a run that crosses midnight still passes.
		assertTrue(List.of(today.plusDays(1).toString(), LocalDate.now().plusDays(1).toString()).contains(day));
		// Untouched defaults send 09:00 to 11:00 on that day with no visit limit.
		assertEquals(day + " 09:00:00~" + day + " 11:00:00 false", created.beginTime + "~" + created.endTime + " " + created.isLimitTimes);

		listController.resume();
		assertEquals(List.of("Chen Qi (visitor)", "Sun Ba (visitor)", "Qian Shi (visitor)"), titles(list));
		listController.pause();
		// Index 2 is the third visitor, the one just added.
		CreateVisitorActivity modify = tapVisitor(list, 2);
		// Opened from a row, the create button reads as modify and the fields hold the stored
		// visitor.
		assertEquals(modify.getString(R.string.gsguestModifyString), text(modify, R.id.bt_guestcreate));
		assertEquals("Qian Shi", text(modify, R.id.et_guestacount));
		assertEquals(day + " 11:00:00", text(modify, R.id.textview_endDate) + " " + text(modify, R.id.textview_endTime));
		((EditText) modify.findViewById(R.id.et_guestphoneno)).setText("13900000010");
		((EditText) modify.findViewById(R.id.et_guestNumberTimes)).setText("5");
		modify.findViewById(R.id.bt_guestcreate).performClick();
		awaitCall(modify, R.id.guestProgressBar);
		assertEquals(modify.getString(R.string.gs_ModifyVisitorOKString), ShadowToast.getTextOfLatestToast());
		// Entering a count of 5 turns the limit on while the card stays 20000004; created is read
		// again after the call, so the server updated that same object.
		assertEquals("20000004 13900000010 true 5", created.cardNo + " " + created.phoneNo + " " + created.isLimitTimes + " " + created.totalTimes);

		modify.findViewById(R.id.bt_showDelVisitor).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Deleting asks for confirmation first, and the call goes out on the positive button.
		assertEquals(modify.getString(R.string.gsSureDelVisitorString), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitCall(modify, R.id.guestProgressBar);
		assertEquals(modify.getString(R.string.gsDelVisitorOKString), ShadowToast.getTextOfLatestToast());
		// A successful delete closes the edit screen and the visitor is gone from the server.
		assertTrue(modify.isFinishing());
		assertNull(visitor("Qian Shi"));

		listController.resume();
		assertEquals(List.of("Chen Qi (visitor)", "Sun Ba (visitor)"), titles(list));
	}

	@Test
	public void allDigitNameAndBadSpansAreRefusedBeforeAnyCall() throws Exception {
		VisitorListActivity list = Robolectric.buildActivity(VisitorListActivity.class).setup().get();
		titles(list);
		CreateVisitorActivity create = ServerTestSupport.startedBy(list, R.id.bt_addvisitor, CreateVisitorActivity.class);
		View bar = create.findViewById(R.id.guestProgressBar);
		// The default start date is parsed so every end date picked below is relative to it.
		LocalDate start = LocalDate.parse(text(create, R.id.textview_startDate));

		// An all-digit name is refused on the device: the toast shows and the bar never becomes
		// visible.
		type(create, "20240301", "13900000009", "110101199009099999");
		create.findViewById(R.id.bt_guestcreate).performClick();
		assertEquals(create.getString(R.string.gsUsernameNotAllNoString), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, bar.getVisibility());

		ShadowToast.reset();
		type(create, "Qian Shi", "13900000009", "110101199009099999");
		// An end four days after the start is refused.
		pickDate(create, R.id.guest_endDate, start.plusDays(4));
		assertEquals(start.plusDays(4).toString(), text(create, R.id.textview_endDate));
		create.findViewById(R.id.bt_guestcreate).performClick();
		assertEquals(create.getString(R.string.gsVisitorInputTimeErrorString), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, bar.getVisibility());

		ShadowToast.reset();
		pickDate(create, R.id.guest_endDate, start);
		// An end on the start day at 08:30, before the 09:00 default start, is refused too.
		pickTime(create, R.id.guest_endTime, 8, 30);
		assertEquals("08:30:00", text(create, R.id.textview_endTime));
		create.findViewById(R.id.bt_guestcreate).performClick();
		assertEquals(create.getString(R.string.gsVisitorInputTimeErrorString), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, bar.getVisibility());
		// None of the refused attempts reached the server, whose visitor count is still 3.
		assertEquals(3, server.visitors.size());

		// An end three days later at 09:00 is accepted where four days were not.
		pickDate(create, R.id.guest_endDate, start.plusDays(3));
		pickTime(create, R.id.guest_endTime, 9, 0);
		create.findViewById(R.id.bt_guestcreate).performClick();
		awaitCall(create, R.id.guestProgressBar);
		assertEquals(create.getString(R.string.gsCreateVisitorOKString), ShadowToast.getTextOfLatestToast());
		assertEquals(start.plusDays(3) + " 09:00:00", visitor("Qian Shi").endTime);
	}

	@Test
	public void serverRefusalsAndNoServerLeaveTheQrButtonOff() throws Exception {
		VisitorListActivity list = Robolectric.buildActivity(VisitorListActivity.class).setup().get();
		titles(list);
		CreateVisitorActivity create = ServerTestSupport.startedBy(list, R.id.bt_addvisitor, CreateVisitorActivity.class);

		// Chen Qi already exists, so the server refuses the name.
		type(create, "Chen Qi", "13900000009", "110101199009099999");
		create.findViewById(R.id.bt_guestcreate).performClick();
		awaitCall(create, R.id.guestProgressBar);
		assertEquals(create.getString(R.string.gsRegisterUserNameExistString), ShadowToast.getTextOfLatestToast());

		// A new name with phone 13900000001 is refused because that phone number is already in
		// use.
		type(create, "Qian Shi", "13900000001", "110101199009099999");
		create.findViewById(R.id.bt_guestcreate).performClick();
		awaitCall(create, R.id.guestProgressBar);
		assertEquals(create.getString(R.string.gsVisitorPhoneNoExistString), ShadowToast.getTextOfLatestToast());

		// With the server stopped the call fails to connect and shows a dialog instead of a toast;
		// the QR and delete buttons stay off and nothing is added.
		server.stop();
		type(create, "Qian Shi", "13900000009", "110101199009099999");
		create.findViewById(R.id.bt_guestcreate).performClick();
		awaitCall(create, R.id.guestProgressBar);
		assertEquals(create.getString(R.string.gsConnectFailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(create.findViewById(R.id.bt_goShowQRCode).isEnabled());
		assertFalse(create.findViewById(R.id.bt_showDelVisitor).isEnabled());
		assertEquals(3, server.visitors.size());
	}

	@Test
	public void failedDeleteLeavesTheScreenChangingTheVisitor() throws Exception {
		VisitorListActivity list = Robolectric.buildActivity(VisitorListActivity.class).setup().get();
		titles(list);
		CreateVisitorActivity modify = tapVisitor(list, 0);
		AccessServer.Visitor chen = visitor("Chen Qi");
		// Taking Chen Qi off the server makes the delete call fail while the screen still shows
		// the visitor.
		server.visitors.remove(chen);
		modify.findViewById(R.id.bt_showDelVisitor).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitCall(modify, R.id.guestProgressBar);
		assertEquals(modify.getString(R.string.gsDelVisitorFailedString), ShadowToast.getTextOfLatestToast());

		// Once the visitor is back, the same screen can still modify it: a failed delete neither
		// finishes the screen nor loses its data.
		server.visitors.add(chen);
		modify.findViewById(R.id.bt_guestcreate).performClick();
		awaitCall(modify, R.id.guestProgressBar);
		assertEquals(modify.getString(R.string.gs_ModifyVisitorOKString), ShadowToast.getTextOfLatestToast());
		assertFalse(modify.isFinishing());
		assertEquals(chen, visitor("Chen Qi"));
	}

	@Test
	public void closingWhileACallIsInFlightShowsNoDialog() throws Exception {
		// Each screen gets its own socket from silentServer: one for the list's load here and one
		// for the create call further down.
		ServerSocket silent = ServerTestSupport.silentServer();
		VisitorListActivity list = Robolectric.buildActivity(VisitorListActivity.class).setup().get();
		// The list is closed with its cancel view while its load is pending; no dialog may appear
		// afterwards.
		assertFalse(ServerTestSupport.dialogShownAfterClosing(list, R.id.visitlistuCancel, R.id.visitlistProgressBar, silent));

		CreateVisitorActivity create = ServerTestSupport.startedBy(list, R.id.bt_addvisitor, CreateVisitorActivity.class);
		silent = ServerTestSupport.silentServer();
		type(create, "Qian Shi", "13900000009", "110101199009099999");
		create.findViewById(R.id.bt_guestcreate).performClick();
		assertFalse(ServerTestSupport.dialogShownAfterClosing(create, R.id.guestuCancel, R.id.guestProgressBar, silent));
	}
}
