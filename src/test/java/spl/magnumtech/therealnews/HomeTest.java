/*
 * Exercises NewsSelector, the home screen, and the refresh tasks it uses. home seeds NewsPrefs
 * with a registration key, region mh14, a launch count and updateVal, and these decide whether the
 * tutorial, the rate-us dialog and the NewsUpdater start appear. Refresh checks fetch each URL
 * again from the test server and compare the body with the numbered .mtp file it should have
 * landed in. Region feeds start at 1 and category feeds at 70 in CATEGORIES order.
 */
package spl.magnumtech.therealnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import spl.infojunction.therealnews.R;
import spl.magnumtech.therealnews.service.NewsUpdater;
import spl.magnumtech.therealnews.service.ServiceAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Category keys in the order of their cache files, breakingnews as 70 through lifestyle as 77.
	 */
	private static final String[] CATEGORIES = { "breakingnews", "general", "politics", "sports",
			"entertainment", "education", "business", "lifestyle" };

	/** A feed address where no server listens. */
	private static final String UNREACHABLE = "http://news.example:1/wp/api/mtalpha/mtalpha/";

	private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NewsPrefs", 0);

	/**
	 * rateusCount 1 with updateVal no shows neither tutorial nor dialog. Count 7 shows rate-us.
	 * updateVal yes opens the tutorial and resets updateVal to no.
	 */
	private NewsSelector home(int rateusCount, String updateVal) {
		prefs.edit().putString("newsregKey", "APA91x").putString("newsRegVal", "mh14")
				.putInt("rateusCount", rateusCount).putString("updateVal", updateVal).commit();
		return Robolectric.buildActivity(NewsSelector.class).setup().get();
	}

	private static String started(android.app.Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Reads url again and requires the body to equal file.mtp in trn, so a feed written to the
	 * wrong number, or not written, fails.
	 */
	private static void assertServed(File trn, int file, String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			assertEquals(file + ".mtp", new String(in.readAllBytes()), Files.readString(new File(trn, file + ".mtp").toPath()));
		}
	}

	/** Starts NewsUpdater; the tiles and the menu item open their screens; no tutorial or rate-us when not due. */
	@Test
	public void home() {
		NewsSelector home = home(1, "no");
		assertEquals(NewsUpdater.class.getName(),
				shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());
		// Up to here the only start is the service: no activity and no dialog.
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Reading the next started activity also consumes it, so each assert sees only the click
		// just before it. The category tile also passes the stored region as regionValue.
		home.findViewById(R.id.secondLayout).performClick();
		Intent byCategory = shadowOf(home).getNextStartedActivity();
		assertEquals(ShowCategories.class.getName(), byCategory.getComponent().getClassName());
		assertEquals("mh14", byCategory.getStringExtra("regionValue"));
		home.findViewById(R.id.thirdLayout).performClick();
		assertEquals(ShowRegions.class.getName(), started(home));
		shadowOf(home).clickMenuItem(R.id.action_settings);
		assertEquals(RegionSelector.class.getName(), started(home));
		home.findViewById(R.id.firstayout).performClick();
		assertEquals(BreakingNews.class.getName(), started(home));
	}

	/** The tutorial opens once, then the 11 region feeds and the 8 category feeds are cached. */
	@Test
	public void tutorialAndRefresh() throws Exception {
		File trn = NewsTestSupport.serverUp();
		NewsSelector home = home(1, "yes");
		Intent tutorial = shadowOf(home).getNextStartedActivity();
		assertEquals(ShowTutDialog.class.getName(), tutorial.getComponent().getClassName());
		assertEquals("no", prefs.getString("updateVal", ""));
		assertEquals("Tutorial | How to Refresh News",
				Robolectric.buildActivity(ShowTutDialog.class, tutorial).setup().get().getTitle());
		// Idling twice lets the queued refresh work finish before the toast and the files are
		// checked.
		NewsTestSupport.idle();
		NewsTestSupport.idle();
		assertEquals("Updated to latest news", ShadowToast.getTextOfLatestToast());

		// The eleven region codes map to files 1 to 11 in this order, and mh14's categories to 70
		// to 77.
		String[] regions = { "mh04", "mh05", "mh06", "mh14", "mh43", "mh48", "mh01", "mh02", "mh03", "mh31", "mh32" };
		for (int i = 0; i < regions.length; i++) {
			assertServed(trn, i + 1, "http://news.example/wp/api/mtalpha/mtalpha/?region=" + regions[i]);
		}
		for (int i = 0; i < CATEGORIES.length; i++) {
			assertServed(trn, 70 + i, "http://news-api.example/wp/api/mtalpha/mtalpha/?category=" + CATEGORIES[i] + "&region=mh14");
		}
	}

	/**
	 * In the home refresh and the background update, a feed that fails to
	 * download leaves its file as it was, and the region and category feeds after it still land in
	 * their own files.
	 */
	@Test
	public void refreshSkipsFailedFeed() throws Exception {
		File trn = NewsTestSupport.serverUp();
		prefs.edit().putString("newsRegVal", "mh14").commit();
		android.app.Activity screen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		String region = "http://news.example/wp/api/mtalpha/mtalpha/?region=";
		// The unreachable URL is placed second so the test shows the third feed still reaches its
		// own file, 3 or 72, rather than moving into the failed slot.
		new AsyncTaskerClassForRegion(screen).execute(region + "mh04", UNREACHABLE, region + "mh06");
		NewsTestSupport.idle();
		assertServed(trn, 1, region + "mh04");
		assertServed(trn, 3, region + "mh06");
		String category = "http://news-api.example/wp/api/mtalpha/mtalpha/?region=mh14&category=";
		new AsyncTaskerClassForCategory(screen).execute(category + "general", UNREACHABLE, category + "sports");
		NewsTestSupport.idle();
		assertServed(trn, 70, category + "general");
		assertServed(trn, 72, category + "sports");

		ServiceAsyncTask update = new ServiceAsyncTask(RuntimeEnvironment.getApplication());
		NewsTestSupport.idle();
		String feed = "http://feeds.example/wp/api/mtalpha/mtalpha/?";
		// Building ServiceAsyncTask already ran a full update, idled at the line before. So file 2
		// holds mh05 from that pass and must stay as it was when the second URL fails, and file 71
		// likewise keeps general.
		update.new UpdateRegions().execute(feed + "region=mh04", UNREACHABLE, feed + "region=mh06");
		NewsTestSupport.idle();
		assertServed(trn, 2, feed + "region=mh05");
		assertServed(trn, 3, feed + "region=mh06");
		update.new UpdateCategories().execute(feed + "category=breakingnews&region=mh14", UNREACHABLE,
				feed + "category=politics&region=mh14");
		NewsTestSupport.idle();
		assertServed(trn, 71, feed + "category=general&region=mh14");
		assertServed(trn, 72, feed + "category=politics&region=mh14");
	}

	/** On the 7th launch the rate-us dialog's buttons store 10 (opening the store page), 11 and 0. */
	@Test
	public void rateUs() {
		// Each pass rebuilds home with rateusCount 7 so that the dialog shows again. buttons[i]
		// pairs with stored[i], and only the positive button may start an activity.
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL };
		int[] stored = { 10, 11, 0 };
		for (int i = 0; i < 3; i++) {
			NewsSelector home = home(7, "no");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Rate us", shadowOf(dialog).getTitle().toString());
			dialog.getButton(buttons[i]).performClick();
			NewsTestSupport.idle();
			assertEquals(stored[i], prefs.getInt("rateusCount", -1));
			Intent store = shadowOf(home).getNextStartedActivity();
			assertEquals(i == 0, store != null);
			if (store != null) {
				assertEquals(Intent.ACTION_VIEW, store.getAction());
				assertEquals("https://play.google.com/store/apps/details?id=spl.infojunction.therealnews", store.getDataString());
			}
		}
	}

	/** The tenth tap on the logo shows the credits toast, the ninth does not. */
	@Test
	public void creditsToast() {
		NewsSelector home = home(1, "no");
		// After nine taps no toast exists at all. The tenth gives a long toast whose custom view
		// holds the credits text.
		for (int i = 0; i < 9; i++) {
			home.findViewById(R.id.appLogoImg).performClick();
		}
		assertNull(ShadowToast.getLatestToast());
		home.findViewById(R.id.appLogoImg).performClick();
		Toast toast = ShadowToast.getLatestToast();
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
		assertTrue(((TextView) toast.getView().findViewById(R.id.lblDev)).getText().toString().contains("Developed by"));
	}

	/** The NewsUpdater that home starts caches the six region feeds and the region's eight category feeds. */
	@Test
	public void backgroundUpdate() throws Exception {
		File trn = NewsTestSupport.serverUp();
		NewsSelector home = home(1, "no");
		Intent service = shadowOf(home.getApplication()).getNextStartedService();
		// Robolectric only records service starts, so the recorded intent is started by hand.
		// startCommand runs onStartCommand with flags 0 and start id 1.
		Robolectric.buildService(NewsUpdater.class, service).create().startCommand(0, 1);
		NewsTestSupport.idle();

		String[] regions = { "mh04", "mh05", "mh06", "mh14", "mh43", "mh48" };
		for (int i = 0; i < regions.length; i++) {
			assertServed(trn, i + 1, "http://feeds.example/wp/api/mtalpha/mtalpha/?region=" + regions[i]);
		}
		// The background update covers just six regions, so 7.mtp must not exist here.
		assertFalse(new File(trn, "7.mtp").exists());
		for (int i = 0; i < CATEGORIES.length; i++) {
			assertServed(trn, 70 + i, "http://feeds.example/wp/api/mtalpha/mtalpha/?category=" + CATEGORIES[i] + "&region=mh14");
		}
	}
}
