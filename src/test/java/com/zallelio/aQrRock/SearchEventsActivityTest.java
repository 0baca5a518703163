/*
 * Exercises the recent-records screen against the web service that ServerTest starts. A remote
 * open from ControlDotListActivity adds an event to server.events, SearchEventsActivity then lists
 * it, and CardEventsDetailActivity shows its fields. listOf waits for rows beyond the header, and
 * openRemotely waits for the success toast and clears it. pullDown sends a down-move-up gesture so
 * the list reloads. The other tests stop the server, or add an event straight to server.events.
 */
package com.zallelio.aQrRock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.zallelio.widget.PullDownListView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AccessServer;

/** The recent records list after a remote open, its detail screen and pull to refresh. */
@RunWith(RobolectricTestRunner.class)
public class SearchEventsActivityTest extends ServerTest {
	@Before
	public void setUp() {
		ServerTestSupport.loggedIn("test", "123456", "10000001");
	}

	private static ListView listOf(Activity activity, int id) throws InterruptedException {
		ListView list = ((PullDownListView) activity.findViewById(id)).mListView;
		// Waits until at least one row beyond the headers has arrived.
		ServerTestSupport.idleUntil(() -> list.getCount() > list.getHeaderViewsCount());
		return list;
	}

	private static void openRemotely(ListView doors, int position) throws InterruptedException {
		ServerTestSupport.tap(doors, position);
		String success = doors.getContext().getString(R.string.gsRemoteDoorSuccess);
		ServerTestSupport.idleUntil(() -> success.equals(ShadowToast.getTextOfLatestToast()));
		// Reset so that a later wait on a toast can't match this one.
		ShadowToast.reset();
	}

	private static void pullDown(PullDownListView view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// A move between down and up drags 140 and then 150 more pixels.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	@Test
	public void remoteOpenShowsInRecentRecordsWithItsDetail() throws Exception {
		ControlDotListActivity remote = Robolectric.buildActivity(ControlDotListActivity.class).setup().get();
		ListView doors = listOf(remote, R.id.sreach_controldot_list);
		openRemotely(doors, 1);
		// The newest event is the one just made; substring(2) drops the century, so "2024-03-10
		// 16:50:48" becomes "24-03-10 16:50:48", the form the rows show.
		String when = server.events.get(server.events.size() - 1).time.substring(2);

		SearchEventsActivity records = Robolectric.buildActivity(SearchEventsActivity.class).setup().get();
		ListView list = listOf(records, R.id.sreach_oldevents_list);
		// One header plus the single record.
		assertEquals(1 + 1, list.getCount());
		assertEquals(when + "  Remote open door", ServerTestSupport.row(list, 1, R.id.ItemTitle));
		assertEquals("10000001  Zhang San  Lobby front door", ServerTestSupport.row(list, 1, R.id.ItemText));

		ServerTestSupport.tap(list, 1);
		CardEventsDetailActivity detail = ServerTestSupport.started(records, CardEventsDetailActivity.class);
		// Fourteen detail fields are joined with "|" in this order, so one assert checks them all.
		int[] fields = {R.id.textView17, R.id.textView18, R.id.textView19, R.id.textView20, R.id.textView21, R.id.textView22,
				R.id.textView23, R.id.textView24, R.id.textView25, R.id.textView26, R.id.textView27, R.id.textView28,
				R.id.textView29, R.id.textView30};
		StringBuilder shown = new StringBuilder();
		for (int field : fields) {
			shown.append(((TextView) detail.findViewById(field)).getText()).append('|');
		}
		assertEquals(when + "|20|Remote open door|Main building ground floor|1|1|Lobby controller|1|Lobby front door|"
				+ "10000001|R and D|1|E001|Zhang San|", shown.toString());

		openRemotely(doors, 4);
		// A second remote open, on row 4, comes before the pull, so the reload must fetch it.
		pullDown((PullDownListView) records.findViewById(R.id.sreach_oldevents_list));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Header plus two records, the newer "Meeting room in" at row 1.
		ServerTestSupport.idleUntil(() -> list.getCount() == 1 + 2);
		assertEquals("10000001  Zhang San  Meeting room in", ServerTestSupport.row(list, 1, R.id.ItemText));
		ServerTestSupport.tap(list, 2);
		// Row 2, the older record, still shows the lobby door in its detail.
		detail = Robolectric.buildActivity(CardEventsDetailActivity.class, shadowOf(records).getNextStartedActivity()).setup().get();
		assertEquals("Lobby front door", ((TextView) detail.findViewById(R.id.textView25)).getText().toString());
	}

	@Test
	public void recordsWithoutTheServerSayTheConnectionFailed() throws Exception {
		// Stopped before the screen opens, so its first load fails and the list keeps only its
		// header views.
		server.stop();
		SearchEventsActivity records = Robolectric.buildActivity(SearchEventsActivity.class).setup().get();
		String failed = records.getString(R.string.gsConnectFailed);
		ServerTestSupport.idleUntil(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		ListView list = ((PullDownListView) records.findViewById(R.id.sreach_oldevents_list)).mListView;
		assertEquals(list.getHeaderViewsCount(), list.getCount());
	}

	@Test
	public void recordWithASemicolonInItsNameIsListed() throws Exception {
		AccessServer.Event event = new AccessServer.Event();
		// Stamped with the current time, as a just-made event would be; the name holds a
		// semicolon, and the row must still show all of it.
		event.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		event.lineId = "1"; event.dpuId = "1"; event.dotId = "1"; event.cardNo = "10000001";
		event.evCode = "1"; event.evName = "Card open door; late"; event.description = "Entry";
		server.events.add(event);
		SearchEventsActivity records = Robolectric.buildActivity(SearchEventsActivity.class).setup().get();
		ListView list = listOf(records, R.id.sreach_oldevents_list);
		assertEquals(event.time.substring(2) + "  Card open door; late", ServerTestSupport.row(list, 1, R.id.ItemTitle));
	}
}
