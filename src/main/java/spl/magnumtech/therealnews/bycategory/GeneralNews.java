/*
 * Shows a list of general-category posts for the region passed in the launching intent, backed by
 * a JSON cache file on external storage. At start and after each pull-to-refresh, GetNewsFeed
 * rebuilds the list from that cache file. Before that, a refresh runs GetDataTask, which downloads
 * the first page over HTTP and overwrites the file. Scrolling to the end runs GetMoreData, which
 * fetches the next page at an offset equal to the current row count and appends it to the list the
 * adapter shows. The tasks share the activity's fields (url, urlAgain, newsFeedList, adapter,
 * countGeneral, loadingMore) and build the same six-key row maps that the SimpleAdapter binds to
 * the row views.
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

/**
 * Each row is a HashMap keyed by the TAG_ constants. The item click handler reads values back from
 * the row's TextViews, not from newsFeedList, so every bound key needs a matching view in the row
 * layout.
 */
public class GeneralNews extends ListActivity {

	// URL of the next page of news
	private String urlAgain = null;

	/**
	 * Row count recorded on a scroll-state change and used as the next page offset. Zero means no
	 * page load may start, so each load needs a scroll-state change after the previous one
	 * finished.
	 */
	private int countGeneral = 0;
	public static final String MyPREFERENCES = "NewsPrefs";

	// Date and time parts of a post
	private String splitDate;
	private String splitTime;
	
	private ProgressDialog dialog;
	/**
	 * Set while GetMoreData runs so onScroll does not start a second load for the same offset.
	 */
	boolean loadingMore = false;

	// Cache directory and file
	private File appDir;
	private File myFile ;
	/**
	 * Raw response text of the last download, shared by GetDataTask and GetMoreData.
	 */
	private String jsonData;
	/**
	 * Text decoded from the cache file by GetNewsFeed.
	 */
	private String jsonStr;

	
	private String indexSelectVal;
	private String regionSelectVal;
	private ListAdapter adapter;

	//Internet Detector
	private boolean isInternetPresent;
	private ConnectionDetector detector;

	private String url = null;

	// JSON Node names
	private static final String TAG_TITLE = "title";
	private static final String TAG_CONTENT = "content";
	private static final String TAG_DATE = "date";
	private static final String TAG_SPLIT_TIME = "time";
	/**
	 * TAG_SPLIT_DATE and TAG_DATE have the same value. A row's date entry holds only the date
	 * part, while a post's JSON date field holds date and time together.
	 */
	private static final String TAG_SPLIT_DATE = "date";
	private static final String TAG_IMG_URL = "thumbnail";
	private static final String TAG_POSTS = "posts";
	private static final String TAG_URL = "url";

	// news feeds JSONArray
	private JSONArray newsFeeds = null;
	private JSONObject newsFeedsImg = null;

	// news feeds hashmap for ListView
	private ArrayList<HashMap<String, String>> newsFeedList;
	// The refresh that runs, which stopAsync cancels
	private GetDataTask refreshTask;
	private PullToRefreshListView pullToRefreshView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_to_refresh_list_view);
		
		setTitle("The Real News | General News");
		
		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);

		//Save File to SDcard
		appDir = new File(android.os.Environment.getExternalStorageDirectory()+File.separator+".trn");
		
			// getting the selected region
			regionSelectVal = this.getIntent().getExtras().getString("regionValue1");
		
		// Make Url
			url = "http://newsportal.example/wp/api/mtalpha/mtalpha/?region="+regionSelectVal+"&category=general&offset=0";

		// Replaced by GetNewsFeed's list when that task finishes. Until then it is empty, so a
		// scroll-state change records zero and no page load starts.
		newsFeedList = new ArrayList<HashMap<String, String>>();

		
		// The first display comes only from the cache file. Nothing is downloaded until the user
		// pulls to refresh, so without a cache file the list starts empty.
		new GetNewsFeed().execute();

		// Set a listener to be invoked when the list should be refreshed.
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Do work to refresh the list here.
				refreshTask = new GetDataTask();
				// refreshTask holds only the latest task, so stopAsync can cancel only that one.
				refreshTask.execute();
			}
		});

		ListView lv = getListView();

		// listening to single list item on click
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// getting values from selected ListItem
				String newsHead = ((TextView) view.findViewById(R.id.lblNewsTitle))
						.getText().toString();
				// Values come from the TextViews the adapter filled for this row, which include
				// the image and article URLs.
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
				
				// Starting news detail activity
				Intent in = new Intent(getApplicationContext(),
						NewsInDetail.class);
				// The extra keys are the literal strings "TAG_TITLE" and so on, not the constants'
				// values, so NewsInDetail must read these names.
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
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Snapshot of the row count that onScroll uses as the offset.
				countGeneral = newsFeedList.size();
				Log.v("count list", "" + countGeneral);

			}
			
			// The last row is visible when firstVisibleItem + visibleItemCount equals
			// totalItemCount. For example, with 10 rows, 6 as the first visible and 4 visible
			// gives 10, so with countGeneral at 10 the request asks for offset=10.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Load the next page once the end of the list is visible
				if (firstVisibleItem + visibleItemCount == totalItemCount && countGeneral!=0 && !loadingMore) {
					
					Log.v("onScroll", "SCROLL");
					Log.v("count scroll",""+countGeneral);
					
					urlAgain = "http://newsportal.example/wp/api/mtalpha/mtalpha/?region="+regionSelectVal+"&category=general&offset="+countGeneral;
				
					// Cleared before the task starts because onScroll fires often while the list
					// sits at the end. No further request is built until a scroll-state change
					// records the new size.
					countGeneral = 0;
					loadingMore = true;
					new GetMoreData().execute();
				
					}
				
			}
		});

	}
	
	
	/**
	 * Cancels the latest pull-to-refresh task with interruption. A task that has already finished
	 * is unaffected, and a cancelled task skips onPostExecute, so it neither ends the refresh
	 * indicator nor reloads the list.
	 */
	public void stopAsync() {

	    if (refreshTask != null) {
	        Log.i("STATUS", "FINISHED / PENDING");
	        refreshTask.cancel(true);
	    }
	   

	}

	/**
	 * Downloads page offset 0 into the cache file. Then, on the main thread, it ends the refresh
	 * indicator and starts GetNewsFeed to rebuild the list from that file.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

		@Override
		protected void onPostExecute(String[] result) {
			pullToRefreshView.onRefreshComplete();
			super.onPostExecute(result);
			// Runs even when the download or write failed, in which case the list is rebuilt from
			// whatever the cache file already held.
			new GetNewsFeed().execute();

		}

		@Override
		protected String[] doInBackground(Void... params) {
			// Downloads the first page and stores it in the cache file
			try {
				
				String str= "";
			     DefaultHttpClient defaultClient = new DefaultHttpClient();
			     HttpGet httpGetRequest = new HttpGet(url);
			     Log.i("LINK FOR ASYNC", ""+url);

			     HttpResponse httpResponse = defaultClient.execute(httpGetRequest);

			     InputStream inputStream = httpResponse.getEntity().getContent();

			     BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
			    
			     String line="";
			     while ((line = rd.readLine()) != null ) {
					       
					  // Lines are joined without line breaks, which JSON parsing does not need.
					  str+=line;
					   
					        }
			     
			     
			     jsonData = str;
			     
			     
			     try{
			  	    
			  	    // The resulting file name must match the path GetNewsFeed reads (.trn/71.mtp
			  	    // under external storage).
			  	    int index = 71;
			  	    myFile = new File(appDir + File.separator + index + ".mtp");                                
			  	    // Deleting first makes createNewFile start an empty file. File.delete returns
			  	    // false rather than throwing when the file is absent.
			  	    myFile.delete();
			  	    
			      }catch(Exception deleteException){
			   	   Log.e("File Status", "Not Present");  
			   	   
			      }
			     
			      try {
			    	  myFile.createNewFile();                    
			          Log.i("File Name : ", myFile + ""); 
			          FileOutputStream fOut = new FileOutputStream(myFile);
					  OutputStreamWriter myOutWriter = 
										new OutputStreamWriter(fOut);
			          // OutputStreamWriter encodes with the platform default charset, the same one
			          // GetNewsFeed decodes with.
			          myOutWriter.append(jsonData);
			          myOutWriter.close();
			          fOut.close();
			          // Parsing is left to GetNewsFeed, so the raw text and the parsed array are
			          // cleared after the write.
			          jsonData = "";
			          newsFeeds = null;
			      }
			      catch (Exception e) {
			    	  Log.e("Write exce",""+e);
			      }
			   
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;

		}

	}
	
	/**
	 * Fetches the page at urlAgain and parses it on the background thread into its own page list.
	 * It appends those rows to newsFeedList only on the main thread, so the adapter's list is
	 * never changed in the background.
	 */
	private class GetMoreData extends AsyncTask<Void, Void, String[]>{
		// The page's rows, added to newsFeedList on the main thread
		private ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = new ProgressDialog(GeneralNews.this);
			dialog.setMessage("Loading List");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
			Toast.makeText(getApplicationContext(), "Loading..", Toast.LENGTH_LONG).show();
			
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			// Appends to the list object the current adapter wraps. GetNewsFeed later replaces
			// newsFeedList with a new list and adapter, so a refresh drops rows appended this way.
			newsFeedList.addAll(page);
			// The next page waits for the next scroll, from the rows shown then
			loadingMore = false;
			// Both flags are reset even when the request failed, so scrolling again retries from
			// the row count at that time.
			countGeneral = 0;
			
			// onPostExecute already runs on the main thread, so the Runnable runs at once.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// adapter is null only before GetNewsFeed has finished. Otherwise
					// notifyDataSetChanged redraws the list with the appended rows.
					if(adapter == null){
						adapter = new SimpleAdapter(GeneralNews.this,
								newsFeedList, R.layout.bnews, new String[] { TAG_TITLE,
										TAG_CONTENT, TAG_SPLIT_TIME, TAG_SPLIT_DATE, TAG_IMG_URL, TAG_URL },
								new int[] { R.id.lblNewsTitle, R.id.lblNewsText,
										R.id.lblPostTime, R.id.lblPostDateText, R.id.imgURL, R.id.newsURL });
						setListAdapter(adapter);
					}else{
						((SimpleAdapter)adapter).notifyDataSetChanged();
					}
					
				}
			});
			
			
		}
		
		
		protected String[] doInBackground(Void... arg0) {

			try {

				// Making a request to url and getting response
				String str= "";
				
				DefaultHttpClient defaultClient = new DefaultHttpClient();
			     HttpGet httpGetRequest = new HttpGet(urlAgain);

			     Log.i("LINK FOR ASYNC", ""+urlAgain);
			     HttpResponse httpResponse = defaultClient.execute(httpGetRequest);
			     InputStream inputStream = httpResponse.getEntity().getContent();
			     BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
			     String line="";
    		    
				
			     while ((line = rd.readLine()) != null ) {
			               
			               str+=line;
			               
			                }
			     
			     jsonData = str;
			     
				// JSON Object
				if (jsonData != null) {

					try {
						// A missing posts array or field throws a JSONException that ends the
						// loop. Rows added before it stay in page and are still appended.
						JSONObject jsonObj = new JSONObject(str);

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

							// Split date and time
							String formattedText = Html.fromHtml(newstext).toString();
							// The date field is split at its first space: "A B C" gives date "A"
							// and time "B C". With no space, indexOf returns -1 and substring
							// throws, which ends parsing at that post.
							splitDate = dateandtime.substring(0,
									dateandtime.indexOf(' '));
							splitTime = dateandtime.substring(dateandtime
									.indexOf(' ') + 1);

							// Adding each child node to HashMap key => value
							HashMap<String, String> news = new HashMap<String, String>();
							news.put(TAG_TITLE, newsHeadline);
							news.put(TAG_CONTENT, formattedText);
							news.put(TAG_SPLIT_TIME, splitTime);
							news.put(TAG_SPLIT_DATE, splitDate);
							news.put(TAG_IMG_URL, imgURL);
							news.put(TAG_URL, newsURL);
							// adding news to news list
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
 * Reads the whole cache file and parses every post into fresh row maps. It then swaps in the new
 * list and a new adapter on the main thread.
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
				 // Same file GetDataTask writes, but the path is built here from external storage
				 // rather than from appDir, so both paths must be kept in step.
				 File yourFile = new File(android.os.Environment.getExternalStorageDirectory()+File.separator+".trn"+File.separator+"71.mtp");
				 FileInputStream stream = new FileInputStream(yourFile);
				    jsonStr = null;
				    FileChannel fc = stream.getChannel();
				    // Maps the whole file read-only and decodes it in one step. The mapping covers
				    // the file's size at the time of the call.
				    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				    jsonStr = Charset.defaultCharset().decode(bb).toString();
				    stream.close();
				   
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// If jsonStr is null, cached stays empty, so onPostExecute shows an empty list.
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

						// Split date and time
						String formattedText = Html.fromHtml(newstext).toString();
						// Same split and row keys as GetMoreData. Keep the two loops in step so
						// cached and appended rows bind alike.
						splitDate = dateandtime.substring(0,
								dateandtime.indexOf(' '));
						splitTime = dateandtime.substring(dateandtime
								.indexOf(' ') + 1);

						// Adding each child node to HashMap key => value
						HashMap<String, String> news = new HashMap<String, String>();
						news.put(TAG_TITLE, newsHeadline);
						news.put(TAG_CONTENT, formattedText);
						news.put(TAG_SPLIT_TIME, splitTime);
						news.put(TAG_SPLIT_DATE, splitDate);
						news.put(TAG_IMG_URL, imgURL);
						news.put(TAG_URL, newsURL);
						// adding news to news list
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

		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);                       
			// Replaces rather than appends, so a refresh discards pages loaded by scrolling, and
			// the next offset restarts from this list's size.
			newsFeedList = cached;
                
                    /**
                     * Updating parsed JSON data into ListView
                     * */
             adapter = new SimpleAdapter(GeneralNews.this,
						newsFeedList, R.layout.bnews, new String[] { TAG_TITLE,
								TAG_CONTENT, TAG_SPLIT_TIME, TAG_SPLIT_DATE, TAG_IMG_URL, TAG_URL },
						new int[] { R.id.lblNewsTitle, R.id.lblNewsText,
								R.id.lblPostTime, R.id.lblPostDateText, R.id.imgURL, R.id.newsURL });
              // A new adapter is bound to the new list each time, so GetMoreData's later
              // notifyDataSetChanged acts on the list currently shown.
              setListAdapter(adapter);
         
           
            
        }

 }
}
