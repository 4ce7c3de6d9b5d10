/*
 * Shows a list of entertainment posts for the region passed in the starting intent, using a JSON
 * feed cached in a file on external storage. At start and after every pull-to-refresh, GetNewsFeed
 * reads that file and rebuilds the list from it. Pull-to-refresh first runs GetDataTask, which
 * downloads the first page and overwrites the cache file. Scrolling to the bottom runs
 * GetMoreData, which fetches the next page by offset and appends it in memory only. The tasks
 * share the activity's fields (the list, the adapter, the URLs and the parse scratch fields), and
 * tapping a row opens NewsInDetail with that row's values.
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

public class EntertainmentNews extends ListActivity {
	/**
	 * These keys name both the JSON fields of each post and the keys of each row map that the
	 * adapter binds; TAG_DATE and TAG_SPLIT_DATE are both "date", so in a row map that key holds
	 * only the date part.
	 */
	private static final String TAG_POSTS = "posts";
	private static final String TAG_SPLIT_TIME = "time";
	private static final String TAG_SPLIT_DATE = "date";
	private static final String TAG_TITLE = "title";
	private static final String TAG_CONTENT = "content";
	private static final String TAG_DATE = "date";
	private static final String TAG_URL = "url";
	private static final String TAG_IMG_URL = "thumbnail";
    
	private String indexSelectVal;
	private String regionSelectVal;
	/**
	 * The offset for the next page. onScrollStateChanged sets it to the list size, and it is
	 * zeroed once a page request is built, so a value of 0 blocks further loads.
	 */
	int countEntertain = 0;
	/**
	 * This is true while a GetMoreData request is running, so that repeated onScroll calls at the
	 * bottom start only one request.
	 */
	boolean loadingMore = false;
	String url = null;
	String urlAgain = null;
	JSONArray newsFeeds = null;
	JSONObject newsFeedsImg = null;
	
	/**
	 * Kept across GetNewsFeed runs, so a run that cannot open the cache file still sees the text
	 * left by the previous run.
	 */
	String jsonStr;
	String regionVal;
	private ProgressDialog dialog;
	private ListAdapter adapter;
	String jsonData;
	private ArrayList<HashMap<String, String>> newsFeedList;
	// The refresh that runs, which stopAsync cancels
	private GetDataTask refreshTask;
	private PullToRefreshListView pullToRefreshView;
	
	String splitDate;
	String splitTime;
	File appDir;
	File myFile;
	
	public static final String MyPREFERENCES = "NewsPrefs" ;
	private boolean isInternetPresent;
	private ConnectionDetector detector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_to_refresh_list_view);
		setTitle("The Real News | Entertainment News");
	
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
		// GetNewsFeed builds this same folder path by hand, so the writer and the reader must keep
		// the same folder and file name.
		appDir=new File(Environment.getExternalStorageDirectory()+File.separator+".trn"); 
		
		// The activity needs the starting intent to carry extras; with no extras this call throws.
		regionSelectVal = getIntent().getExtras().getString("regionValue1");
		
		// countEntertain is 0 here, so the refresh URL always asks for the first page.
		url = "http://newsfeed.example/wp/api/mtalpha/mtalpha/?region="+regionSelectVal+"&category=entertainment&offset="+countEntertain;
		
		
		newsFeedList = new ArrayList<HashMap<String, String>>();
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Each refresh gets a new task because an AsyncTask can run only once; the field
				// keeps the latest one for stopAsync.
				refreshTask = new GetDataTask();
				refreshTask.execute();
			}
		});

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The detail values are read back from the row's views, so they are exactly what
				// the adapter bound through the key-to-id mapping, including the image and post
				// URL fields.
				String newsHead = ((TextView) view.findViewById(R.id.lblNewsTitle))
						.getText().toString();
				String newsText = ((TextView) view.findViewById(R.id.lblNewsText))
						.getText().toString();
				String newsImgURL = ((TextView) view.findViewById(R.id.imgURL))
						.getText().toString();
				String dateText = ((TextView) view.findViewById(R.id.lblPostDateText))
						.getText().toString();
				String timeText = ((TextView) view.findViewById(R.id.lblPostTime))
						.getText().toString();
				String newsUrl = ((TextView) view.findViewById(R.id.newsURL))
						.getText().toString();
				
				Intent in = new Intent(getApplicationContext(),
						NewsInDetail.class);
				in.putExtra("TAG_TITLE", newsHead);
				in.putExtra("TAG_CONTENT", newsText);
				in.putExtra("TAG_IMG_URL", newsImgURL);
				
				in.putExtra("TAG_SPLIT_DATE", dateText);
				in.putExtra("TAG_SPLIT_TIME", timeText);
				in.putExtra("TAG_URL", newsUrl);
				startActivity(in);
				
			}
		});
		
		// Start lazy load data
				lv.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {

						// The condition holds when the last row is visible. With 10 rows and a
						// finished scroll gesture, countEntertain is 10 and the next page is
						// requested with offset=10.
						if (firstVisibleItem + visibleItemCount == totalItemCount
								&& countEntertain != 0 && !loadingMore) {
							Log.v("onScroll", "SCROLL");
							Log.v("count scroll", "" + countEntertain);

							urlAgain = "http://newsfeed.example/wp/api/mtalpha/mtalpha/?region="+regionSelectVal+"&category=entertainment&offset="+countEntertain;
							// Zeroing the count here stops the onScroll calls that follow from
							// queuing more pages until the next scroll state change sets it again.
							countEntertain = 0;
							loadingMore = true;
							new GetMoreData().execute();
							
						}
					}

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Every scroll state change resets the offset to the number of rows shown
						// now, including pages appended earlier.
						countEntertain = newsFeedList.size();
						Log.v("count list", "" + countEntertain);
					}
				});
				// End lazy load data
				
		new GetNewsFeed().execute();
	}
		/**
		 * Only the pull-to-refresh download is cancelled, and cancel(true) may interrupt its
		 * background thread; the cache read and page loads are not touched.
		 */
		public void stopAsync(){
			if (refreshTask != null){
				Log.i("STATUS", "FINISHED / PENDING");
				refreshTask.cancel(true);
			}
		}
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {
		@Override
		protected void onPostExecute(String[] result) {
			// The refresh spinner is hidden first, and then the list is reloaded from the file
			// this task just wrote. If the download or the write failed, the previous cache is
			// shown again.
			pullToRefreshView.onRefreshComplete();

			super.onPostExecute(result);
			new GetNewsFeed().execute();
			
		}

		@Override
		protected String[] doInBackground(Void... params) {
			try {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(url);
				Log.i("LINK FOR ASYNC", ""+url);
				String response = "";
				HttpResponse execute = client.execute(httpGet);
				InputStream content = execute.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(
						content));
				String s = "";
				while ((s = buffer.readLine()) != null) {
					response += s;
				}
				// The response is kept as one string with the line breaks removed, and it is
				// written out unparsed.
				jsonData = response;
				try {
					// Cache the downloaded feed in the app folder on external storage
					int index=74;
					
					 // The file name is the index followed by ".mtp", inside appDir, and this
					 // matches the file GetNewsFeed reads.
					 myFile = new File(appDir+File.separator+index+".mtp");
					 try{
					    myFile.delete();
					 }catch (Exception e){
						 Log.e("File Status", "Not Present");
					 }
					 try{
					   // If appDir does not exist, this throws, the error is logged, and the
					   // previous cache stays in place.
					   myFile.createNewFile();
					   Log.i("File Name : ",""+myFile);
					   FileOutputStream fOut = new FileOutputStream(myFile);
				       // The writer uses the platform default charset, which matches the
				       // Charset.defaultCharset() decode in GetNewsFeed.
				       OutputStreamWriter myOutWriter = 
				                                        new OutputStreamWriter(fOut);
				       myOutWriter.append(jsonData);
				       myOutWriter.close();
				       fOut.close();
				       jsonData = "";
				       newsFeeds = null;
					}catch(Exception e){
						Log.e("Write exce", ""+e);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A null result is returned in every case, so onPostExecute runs and reloads the cache
			// even after an exception.
			return null;
		}
	}

	private class GetMoreData extends AsyncTask<Void, Void, String[]> {
		// The page's rows, added to newsFeedList on the main thread
		private ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is created here so that onPostExecute can dismiss it, and the toast tells
			// the user a page is loading.
			dialog = new ProgressDialog(EntertainmentNews.this);
			dialog.setMessage("Loading List");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			Toast.makeText(getApplicationContext(), "Loading..",
					Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// This appends to the same list object the current adapter wraps, which is why
			// notifyDataSetChanged below is enough to show the new rows.
			newsFeedList.addAll(page);
			// The next page waits for the next scroll, from the rows shown then
			loadingMore = false;
			countEntertain = 0;
			dialog.dismiss();
			// onPostExecute already runs on the main thread, so runOnUiThread runs this block at
			// once.
			runOnUiThread(new Runnable() {
				public void run() {
					// The adapter is null only if no GetNewsFeed has finished yet; the new adapter
					// then wraps newsFeedList directly.
					if (adapter == null) {
						adapter = new SimpleAdapter(EntertainmentNews.this,
								newsFeedList, R.layout.bnews, new String[] {
										TAG_TITLE, TAG_CONTENT,
										TAG_SPLIT_TIME, TAG_SPLIT_DATE,
										 TAG_IMG_URL, TAG_URL }, new int[] {
										R.id.lblNewsTitle, R.id.lblNewsText,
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
		protected String[] doInBackground(Void... params) {
			try {
				DefaultHttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(urlAgain);
				Log.i("LINK FOR ASYNC", ""+urlAgain);
				String response = "";
				HttpResponse execute = client.execute(httpGet);
				InputStream content = execute.getEntity().getContent();
				BufferedReader buffer = new BufferedReader(new InputStreamReader(
						content));
				String s = "";
				while ((s = buffer.readLine()) != null) {
					response += s;
				}
				jsonData = response;
				// Rows are gathered into page on this background thread and are added to the shown
				// list only in onPostExecute.
				if (jsonData != null) {
					try {
						JSONObject jsonObj = new JSONObject(jsonData);
						// Getting JSON Array node
						newsFeeds = jsonObj.getJSONArray(TAG_POSTS);
						// Iterate the jsonArray and add each post to the list

						for (int i = 0; i < newsFeeds.length(); i++) {
							JSONObject newsItem = newsFeeds.getJSONObject(i);
							String newsHeadline = newsItem.getString(TAG_TITLE);
							String newstext = newsItem.getString(TAG_CONTENT);
							String dateandtime = newsItem.getString(TAG_DATE);
							String imgURL = newsItem.getString(TAG_IMG_URL);
							String newsURL = newsItem.getString(TAG_URL);
							String formattedText = Html.fromHtml(newstext).toString();
							// The text before the first space becomes the date and the rest
							// becomes the time, so "a b c" gives date "a" and time "b c". With no
							// space, indexOf gives -1, substring throws, and the catch keeps only
							// the rows parsed before that post.
							splitDate = dateandtime.substring(0,
									dateandtime.indexOf(' '));
							splitTime = dateandtime
									.substring(dateandtime.indexOf(' ') + 1);
							
							// hashMap key,value

							HashMap<String, String> news = new HashMap<String, String>();
							news.put(TAG_TITLE, newsHeadline);
							news.put(TAG_CONTENT, formattedText);
							news.put(TAG_SPLIT_TIME, splitTime);
							news.put(TAG_SPLIT_DATE, splitDate);
							news.put(TAG_IMG_URL, imgURL);
							news.put(TAG_URL, newsURL);
							
							// adding each child node to HashMapkey =>value

							page.add(news);
						}
					} catch (Exception e) {
						// On a parse failure, page keeps whatever rows came before the bad post,
						// and those rows are still appended.
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

	}
	private class GetNewsFeed extends AsyncTask<Void, Void, Void> {
		// The cached page's rows, which replace newsFeedList on the main thread
		private ArrayList<HashMap<String, String>> cached = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Read the cached feed from external storage
			try {
				// This is the same file that GetDataTask writes under appDir.
				File yourFile = new File(Environment.getExternalStorageDirectory()+File.separator+".trn"+File.separator+"74.mtp");
				FileInputStream stream = new FileInputStream(yourFile);
				// This reset runs only after the file opens; a missing file jumps to the catch
				// with jsonStr unchanged.
				jsonStr = null;
				try {
				   FileChannel fc = stream.getChannel();
				   // The whole file is mapped read-only and decoded in one step, so its full size
				   // is held in memory as one string.
				   MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				   jsonStr = Charset.defaultCharset().decode(bb).toString();
				}
				finally {
				   stream.close();     
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}   

			// Null only on the first run with no cache file, or when reading failed after the
			// reset.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					// Getting JSON Array node
					newsFeeds = jsonObj.getJSONArray(TAG_POSTS);
					// looping through all posts

					for (int i = 0; i < newsFeeds.length(); i++) {
						JSONObject newsItem = newsFeeds.getJSONObject(i);
						String newsHeadline = newsItem.getString(TAG_TITLE);
						String newstext = newsItem.getString(TAG_CONTENT);
						String dateandtime = newsItem.getString(TAG_DATE);
						String imgURL = newsItem.getString(TAG_IMG_URL);
						String newsURL = newsItem.getString(TAG_URL);
						String formattedText = Html.fromHtml(newstext).toString();
						splitDate = dateandtime.substring(0,
								dateandtime.indexOf(' '));
						splitTime = dateandtime
								.substring(dateandtime.indexOf(' ') + 1);
						
						// hashMap key,value

						HashMap<String, String> news = new HashMap<String, String>();
						news.put(TAG_TITLE, newsHeadline);
						news.put(TAG_CONTENT, formattedText);
						news.put(TAG_SPLIT_TIME, splitTime);
						news.put(TAG_SPLIT_DATE, splitDate);
						news.put(TAG_IMG_URL, imgURL);
						news.put(TAG_URL, newsURL);
						
						// adding each child node to HashMapkey =>value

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
			// The list reference and the adapter are both replaced, so pages that scrolling
			// appended earlier are dropped and only the cached page is shown. Later GetMoreData
			// calls append to this new list.
			newsFeedList = cached;
			/*
			 * Updating parsed JSON data into ListView
			 */
			adapter = new SimpleAdapter(EntertainmentNews.this, newsFeedList,
					R.layout.bnews, new String[] { TAG_TITLE,
							TAG_CONTENT, TAG_SPLIT_TIME, TAG_SPLIT_DATE,
							TAG_IMG_URL, TAG_URL }, new int[] {
							R.id.lblNewsTitle, R.id.lblNewsText, R.id.lblPostTime,
							R.id.lblPostDateText, R.id.imgURL, R.id.newsURL });
			setListAdapter(adapter);

		}

	}

}
