package spl.magnumtech.therealnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import spl.infojunction.therealnews.R;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static final String TITLE = "Ring road work starts on the east side";

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent receive(String value) {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("value", value));
		NewsTestSupport.idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmMessageHandler.class.getName(), started.getComponent().getClassName());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Robolectric.buildService(GcmMessageHandler.class, started).create().get().onHandleIntent(started);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return started;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** A GCM message reaches the handler, which posts a notification that opens the post. */
	@Test
	public void pushMessagePostsNotification() {
		receive("{\"realpost\":{\"title\":\"" + TITLE + "\",\"id\":\"101\"}}");
		Notification n = shadowOf(notifications()).getNotification(101);
		assertEquals(TITLE, n.extras.getString(Notification.EXTRA_TEXT));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(OnNotificationClick.class.getName(), open.getComponent().getClassName());
		Bundle b = open.getBundleExtra("bundle");
		assertEquals(TITLE, b.getString("TITLE_TEXT"));
		assertEquals("101", b.getString("ID"));
	}

	/** A message that is not the realpost JSON, or whose id is no number, posts nothing. */
	@Test
	public void badPushMessagePostsNothing() {
		receive("Ring road work");
		receive("{\"post\":{\"title\":\"" + TITLE + "\",\"id\":\"101\"}}");
		receive("{\"realpost\":{\"title\":\"" + TITLE + "\",\"id\":\"p101\"}}");
		assertEquals(0, shadowOf(notifications()).size());
	}

	private OnNotificationClick open(String title, String id) {
		Bundle b = new Bundle();
		b.putString("TITLE_TEXT", title);
		b.putString("ID", id);
		OnNotificationClick screen = Robolectric.buildActivity(OnNotificationClick.class,
				new Intent(app, OnNotificationClick.class).putExtra("bundle", b)).setup().get();
		NewsTestSupport.idle();
		return screen;
	}

	/** The notification's screen downloads the post into settings.mtp, shows it, shares it, goes back. */
	@Test
	public void notificationOpensPost() throws Exception {
		File trn = NewsTestSupport.serverUp();
		OnNotificationClick screen = open(TITLE, "101");
		assertTrue(Files.readString(new File(trn, "settings.mtp").toPath()).contains("\"id\":101,\"title\":\"" + TITLE));
		assertEquals(TITLE, ((TextView) screen.findViewById(R.id.titleOfNews)).getText().toString());
		assertEquals(TITLE + ", officials said on day 1.",
				((TextView) screen.findViewById(R.id.contentOfNews)).getText().toString().trim());
		screen.findViewById(R.id.btnShareArticle).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(TITLE + " : http://news.example/wp/?p=101"));
		screen.findViewById(R.id.btnBack).performClick();
		assertTrue(screen.isFinishing());
	}

	/** When the post can't be downloaded, the post of an earlier notification is not shown. */
	@Test
	public void unreachablePostShowsNoEarlierPost() throws Exception {
		NewsTestSupport.serverUp();
		open(TITLE, "101");
		NewsTestSupport.serverDown();
		OnNotificationClick screen = open("Water cut planned for Tuesday", "102");
		assertEquals("Water cut planned for Tuesday", ((TextView) screen.findViewById(R.id.titleOfNews)).getText().toString());
		assertEquals("", ((TextView) screen.findViewById(R.id.contentOfNews)).getText().toString());
	}
}
