/*
 * Drives the record query flow: the query button on SearchEventsActivity opens
 * QueryEventsSetupActivity, and pick sets the start and end rows through their date pickers.
 * Pressing query either starts OldEventsResultActivity or refuses with the time-error toast. The
 * result list is fed by the web service that ServerTest starts, whose week of 2024-03-04 to
 * 2024-03-10 totals 48 records. They arrive 40 to a page with a "more" footer that loads the rest,
 * and a pull down reloads from the first page.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelio.widget.PullDownListView;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Records by date, the range rules and paging with "more". */
@RunWith(RobolectricTestRunner.class)
public class QueryEventsTest extends ServerTest {
	@Before
	public void setUp() {
		// Sets the user in globaldata as login would, since these screens query the server for
		// that user.
		ServerTestSupport.loggedIn("test", "123456", "10000001");
	}

	private static QueryEventsSetupActivity setup() {
		SearchEventsActivity records = Robolectric.buildActivity(SearchEventsActivity.class).setup().get();
		// The setup screen is reached by clicking the query button; started checks that the intent
		// names QueryEventsSetupActivity.
		return ServerTestSupport.startedBy(records, R.id.bt_queryoldevent, QueryEventsSetupActivity.class);
	}

	private static void pick(Activity activity, int row, int year, int month, int day) {
		activity.findViewById(row).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month - 1 turns 3 (March) into 2.
		dialog.updateDate(year, month - 1, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent query(QueryEventsSetupActivity setup, String from, String to) {
		String[] f = from.split("-"), t = to.split("-");
		pick(setup, R.id.setup_startTime, Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]));
		pick(setup, R.id.setup_endTime, Integer.parseInt(t[0]), Integer.parseInt(t[1]), Integer.parseInt(t[2]));
		// Cleared so that the toast checked after the click can only come from this query.
		ShadowToast.reset();
		setup.findViewById(R.id.bt_query_oldevents).performClick();
		// Null when the screen refused the range and started nothing.
		return shadowOf(setup).getNextStartedActivity();
	}

	private static void assertRefused(QueryEventsSetupActivity setup, String from, String to) {
		assertNull(from + ".." + to, query(setup, from, to));
		assertEquals(setup.getString(R.string.gsInputTimeError), ShadowToast.getTextOfLatestToast());
	}

	private static int rows(ListView list) {
		// getCount includes header and footer views, so they are subtracted to count records only.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static String title(ListView list, int position) {
		// Builds the row view afresh from the adapter. Positions include the one header, so
		// position 1 is the first record and, with 48 loaded, 48 is the last.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.ItemTitle)).getText().toString();
	}

	private static ListView seededWeek(QueryEventsSetupActivity setup) throws InterruptedException {
		Intent intent = query(setup, "2024-03-04", "2024-03-10");
		assertEquals(OldEventsResultActivity.class.getName(), intent.getComponent().getClassName());
		OldEventsResultActivity result = Robolectric.buildActivity(OldEventsResultActivity.class, intent).setup().get();
		ListView list = result.mPullDownView.mListView;
		// Waits for the first page of 40 rows.
		ServerTestSupport.idleUntil(() -> rows(list) == 40);
		return list;
	}

	private static void loadMore(ListView list) {
		// The last position is the "more" footer. Clicking its view asks for the next page, and
		// 1.5 s of looper time lets the posted load start.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
	}

	@Test
	public void rangeIsCheckedAndTheSeededWeekComesFortyAPage() throws Exception {
		QueryEventsSetupActivity setup = setup();
		// An end before the start is refused.
		assertRefused(setup, "2024-03-10", "2024-03-04");

		ListView list = seededWeek(setup);
		OldEventsResultActivity result = (OldEventsResultActivity) list.getContext();
		// The status line shows the range and the total over all pages, 48, though only 40 rows
		// are loaded.
		assertEquals("2024-03-04~2024-03-10      Total: 48",
				((TextView) result.findViewById(R.id.lvtitlestatus)).getText().toString());
		assertEquals(1, list.getFooterViewsCount());
		assertEquals(result.getString(R.string.pulldown_more),
				((TextView) list.getAdapter().getView(list.getCount() - 1, null, list)).getText().toString());
		// Newest first: row 1 is the week's latest record, and the last row its earliest.
		assertEquals("24-03-10 16:50:48  Card open door", title(list, 1));

		loadMore(list);
		ServerTestSupport.idleUntil(() -> rows(list) == 48);
		// Once all 48 are loaded, the "more" footer is removed.
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("24-03-04 08:52:00  Card open door", title(list, 48));
	}

	@Test
	public void ninetyDaysIsTheLimitAcrossTheSpringClockChange() {
		TimeZone zone = TimeZone.getDefault();
		// New York moves its clocks forward on 2024-03-10, so the range holds a 23-hour day and
		// elapsed milliseconds fall an hour short of whole days. 2024-01-01 to 2024-03-31 is 90
		// days (31 + 29 + 30) and is accepted, while 2024-04-01 is refused, so the limit counts
		// calendar days.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			QueryEventsSetupActivity setup = setup();
			assertRefused(setup, "2024-01-01", "2024-04-01");
			Intent intent = query(setup, "2024-01-01", "2024-03-31");
			assertEquals(OldEventsResultActivity.class.getName(), intent.getComponent().getClassName());
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assert fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void pullingDownAfterLoadingMoreStartsAgainFromTheFirstPage() throws Exception {
		ListView list = seededWeek(setup());
		loadMore(list);
		ServerTestSupport.idleUntil(() -> rows(list) == 48);

		// The list's parent is the PullDownListView that handles the touch.
		PullDownListView pull = (PullDownListView) list.getParent();
		long now = SystemClock.uptimeMillis();
		// A down at y 10 and an up at y 300, with no move in between, must count as a pull.
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// The reload goes back to 40 rows, the footer returns, and row 1 is again the newest
		// record.
		ServerTestSupport.idleUntil(() -> rows(list) == 40);
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("24-03-10 16:50:48  Card open door", title(list, 1));
	}

	@Test
	public void closingWhileTheRecordsLoadShowsNoDialog() throws Exception {
		// The query intent is taken while the normal server answers; silentServer then redirects
		// globaldata, so the result screen's load hangs.
		Intent intent = query(setup(), "2024-03-04", "2024-03-10");
		ServerSocket silent = ServerTestSupport.silentServer();
		OldEventsResultActivity result = Robolectric.buildActivity(OldEventsResultActivity.class, intent).setup().get();
		// Cancelling and then failing the load must not bring up a dialog on the closed screen.
		assertFalse(ServerTestSupport.dialogShownAfterClosing(result, R.id.bt_oldeventuCancel, R.id.searchProgressBar, silent));
	}
}
