/*
 * Shows a region's lifestyle news as a pull-to-refresh list whose first page is drawn from a feed
 * file cached on external storage, not straight from the network. On create, GetNewsFeed reads and
 * parses that file and replaces newsFeedList with its posts. A pull starts GetDataTask, which
 * downloads the offset-0 page into the file and then starts GetNewsFeed again. Scrolling to the
 * end fetches the next page by offset in GetMoreData, whose posts are appended to the list the
 * adapter holds. The tasks share the fields jsonData, newsFeeds, splitDate and splitTime, writing
 * them from background threads, and a tapped row's text is passed on to NewsInDetail.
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
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import spl.infojunction.therealnews.R;
import spl.magnumtech.therealnews.ConnectionDetector;
import spl.magnumtech.therealnews.NewsInDetail;

public class LifestyleNews extends ListActivity {

	/**
	 * TAG_DATE and TAG_SPLIT_DATE are both "date". The feed's "date" field holds the date and time
	 * together, and after the split the row map's "date" key holds only the date part.
	 */
	private static final String TAG_TITLE = "title", TAG_CONTENT = "content",
			TAG_IMG_URL = "thumbnail", TAG_SPLIT_DATE = "date",
			TAG_SPLIT_TIME = "time", TAG_DATE = "date", TAG_POSTS = "posts",
			TAG_URL = "url";

	/**
	 * jsonData holds the raw body of whichever download ran last; jsonStr holds the text read from
	 * the cache file and keeps it between runs of GetNewsFeed.
	 */
	String jsonData, jsonStr, splitDate, splitTime;
	File myFile, appDir;
	private boolean isInternetPresent = false;
	private ConnectionDetector detector;
	private ListAdapter adapter;
	private PullToRefreshListView pullToRefreshView;
	public static final String MyPREFERENCES = "NewsPrefs";
	private String indexSelectVal, regionSelectVal, regionVal;
	/**
	 * countLife is the offset of the next page, copied from the row count in onScrollStateChanged;
	 * while it is 0 no page request can start.
	 */
	int countLife = 0;
	/**
	 * True from the start of a page request until GetMoreData.onPostExecute, so a second page load
	 * cannot start while one runs.
	 */
	boolean loadingMore = false;
	/**
	 * url is the offset-0 page, fetched only by GetDataTask; urlAgain is rebuilt before each
	 * GetMoreData run.
	 */
	String url = null, urlAgain = null;
	JSONArray newsFeeds = null;
	JSONObject newsFeedsImg = null;
	private ArrayList<HashMap<String, String>> newsFeedList;
	// The refresh that runs, which stopAsync cancels
	private GetDataTask refreshTask;
	private ProgressDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_to_refresh_list_view);
		setTitle("The Real News | Lifestyle News");
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		appDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + ".trn");
		// getExtras() returns null for an intent without extras, so the launcher must supply a
		// bundle; a missing regionValue1 key gives null, which ends up in the URL as
		// "region=null".
		regionSelectVal = getIntent().getExtras().getString("regionValue1");
		url = "http://feed-host.example/wp/api/mtalpha/mtalpha/?region="
				+ regionSelectVal + "&category=lifestyle&offset=0";
		newsFeedList = new ArrayList<HashMap<String, String>>();
		pullToRefreshView
				.setOnRefreshListener(new OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A new task object is made for each pull, because an AsyncTask instance
						// can be executed only once.
						refreshTask = new GetDataTask();
						refreshTask.execute();
					}
				});

		ListView lv = getListView();

		lv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getting values from selected ListItem
				String newsHead = ((TextView) view
						.findViewById(R.id.lblNewsTitle)).getText().toString();

				String newsText = ((TextView) view
						.findViewById(R.id.lblNewsText)).getText().toString();

				String newsImgURL = ((TextView) view.findViewById(R.id.imgURL))
						.getText().toString();
				String dateText = ((TextView) view
						.findViewById(R.id.lblPostDateText)).getText()
						.toString();

				String timeText = ((TextView) view
						.findViewById(R.id.lblPostTime)).getText().toString();

				String newsUrl = ((TextView) view.findViewById(R.id.newsURL))
						.getText().toString();

				// Starting new intent
				Intent in = new Intent(getApplicationContext(),
						NewsInDetail.class);

				// The extras use the literal names such as "TAG_TITLE", not the constants' values,
				// so NewsInDetail must read these names.
				in.putExtra("TAG_TITLE", newsHead);
				in.putExtra("TAG_CONTENT", newsText);
				in.putExtra("TAG_IMG_URL", newsImgURL);
				in.putExtra("TAG_SPLIT_DATE", dateText);
				in.putExtra("TAG_SPLIT_TIME", timeText);
				in.putExtra("TAG_URL", newsUrl);

				startActivity(in);

			}
		});
		lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// load the next page once the end of the list is visible
				if (firstVisibleItem + visibleItemCount == totalItemCount
						&& countLife != 0 && !loadingMore) {
					Log.v("onScroll", "SCROLL");
					Log.v("count scroll", "" + countLife);
					urlAgain = "http://feed-host.example/wp/api/mtalpha/mtalpha/?region="+regionSelectVal+"&category=lifestyle&offset="+countLife;
					countLife = 0;
					loadingMore = true;
					new GetMoreData().execute();
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Rows shown as a scroll starts; set back to 0 when a page load starts and ends.
				countLife = newsFeedList.size();
				Log.v("count list", "" + countLife);
			}
		});

		// Only the cache is read here; nothing is downloaded until a pull, so with no cache file
		// the list starts empty.
		new GetNewsFeed().execute();
	}

	public void stopAsync() {
		if (refreshTask != null) {
			Log.i("STATUS", "FINISHED / PENDING");
			// With cancel(true), onPostExecute does not run, so neither onRefreshComplete nor the
			// reload from the cache happens for that pull.
			refreshTask.cancel(true);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected void onPostExecute(String[] result) {
			// If the download failed before the write, the file is unchanged and the reload shows
			// its earlier content.
			pullToRefreshView.onRefreshComplete();
			super.onPostExecute(result);
			new GetNewsFeed().execute();
		}

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				String result = "";
				// This produces the cache path .trn/77.mtp, which GetNewsFeed opens by a
				// hard-coded name. Both places must change together.
				int index = 77;
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(url);
				Log.i("LINK FOR ASYNC", "" + url);
				HttpResponse response = client.execute(request);
				HttpEntity hEntity = response.getEntity();

				InputStream data = hEntity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						data));
				String s = "";
				// Lines are joined without their line breaks, which JSON parsing tolerates because
				// raw newlines can only sit between tokens.
				while ((s = br.readLine()) != null) {

					result += s;
				}
				jsonData = result;
				// cache the downloaded feed, GetNewsFeed reads it back
				try {
					myFile = new File(appDir + File.separator + index
							+ ".mtp");
					try {
						myFile.delete();
					} catch (Exception e) {
						Log.e("File Status", "Not Present");
					}

					myFile.createNewFile();
					Log.i("File Name : ", "" + myFile);

					FileOutputStream fOut = new FileOutputStream(myFile);
					// The writer uses the platform default charset, which is the same charset
					// GetNewsFeed decodes with. Changing one means changing the other.
					OutputStreamWriter myOutWriter = new OutputStreamWriter(
							fOut);
					myOutWriter.append(jsonData);
					myOutWriter.close();
					fOut.close();

					// Clearing these leaves the parse to GetNewsFeed, which fills newsFeeds again
					// from the file.
					jsonData = "";
					newsFeeds = null;
				} catch (Exception e) {
					Log.e("Write exce", "" + e);
				}

				return null;

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * Adds the next page to newsFeedList on the main thread. These pages are never written to the cache.
	 */
	private class GetMoreData extends AsyncTask<Void, Void, String[]> {
		/**
		 * Rows are collected here on the background thread and reach newsFeedList only in
		 * onPostExecute, so the list the adapter shows is changed on the main thread.
		 */
		private ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// dialog is the shared field that onPostExecute dismisses, so it has to be assigned
			// here before the result arrives.
			dialog = new ProgressDialog(LifestyleNews.this);
			dialog.setMessage("Loading List");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			Toast.makeText(getApplicationContext(), "Loading..",
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// newsFeedList is the same list GetNewsFeed built its adapter on, so appending to it
			// and calling notifyDataSetChanged is enough to show the new rows.
			newsFeedList.addAll(page);
			// The next page waits for the next scroll, from the rows shown then
			loadingMore = false;
			countLife = 0;
			dialog.dismiss();
			
			// onPostExecute already runs on the main thread, so runOnUiThread runs this at once;
			// an adapter is made here only when GetNewsFeed has not set one.
			runOnUiThread(new Runnable() {
				public void run() {
					if (adapter == null) {
						adapter = new SimpleAdapter(LifestyleNews.this,
								newsFeedList,
								R.layout.bnews,
								new String[] { TAG_TITLE, TAG_CONTENT,
										TAG_SPLIT_TIME, TAG_SPLIT_DATE, TAG_IMG_URL, TAG_URL },
								new int[] { R.id.lblNewsTitle, R.id.lblNewsText,
										R.id.lblPostTime, R.id.lblPostDateText,
										R.id.imgURL, R.id.newsURL });
						setListAdapter(adapter);
					} else {
						((SimpleAdapter) adapter).notifyDataSetChanged();
					}
				}
			});
		}

		@Override
		protected String[] doInBackground(Void... arg0) {
			try {
				String result = "";
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(urlAgain);
				Log.i("LINK FOR ASYNC", "" + urlAgain);
				HttpResponse response = client.execute(request);
				HttpEntity hEntity = response.getEntity();

				InputStream data = hEntity.getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(
						data));
				String s = "";
				while ((s = br.readLine()) != null) {
					result += s;
				}
				jsonData = result;

				// result starts as "" and so is never null here; an empty body makes the
				// JSONObject constructor throw, which is caught, leaving page empty and adding no
				// rows.
				if (jsonData != null) {
					try {
						JSONObject jsonObj = new JSONObject(jsonData);
						newsFeeds = jsonObj.getJSONArray(TAG_POSTS);
						for (int i = 0; i < newsFeeds.length(); i++) {
							JSONObject newsItem = newsFeeds.getJSONObject(i);
							String newsHeadline = newsItem.getString(TAG_TITLE);
							String newstext = newsItem.getString(TAG_CONTENT);
							String dateandtime = newsItem.getString(TAG_DATE);
							String imgURL = newsItem.getString(TAG_IMG_URL);
							String newsURL = newsItem.getString(TAG_URL);
							String formattedText = Html.fromHtml(newstext).toString();
							// Splits at the first space, so "A B" gives date "A" and time "B". A
							// value with no space makes indexOf return -1 and substring(0, -1)
							// throw. The catch below then drops that post and every later post in
							// the same response, while earlier ones are added.
							splitDate = dateandtime.substring(0,dateandtime.indexOf(' '));
							splitTime = dateandtime.substring(dateandtime.indexOf(' ') + 1);
							HashMap<String, String> news = new HashMap<String, String>();
							news.put(TAG_TITLE, newsHeadline);
							news.put(TAG_CONTENT, formattedText);
							news.put(TAG_SPLIT_TIME, splitTime);
							news.put(TAG_SPLIT_DATE, splitDate);
							news.put(TAG_IMG_URL, imgURL);
							news.put(TAG_URL, newsURL);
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
	 * Parses the cached first page; its posts replace the rows of newsFeedList.
	 */
	private class GetNewsFeed extends AsyncTask<Void, Void, Void> {
		private ArrayList<HashMap<String, String>> cached = new ArrayList<HashMap<String, String>>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Same path as appDir plus "77.mtp", the file GetDataTask writes.
				File yourFile = new File(Environment
						.getExternalStorageDirectory()
						+ File.separator
						+ ".trn"
						+ File.separator
						+ "77.mtp");
				FileInputStream stream;
				stream = new FileInputStream(yourFile);
				// If the file cannot be opened, the exception comes before this reset, so jsonStr
				// keeps text read by an earlier run; on the first run it is still null and the
				// else branch logs.
				jsonStr = null;
				FileChannel fc = stream.getChannel();
				// The whole file is mapped and decoded at once; a zero-length file decodes to "",
				// which the JSONObject constructor rejects, leaving cached empty.
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
						fc.size());
				jsonStr = Charset.defaultCharset().decode(bb).toString();
				stream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					newsFeeds = jsonObj.getJSONArray(TAG_POSTS);
					for (int i = 0; i < newsFeeds.length(); i++) {
						JSONObject newsItem = newsFeeds.getJSONObject(i);
						String newsHeadline = newsItem.getString(TAG_TITLE);
						String newstext = newsItem.getString(TAG_CONTENT);
						String dateandtime = newsItem.getString(TAG_DATE);
						String imgURL = newsItem.getString(TAG_IMG_URL);
						String newsURL = newsItem.getString(TAG_URL);
						String formattedText = Html.fromHtml(newstext)
								.toString();
						// Same first-space split as in GetMoreData: a post with no space ends the
						// loop, keeping the posts already added to cached.
						splitDate = dateandtime.substring(0,
								dateandtime.indexOf(' '));
						splitTime = dateandtime.substring(dateandtime
								.indexOf(' ') + 1);
						HashMap<String, String> news = new HashMap<String, String>();
						news.put(TAG_TITLE, newsHeadline);
						news.put(TAG_CONTENT, formattedText);
						news.put(TAG_SPLIT_TIME, splitTime);
						news.put(TAG_SPLIT_DATE, splitDate);
						news.put(TAG_IMG_URL, imgURL);
						news.put(TAG_URL, newsURL);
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
			// The list is replaced rather than appended to, so rows added by GetMoreData are
			// dropped and a failed parse leaves the list empty or partial; a new adapter is then
			// built on it.
			newsFeedList = cached;
			adapter = new SimpleAdapter(LifestyleNews.this, newsFeedList,
					R.layout.bnews, new String[] { TAG_TITLE, TAG_CONTENT,
							TAG_SPLIT_TIME, TAG_SPLIT_DATE, TAG_IMG_URL, TAG_URL }, new int[] {
							R.id.lblNewsTitle, R.id.lblNewsText,
							R.id.lblPostTime, R.id.lblPostDateText,
							R.id.imgURL, R.id.newsURL });
			setListAdapter(adapter);
		}
	}
}
