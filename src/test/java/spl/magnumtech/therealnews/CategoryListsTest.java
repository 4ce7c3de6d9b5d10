/*
 * Checks the seven category screens of region mh14 against the test news server. SCREENS pairs
 * each screen class with its cache file number, the first title of page one and its row count
 * after paging. Screens get the region in the regionValue1 extra. Each pull writes the screen's
 * numbered .mtp file, and the titles read back from that file are compared with the rows shown
 * through pulls, offline pulls, held tasks and scroll paging.
 */
package spl.magnumtech.therealnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static spl.magnumtech.therealnews.NewsTestSupport.shown;
import static spl.magnumtech.therealnews.NewsTestSupport.tapRow;
import static spl.magnumtech.therealnews.NewsTestSupport.titles;

import android.app.ListActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import spl.infojunction.therealnews.R;
import spl.magnumtech.therealnews.bycategory.BusinessNews;
import spl.magnumtech.therealnews.bycategory.EducationalNews;
import spl.magnumtech.therealnews.bycategory.EntertainmentNews;
import spl.magnumtech.therealnews.bycategory.GeneralNews;
import spl.magnumtech.therealnews.bycategory.LifestyleNews;
import spl.magnumtech.therealnews.bycategory.PoliticalNews;
import spl.magnumtech.therealnews.bycategory.SportsNews;

@RunWith(RobolectricTestRunner.class)
public class CategoryListsTest {

	/**
	 * Each entry holds the screen class, the number n of its n.mtp file in the directory serverUp
	 * returns, page one's first title, and the distinct row count after one page is appended.
	 * GeneralNews reaches 12 rows, while paging adds no new rows to the others, which stay at 1.
	 */
	private static final Object[][] SCREENS = {
			{ GeneralNews.class, 71, "Power lines moved underground downtown", 12 },
			{ PoliticalNews.class, 72, "Ward polls set for May", 1 },
			{ SportsNews.class, 73, "City club wins the district cup", 1 },
			{ EntertainmentNews.class, 74, "Film week opens at the town hall", 1 },
			{ EducationalNews.class, 75, "Exam results out on Friday", 1 },
			{ BusinessNews.class, 76, "Trade fair draws 200 stalls", 1 },
			{ LifestyleNews.class, 77, "Morning walks group turns five", 1 } };

	/**
	 * Each category screen of mh14 pulls page one into its cache file and lists it,
	 * scrolling to the end appends the next page once; reopened, it lists the cache; a tap opens
	 * the detail.
	 */
	@Test
	public void categoryLists() throws Exception {
		File trn = NewsTestSupport.serverUp();
		for (Object[] s : SCREENS) {
			ListActivity screen = open(s[0]);
			NewsTestSupport.pull((PullToRefreshListView) screen.findViewById(R.id.pull_to_refresh_listview));
			List<String> cached = titles(new File(trn, s[1] + ".mtp"));
			assertEquals(s[0] + " cache", s[2], cached.get(0));
			assertEquals(s[0] + " pulled", cached, shown(screen));
			ListView lv = screen.getListView();
			// Scrolling to the last row and letting two seconds of looper time pass loads the next
			// page. The rows must begin with the cached page unchanged and hold no duplicates,
			// since both the set size and the list size equal s[3].
			lv.smoothScrollToPosition(lv.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			List<String> rows = shown(screen);
			assertEquals(s[0] + " paged", cached, rows.subList(0, cached.size()));
			assertEquals(s[0] + " paged", s[3], new HashSet<String>(rows).size());
			assertEquals(s[0] + " paged", s[3], rows.size());
		}
		// Reopened without a pull, GeneralNews lists its cache file, and tapping position 1 sends
		// the first title to NewsInDetail.
		ListActivity general = open(GeneralNews.class);
		assertEquals(titles(new File(trn, "71.mtp")), shown(general));
		Intent detail = tapRow(general, 1);
		assertEquals(NewsInDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("Power lines moved underground downtown", detail.getStringExtra("TAG_TITLE"));
	}

	/**
	 * A pull that fails shows the cached page once; a pull reads the new page in the
	 * background and hands the rows over on the main thread.
	 */
	@Test
	public void refreshReplacesRows() throws Exception {
		File trn = NewsTestSupport.serverUp();
		List<ListActivity> screens = new ArrayList<ListActivity>();
		for (Object[] s : SCREENS) {
			screens.add(open(s[0]));
			NewsTestSupport.pull(pullView(screens.get(screens.size() - 1)));
		}
		// With the server down every pull fails, and each screen must still show its cached page
		// exactly once, neither losing nor doubling rows.
		NewsTestSupport.serverDown();
		for (int i = 0; i < SCREENS.length; i++) {
			NewsTestSupport.pull(pullView(screens.get(i)));
			assertEquals(SCREENS[i][0] + " offline", titles(new File(trn, SCREENS[i][1] + ".mtp")), shown(screens.get(i)));
		}
		NewsTestSupport.serverUp();
		// With the server back and tasks held, each held task runs alone and the rows are checked
		// before the idle that hands results to the main thread. The list ends equal to the rows
		// it had before the pull.
		List<Runnable> held = NewsTestSupport.holdTasks();
		for (int i = 0; i < SCREENS.length; i++) {
			List<String> rows = shown(screens.get(i));
			NewsTestSupport.pull(pullView(screens.get(i)));
			while (!held.isEmpty()) {
				held.remove(0).run();
				assertEquals(SCREENS[i][0] + " refreshing", rows, shown(screens.get(i)));
				NewsTestSupport.idle();
			}
			assertEquals(SCREENS[i][0] + " refreshed", rows, shown(screens.get(i)));
		}
	}

	/**
	 * While the end of the list stays in view and the scroll callbacks repeat, one page
	 * loads at a time, at the offset of the rows shown, and its rows are added on the main thread.
	 */
	@Test
	public void pagingLoadsOnePageAtATime() throws Exception {
		for (Object[] s : SCREENS) {
			File trn = NewsTestSupport.serverUp();
			ListActivity screen = open(s[0]);
			NewsTestSupport.pull(pullView(screen));
			List<String> cached = titles(new File(trn, s[1] + ".mtp"));
			List<Runnable> held = NewsTestSupport.holdTasks();
			ListView lv = screen.getListView();
			// The list's own scroll listener is read by reflection so its callbacks can be called
			// directly, with the end-of-list signal repeated three times while tasks are held.
			AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
			for (int i = 0; i < 3; i++) {
				scroll.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				scroll.onScroll(lv, lv.getCount() - 1, 1, lv.getCount());
			}
			// Three repeats must queue a single page load. Running it leaves the rows equal to the
			// cache until idling posts them, and a further end-of-list callback after that queues
			// nothing.
			assertEquals(s[0] + " loads", 1, held.size());
			held.remove(0).run();
			assertEquals(s[0] + " loading", cached, shown(screen));
			NewsTestSupport.idle();
			scroll.onScroll(lv, lv.getCount() - 1, 1, lv.getCount());
			assertEquals(s[0] + " loaded", 0, held.size());
			assertEquals(s[0] + " rows", s[3], shown(screen).size());
		}
	}

	private static PullToRefreshListView pullView(ListActivity screen) {
		return (PullToRefreshListView) screen.findViewById(R.id.pull_to_refresh_listview);
	}

	/** BusinessNews without a connection shows its toast on a pull and downloads nothing. */
	@Test
	public void businessOffline() throws Exception {
		File trn = NewsTestSupport.serverUp();
		// Clearing the active network makes the connection check fail. The pull then shows the
		// toast and leaves neither a 76.mtp file nor any rows.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
				.setActiveNetworkInfo(null);
		ListActivity screen = open(BusinessNews.class);
		NewsTestSupport.pull((PullToRefreshListView) screen.findViewById(R.id.pull_to_refresh_listview));
		assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(trn, "76.mtp").exists());
		assertEquals(0, screen.getListAdapter().getCount());
	}

	/**
	 * Takes Object because SCREENS stores classes that way; the unchecked cast assumes every entry
	 * is a ListActivity.
	 */
	private static ListActivity open(Object cls) {
		@SuppressWarnings("unchecked")
		Class<? extends ListActivity> c = (Class<? extends ListActivity>) cls;
		ListActivity a = Robolectric.buildActivity(c, new Intent().putExtra("regionValue1", "mh14")).setup().get();
		NewsTestSupport.idle();
		return a;
	}
}
