package spl.magnumtech.therealnews;

import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import newsserver.NewsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests that download share: the stub news server and the app's cache folder. */
public final class NewsTestSupport {

	private static HttpServer server;

	private NewsTestSupport() {
	}

	/**
	 * Starts the stub news server once, on port 80, where stubs/hosts points the app's hosts; runs
	 * each AsyncTask on the calling thread so that a test sees its result after idling the main
	 * looper; and makes the .trn cache folder, as SplashScreen does.
	 */
	public static File serverUp() throws IOException {
		synchronized (NewsTestSupport.class) {
			if (server == null) {
				server = NewsServer.start(80);
			}
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File trn = new File(Environment.getExternalStorageDirectory(), ".trn");
		trn.mkdirs();
		return trn;
	}

	/** Stops the stub news server, as when it can't be reached; the next serverUp starts it again. */
	public static void serverDown() {
		synchronized (NewsTestSupport.class) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Holds each AsyncTask started from now on until the test runs it: running one does its
	 * background work, and its result waits on the main thread for idle().
	 */
	public static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Runs what is queued on the main thread, as the device would between two frames. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pulls the list down by touch, as far as a release refreshes it, lets go, and runs what the
	 * refresh queued.
	 */
	public static void pull(PullToRefreshListView list) {
		long t = SystemClock.uptimeMillis();
		list.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 100, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 12, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 1000, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
		idle();
	}

	/** Taps the row at position as a reader would and returns the screen it started. */
	public static Intent tapRow(ListActivity screen, int position) {
		ListView lv = screen.getListView();
		View row = lv.getAdapter().getView(position, null, lv);
		lv.performItemClick(row, position, lv.getAdapter().getItemId(position));
		return shadowOf(screen).getNextStartedActivity();
	}

	/** The post titles in a feed cache file. */
	public static List<String> titles(File cache) throws Exception {
		JSONArray posts = new JSONObject(new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8))
				.getJSONArray("posts");
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < posts.length(); i++) {
			t.add(posts.getJSONObject(i).getString("title"));
		}
		return t;
	}

	/** The titles of the rows the screen lists. */
	public static List<String> shown(ListActivity screen) {
		ListAdapter adapter = screen.getListAdapter();
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			t.add((String) ((Map<?, ?>) adapter.getItem(i)).get("title"));
		}
		return t;
	}
}
