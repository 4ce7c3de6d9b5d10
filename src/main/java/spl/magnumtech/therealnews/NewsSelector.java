/*
 * Home screen activity that sends taps on three panels to breaking news, news by category or news
 * by region. On creation it logs an app-start event, starts the NewsUpdater service and reads the
 * saved region from the "NewsPrefs" preferences to build per-category feed URLs. The same
 * preferences drive a one-time tutorial after an update and a rate-us prompt. Launching the
 * tutorial sets a flag, so the onResume that follows refreshes region data through
 * AsyncTaskerClassForRegion once. A hidden ten-tap counter on the app logo shows a credits toast.
 */
package spl.magnumtech.therealnews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import spl.infojunction.therealnews.R;
import spl.magnumtech.therealnews.service.NewsUpdater;

@SuppressWarnings("deprecation")
public class NewsSelector extends Activity {

	/**
	 * Opened in onCreate and also used by the rate-us dialog buttons, so those buttons depend on
	 * onCreate having run first.
	 */
	SharedPreferences settings;
	private ImageView appLogo;

	private String region;

	/**
	 * Set only when the tutorial is launched; onResume clears it after one refresh, so regions are
	 * not refreshed on every resume.
	 */
	boolean isPausedActivity = false;
	public static final String MyPREFERENCES = "NewsPrefs";
	/**
	 * The code reads and writes the literal "updateVal" rather than this constant, so changing the
	 * constant alone does not move the stored key.
	 */
	public static final String NewsUpdateKey = "updateVal";
	public static final String DEFAULTINDEX = "indexNumber";
	public static final String NewsAppRateKey = "rateusCount";
	/**
	 * Both are read from the "newsRegVal" key (regionValue in onCreate, regionVal in
	 * buildURLForCategory) and are the empty string when no region has been saved.
	 */
	String regionVal, regionValue;
	final String PREFS_NAME = "NewsPrefs";
	/**
	 * Counts logo taps since the last credits toast; it is reset to 0 in onCreate and after each
	 * toast.
	 */
	private int countClick;
	/**
	 * Rebuilt by buildURLForCategory as eight feed URLs; the seventh is the only one that does not
	 * carry the region.
	 */
	String[] url_array_category;
	private String indexValue;
	private RelativeLayout breakingNewsLayout, byCategoryLayout, byRegionLayout;
	/**
	 * Fixed list of eleven region feeds that refreshRegions passes as a whole to
	 * AsyncTaskerClassForRegion.
	 */
	private String[] url_array_region = {
			"http://news.example/wp/api/mtalpha/mtalpha/?region=mh04",
			"http://news.example/wp/api/mtalpha/mtalpha/?region=mh05",
			"http://news.example/wp/api/mtalpha/mtalpha/?region=mh06",
			"http://news.example/wp/api/mtalpha/mtalpha/?region=mh14",
			"http://news.example/wp/api/mtalpha/mtalpha/?region=mh43",
			"http://news.example/wp/api/mtalpha/mtalpha/?region=mh48",
			"http://news.example/wp/api/mtalpha/mtalpha/?region=mh01",
			"http://news.example/wp/api/mtalpha/mtalpha/?region=mh02",
			"http://news.example/wp/api/mtalpha/mtalpha/?region=mh03",
			"http://news.example/wp/api/mtalpha/mtalpha/?region=mh31",
			"http://news.example/wp/api/mtalpha/mtalpha/?region=mh32" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_type_selector);
		/* Tracking App Usage in Google Analytics */
		
		Tracker t = ((GATrackerForTRN) getApplication())
				.getTracker(GATrackerForTRN.TrackerName.GLOBAL_TRACKER);
		// Sent on every onCreate, so a recreated activity logs another start.
		t.send(new HitBuilders.EventBuilder().setCategory("Usage")
				.setAction("App Started")
				.build());
		
		/* Sending to Service */
		startService(new Intent(getBaseContext(), NewsUpdater.class));
		breakingNewsLayout = (RelativeLayout) findViewById(R.id.firstayout);
		byCategoryLayout = (RelativeLayout) findViewById(R.id.secondLayout);
		byRegionLayout = (RelativeLayout) findViewById(R.id.thirdLayout);

		/* Fetching Region */
		settings = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
		regionValue = settings.getString("newsRegVal", "");
		Log.i("Region", "" + regionValue);

		/* obtaining users rate us value from SharedPrefs */
		int rateUSCount = settings.getInt("rateusCount", 0);

		// Only exactly 7 opens the prompt. The dialog's buttons store 10 or 11, which stay past 7
		// so the prompt does not return, while "Later" stores 0.
		if (rateUSCount == 7) {
			rateUSonPlayStore();
		}

		/* Is he an app updated user? */
		String val = settings.getString("updateVal", "");
		// "yes" marks the first launch after an update. It is overwritten with "no" straight away,
		// so a second launch skips the tutorial.
		if (val.equals("yes")) {
			Intent mainIntent = new Intent(NewsSelector.this,
					ShowTutDialog.class);
			NewsSelector.this.startActivity(mainIntent);
			isPausedActivity = true;
			settings.edit().putString("updateVal", "no").commit();
		}

		countClick = 0;
		appLogo = (ImageView) findViewById(R.id.appLogoImg);
		appLogo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				countLogoClick();

			}
		});
		/* Letting SplashScreen create its files if they don't exist */
		SplashScreen scr = new SplashScreen();
		// The SplashScreen instance is never started as an activity; it exists only for this call.
		scr.createIfNotExists();

		// Reads the region from preferences again instead of reusing regionValue.
		buildURLForCategory();

		breakingNewsLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(NewsSelector.this,
						BreakingNews.class);
				NewsSelector.this.startActivity(mainIntent);
				// Only this panel finishes the selector, so Back from the category or region
				// screens returns here but Back from breaking news does not.
				finish();

			}
		});

		byCategoryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				/* Sending to Service */
				startService(new Intent(getBaseContext(), NewsUpdater.class));
				Intent mainIntent = new Intent(NewsSelector.this,
						ShowCategories.class);
				// This is the region read when the activity was created; a region changed later
				// through RegionSelector reaches ShowCategories only after the activity is
				// recreated.
				mainIntent.putExtra("regionValue", regionValue);
				NewsSelector.this.startActivity(mainIntent);

			}
		});

		byRegionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(NewsSelector.this,
						ShowRegions.class);
				NewsSelector.this.startActivity(mainIntent);

			}
		});

	}

	/**
	 * Kept in memory only and never persisted; getSelectedRegion returns null until this has been
	 * called.
	 */
	public void putSelectedRegion(String regionSelected) {

		region = regionSelected;
	}

	public String getSelectedRegion() {

		return region;
	}

	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop so analytics can measure how long the activity
		// is visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {

		super.onResume();

		// The flag is cleared right after the refresh, so the tutorial causes exactly one refresh.
		if (isPausedActivity) {
			refreshRegions();
			isPausedActivity = false;
		}
	}

	/**
	 * Each button writes a new value under "rateusCount", and onCreate's check for 7 reads that
	 * value to decide whether the dialog shows again.
	 */
	private void rateUSonPlayStore() {
		new AlertDialog.Builder(this)
				.setTitle("Rate us")
				.setIcon(R.drawable.ic_launcher)
				.setMessage(
						"If you enjoy this app, please take a moment to rate this app."
								+ "\nIt won't take more than a minute. \nThank you for your support!")
				.setPositiveButton("Take me there",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("https://play.google.com/store/apps/details?id=spl.infojunction.therealnews"));
								startActivity(intent);
								settings.edit().putInt("rateusCount", 10)
										.commit();
							}
						})
				.setNegativeButton("No Thanks!",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								settings.edit().putInt("rateusCount", 11)
										.commit();
							}
						})
				.setNeutralButton("Later",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								settings.edit().putInt("rateusCount", 0)
										.commit();
							}
						}).show();
	}

	private void countLogoClick() {
		countClick++;
		// The toast appears on the 10th tap and the counter restarts, so the 20th tap shows it
		// again.
		if (countClick == 10) {
			/* Show Toast Dialog */
			LayoutInflater myInflator = getLayoutInflater();
			View myLayout = myInflator.inflate(R.layout.txml,
					(ViewGroup) findViewById(R.id.toastlayout));

			ImageView imgLogo = (ImageView) myLayout
					.findViewById(R.id.imgLogoM);
			imgLogo.setImageResource(R.drawable.tst_lg);

			TextView lblDevTxt = (TextView) myLayout.findViewById(R.id.lblDev);

			lblDevTxt
					.setText("- Developed by -\nExample Studio\nweb : studio.example");

			// A Toast built with a custom view shows the inflated layout instead of plain text.
			Toast myToast = new Toast(getApplicationContext());
			myToast.setDuration(Toast.LENGTH_LONG);
			myToast.setView(myLayout);
			myToast.show();

			countClick = 0;
		}

	}

	/**
	 * Reads the region through the application context. Example: region "x" makes the first URL
	 * end in "region=x&category=general", and an empty region gives "region=&category=general".
	 */
	public void buildURLForCategory() {

		SharedPreferences settings = getApplicationContext()
				.getSharedPreferences("NewsPrefs", Context.MODE_PRIVATE);
		regionVal = settings.getString("newsRegVal", "");
		Log.i("Region", "" + regionVal);

		url_array_category = new String[] {
				"http://news.example/wp/filter.php?region=" + regionVal
						+ "&category=general",// general
				"http://news.example/wp/filter.php?region=" + regionVal
						+ "&category=politics",// politics
				"http://news.example/wp/filter.php?region=" + regionVal
						+ "&category=sports",// sports
				"http://news.example/wp/filter.php?region=" + regionVal
						+ "&category=entertainment",// Entertainment
				"http://news.example/wp/filter.php?region=" + regionVal
						+ "&category=education",// Education
				"http://news.example/wp/filter.php?region=" + regionVal
						+ "&category=business",// Business
				"http://news.example/wp/category/breakingnews/?json=1",// BreakingNews
				"http://news.example/wp/filter.php?region=" + regionVal
						+ "&category=lifestyle"// LifeStyle
		};

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.splash_screen, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opens region selection without finishing this activity; regionValue is not reloaded when
		// the user comes back.
		case R.id.action_settings:
			Intent mainIntent = new Intent(NewsSelector.this,
					RegionSelector.class);
			NewsSelector.this.startActivity(mainIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Refresh regions
	public void refreshRegions() {
		Toast.makeText(getApplicationContext(), "Refreshing...",
				Toast.LENGTH_SHORT).show();
		// Passes this activity to the task and gives it all eleven region URLs in one execute
		// call.
		AsyncTaskerClassForRegion atcR = new AsyncTaskerClassForRegion(
				NewsSelector.this);
		atcR.execute(url_array_region);
	}

}
