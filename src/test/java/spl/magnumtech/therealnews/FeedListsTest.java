/*
 * Tests the screens that list a feed from a URL. DefaultNewsFeed gets its address through
 * setURLString, and ListAfterNotification takes it from the defaultNewsURLVal preference. Each
 * case starts the test server, builds the screen, idles until the download ends, then counts and
 * reads the shown titles.
 */
package spl.magnumtech.therealnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static spl.magnumtech.therealnews.NewsTestSupport.shown;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import spl.infojunction.therealnews.R;

@RunWith(RobolectricTestRunner.class)
public class FeedListsTest {

	/**
	 * Region feed prefix; a region code is appended, as in FEED + "mh14".
	 */
	private static final String FEED = "http://news.example/wp/api/mtalpha/mtalpha/?region=";

	private static DefaultNewsFeed defaultFeed(String url) throws Exception {
		NewsTestSupport.serverUp();
		ActivityController<DefaultNewsFeed> controller = Robolectric.buildActivity(DefaultNewsFeed.class);
		// The address is set on the built activity before setup runs its lifecycle, so it is in
		// place when the screen loads.
		controller.get().setURLString(url);
		DefaultNewsFeed feed = controller.setup().get();
		NewsTestSupport.idle();
		return feed;
	}

	/** The feed given to setURLString shows its first nine posts; back, by button and key, opens home. */
	@Test
	public void defaultNewsFeed() throws Exception {
		DefaultNewsFeed feed = defaultFeed(FEED + "mh14");
		// The mh14 feed has more posts than nine, as ListAfterNotification's ten show, so nine
		// here is this screen's cap.
		assertEquals(9, feed.getListAdapter().getCount());
		assertEquals("Heavy rain alert for tonight", shown(feed).get(0));
		assertEquals("Clinic opens a second counter", shown(feed).get(8));

		feed.findViewById(R.id.btnBack).performClick();
		assertEquals(NewsSelector.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
		assertTrue(feed.isFinishing());

		DefaultNewsFeed again = defaultFeed(FEED + "mh14");
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(NewsSelector.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/** A feed with fewer than nine posts shows them all; an answer that is not a feed shows none. */
	@Test
	public void shortAndBadFeeds() throws Exception {
		DefaultNewsFeed feed = defaultFeed(FEED + "mh43");
		assertEquals(2, feed.getListAdapter().getCount());
		assertEquals("Ferry timings change from April", shown(feed).get(1));
		// An address that returns no feed leaves the adapter empty instead of failing the screen.
		assertEquals(0, defaultFeed("http://news.example/wp/nothing").getListAdapter().getCount());
	}

	/** The feed stored under defaultNewsURLVal shows its first ten posts, and updateVal becomes "yes". */
	@Test
	public void listAfterNotification() throws Exception {
		NewsTestSupport.serverUp();
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NewsPrefs", Context.MODE_PRIVATE);
		// updateVal starts as no so that the last assert proves the screen set it to yes.
		prefs.edit().putString("defaultNewsURLVal", FEED + "mh14").putString("updateVal", "no").commit();
		ListAfterNotification list = Robolectric.buildActivity(ListAfterNotification.class).setup().get();
		NewsTestSupport.idle();
		assertEquals(10, list.getListAdapter().getCount());
		assertEquals("Heavy rain alert for tonight", shown(list).get(0));
		assertEquals("Street lights replaced on the main road", shown(list).get(9));
		assertEquals("yes", prefs.getString("updateVal", ""));
	}
}
