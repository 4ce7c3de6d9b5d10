/*
 * Shows a list of up to ten posts using the same fetch, parse and bind steps as the default feed,
 * but with a progress dialog. onCreate sets "yes" under NewsUpdateKey, copies the URL stored under
 * DEFAULTSTARTUPURL into the static url, and starts GetNewsFeed. Its background step fills
 * newsFeedList, and onPostExecute binds the list to the row layout. A tapped row's title, content
 * and image URL are read from its views and sent to NewsInDetail.
 */
package spl.magnumtech.therealnews;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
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

public class ListAfterNotification extends ListActivity {

    public static final String MyPREFERENCES = "NewsPrefs";
    public static final String DEFAULTSTARTUPURL = "defaultNewsURLVal";
    private static final String TAG_TITLE = "title";
    private static final String TAG_CONTENT = "content";
    private static final String TAG_DATE = "date";
    private static final String TAG_SPLIT_TIME = "time";
    private static final String TAG_SPLIT_DATE = "date";
    private static final String TAG_POSTS = "posts";
    private static final String TAG_IMG_URL = "thumbnail";

    public static final String NEWSDEFAULTURL = "newsURLVal";

    /**
     * Static, so it is shared across instances. onCreate overwrites it with the stored value each
     * time, so an earlier setURLString value does not survive a new onCreate.
     */
    private static String url = null;
    private ProgressDialog pDialog;

    // news posts JSONArray
    JSONArray newsFeeds = null;
    JSONObject newsFeedsImg = null;
    ArrayList<HashMap<String, String>> newsFeedList;
    String splitDate;
    String splitTime;
    SharedPreferences sharedpreferences;
    public static final String NewsUpdateKey = "updateVal";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_list_view);
        sharedpreferences = getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);
        // commit writes the preference synchronously on the UI thread, before the fetch starts.
        sharedpreferences.edit().putString(NewsUpdateKey, "yes").commit();

        // An absent key yields an empty string, which is passed to the request unchanged.
        String storedURL = sharedpreferences.getString(DEFAULTSTARTUPURL, "");
        Log.i("URL IS THIS", "" + storedURL);
        url = storedURL;
        // Created here and used by the fetch: onPreExecute shows it and onPostExecute dismisses
        // it.
        pDialog = new ProgressDialog(this);

        // Hashmap for ListView
        newsFeedList = new ArrayList<HashMap<String, String>>();

        ListView lv = getListView();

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

                // Starting news detail activity
                Intent in = new Intent(getApplicationContext(),
                        NewsInDetail.class);
                in.putExtra("TAG_TITLE", newsHead);
                in.putExtra("TAG_CONTENT", newsText);
                in.putExtra("TAG_IMG_URL", newsImgURL);
                startActivity(in);
            }
        });

        // Calling async task to get json
        new GetNewsFeed().execute();
    }

    public void setURLString(String urlText) {
        url = urlText;
        Log.d("URL", "" + url);
    }

    /**
     * Async task class to get json by making HTTP call
     * */
    private class GetNewsFeed extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Creating service handler class instance
            ServiceHandler sh = new ServiceHandler();

            // Making a request to url and getting response
            String jsonStr = sh.makeServiceCall(url, ServiceHandler.GET);

            Log.d("Response: ", "> " + jsonStr);
            // Cleared so that a repeat fetch starts from an empty list.
            newsFeedList.clear();
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);

                    // Getting JSON Array node
                    newsFeeds = jsonObj.getJSONArray(TAG_POSTS);

                    // looping through the first posts
                    for (int i = 0; i < 10; i++) {
                        JSONObject c = newsFeeds.getJSONObject(i);

                        String newsHeadline = c.getString(TAG_TITLE);
                        String newstext = c.getString(TAG_CONTENT);
                        String dateandtime = c.getString(TAG_DATE);
                        String imgURL = c.getString(TAG_IMG_URL);
                        String formattedText = Html.fromHtml(newstext)
                                .toString();

                        // Splits at the first space into date and time, as in the default feed. A
                        // value with no space throws and ends parsing.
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

                        // adding news to news list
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
            // Dismiss the progress dialog
            if (pDialog.isShowing())
                pDialog.dismiss();
            /**
             * Updating parsed JSON data into ListView
             * */
            ListAdapter adapter = new SimpleAdapter(
                    ListAfterNotification.this.getApplicationContext(),
                    newsFeedList, R.layout.bnews, new String[] { TAG_TITLE,
                    TAG_CONTENT, TAG_SPLIT_TIME, TAG_SPLIT_DATE,
                    TAG_IMG_URL }, new int[] { R.id.lblNewsTitle,
                    R.id.lblNewsText, R.id.lblPostTime, R.id.lblPostDateText,
                    R.id.imgURL });
            setListAdapter(adapter);
        }

    }
}
