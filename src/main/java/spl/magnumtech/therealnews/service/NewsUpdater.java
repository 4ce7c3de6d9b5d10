/*
 * Starts a refresh task each time the service is started and refuses binding.
 */
package spl.magnumtech.therealnews.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background service that refreshes the cached region and category feeds.
 */
public class NewsUpdater extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new ServiceAsyncTask(getApplicationContext());
		// START_NOT_STICKY means the system will not restart a killed service unless a new start
		// request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
