/*
 * Shows one region's news posts in a pull-to-refresh list and opens a detail screen for the tapped
 * post. On start, GetNewsFeed reads a JSON cache file from external storage, turns each entry of
 * its "posts" array into one map, and binds those maps to the rows. A pull runs GetDataTask, which
 * downloads the feed, overwrites that same cache file, resets the pull view and then starts
 * GetNewsFeed again. The list is therefore only ever filled from the file, never straight from the
 * network. Both tasks share the activity's fields (url, appDir, jsonStr, newsFeedList).
 */
package spl.magnumtech.therealnews.byregion;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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
import spl.magnumtech.therealnews.NewsInDetail;

public class MHFive extends ListActivity {
	/**
	 * Text of the last cache read. It is kept between loads, so a load that fails to open the file
	 * parses this older text again.
	 */
	String jsonStr;

	// JSON Node names
	private static final String TAG_POSTS = "posts";
	private static final String TAG_TITLE = "title";
	private static final String TAG_CONTENT = "content";
	private static final String TAG_DATE = "date";
	private static final String TAG_IMG_URL = "thumbnail";
	/**
	 * Same "date" key as TAG_DATE, but in each row map it holds only the date part split off the
	 * raw value, not the raw value itself.
	 */
	private static final String TAG_SPLIT_DATE = "date";
	private static final String TAG_URL = "url";
	private static final String TAG_SPLIT_TIME = "time";

	public static final String MyPREFERENCES = "NewsPrefs";

	// PullToRefresh [STARTS]
	private PullToRefreshListView pullToRefreshView;

	// PullToRefresh [ENDS]

	// News feed json url
	String url = "http://newsfeed.example/wp/api/mtalpha/mtalpha/?region=mh05";
	/**
	 * Rows handed to the adapter. GetNewsFeed replaces it with a fresh list on every load.
	 */
	ArrayList<HashMap<String, String>> newsFeedList;
	// The refresh that runs, which stopAsync cancels
	GetDataTask refreshTask;

	JSONArray newsFeeds = null;
	JSONObject newsFeedsImg = null;

	/**
	 * Scratch fields overwritten for each post in the parse loop; only the copies put into each
	 * post's map are used afterwards.
	 */
	String splitDate, splitTime;
	File appDir, myFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_to_refresh_list_view);

		setTitle("The Real News | MH 05");

		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		// Cache directory. GetDataTask writes into it, while GetNewsFeed rebuilds the same path by
		// hand, so the two paths must stay in step.
		appDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + ".trn");

		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				refreshTask = new GetDataTask();
				// Each pull makes a new task because an AsyncTask can run only once; the field
				// keeps the latest one for stopAsync.
				refreshTask.execute();
			}
		});

		newsFeedList = new ArrayList<HashMap<String, String>>();

		ListView lv = getListView();

		// on seleting single news item
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getting values from selected ListItem
				String newsHead = ((TextView) view
						.findViewById(R.id.lblNewsTitle)).getText().toString();
				String newsText = ((TextView) view.findViewById(R.id.lblNewsText))
						.getText().toString();
				String newsImgURL = ((TextView) view.findViewById(R.id.imgURL))
						.getText().toString();
				String dateText = ((TextView) view
						.findViewById(R.id.lblPostDateText)).getText()
						.toString();
				String timeText = ((TextView) view.findViewById(R.id.lblPostTime))
						.getText().toString();
				String newsUrl = ((TextView) view.findViewById(R.id.newsURL))
						.getText().toString();

				// Starting news detail activity
				Intent in = new Intent(getApplicationContext(),
						NewsInDetail.class);
				// The extra keys are the literal strings such as "TAG_TITLE", not the values of
				// the constants above.
				in.putExtra("TAG_TITLE", newsHead);
				in.putExtra("TAG_CONTENT", newsText);
				in.putExtra("TAG_IMG_URL", newsImgURL);
				in.putExtra("TAG_SPLIT_DATE", dateText);
				in.putExtra("TAG_SPLIT_TIME", timeText);
				in.putExtra("TAG_URL", newsUrl);
				startActivity(in);
			}
		});

		// Calling async task to get json
		new GetNewsFeed().execute();

	}

	public void stopAsync() {
		if (refreshTask != null) {
			Log.i("STATUS", "FINISHED / PENDING");
			// cancel(true) may interrupt the download. A cancelled task gets onCancelled instead
			// of onPostExecute, so neither the pull-view reset nor the reload runs.
			refreshTask.cancel(true);
		}
	}

	/**
	 * Downloads the feed and stores it as the cache file. It always returns null, so its result
	 * type carries nothing.
	 */
	private class GetDataTask extends
			AsyncTask<Void, Void, String[]> {
			@Override
			protected String[] doInBackground(Void... params) {
				try {
					// File index 2 must match the name GetNewsFeed reads. MHFour uses 1, so each
					// region keeps its own file.
					int i = 2;
					String text = "";
					DefaultHttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					Log.i("LINK FOR ASYNC", "" + url);
					// Create Request to server and get response

					HttpResponse rp = client.execute(get);
					InputStream content = rp.getEntity().getContent();

					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(content));
					String s = "";
					// readLine drops line endings, so lines "ab" and "cd" join into "abcd". The
					// JSON still parses, because line breaks between tokens are only whitespace.
					while ((s = buffer.readLine()) != null) {
						text += s;
					}

					try {
						myFile = new File(appDir + File.separator + i + ".mtp");
					} catch (Exception e) {
						Log.e("Write exce", "" + e);
						return null;
					}

					try {
						// File.delete reports a missing file by returning false, not by throwing,
						// so the first run goes straight on to create it.
						myFile.delete();
					} catch (Exception e) {

						Log.e("File Status", "Not Present");
					}

					try {
						myFile.createNewFile();

						Log.i("File Name : ", "" + myFile);

						// OutputStreamWriter uses the platform default charset, the same one
						// GetNewsFeed decodes with, so the text read back matches what was
						// written.
						FileOutputStream fOut = new FileOutputStream(myFile);
						OutputStreamWriter myOutWriter = new OutputStreamWriter(
								fOut);
						myOutWriter.append(text);

						myOutWriter.close();

						fOut.close();

					} catch (Exception e) {
						Log.e("Write exce", "" + e);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String[] result) {
				// Call onRefreshComplete when the list has been refreshed.
				pullToRefreshView.onRefreshComplete();

				super.onPostExecute(result);

				// The reload runs whether or not the download worked; after a failure it shows the
				// older cached posts again.
				new GetNewsFeed().execute();

			}
		}

	/**
	 * Reads and parses the cache file in the background, then builds the adapter on the UI thread
	 * in onPostExecute.
	 */
	private class GetNewsFeed extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {

				File yourFile = new File(Environment
						.getExternalStorageDirectory()
						+ File.separator + ".trn"
						+ File.separator + 2 + ".mtp");

				FileInputStream stream = new FileInputStream(yourFile);
				// Reset String to avoid stacking
				jsonStr = null;
				FileChannel fc = stream.getChannel();
				// Maps the whole file read-only and decodes it in one step, with no line-by-line
				// reading.
				MappedByteBuffer bb = fc
						.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				/* Instead of using default, pass in a decoder. */
				jsonStr = Charset.defaultCharset().decode(bb).toString();

				stream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A new list for each load: the adapter on screen keeps the old one until onPostExecute
			newsFeedList = new ArrayList<HashMap<String, String>>();

			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					newsFeeds = jsonObj.getJSONArray(TAG_POSTS);

					// looping through All NewsFeed
					for (int i = 0; i < newsFeeds.length(); i++) {
						// getString throws when a key is absent, which ends the loop at that post.
						JSONObject newsItem = newsFeeds.getJSONObject(i);
						String newsHeadline = newsItem.getString(TAG_TITLE);
						String newstext = newsItem.getString(TAG_CONTENT);
						String dateandtime = newsItem.getString(TAG_DATE);
						String imgURL = newsItem.getString(TAG_IMG_URL);
						String newsURL = newsItem.getString(TAG_URL);

						// Html.fromHtml strips the markup, so both the row and the detail screen
						// get plain text.
						String formattedText = Html.fromHtml(newstext)
								.toString();

						// Splits at the first space, so "d t" gives date "d" and time "t". A value
						// with no space makes indexOf return -1, substring throws, and the catch
						// ends the loop with the posts already added.
						splitDate = dateandtime.substring(0,
								dateandtime.indexOf(' '));
						splitTime = dateandtime
								.substring(dateandtime.indexOf(' ') + 1);

						// tmp hash map for single news
						HashMap<String, String> news = new HashMap<String, String>();

						news.put(TAG_TITLE, newsHeadline);
						news.put(TAG_CONTENT, formattedText);
						news.put(TAG_SPLIT_TIME, splitTime);
						news.put(TAG_SPLIT_DATE, splitDate);
						news.put(TAG_IMG_URL, imgURL);
						news.put(TAG_URL, newsURL);

						// adding news to list
						newsFeedList.add(news);
					}
				} catch (Exception e) {
					// One bad post stops parsing of the rest, but the posts added before it are
					// still shown.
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
			// The from-keys and to-ids pair up by position: title to lblNewsTitle, content to
			// lblNewsText, time to lblPostTime, date to lblPostDateText, then the image and news
			// URLs.
			ListAdapter adapter = new SimpleAdapter(MHFive.this,
					newsFeedList, R.layout.bnews, new String[] {
							TAG_TITLE, TAG_CONTENT, TAG_SPLIT_TIME,
							TAG_SPLIT_DATE, TAG_IMG_URL, TAG_URL }, new int[] {
							R.id.lblNewsTitle, R.id.lblNewsText,
							R.id.lblPostTime, R.id.lblPostDateText,
							R.id.imgURL, R.id.newsURL });

			// A new adapter is set on each load, so the list shows exactly this load's posts.
			setListAdapter(adapter);
		}
	}

}
