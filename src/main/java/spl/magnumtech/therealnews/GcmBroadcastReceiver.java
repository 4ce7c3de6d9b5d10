/*
 * Forwards each received broadcast to GcmMessageHandler as a wakeful service start, then reports
 * RESULT_OK back to the broadcast.
 */
package spl.magnumtech.therealnews;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each one to GcmMessageHandler, holding a wake lock until the
 * handler completes the intent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// setComponent retargets the received intent itself, so the handler gets the original
		// extras unchanged.
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmMessageHandler.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		setResultCode(Activity.RESULT_OK);
	}
}
