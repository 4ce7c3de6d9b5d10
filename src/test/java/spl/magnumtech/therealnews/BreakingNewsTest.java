/*
 * Drives the BreakingNews screen against the test news server. Each case writes or removes the
 * cache file 70.mtp, stores region mh14 in NewsPrefs, opens the screen and idles until background
 * work ends. It then checks the rows, the oops view and the intents started. The cases cover an
 * empty start filled by a pull, detail and back navigation, the order in which a refresh hands
 * rows over, and how the cache parse treats a bad date or non-JSON content.
 */
package spl.magnumtech.therealnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import spl.infojunction.therealnews.R;

@RunWith(RobolectricTestRunner.class)
public class BreakingNewsTest {

	/**
	 * Opens a fresh screen whose cache is exactly cache, or absent when cache is null. The delete
	 * runs first so that a file left by an earlier case never leaks into this one.
	 */
	private static BreakingNews open(File trn, String cache) throws Exception {
		File file = new File(trn, "70.mtp");
		file.delete();
		if (cache != null) {
			Files.write(file.toPath(), cache.getBytes(StandardCharsets.UTF_8));
		}
		// commit keeps the region write synchronous, so it is in place before the activity is
		// built.
		RuntimeEnvironment.getApplication().getSharedPreferences("NewsPrefs", Context.MODE_PRIVATE)
				.edit().putString("newsRegVal", "mh14").commit();
		BreakingNews news = Robolectric.buildActivity(BreakingNews.class).setup().get();
		NewsTestSupport.idle();
		return news;
	}

	private static int oops(BreakingNews news) {
		return news.findViewById(R.id.oopsLayout).getVisibility();
	}

	/** Oops view, pull-to-refresh fills 70.mtp for the stored region, a tap opens the detail, back goes home. */
	@Test
	public void breakingNews() throws Exception {
		File trn = NewsTestSupport.serverUp();
		BreakingNews news = open(trn, null);
		assertEquals(View.VISIBLE, oops(news));

		NewsTestSupport.pull((PullToRefreshListView) news.findViewById(R.id.pull_to_refresh_listview));
		String cache = new String(Files.readAllBytes(new File(trn, "70.mtp").toPath()), StandardCharsets.UTF_8);
		// Post 207 is the single row the server gives this region, and the asserts below follow
		// its fields into the detail intent.
		assertTrue(cache, cache.contains("\"id\":207,"));
		assertEquals(1, news.getListAdapter().getCount());
		assertEquals(View.GONE, oops(news));

		ListView lv = news.getListView();
		// Position 1 is what selects the first row here. The extras carry the title, the trimmed
		// content, the date split into day and time, and the thumbnail and post links.
		lv.performItemClick(news.getListAdapter().getView(0, null, lv), 1, 0);
		Intent detail = shadowOf(news).getNextStartedActivity();
		assertEquals(NewsInDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("Heavy rain alert for tonight", detail.getStringExtra("TAG_TITLE"));
		assertEquals("Schools shut tomorrow.", detail.getStringExtra("TAG_CONTENT").trim());
		assertEquals("2024-03-15", detail.getStringExtra("TAG_SPLIT_DATE"));
		assertEquals("06:05:00", detail.getStringExtra("TAG_SPLIT_TIME"));
		assertEquals("http://news.example/wp/thumbs/207.png", detail.getStringExtra("TAG_IMG_URL"));
		assertEquals("http://news.example/wp/?p=207", detail.getStringExtra("TAG_URL"));

		news.findViewById(R.id.btnBack).performClick();
		assertEquals(NewsSelector.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
		assertTrue(news.isFinishing());

		// Reopening with the saved cache shows that the hardware back key starts NewsSelector and
		// finishes the screen, just as the button does.
		BreakingNews again = open(trn, cache);
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(NewsSelector.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	/**
	 * A refresh leaves the rows on screen alone while it reads the new cache in the
	 * background, and hands them over on the main thread.
	 */
	@Test
	public void refreshKeepsShownRows() throws Exception {
		File trn = NewsTestSupport.serverUp();
		BreakingNews news = open(trn, "{\"posts\":[]}");
		// From here background tasks are queued instead of run, so the test steps them by hand.
		// The first task runs and idling delivers its result, then the second runs. The adapter
		// must still be empty until the final idle posts the new row on the main thread.
		List<Runnable> held = NewsTestSupport.holdTasks();
		NewsTestSupport.pull((PullToRefreshListView) news.findViewById(R.id.pull_to_refresh_listview));
		held.remove(0).run();
		NewsTestSupport.idle();
		held.remove(0).run();
		assertEquals(0, news.getListAdapter().getCount());
		NewsTestSupport.idle();
		assertEquals(1, news.getListAdapter().getCount());
	}

	/** A post whose date has no space ends the parse and keeps the rows before it; a cache that is not JSON shows the oops view. */
	@Test
	public void cacheParse() throws Exception {
		File trn = NewsTestSupport.serverUp();
		// String.format template for one post. The second post's date has no space between day and
		// time, so parsing stops there and only T1 is listed, although T3 follows.
		String post = "{\"id\":%d,\"title\":\"T%d\",\"content\":\"<p>c</p>\",\"date\":\"%s\",\"thumbnail\":\"http://news.example/wp/thumbs/%d.png\",\"url\":\"http://news.example/wp/?p=%d\"}";
		String posts = "{\"posts\":[" + String.format(post, 1, 1, "2024-03-01 10:00:00", 1, 1) + ","
				+ String.format(post, 2, 2, "2024-03-02", 2, 2) + ","
				+ String.format(post, 3, 3, "2024-03-03 10:00:00", 3, 3) + "]}";
		BreakingNews news = open(trn, posts);
		assertEquals(1, news.getListAdapter().getCount());
		assertEquals("T1", ((Map<?, ?>) news.getListAdapter().getItem(0)).get("title"));
		assertEquals(View.GONE, oops(news));

		// An HTML body fails as JSON and brings the oops view back.
		assertEquals(View.VISIBLE, oops(open(trn, "<html>not found</html>")));
	}
}
