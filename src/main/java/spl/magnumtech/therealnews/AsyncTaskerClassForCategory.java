/*
 * Downloads each feed URL passed to execute, one after another on a worker thread, and saves each
 * body as a file in the hidden .trn folder on external storage. A progress dialog that cannot be
 * cancelled covers the wait. It appears in onPreExecute and is closed in onPostExecute, which then
 * shows a toast. The context must therefore be able to host a dialog. The myFile and jsonData
 * fields are scratch state reused for every feed. Only the last feed's text is returned, and
 * onPostExecute ignores it.
 */
package spl.magnumtech.therealnews;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AsyncTaskerClassForCategory extends AsyncTask<String,Void,String> {

    final String PREFS_NAME="NewsPrefs";
    public static final String DEFAULTINDEX="indexNumber";
    public static final String MyPREFERENCES = "NewsPrefs";
    File myFile,appDir;
    String indexVal,regionVal;
    String jsonData;
    String[] url_array_category;
    Context mContext;
    ProgressDialog pDialog;
    public AsyncTaskerClassForCategory(Context passedContext)
    {
        mContext=passedContext;
        // The folder path is fixed once here, and this class never creates the folder. If the
        // folder is missing, createNewFile throws and the failure is only logged.
        appDir = new File(Environment.getExternalStorageDirectory()+ File.separator + ".trn");

    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        pDialog= new ProgressDialog(mContext);
        pDialog.setTitle("The Real News");
        // Back presses cannot dismiss the dialog, so it stays up until onPostExecute runs.
        pDialog.setCancelable(false);
        pDialog.setMessage("Downloading Latest News");
        pDialog.show();
    }
    @Override
    protected String doInBackground(String... params) {
        String response="";
        // Category feeds are cached as 70.mtp, 71.mtp, ... in the order given; a feed that fails leaves its file as it was
        int indexNumber=70;

        // Loop through the feed URLs
        for (int count = 0; count < params.length; count++, indexNumber++) {
            // The reset is needed because the text is built with +=. Without it, each file would
            // also hold the bodies of the earlier feeds.
            response = "";
            try {

                String url = params[count];
                // A new client is created for every feed, so no connection state carries over
                // between downloads.
                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                Log.i("LINK FOR ASYNC", ""+url);
                HttpResponse responseGet = client.execute(get);
                InputStream content = responseGet.getEntity().getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                // readLine drops the line breaks, so the saved text is the whole body joined into
                // one line.
                while ((line = reader.readLine()) != null) {
                    response+=line;
                }
                jsonData = response;
                try{
                    // For example, the third URL (count 2) gets indexNumber 72 and is written to
                    // .trn/72.mtp.
                    myFile = new File(appDir + File.separator + indexNumber + ".mtp");
                    try{
                        // File.delete reports a missing file by returning false, not by throwing.
                        // On a first run the catch is skipped and creation goes ahead.
                        myFile.delete();
                    }
                    catch (Exception ex)
                    {
                        Log.e("File Status", "Not Present");
                    }
                    try {
                        myFile.createNewFile();
                        Log.i("File Name : ", "" + myFile);
                        FileOutputStream fOut = new FileOutputStream(myFile);
                        OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                        myOutWriter.append(jsonData);
                        // Closing the writer flushes its buffered characters. Closing only fOut
                        // could leave the file empty.
                        myOutWriter.close();
                        fOut.close();
                    } catch (Exception e) {
                        Log.e("Write exce", ""+e);
                    }

                }catch (Exception fileException)
                {
                    Log.e("Write exce", ""+fileException);
                }

            } catch(Exception e) { e.printStackTrace(); }
        }
        return response;
    }
    @Override
    protected void onPostExecute(String result) {
        pDialog.dismiss();
        // The toast appears even when some or all feeds failed, because each failure is caught
        // inside the loop.
        Toast.makeText(mContext, "Updated to latest news", Toast.LENGTH_LONG).show();
    }
}
