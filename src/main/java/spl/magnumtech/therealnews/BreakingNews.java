/*
 * Shows the breaking-news list read from the cached file .trn/70.mtp. Every onResume starts
 * GetNewsFeed, which reads and parses the file off the UI thread and then binds the items through
 * a SimpleAdapter, or shows a placeholder layout when nothing was parsed. Pulling the list down
 * runs GetDataTask, which downloads the feed for the saved region, overwrites 70.mtp and then
 * starts GetNewsFeed again. The screen therefore always shows the file, never the network response
 * directly. Tapping a row passes that row's shown values to NewsInDetail, and both back paths open
 * NewsSelector and finish this activity.
 */
package spl.magnumtech.therealnews;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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

public class BreakingNews extends ListActivity {

    private PullToRefreshListView pullToRefreshView;
    File appDir,myFile;
    /**
     * url is set once in onCreate and read by every GetDataTask. jsonStr holds the text of the
     * last file read.
     */
    String jsonStr,url;
    private ImageView progress,backBtn;
    private TextView lblTitle;
    String activityTitleText="";
    JSONArray newsFeeds = null;
    /**
     * The animation is taken from the progress view in GetNewsFeed.onPreExecute and stopped
     * through this same field in onPostExecute.
     */
    private AnimationDrawable frameAnimation;
    String splitTime,splitDate;
    ArrayList<HashMap<String, String>> newsFeedList;
    /**
     * The latest refresh task is kept here so that onBackPressed can cancel it.
     */
    private GetDataTask refreshTask;
    public static final String MyPREFERENCES = "NewsPrefs";
    private static final String TAG_POSTS = "posts";
    private static final String TAG_TITLE = "title";
    private static final String TAG_SPLIT_TIME="time";
    /**
     * TAG_SPLIT_DATE and TAG_DATE share the key "date". The full value is read from the JSON under
     * that key, but the row map stores only the part before the space.
     */
    private static final String TAG_SPLIT_DATE="date";
    private static final String TAG_CONTENT="content";
    private static final String TAG_DATE="date";
    /**
     * These keys name both the JSON fields read and the map keys the adapter binds.
     */
    private static final String TAG_IMG_URL="thumbnail";
    private static final String TAG_URL="url";
    JSONObject newsFeedsImg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.breaking_news_feed);
        pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_to_refresh_listview);
        appDir = new File(Environment.getExternalStorageDirectory()+ File.separator + ".trn");
        SharedPreferences retrieveInfo;
        String region;
        retrieveInfo=getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // When no region is saved, the default "" leaves the region value in the URL empty.
        region=retrieveInfo.getString("newsRegVal", "");
        Log.i("Region", "" + region);
        // This is the same feed the category chain saves first, so a refresh overwrites exactly
        // the file that the chain fills, 70.mtp.
        url = "http://news-api.example/wp/api/mtalpha/mtalpha/?category=breakingnews&region="+region;
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // A new task is needed for every pull because an AsyncTask instance can be
                // executed only once.
                refreshTask = new GetDataTask();
                refreshTask.execute();
            }
        });

        progress = (ImageView) findViewById(R.id.imgProgress);
        backBtn = (ImageView) findViewById(R.id.btnBack);
        lblTitle = (TextView) findViewById(R.id.lblHeaderCategory);
        lblTitle.setText("BREAKING NEWS");

        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLandingPage();
            }
        });
        // This empty list is replaced on every load. The list the screen shows comes from
        // onPostExecute.
        newsFeedList = new ArrayList<HashMap<String, String>>();
        ListView lv = getListView();
        lv.setDivider(null);
        lv.setDividerHeight(0);
        // The listener is set on the pull-to-refresh view, not on the plain ListView from
        // getListView.
        pullToRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The values are read back from the row's views, where the adapter bound them. The
                // content is already plain text after Html.fromHtml.
                TextView lblNewsTitle = (TextView) view.findViewById(R.id.lblNewsTitle);
                TextView lblNewsContent = (TextView) view.findViewById(R.id.lblNewsText);
                TextView imgSource = (TextView) view.findViewById(R.id.imgURL);
                TextView lblNewsDate = (TextView) view.findViewById(R.id.lblPostDateText);
                TextView lblNewsTime = (TextView) view.findViewById(R.id.lblPostTime);
                TextView tvURL=(TextView) view.findViewById(R.id.newsURL);
                String newsHead = lblNewsTitle.getText().toString();
                String newsText = lblNewsContent.getText().toString();
                String newsImgURL = imgSource.getText().toString();
                String dateText = lblNewsDate.getText().toString();
                String timeText = lblNewsTime.getText().toString();
                String newsUrl = tvURL.getText().toString();

                Intent in = new Intent (BreakingNews.this.getApplicationContext(),
                        NewsInDetail.class);


                // The extra names are the literal strings "TAG_TITLE" and so on, not the values of
                // the constants, so NewsInDetail has to read them under these literal names.
                in.putExtra("TAG_TITLE", newsHead);
                in.putExtra("TAG_CONTENT", newsText);
                in.putExtra("TAG_IMG_URL", newsImgURL);
                in.putExtra("TAG_SPLIT_DATE", dateText);
                in.putExtra("TAG_SPLIT_TIME", timeText);
                in.putExtra("TAG_URL", newsUrl);
                startActivity(in);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded from the file on every resume, including the return from
        // NewsInDetail.
        new GetNewsFeed().execute();
    }

    @Override
    public void onBackPressed() {
        if (refreshTask != null) {
            // A cancelled task gets onCancelled instead of onPostExecute, so no reload starts
            // after leaving.
            refreshTask.cancel(true);
        }
        super.onBackPressed();
        openLandingPage();
    }

    private void openLandingPage(){
        // finish removes this activity from the back stack, so back from NewsSelector does not
        // return here.
        Intent mainIntent = new Intent(this, NewsSelector.class);
        startActivity(mainIntent);
        finish();
    }

    private class GetNewsFeed extends AsyncTask<Void, Void, Void>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress view's drawable must be an AnimationDrawable, or this cast throws.
            // setVisible(true, true) restarts the animation from its first frame.
            frameAnimation = (AnimationDrawable) progress.getDrawable();
            frameAnimation.setCallback(progress);
            frameAnimation.setVisible(true, true);
            Log.d("JSON READING", "TRUE");
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try{
                // This is the same file as appDir plus 70.mtp, the file GetDataTask and the
                // category task write.
                File yourFile = new File(Environment.getExternalStorageDirectory() +File.separator + ".trn" + File.separator + "70.mtp");
                FileInputStream stream = new FileInputStream(yourFile);
                jsonStr = null;
                FileChannel fc = stream.getChannel();
                // The whole file is mapped and decoded with the platform default charset. The
                // writers used OutputStreamWriter's default charset, so the two match.
                MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
                jsonStr = Charset.defaultCharset().decode(bb).toString();
                stream.close();

            }catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // A new list for each load: the adapter on screen keeps reading the old one until
            // onPostExecute sets the new one
            newsFeedList = new ArrayList<HashMap<String, String>>();
            if (jsonStr != null) {
                try {
                    JSONObject jsonObj = new JSONObject(jsonStr);
                    // The file must hold an object with a "posts" array. If any item lacks one of
                    // the five keys, getString throws, the loop ends, and only the items before it
                    // stay in the list.
                    newsFeeds = jsonObj.getJSONArray(TAG_POSTS);
                    for(int i=0;i<newsFeeds.length();i++){
                        JSONObject newsItem = newsFeeds.getJSONObject(i);
                        String newsHeadline = newsItem.getString(TAG_TITLE);
                        String newstext = newsItem.getString(TAG_CONTENT);
                        String dateandtime=newsItem.getString(TAG_DATE);
                        String imgURL=newsItem.getString(TAG_IMG_URL);
                        String newsURL=newsItem.getString(TAG_URL);
                        // HTML tags and entities are turned into plain text before display.
                        String formattedText = Html.fromHtml(newstext).toString();
                        // The date value is split at the first space: "A B" gives date "A" and
                        // time "B". With no space, indexOf gives -1, substring(0, -1) throws, and
                        // parsing stops there.
                        splitDate=dateandtime.substring(0,dateandtime.indexOf(' '));
                        splitTime=dateandtime.substring(dateandtime.indexOf(' ')+1);
                        HashMap<String, String> news = new HashMap<String, String>();
                        news.put(TAG_TITLE, newsHeadline);
                        news.put(TAG_CONTENT, formattedText);
                        news.put(TAG_SPLIT_TIME, splitTime);
                        news.put(TAG_SPLIT_DATE, splitDate);
                        news.put(TAG_IMG_URL, imgURL);
                        news.put(TAG_URL, newsURL);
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
            frameAnimation.setVisible(false, false);
            progress.setVisibility(View.GONE);
            // Binding is skipped when the activity was destroyed while loading, for example after
            // back. The animation is still stopped above.
            if(!BreakingNews.this.isDestroyed()){
                // The two arrays pair up by position: title goes to lblNewsTitle, content to
                // lblNewsText, time to lblPostTime, date to lblPostDateText, thumbnail to imgURL
                // and url to newsURL.
                ListAdapter adapter = new SimpleAdapter(
                        BreakingNews.this, newsFeedList,
                        R.layout.bnews, new String[] { TAG_TITLE, TAG_CONTENT,
                        TAG_SPLIT_TIME,TAG_SPLIT_DATE,TAG_IMG_URL,TAG_URL}, new int[] { R.id.lblNewsTitle,
                        R.id.lblNewsText,R.id.lblPostTime,R.id.lblPostDateText ,R.id.imgURL,R.id.newsURL});
                setListAdapter(adapter);
                // An empty list shows the placeholder layout. This covers a missing file, bad
                // JSON, or a failure on the first item.
                if (adapter.isEmpty()) {
                    findViewById(R.id.oopsLayout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.oopsLayout).setVisibility(View.GONE);
                }
            }
        }
    }

    private class GetDataTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected void onPostExecute(String[] result) {
            // The refresh header is closed first. The reload then runs even if the download
            // failed, so the older file stays on screen.
            pullToRefreshView.onRefreshComplete();
            super.onPostExecute(result);
            new GetNewsFeed().execute();
        }
        @Override
        protected String[] doInBackground(Void... params) {
            try {
                String line="";
                String jsonData="";
                // Breaking news always goes to slot 70, the file GetNewsFeed reads.
                int indexNumber=70;
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                Log.i("LINK FOR ASYNC", ""+url);
                HttpResponse responseGet = client.execute(get);
                InputStream content = responseGet.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                while ((line = reader.readLine()) != null) {
                    jsonData+=line;
                }
                try{
                    myFile = new File(appDir + File.separator + indexNumber + ".mtp");
                    // The old file is removed so that createNewFile below can succeed.
                    // createNewFile returns false without creating anything when the file already
                    // exists.
                    if(myFile.exists()){
                        myFile.delete();
                    }
                    if(!myFile.exists()){
                        myFile.createNewFile();
                        Log.i("File Name : ", "" + myFile);
                        FileOutputStream fOut = new FileOutputStream(myFile);
                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                        myOutWriter.append(jsonData);
                        myOutWriter.close();
                        fOut.close();
                    }
                }catch (Exception e) {
                    Log.e("Write exce", ""+e);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is always null, and onPostExecute does not use it.
            return null;
        }
    }

}
