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

/**
 * Lists news for one region. Rows are always built from the cache file in the app's files
 * directory. The network is only reached on pull-to-refresh, which rewrites that file and then
 * reloads the list from it.
 */
public class MHFourtyThree extends ListActivity {

	//URL links setup
	String url = "http://feeds.example/wp/api/mtalpha/mtalpha/?region=mh43";
	
	//File for saving
	File appDir, myFile;
	
	JSONObject newsFeedsImg = null;

	// JSON Node names
	private static final String TAG_POSTS = "posts";
	private static final String TAG_TITLE = "title";
	private static final String TAG_CONTENT = "content";
	private static final String TAG_DATE = "date";
	/**
	 * Same string as TAG_DATE, but this is the row map key for the date part that the adapter
	 * binds, not a JSON field.
	 */
	private static final String TAG_SPLIT_DATE = "date";
	private static final String TAG_SPLIT_TIME = "time";
	private static final String TAG_IMG_URL = "thumbnail";
	private static final String TAG_URL = "url";

	// The original and split dates
	String splitDate, splitTime;

	// newsFeeds JSONArray
	JSONArray newsFeeds = null;

	// Declaring ArrayList
	ArrayList<HashMap<String, String>> newsFeedList;
	// The refresh that runs, which stopAsync cancels
	GetDataTask refreshTask;

	// Pull To Refresh
	private PullToRefreshListView pullToRefreshView;

	String jsonStr;

	public static final String MyPREFERENCES = "NewsPrefs" ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_to_refresh_list_view);
		setTitle("The Real News | MH 43");

		// Get PullToRefreshListView view
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		
		// Directory to store JSON files
		appDir = getFilesDir();
		
		// Listener for pull
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// Do work to refresh the list here.
				refreshTask = new GetDataTask();
				refreshTask.execute();
			}
		});

		// Hashmap for ListView
		newsFeedList = new ArrayList<HashMap<String, String>>();

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Values are read back from the row's views, not from newsFeedList, so every field
				// passed on must be bound to a view by the adapter in onPostExecute.
				String newsHead = ((TextView) view.findViewById(R.id.lblNewsTitle)).getText().toString();
				String newsText = ((TextView) view.findViewById(R.id.lblNewsText)).getText().toString();
				String newsImgURL = ((TextView) view.findViewById(R.id.imgURL)).getText().toString();
				String dateText = ((TextView) view.findViewById(R.id.lblPostDateText)).getText().toString();
				String timeText = ((TextView) view.findViewById(R.id.lblPostTime)).getText().toString();
				String newsUrl = ((TextView) view.findViewById(R.id.newsURL)).getText().toString();
				
				// Send data FOR news in detail
				Intent in = new Intent(getApplicationContext(), NewsInDetail.class);
				// Extra keys are the literal names such as "TAG_TITLE", not the constants' values,
				// so NewsInDetail has to read the same literals.
				in.putExtra("TAG_TITLE", newsHead);
				in.putExtra("TAG_CONTENT", newsText);
				in.putExtra("TAG_IMG_URL", newsImgURL);
				in.putExtra("TAG_SPLIT_DATE", dateText);
				in.putExtra("TAG_SPLIT_TIME", timeText);
				in.putExtra("TAG_URL", newsUrl);
				startActivity(in);
			}
		});

		// Shows whatever was cached last. On first run with no file, the list stays empty until a
		// pull.
		new GetNewsFeed().execute();
	}

	public void stopAsync() {

		if (refreshTask != null) {
			Log.i("STATUS", "FINISHED / PENDING");
			refreshTask.cancel(true);
		}
	}

	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPostExecute(String[] result) {
			// Call onRefreshComplete when the list has been refreshed.
			pullToRefreshView.onRefreshComplete();

			// Reloads the list from the file just written. If the fetch or write failed, the
			// earlier file, if any, is shown again.
			super.onPostExecute(result);
			new GetNewsFeed().execute();
		}

		@Override
		protected String[] doInBackground(Void... arg0) {

			try {
				String content = "";
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = null;
				// Cache file number. It must match the "5.mtp" name read in GetNewsFeed, or
				// refreshes never reach the list.
				int i = 5;

				// Creating HTTP Get request
				httpGet = new HttpGet(url);
				Log.i("LINK FOR ASYNC", "" + url);

				// get Response
				HttpResponse execute = client.execute(httpGet);
				InputStream content1 = execute.getEntity().getContent();

				BufferedReader buffer = new BufferedReader(new InputStreamReader(content1));
				String s = "";
				// readLine drops line breaks, so lines are joined directly. JSON parsing tolerates
				// this, since breaks outside strings are only whitespace.
				while ((s = buffer.readLine()) != null) {
					content += s;
				}

				// Save file with content for later use
				
				// deleting previous json file and creating new one.
				try {
					myFile = new File(appDir + File.separator + i + ".mtp");
					try {
						// The file is removed before writing. If the write below then fails, the
						// old cache is gone and the next load finds no file or a partial one.
						myFile.delete();
					} catch (Exception e) {
						Log.e("File Status", "Not Present");
					}

					// Create file if it doesn't exist
					myFile.createNewFile();

					Log.i("File Name : ", "" + myFile);

					FileOutputStream fOut = new FileOutputStream(myFile);
					// Uses the platform default charset, matching the decode in GetNewsFeed.
					OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
					myOutWriter.append(content);
					myOutWriter.close();
					fOut.close();

				} catch (Exception e) {
					Log.e("Write exce", "" + e);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The result is always null; onPostExecute only relies on completion.
			return null;
		}
	}

	private class GetNewsFeed extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();	
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Reading json saved last time so that can be accessed offline
			try {
				// Must match the name GetDataTask writes.
				File yourFile = new File(appDir, "5.mtp");
				FileInputStream stream = new FileInputStream(yourFile);
				// Reached only after the file opened. If it is missing, the exception skips this
				// line and jsonStr keeps its previous value.
				jsonStr = null;
				FileChannel fc = stream.getChannel();
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

				// Decoded with the default charset, the same one the writer used.
				jsonStr = Charset.defaultCharset().decode(bb).toString();
				stream.close();
			 } catch (FileNotFoundException e1) {
				 e1.printStackTrace();
			 } catch (IOException e) {
				 e.printStackTrace();
			 }

			// A new list for each load: the adapter on screen keeps the old one until onPostExecute
			newsFeedList = new ArrayList<HashMap<String, String>>();

			// Any parse error ends the loop: rows added before it stay and later ones are dropped.
			// getString throws if a field is absent.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					// JSON Array node
					newsFeeds = jsonObj.getJSONArray(TAG_POSTS);

					// Looping through all news feeds
					for (int i = 0; i < newsFeeds.length(); i++) {

						JSONObject newsItem = newsFeeds.getJSONObject(i);

						String newsHeadline = newsItem.getString(TAG_TITLE);
						String newstext = newsItem.getString(TAG_CONTENT);
						String dateandtime = newsItem.getString(TAG_DATE);
						String imgURL = newsItem.getString(TAG_IMG_URL);
						String newsURL = newsItem.getString(TAG_URL);

						// Strips HTML markup so the row shows plain text.
						final String formattedText = Html.fromHtml(newstext).toString();

						// Splitting date and time from JSONArray's date tag
						splitDate = dateandtime.substring(0, dateandtime.indexOf(' '));
						// Splits at the first space, so "d1 t1 t2" gives date "d1" and time "t1
						// t2". A value with no space makes substring throw, ending the loop.
						splitTime = dateandtime.substring(dateandtime.indexOf(' ') + 1);

						// tmp hashmap for single news feed
						HashMap<String, String> news = new HashMap<String, String>();

						// Adding each child node to HashMap key => value
						news.put(TAG_TITLE, newsHeadline);
						news.put(TAG_CONTENT, formattedText);
						news.put(TAG_SPLIT_TIME, splitTime);
						news.put(TAG_SPLIT_DATE, splitDate);
						news.put(TAG_IMG_URL, imgURL);
						news.put(TAG_URL, newsURL);

						// Adding news feed to newsFeed list
						newsFeedList.add(news);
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

			/**
			 * Updating parsed JSON data into ListView
			 * */
			ListAdapter adapter = new SimpleAdapter(MHFourtyThree.this, newsFeedList, R.layout.bnews, new String[] { TAG_TITLE, TAG_CONTENT, TAG_SPLIT_TIME, TAG_SPLIT_DATE, TAG_IMG_URL, TAG_URL }, new int[] { R.id.lblNewsTitle, R.id.lblNewsText, R.id.lblPostTime, R.id.lblPostDateText, R.id.imgURL, R.id.newsURL });
			// The key and id arrays pair by position. Reordering one without the other shows
			// fields in the wrong views and changes what onItemClick passes on.
			setListAdapter(adapter);
		}

	}

}
