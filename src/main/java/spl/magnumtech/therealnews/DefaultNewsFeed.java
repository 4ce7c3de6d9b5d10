/*
 * Lists news posts fetched as JSON and passes a tapped row's fields to a detail screen. onCreate
 * wires the back button and the row taps, then starts GetNewsFeed. Its background step downloads
 * the feed and fills newsFeedList with one string map per post. onPostExecute then binds that list
 * to the row layout through a SimpleAdapter. A row tap reads the bound values back from the row's
 * views, not from newsFeedList, so any field the detail screen needs must be put in the map and
 * also mapped to a view. The back button and the system back key both lead to NewsSelector.
 */
package spl.magnumtech.therealnews;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import spl.infojunction.therealnews.R;
import spl.magnumtech.therealnews.support.ServiceHandler;

/**
 * Shows the first nine posts from the JSON feed at url as a list and opens NewsInDetail for a
 * tapped row. Parsing runs in GetNewsFeed, off the UI thread.
 */
public class DefaultNewsFeed extends ListActivity {

    public static final String MyPREFERENCES = "NewsPrefs";
    public static final String DEFAULTSTARTUPURL = "defaultNewsURLVal";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    /**
     * TAG_DATE and TAG_SPLIT_DATE share the value "date": the first reads the raw field from the
     * JSON post, and the second names the date part in each row map.
     */
    private static final String TAG_DATE = "date";
    private static final String TAG_SPLIT_TIME = "time";
    private static final String TAG_SPLIT_DATE = "date";
    private static final String TAG_POSTS = "posts";
    private static final String TAG_IMG_URL = "thumbnail";
    private static final String TAG_URL="url";
    public static final String NEWSDEFAULTURL = "newsURLVal";

    /**
     * Static, so a value set through setURLString is shared by every instance and outlives this
     * activity. GetNewsFeed requests whatever it holds when it runs.
     */
    private static String url = "";
    /**
     * Set in onPreExecute from the progress image and used again in onPostExecute to stop it, so
     * the post step depends on the pre step having run first.
     */
    private AnimationDrawable frameAnimation;
    private ImageView progress;
    private ImageView backBtn;

    String activityTitleText = "";

    // news posts JSONArray
    JSONArray newsFeeds = null;
    JSONObject newsFeedsImg = null;
    /**
     * Created once in onCreate, filled on the background thread, and then handed to the adapter on
     * the UI thread after the fetch ends.
     */
    ArrayList<HashMap<String, String>> newsFeedList;
    String splitDate;
    String splitTime;
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_news_feed);
        sharedpreferences = getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);

        // This value is only logged; the fetch requests the static url.
        String storedURL =sharedpreferences.getString(NEWSDEFAULTURL, "");
        Log.i("URL IS THIS", ""+storedURL);

        progress = (ImageView) findViewById(R.id.imgProgress);
        backBtn = (ImageView) findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLandingPage();
            }
        });

        // Hashmap for ListView
        newsFeedList = new ArrayList<HashMap<String, String>>();

        ListView lv = getListView();
        // With no divider and no divider height, rows are spaced only by the bnews layout itself.
        lv.setDivider(null);
        lv.setDividerHeight(0);

        // Listview on item click listener
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
                String newsUrl = ((TextView) view
                        .findViewById(R.id.newsURL)).getText().toString();
                // Starting news detail activity
                Intent in = new Intent(getApplicationContext(),
                        NewsInDetail.class);
                // The extra keys are the literal strings "TAG_TITLE" and so on, not the constants'
                // values. NewsInDetail reads these same literal keys, so both sides must change
                // together.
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

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity; openLandingPage then starts NewsSelector in
        // its place.
        super.onBackPressed();
        openLandingPage();
    }

    private void openLandingPage() {
        // Starts NewsSelector and finishes this activity, so the list does not stay on the back
        // stack beneath it.
        Intent mainIntent = new Intent(DefaultNewsFeed.this, NewsSelector.class);
        DefaultNewsFeed.this.startActivity(mainIntent);
        DefaultNewsFeed.this.finish();

    }

    /**
     * Async task class to get json by making HTTP call
     * */
    private class GetNewsFeed extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Showing progress animation
            Log.d("URL FROM PREFS", url);
            // The progress ImageView's drawable must be an AnimationDrawable, or this cast throws.
            // setVisible(true, true) restarts the frames from the first one.
            frameAnimation = (AnimationDrawable) progress.getDrawable();
            // Start the animation
            frameAnimation.setCallback(progress);
            frameAnimation.setVisible(true, true);
            Log.d("JSON READING", "TRUE");
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);

            Log.d("Response: ", "> " + jsonStr);
            // Cleared before parsing so that a repeat fetch does not add to the previous rows.
            newsFeedList.clear();
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    newsFeeds = jsonObj.getJSONArray(TAG_POSTS);

                    // looping through the first posts
                    for (int i = 0; i < 9; i++) {
                        JSONObject c = newsFeeds.getJSONObject(i);

                        String newsHeadline = c.getString(TAG_TITLE);
                        String newstext = c.getString(TAG_CONTENT);
                        String dateandtime = c.getString(TAG_DATE);
                        String imgURL = c.getString(TAG_IMG_URL);
                        String newsURL =c.getString(TAG_URL);
                        // Html.fromHtml drops the markup, so the content shown in the list is
                        // plain text.
                        String formattedText = Html.fromHtml(newstext)
                                .toString();

                        // Splits at the first space: "d t" gives date "d" and time "t", and "d t
                        // z" gives "d" and "t z". With no space, indexOf returns -1, substring
                        // throws, and parsing stops at that post.
                        splitDate = dateandtime.substring(0,
                                dateandtime.indexOf(' '));
                        splitTime = dateandtime.substring(dateandtime
                                .indexOf(' ') + 1);

                        // tmp hashmap for single news
                        HashMap<String, String> news = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        news.put(TAG_TITLE, newsHeadline);
                        news.put(TAG_CONTENT, formattedText);
                        news.put(TAG_SPLIT_TIME, splitTime);
                        news.put(TAG_SPLIT_DATE, splitDate);
                        news.put(TAG_IMG_URL, imgURL);
                        news.put(TAG_URL,newsURL);
                        // adding news to news list
                        newsFeedList.add(news);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
            }

            // The parsed result travels through newsFeedList, not through this return value.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hide the progress animation

            frameAnimation.setVisible(false, false);
            // setVisible(false, false) stops the frames, and GONE then removes the image from the
            // layout.
            progress.setVisibility(View.GONE);

            /**
             * Updating parsed JSON data into ListView
             * */
            ListAdapter adapter = new SimpleAdapter(DefaultNewsFeed.this,
                    newsFeedList, R.layout.bnews, new String[]{TAG_TITLE,
                    TAG_CONTENT, TAG_SPLIT_TIME, TAG_SPLIT_DATE, TAG_IMG_URL,
                    TAG_URL}, new int[]{R.id.lblNewsTitle,
                    R.id.lblNewsText, R.id.lblPostTime, R.id.lblPostDateText,
                    R.id.imgURL,R.id.newsURL});

            setListAdapter(adapter);

        }

    }

    /**
     * Writes the static field, so the value is seen by every instance and by any later fetch.
     */
    public void setURLString(String urlText) {
        url = urlText;
        Log.d("URL", "" + url);
    }

}
