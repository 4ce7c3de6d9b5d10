/*
 * Shows a paged list of sports news for a region passed in by the launching activity.
 * Pull-to-refresh downloads the first page as JSON, writes it to a file on external storage, and
 * then runs GetNewsFeed, which parses that file into row maps and installs a fresh SimpleAdapter.
 * Scrolling to the end starts GetMoreData, which fetches the next page at an offset equal to the
 * list size and appends its rows. The tasks share newsFeedList, adapter, countSports and
 * loadingMore, and tapping a row sends its displayed texts to NewsInDetail.
 */
package spl.magnumtech.therealnews.bycategory;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import spl.infojunction.therealnews.R;
import spl.magnumtech.therealnews.ConnectionDetector;
import spl.magnumtech.therealnews.NewsInDetail;

public class SportsNews extends ListActivity {

	private ProgressDialog dialog;

	public static final String MyPREFERENCES = "NewsPrefs";
	
	String regionVal;
	private String regionSelectVal, indexSelectVal;

	/**
	 * Offset for the next page, taken from the list size on each scroll-state change and reset to
	 * 0 when a page load starts and ends; onScroll only loads while it is nonzero, so each load
	 * needs a fresh scroll-state change.
	 */
	int countSports = 0;
	/**
	 * True while GetMoreData runs, so reaching the end again does not start a second page load.
	 */
	boolean loadingMore = false;
	boolean isInternetPresent = false;

	private ConnectionDetector detector;

	/**
	 * appDir is the hidden directory holding the cached first page; myFile is the cache file
	 * GetDataTask rewrites.
	 */
	File appDir, myFile;
	String jsonStr, jsonData;
	String url = null;
	String urlAgain = null;

	/** The Constant TAG_POSTS. */
	private static final String TAG_POSTS = "posts";

	/** The Constant TAG_TITLE. */
	private static final String TAG_TITLE = "title";

	/** The Constant TAG_CONTENT. */
	private static final String TAG_CONTENT = "content";

	/** The Constant TAG_IMG_URL. */
	private static final String TAG_IMG_URL = "thumbnail";

	/** The Constant TAG_DATE. */
	private static final String TAG_DATE = "date";
	
	/** The Constant TAG_URL. */
	private static final String TAG_URL = "url";

	/**
	 * Holds only the date part in the row map; the split-date key has the same value as the JSON
	 * key "date", which never clashes because the row map never stores the full date-time.
	 */
	private static final String TAG_SPLIT_DATE = "date";
	private static final String TAG_SPLIT_TIME = "time";
	

	/**
	 * Written for each item by both background parsers, so these fields hold only the last item
	 * parsed.
	 */
	String splitDate, splitTime;

	/** The news feeds. */
	JSONArray newsFeeds = null;

	/** The news feeds img. */
	JSONObject newsFeedsImg = null;

	/**
	 * GetNewsFeed replaces this on every reload; GetMoreData creates one only when none exists
	 * yet.
	 */
	private ListAdapter adapter;

	/** The news feed list. */
	private ArrayList<HashMap<String, String>> newsFeedList;
	// The refresh that runs, which stopAsync cancels
	private GetDataTask refreshTask;

	private PullToRefreshListView pullToRefreshView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pull_to_refresh_list_view);
		
		setTitle("The Real News | Sports News");
		
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		
		appDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + ".trn");

		// The launching intent must carry extras with this key, because getExtras() returns null
		// when there are none.
		regionSelectVal = getIntent().getExtras().getString("regionValue1");

		// Sports index
		url = "http://news.example/wp/api/mtalpha/mtalpha/?region="+ regionSelectVal + "&category=sports&offset=" + 0;

		newsFeedList = new ArrayList<HashMap<String, String>>();
		
		// A new GetDataTask is built for each pull, since an AsyncTask instance can execute only
		// once; it is kept in refreshTask so stopAsync can cancel it.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
							@Override
							public void onRefresh(PullToRefreshBase<ListView> refreshView) {
								refreshTask = new GetDataTask();
								refreshTask.execute();
							}
						});
		
		final ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// getting values from selected ListItem
				final String newsHead  = ((TextView) view.findViewById(R.id.lblNewsTitle)).getText()
						.toString();

				final String newsText = ((TextView) view.findViewById(R.id.lblNewsText)).getText()
						.toString();

				final String newsImgURL = ((TextView) view.findViewById(R.id.imgURL)).getText()
						.toString();

				final String dateText = ((TextView) view.findViewById(R.id.lblPostDateText)).getText()
						.toString();

				final String timeText = ((TextView) view.findViewById(R.id.lblPostTime)).getText()
						.toString();
				
				final String newsUrl = ((TextView) view.findViewById(R.id.newsURL)).getText()
						.toString();

				// Starting new intent
				Intent in = new Intent(getApplicationContext(),
						NewsInDetail.class);
				// Extra keys are the literal strings "TAG_TITLE" and so on, not the constants'
				// values, so the receiving activity must read these exact names.
				in.putExtra("TAG_TITLE", newsHead);
				in.putExtra("TAG_CONTENT", newsText);
				in.putExtra("TAG_IMG_URL", newsImgURL);
				in.putExtra("TAG_SPLIT_DATE", dateText);
				in.putExtra("TAG_SPLIT_TIME", timeText);
				in.putExtra("TAG_URL", newsUrl);
				startActivity(in);

			}
		});
		
		
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page once the end of the list is visible
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					// Example: with 10 rows loaded, a scroll-state change sets countSports to 10,
					// and reaching the end builds a request at offset 10.
					if (countSports != 0 && !loadingMore) {
						Log.v("onScroll", "SCROLL");
						Log.v("count scroll",countSports+ "");

						urlAgain = "http://news.example/wp/api/mtalpha/mtalpha/?region="
								+ regionSelectVal + "&category=sports"+ "&offset=" + countSports;

						// Cleared before the task starts, so later onScroll calls in the same
						// gesture cannot start another load.
						countSports = 0;
						loadingMore = true;
						new GetMoreData().execute();
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				countSports = newsFeedList.size();
				Log.v("count list", countSports + "");
			}
		});

		// The first load reads only the cached file and makes no network request; without a cache
		// file the list stays empty until a pull-to-refresh writes one.
		new GetNewsFeed().execute();

	}

	public void stopAsync() {
		if (refreshTask != null) {
			Log.i("STATUS", "FINISHED / PENDING");
			// Passing true lets the running download thread be interrupted; a cancelled task skips
			// onPostExecute, so GetNewsFeed is not chained.
			refreshTask.cancel(true);
		}
	}
	
		
	// Downloads the first page and caches it to a file, then reloads the list
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPostExecute(String[] result) {
			// Call onRefreshComplete when the list has been refreshed.
			pullToRefreshView.onRefreshComplete();

			super.onPostExecute(result);

			// The cache is reloaded even when the download failed, so the list then shows whatever
			// page was last written.
			new GetNewsFeed().execute();

		}

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				String inputLine;
				String text = "";
				// The number becomes the cache file name and must match the fixed name that
				// GetNewsFeed reads.
				int index = 73;

				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				Log.i("LINK FOR ASYNC", "" + url);
				HttpResponse response = httpclient.execute(httpGet);
				InputStream in = response.getEntity().getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));

				// Lines are joined with no separator, which keeps valid JSON valid because JSON
				// strings cannot contain raw line breaks.
				while ((inputLine = reader.readLine()) != null) {

					text += inputLine;
				}
				jsonData = text;

				try {
					myFile = new File(appDir + File.separator + index
							+ ".mtp");

					// Deleting first and then creating the file gives an empty file; delete simply
					// returns false when no file exists.
					myFile.delete();

				} catch (Exception exce) {
					Log.e("File Status", "Not Present");
				}

				try {

					myFile.createNewFile();
					Log.i("File Name : ", "" + myFile);

					FileOutputStream fOut = new FileOutputStream(myFile);
					OutputStreamWriter myOutWriter = new OutputStreamWriter(
							fOut);
					// The writer uses the platform default charset, the same one GetNewsFeed
					// decodes with, so both sides agree.
					myOutWriter.append(jsonData);
					myOutWriter.close();

					fOut.close();

					// The parsed list is left alone here; rows change only when GetNewsFeed
					// reparses the written file.
					jsonData = "";
					newsFeeds = null;

				} catch (Exception W) {
					Log.e("Write exce", "" + W);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	private class GetMoreData extends AsyncTask<Void, Void, String[]> {
		// The page's rows, added to newsFeedList on the main thread
		private ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			dialog = new ProgressDialog(SportsNews.this);
			dialog.setMessage("Loading List");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			Toast.makeText(getApplicationContext(), "Loading..",
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// New rows are appended after the existing ones, so the server's offset must equal the
			// rows already shown.
			newsFeedList.addAll(page);
			// The next page waits for the next scroll, from the rows shown then
			loadingMore = false;
			countSports = 0;
			dialog.dismiss();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The adapter is still null when the cache load has not finished; a new
					// adapter is then bound to the same newsFeedList, otherwise the existing one
					// is notified of the appended rows.
					if (adapter == null) {
						adapter = new SimpleAdapter(
								SportsNews.this, newsFeedList, R.layout.bnews,
								new String[] { TAG_TITLE, TAG_CONTENT,
										TAG_SPLIT_TIME, TAG_SPLIT_DATE,
										TAG_IMG_URL, TAG_URL }, new int[] { R.id.lblNewsTitle,
										R.id.lblNewsText, R.id.lblPostTime,
										R.id.lblPostDateText, R.id.imgURL,
										R.id.newsURL });
						setListAdapter(adapter);
					} else {
						((SimpleAdapter) adapter).notifyDataSetChanged();
					}
				}
			});

		}

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				String inputLine;
				String text = "";

				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(urlAgain);
				Log.i("LINK FOR ASYNC", "" + urlAgain);
				HttpResponse response = httpclient.execute(httpGet);
				InputStream in = response.getEntity().getContent();

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));

				while ((inputLine = reader.readLine()) != null) {

					text += inputLine;
				}

				jsonData = text;

				if (jsonData != null) {
					try {
						// Any exception inside the loop ends parsing, but the rows added to page
						// before it are kept and still appended.
						JSONObject jsonObj = new JSONObject(jsonData);

						// Getting JSON Array node
						newsFeeds = jsonObj.getJSONArray(TAG_POSTS);

						// looping through all news items
						for (int i = 0; i < newsFeeds.length(); i++) {
							JSONObject newsItem = newsFeeds.getJSONObject(i);

							String newsHeadline = newsItem.getString(TAG_TITLE);
							String newstext = newsItem.getString(TAG_CONTENT);

							String dateandtime = newsItem.getString(TAG_DATE);
							String imgURL = newsItem.getString(TAG_IMG_URL);
							String newsURL = newsItem.getString(TAG_URL);

							// REMOVE HTML TAGS FROM NEWS
							String stripped = Html.fromHtml(newstext)
									.toString();

							// for splitting
							splitDate = dateandtime.substring(0,
									dateandtime.indexOf(' '));
							splitTime = dateandtime.substring(dateandtime
									.indexOf(' ') + 1);

							// tmp hash map for single news item
							HashMap<String, String> news = new HashMap<String, String>();

							// adding each child node to HashMap key =>
							// value
							news.put(TAG_TITLE, newsHeadline);
							news.put(TAG_CONTENT, stripped);
							news.put(TAG_SPLIT_TIME, splitTime);
							news.put(TAG_SPLIT_DATE, splitDate);
							news.put(TAG_IMG_URL, imgURL);
							news.put(TAG_URL, newsURL);

							// adding news item to the list
							page.add(news);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}

	/**
	 * Async task class to load the cached json from file.
	 */
	private class GetNewsFeed extends AsyncTask<Void, Void, Void> {
		// The cached page's rows, which replace newsFeedList on the main thread
		private ArrayList<HashMap<String, String>> cached = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Same path that GetDataTask writes, built from the external storage root, ".trn",
				// and the fixed file name.
				final File yourFile = new File(Environment
						.getExternalStorageDirectory()
						+ File.separator
						+ ".trn"
						+ File.separator + "73.mtp");

				final FileInputStream stream = new FileInputStream(yourFile);
				jsonStr = null;
				FileChannel fc = stream.getChannel();
				// Maps the whole file read-only and decodes it in one pass with the default
				// charset used when writing.
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
						fc.size());
				jsonStr = Charset.defaultCharset().decode(bb).toString();
				stream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A null here means no cache text was read, and an empty list is then shown.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					// Getting JSON Array node
					newsFeeds = jsonObj.getJSONArray(TAG_POSTS);

					// looping through all news items
					for (int i = 0; i < newsFeeds.length(); i++) {
						JSONObject newsItem = newsFeeds.getJSONObject(i);

						String newsHeadline = newsItem.getString(TAG_TITLE);
						String newstext = newsItem.getString(TAG_CONTENT);

						String dateandtime = newsItem.getString(TAG_DATE);
						String imgURL = newsItem.getString(TAG_IMG_URL);
						String newsURL = newsItem.getString(TAG_URL);

						// REMOVE HTML TAGS FROM NEWS
						String stripped = Html.fromHtml(newstext).toString();

						// for splitting
						splitDate = dateandtime.substring(0,
								dateandtime.indexOf(' '));
						splitTime = dateandtime.substring(dateandtime
								.indexOf(' ') + 1);

						// tmp hash map for single news item
						HashMap<String, String> news = new HashMap<String, String>();

						// adding each child node to HashMap key =>
						// value
						news.put(TAG_TITLE, newsHeadline);
						news.put(TAG_CONTENT, stripped);
						news.put(TAG_SPLIT_TIME, splitTime);
						news.put(TAG_SPLIT_DATE, splitDate);
						news.put(TAG_IMG_URL, imgURL);
						news.put(TAG_URL, newsURL);

						// adding news item to the list
						cached.add(news);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Replacing the list drops any rows appended by earlier page loads, so after a refresh
			// only the cached first page is shown.
			newsFeedList = cached;
			/**
			 * Updating parsed JSON data into ListView
			 * */
			adapter = new SimpleAdapter(SportsNews.this, newsFeedList,
					R.layout.bnews, new String[] { TAG_TITLE, TAG_CONTENT,
							TAG_SPLIT_TIME, TAG_SPLIT_DATE, TAG_IMG_URL, TAG_URL },
					new int[] { R.id.lblNewsTitle, R.id.lblNewsText,
							R.id.lblPostTime, R.id.lblPostDateText,
							R.id.imgURL, R.id.newsURL });

			// Binding a new adapter also sets the adapter field that GetMoreData checks, so later
			// page loads notify this adapter.
			setListAdapter(adapter);
		}

	}

}
