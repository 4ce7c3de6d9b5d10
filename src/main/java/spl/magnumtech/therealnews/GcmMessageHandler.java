/*
 * Turns each incoming push message into a system notification for one post. onHandleIntent runs on
 * the IntentService worker thread. It takes the message's "value" extra and passes it to
 * parseJSON, which expects a "realpost" object holding "title" and "id". notifyUser then builds a
 * notification whose tap opens OnNotificationClick with both values in a bundle. Errors in parsing
 * or in building the notification are caught and logged, so a malformed payload only produces a
 * log line.
 */
package spl.magnumtech.therealnews;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import spl.infojunction.therealnews.R;

public class GcmMessageHandler extends IntentService {

    String message;
    private Handler handler;
    public static final String MyPREFERENCES = "NewsPrefs";
    public static final String NEWSREGIONVALUE = "newsRegVal";
    private String _newsTitle;
    private String _newsID;
    String regionVal;

    JSONArray user = null;
    String jsonStr;
    JSONArray newsFeeds = null;
    JSONObject newsFeedsImg = null;
    String url = null;
    String newURL;
    private Context _context;
    private NotificationManager mNotificationManager;
    File myFile;
    File appDir;
    /**
     * Starts at 1 and is replaced by the parsed post id before each notification is shown.
     */
    private int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    public GcmMessageHandler() {
        super("GcmMessageHandler");
    }

    public GcmMessageHandler(Context c) {
        super("GcmMessageHandler");
        _context = c;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // getMessageType classifies the intent this service received; the result is only logged
        // here.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you
        // received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        // "value" carries the JSON text that parseJSON reads.
        message = extras.getString("value");
        Log.i("GCM",
                "Received : (" + messageType + ")  "
                        + extras.getString("value"));

        SharedPreferences sharedpreferences;
        sharedpreferences = getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);
        regionVal = sharedpreferences.getString(NEWSREGIONVALUE, "");

        parseJSON(message);
        // Releases the wake lock that the starting WakefulBroadcastReceiver acquired. It runs
        // after parsing, so the device stays awake through the notification work. parseJSON
        // catches its own exceptions, so a bad payload still reaches this line.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void notifyUser(String _newsTitle, String _newsID) {
        try {

            Bundle bundle = new Bundle();
            bundle.putString("TITLE_TEXT", _newsTitle);

            bundle.putString("ID", _newsID);
            // The post id must be a whole number. "42" gives notification id 42, so a later
            // message for the same post replaces the earlier notification. "abc" throws
            // NumberFormatException, and the catch below drops the notification.
            NOTIFICATION_ID = Integer.parseInt(_newsID);

            this.mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(this, OnNotificationClick.class);
            notificationIntent.putExtra("bundle", bundle);
            TaskStackBuilder stackBuilder = TaskStackBuilder
                    .create(this);

            stackBuilder.addParentStack(OnNotificationClick.class);
            stackBuilder.addNextIntent(notificationIntent);

            String packageName = this.getPackageName();

            // The id doubles as the request code, giving each post its own PendingIntent. An
            // existing one for the same id gets this message's extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(this,
                    NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                    this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle("The Real News")
                    .setStyle(
                            new NotificationCompat.BigTextStyle()
                                    .bigText(_newsTitle))
                    .setVibrate(new long[] { 200L, 150L, 20L, 400L, 500L })
                    .setSound(
                            Uri.parse("android.resource://" + packageName + "/"
                                    + R.raw.tone))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentText(_newsTitle).setAutoCancel(true);

            // Together with setAutoCancel, a tap opens the pending intent and dismisses the
            // notification.
            notificationBuilder.setContentIntent(pendingIntent);

            // issue the notification
            this.mNotificationManager.notify(NOTIFICATION_ID,
                    notificationBuilder.build());
        } catch (Exception e) {
            Log.e("Notification Ex", "" + e);
        }

    }

    public void parseJSON(String json) {
        try {
            // The expected shape is {"realpost":{"title":…,"id":…}}. A missing node or field
            // throws and is logged below, so no notification is shown. getString also returns a
            // numeric id as text.
            JSONObject obj = new JSONObject(json);
            // Getting JSON object node
            JSONObject newsRoot = obj.getJSONObject("realpost");
            _newsTitle = newsRoot.getString("title");
            _newsID = newsRoot.getString("id");

            Log.i("N Text", "" + _newsTitle);
            Log.i("N News ID", "" + _newsID);

            notifyUser(_newsTitle, _newsID);

        } catch (Exception e) {
            Log.e("JSON READ", "" + e);
        }
    }
}
