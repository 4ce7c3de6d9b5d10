/*
 * Shows one post opened from a notification. onCreate takes the title and post ID from the
 * "bundle" extra, shows the title, and starts ReadJSONData. That task deletes the cached
 * settings.mtp file in the .trn folder on external storage, downloads the post's JSON and writes
 * it back to the same file. Its onPostExecute then starts GetNewsFeed, which reads the file,
 * parses the "post" object and fills in the body text, thumbnail and share URL. The two tasks
 * share data only through that file and the activity's fields, so they must run in that order.
 */
package spl.magnumtech.therealnews;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import spl.infojunction.therealnews.R;

public class OnNotificationClick extends Activity {

	/**
	 * Title and ID come from the intent; title, content, thumbnail and URL are later overwritten
	 * by GetNewsFeed from the downloaded JSON.
	 */
	private String receivedTitleText;
	private String receivedContentText;
	private String receivedImgUrlText;
	private String receivedUrlText, formattedText, receivedID;

	private TextView newsHeader;
	private TextView newsDesc, newsDate, newsTime;
	private TextView newsURLText;
	private ImageView newsImg;
	private ImageView shareBtn, backBtn;

	String newsShortURL;
	/**
	 * Set only in GetNewsFeed's onPostExecute, from the URL-decoded post URL.
	 */
	String urlToShare;
	File myFile;
	File appDir;

	JSONArray newsFeeds = null;
	JSONObject newsFeedsImg = null;
	/**
	 * Written on GetNewsFeed's background thread and read there; it stays null if the cached file
	 * cannot be read.
	 */
	String jsonStr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_news_feed);

		// Requires a Bundle under "bundle"; if it is missing, b is null and the next line throws.
		Bundle b = getIntent().getBundleExtra("bundle");

		receivedTitleText = b.getString("TITLE_TEXT");
		receivedID = b.getString("ID");

		newsHeader = (TextView) findViewById(R.id.titleOfNews);
		newsDesc = (TextView) findViewById(R.id.contentOfNews);
		newsDate = (TextView) findViewById(R.id.lblDateText);
		newsTime = (TextView) findViewById(R.id.lblTimeText);
		// Hidden because none of the parsed JSON fields supply a date or time.
		newsDate.setVisibility(View.INVISIBLE);
		newsTime.setVisibility(View.INVISIBLE);

		// Both tasks use this folder; GetNewsFeed rebuilds the same path on its own rather than
		// using appDir.
		appDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + ".trn");

		newsURLText = (TextView) findViewById(R.id.newsURL);

		newsImg = (ImageView) findViewById(R.id.imgOfNews);

		// The ID goes straight into the query, so ID "123" gives "?p=123&json=1".
		newsShortURL = "http://news.example/wp/?p=" + receivedID + "&json=1";

		// Calling AsyncTask to get data from JSON and saving it in .trn
		new ReadJSONData().execute();

		backBtn = (ImageView) findViewById(R.id.btnBack);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		shareBtn = (ImageView) findViewById(R.id.btnShareArticle);
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareThisArticle();

			}
		});

		// The title appears at once from the intent. receivedContentText is still null here, so
		// the body stays empty until GetNewsFeed sets it.
		newsHeader.setText(receivedTitleText);
		newsDesc.setText(receivedContentText);
	}

	/**
	 * Share article to the world!
	 * */
	protected void shareThisArticle() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// urlToShare has a value only after GetNewsFeed's onPostExecute has run.
		sendIntent
				.putExtra(Intent.EXTRA_TEXT, receivedTitleText + " : "
						+ urlToShare
						+ "\n\nTake a look at The Real News : http://goo.gl/3a4rjy");
		sendIntent.setType("text/plain");
		startActivity(sendIntent);

	}

	/**
	 * Second stage, started only from ReadJSONData.onPostExecute, so it reads the file after the
	 * download step has finished.
	 */
	private class GetNewsFeed extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {

				File yourFile = new File(Environment.getExternalStorageDirectory() + File.separator + ".trn" + File.separator + "settings.mtp");
				FileInputStream stream = new FileInputStream(yourFile);
				jsonStr = null;

				FileChannel fc = stream.getChannel();
				// Maps the whole file read-only and decodes it with the default charset, the same
				// charset ReadJSONData's OutputStreamWriter used to write it.
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
				jsonStr = Charset.defaultCharset().decode(bb).toString();
				// Closing stream.
				stream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// jsonStr is null when the file is missing, for example after a failed download, since
			// ReadJSONData deleted it first.
			if (jsonStr != null) {
				JSONObject pushObj;

				try {
					// Expects {"post":{...}} with title, content, thumbnail and url. A missing key
					// throws and is caught, leaving the fields from that key onward unchanged.
					pushObj = new JSONObject(jsonStr).getJSONObject("post");

					receivedTitleText = pushObj.getString("title");
					receivedContentText = pushObj.getString("content");
					receivedImgUrlText = pushObj.getString("thumbnail");
					receivedUrlText = pushObj.getString("url");

					// Html.fromHtml turns the HTML body into plain text for the TextView.
					formattedText = Html.fromHtml(receivedContentText)
							.toString();

					Log.i("Title : ", receivedTitleText);
					Log.i("Text: ", formattedText);
					Log.i("Img : ", receivedImgUrlText);
					Log.i("URL : ", receivedUrlText);
				} catch (Exception e) {
					Log.w("Exception", e);
				}
			} else {
				Log.e("ServiceHandler", "Couldn't get any data from the url");
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			Log.i("Post", "Hola");

			// Runs on the UI thread; formattedText is null if parsing failed, which leaves the
			// body empty.
			newsDesc.setText(formattedText);
			Picasso.with(getApplicationContext()).load(receivedImgUrlText)
					.into(newsImg);
			try {
				// If decoding throws, the error is only logged and urlToShare keeps its previous
				// value.
				urlToShare = URLDecoder.decode(receivedUrlText, "UTF-8");
			} catch (Exception e) {
				Log.e("DETAIL", "ERR");
			}
			// Hidden on every path, undoing the VISIBLE set in ReadJSONData.onPreExecute.
			findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		}
	}

	/**
	 * Async task class to get json by making HTTP call
	 * */
	private class ReadJSONData extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs even when the download failed, so the reader must cope with the file being
			// absent.
			new GetNewsFeed().execute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				// The post of an earlier notification must not be shown if this download fails
				new File(appDir, "settings.mtp").delete();
				String data = "";
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(newsShortURL);
				Log.i("LINK FOR ASYNC", "" + newsShortURL);
				HttpResponse httpResponse = httpClient.execute(httpGet);
				InputStream inputStream = httpResponse.getEntity()
						.getContent();
				@SuppressWarnings("resource")
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuilder stringBuilder = new StringBuilder();
				String bufferedStrChunk = null;
				// readLine strips line breaks, so the lines are joined with no separators; JSON
				// still parses this way.
				while ((bufferedStrChunk = bufferedReader.readLine()) != null) {
					stringBuilder.append(bufferedStrChunk);
				}
				data = stringBuilder.toString();

				try {
					myFile = new File(appDir + File.separator + "settings.mtp");
					// The file was already deleted before the download, so normally this branch
					// does nothing and the file is created fresh.
					if (myFile.exists()) {
						myFile.delete();
					}

					if (!myFile.exists()) {
						myFile.createNewFile();
						Log.i("File Name : ", "" + myFile);
						FileOutputStream fOut = new FileOutputStream(myFile);
						OutputStreamWriter myOutWriter = new OutputStreamWriter(
								fOut);
						// Written with the default charset, which matches how GetNewsFeed decodes
						// it.
						myOutWriter.append(data);

						myOutWriter.close();
						fOut.close();
					}
				} catch (Exception e) {
					Log.e("Write exce", "" + e);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}
}
