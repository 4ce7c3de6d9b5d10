/*
 * Downloads news feeds in two chained background passes and saves each response body as a numbered
 * ".mtp" file under a ".trn" directory on external storage. Constructing the object starts
 * UpdateRegions over the fixed region URLs. When that pass finishes, its onPostExecute runs on the
 * UI thread, reads the saved region from "NewsPrefs", builds the category URLs and starts
 * UpdateCategories. Both passes write through the shared fields appDir, myFile and jsonData.
 */
package spl.magnumtech.therealnews.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ServiceAsyncTask {

	/**
	 * Holds the body of the feed read most recently; each loop step overwrites it before writing
	 * the file.
	 */
	String jsonData;
	File myFile;
	Context mContext;
	File appDir;
	/**
	 * Filled by buildURLForCategory and stays null until the region pass has finished.
	 */
	String[] url_array_category;
	String regionVal;
	public static final String MyPREFERENCES = "NewsPrefs";
	/**
	 * Fetched in this order, so the first entry is saved as 1.mtp and the sixth as 6.mtp.
	 */
	private String[] url_array_region = {
			"http://feeds.example/wp/api/mtalpha/mtalpha/?region=mh04",
			"http://feeds.example/wp/api/mtalpha/mtalpha/?region=mh05",
			"http://feeds.example/wp/api/mtalpha/mtalpha/?region=mh06",
			"http://feeds.example/wp/api/mtalpha/mtalpha/?region=mh14",
			"http://feeds.example/wp/api/mtalpha/mtalpha/?region=mh43",
			"http://feeds.example/wp/api/mtalpha/mtalpha/?region=mh48" };

	/**
	 * Creating the object starts the downloads at once, and the context is kept for the preference
	 * read when the chain continues.
	 */
	public ServiceAsyncTask(Context passedContext) {
		this.mContext = passedContext;
		// Only a path is built here; this class never creates the directory itself.
		appDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + ".trn");
		(new UpdateRegions()).execute(url_array_region);
	}

	public class UpdateRegions extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url_array_region) {
			String response = "";
			// Region files are numbered from 1 in the order given; a feed that fails leaves its file as it was
			int indexNumber = 1;
			// i and indexNumber advance together, so each file number is the array position plus
			// one.
			for (int i = 0; i < url_array_region.length; i++, indexNumber++) {
				// Reset for each URL so one feed's text never carries into the next file.
				response = "";
				try {
					String url = url_array_region[i];
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);
					HttpResponse httpResponse = httpClient.execute(httpGet);

					HttpEntity httpEntity = httpResponse.getEntity();

					InputStream in = httpEntity.getContent();

					BufferedReader bin = new BufferedReader(
							new InputStreamReader(in));
					String newLine = "";
					// readLine drops line breaks, so the saved body is the lines joined with no
					// separator; for example, "{" and "}" on two lines become "{}".
					while ((newLine = bin.readLine()) != null) {
						response += newLine;
					}
					jsonData = response;

					try {
						// With indexNumber 3, for example, the path is appDir/3.mtp.
						myFile = new File(appDir + File.separator + indexNumber
								+ ".mtp");

					} catch (Exception e) {
						Log.e("Write exce", "" + e);
						continue;
					}

					try {
						// Removing the old file first lets createNewFile start the replacement
						// from an empty file.
						myFile.delete();
					} catch (Exception e) {
						Log.e("File Status", "Not Present");

					}
					try {
						myFile.createNewFile();

						FileOutputStream fOut = new FileOutputStream(myFile);
						OutputStreamWriter myOutWriter = new OutputStreamWriter(
								fOut);
						myOutWriter.append(jsonData);
						myOutWriter.close();
						fOut.close();
					} catch (Exception e) {
						Log.e("Write exce", "" + e);
					}

				}

				catch (Exception e) {
					// Any network or read failure ends up here, which skips that feed's file while
					// the loop goes on to the next URL.
					e.printStackTrace();
				}

			}

			// Holds only the last feed's body, or "" if that feed failed.
			return response;
		}
		

		@Override
		protected void onPostExecute(String result) {
			buildURLForCategory();
			UpdateCategories atcC = new UpdateCategories();
			atcC.execute(url_array_category);
		}

		/**
		 * When "newsRegVal" has no saved value, regionVal is "" and every URL ends in "&region=".
		 */
		private void buildURLForCategory() {
			SharedPreferences sharedpreferences;

			sharedpreferences = mContext.getSharedPreferences(MyPREFERENCES,
					Context.MODE_PRIVATE);
			regionVal = sharedpreferences.getString("newsRegVal", "");
			Log.i("Region", "" + regionVal);
			url_array_category = new String[]{
					"http://feeds.example/wp/api/mtalpha/mtalpha/?category=breakingnews"
							+ "&region=" + regionVal,
					"http://feeds.example/wp/api/mtalpha/mtalpha/?category=general"
							+ "&region=" + regionVal,
					"http://feeds.example/wp/api/mtalpha/mtalpha/?category=politics"
							+ "&region=" + regionVal,
					"http://feeds.example/wp/api/mtalpha/mtalpha/?category=sports"
							+ "&region=" + regionVal,
					"http://feeds.example/wp/api/mtalpha/mtalpha/?category=entertainment"
							+ "&region=" + regionVal,
					"http://feeds.example/wp/api/mtalpha/mtalpha/?category=education"
							+ "&region=" + regionVal,
					"http://feeds.example/wp/api/mtalpha/mtalpha/?category=business"
							+ "&region=" + regionVal,
					"http://feeds.example/wp/api/mtalpha/mtalpha/?category=lifestyle"
							+ "&region=" + regionVal };
		}

	}

	public class UpdateCategories extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url_array_category) {
			String response = "";
			// Category files are numbered from 70 in the order given; a feed that fails leaves its file as it was
			int indexNumber = 70;
			// The eight category URLs map to the files 70.mtp through 77.mtp.
			for (int i = 0; i < url_array_category.length; i++, indexNumber++) {
				response = "";
				try {
					String url = url_array_category[i];
					DefaultHttpClient httpClient = new DefaultHttpClient();
					HttpGet httpGet = new HttpGet(url);
					Log.i("LINK FOR ASYNC", "" + url);
					HttpResponse httpResponse = httpClient.execute(httpGet);

					HttpEntity httpEntity = httpResponse.getEntity();

					InputStream in = httpEntity.getContent();

					BufferedReader bin = new BufferedReader(
							new InputStreamReader(in));
					String newLine = "";
					while ((newLine = bin.readLine()) != null) {
						response += newLine;
					}
					jsonData = response;

					try {
						myFile = new File(appDir + File.separator + indexNumber
								+ ".mtp");

					} catch (Exception e) {
						Log.e("Write exce", "" + e);
						continue;
					}

					try {
						myFile.delete();
					} catch (Exception e) {
						Log.e("File Status", "Not Present");
					}
					try {
						myFile.createNewFile();
						Log.i("File Name : ", "" + myFile);
						FileOutputStream fOut = new FileOutputStream(myFile);
						OutputStreamWriter myOutWriter = new OutputStreamWriter(
								fOut);
						myOutWriter.append(jsonData);
						myOutWriter.close();
						fOut.close();
					} catch (Exception e) {
						Log.e("Write exce", "" + e);
					}

				}

				catch (Exception e) {
					e.printStackTrace();
				}

			}

			return null;
		}

	}
}
