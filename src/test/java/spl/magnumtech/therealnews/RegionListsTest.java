package spl.magnumtech.therealnews;

import static org.junit.Assert.assertEquals;
import static spl.magnumtech.therealnews.NewsTestSupport.shown;
import static spl.magnumtech.therealnews.NewsTestSupport.tapRow;
import static spl.magnumtech.therealnews.NewsTestSupport.titles;

import android.app.ListActivity;
import android.content.Intent;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import spl.infojunction.therealnews.R;
import spl.magnumtech.therealnews.byregion.MHFive;
import spl.magnumtech.therealnews.byregion.MHFour;
import spl.magnumtech.therealnews.byregion.MHFourteen;
import spl.magnumtech.therealnews.byregion.MHFourtyEight;
import spl.magnumtech.therealnews.byregion.MHFourtyThree;
import spl.magnumtech.therealnews.byregion.MHSix;
import spl.magnumtech.therealnews.service.ServiceAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RegionListsTest {

	private static final Object[][] SCREENS = {
			{ MHFour.class, false, 1, "Fire at warehouse under control" },
			{ MHFive.class, false, 2, "Highway closed after landslide" },
			{ MHSix.class, true, 3, "New science lab for the college" },
			{ MHFourteen.class, false, 4, "Heavy rain alert for tonight" },
			{ MHFourtyThree.class, true, 5, "Weekend food street returns" },
			{ MHFourtyEight.class, false, 6, "Power outage hits the north side" } };

	/** Each region screen pulls its region's feed into its cache file and lists it; a tap opens the detail. */
	@Test
	public void regionLists() throws Exception {
		File trn = NewsTestSupport.serverUp();
		ListActivity screen = null;
		for (Object[] s : SCREENS) {
			screen = open(s[0]);
			NewsTestSupport.pull((PullToRefreshListView) screen.findViewById(R.id.pull_to_refresh_listview));
			File cache = new File((Boolean) s[1] ? screen.getFilesDir() : trn, s[2] + ".mtp");
			assertEquals(s[0] + " cache", s[3], titles(cache).get(0));
			assertEquals(s[0] + " rows", titles(cache), shown(screen));
		}
		Intent detail = tapRow(screen, 1);
		assertEquals(NewsInDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("Power outage hits the north side", detail.getStringExtra("TAG_TITLE"));
	}

	/**
	 * A pull reads the new cache in the background and leaves the rows on screen alone
	 * until it hands the new ones over on the main thread.
	 */
	@Test
	public void refreshKeepsShownRows() throws Exception {
		File trn = NewsTestSupport.serverUp();
		for (Object[] s : SCREENS) {
			File cache = new File((Boolean) s[1] ? RuntimeEnvironment.getApplication().getFilesDir() : trn, s[2] + ".mtp");
			Files.write(cache.toPath(), "{\"posts\":[]}".getBytes(StandardCharsets.UTF_8));
			ListActivity screen = open(s[0]);
			List<Runnable> held = NewsTestSupport.holdTasks();
			NewsTestSupport.pull((PullToRefreshListView) screen.findViewById(R.id.pull_to_refresh_listview));
			held.remove(0).run();
			NewsTestSupport.idle();
			held.remove(0).run();
			assertEquals(s[0] + " refreshing", 0, screen.getListAdapter().getCount());
			NewsTestSupport.idle();
			assertEquals(s[0] + " refreshed", titles(cache), shown(screen));
			NewsTestSupport.serverUp();
		}
	}

	/**
	 * After the background update, each region screen on external storage opens
	 * with its own region's posts.
	 */
	@Test
	public void regionListsReadTheBackgroundUpdate() throws Exception {
		NewsTestSupport.serverUp();
		new ServiceAsyncTask(RuntimeEnvironment.getApplication());
		NewsTestSupport.idle();
		for (Object[] s : SCREENS) {
			if (!(Boolean) s[1]) {
				assertEquals(s[0] + " rows", s[3], shown(open(s[0])).get(0));
			}
		}
	}

	private static ListActivity open(Object cls) {
		@SuppressWarnings("unchecked")
		Class<? extends ListActivity> c = (Class<? extends ListActivity>) cls;
		ListActivity a = Robolectric.buildActivity(c).setup().get();
		NewsTestSupport.idle();
		return a;
	}
}
