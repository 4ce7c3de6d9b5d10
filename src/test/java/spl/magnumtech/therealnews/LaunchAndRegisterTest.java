/*
 * Follows the first run from the launcher splash to RegionSelector, the push prompt, GCM
 * registration with its POST recorded by NewsServer, and the thank-you dialog that leads to
 * NewsSelector. splash drives the launcher with simulated looper time. The other cases click a
 * region radio and the register button, answer the latest dialog and idle before checking prefs,
 * registrations, toasts and started activities.
 */
package spl.magnumtech.therealnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import newsserver.NewsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import spl.infojunction.therealnews.R;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndRegisterTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("NewsPrefs", 0);

	/**
	 * After one second no activity has started; after two the splash is finishing and has started
	 * the screen it returns.
	 */
	private Intent splash() throws Exception {
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	private void click(RegionSelector screen, int radio) {
		((RadioButton) screen.findViewById(radio)).performClick();
		screen.findViewById(R.id.btnRegister).performClick();
	}

	/**
	 * Presses a button on the last dialog shown, then idles so the work the button started ends
	 * before the next assert.
	 */
	private static void ok(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		NewsTestSupport.idle();
	}

	/** The manifest's launcher reaches RegionSelector, then NewsSelector once registered. */
	@Test
	public void launch() throws Exception {
		assertEquals(RegionSelector.class.getName(), splash().getComponent().getClassName());
		// A first launch stores rateusCount 0 and updateVal yes and creates the hidden .trn
		// folder. With a key stored, the next launch goes home and raises the count from 3 to 4.
		assertEquals(0, prefs.getInt("rateusCount", -1));
		assertEquals("yes", prefs.getString("updateVal", ""));
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".trn").isDirectory());

		prefs.edit().putString("newsregKey", "APA91x").putInt("rateusCount", 3).commit();
		assertEquals(NewsSelector.class.getName(), splash().getComponent().getClassName());
		assertEquals(4, prefs.getInt("rateusCount", -1));
	}

	/** Region, push prompt, GCM id, POST to the server, thank-you dialog, NewsSelector. */
	@Test
	public void register() throws Exception {
		NewsTestSupport.serverUp();
		// Registrations are counted first because the server keeps them between cases, so only the
		// entry at index before belongs to this run.
		shadowOf(AccountManager.get(app)).addAccount(new Account("reader@mail.example", "com.google"));
		int before = NewsServer.registrations().size();
		RegionSelector screen = Robolectric.buildActivity(RegionSelector.class).setup().get();
		click(screen, R.id.rbMH14);
		assertEquals("mh14", prefs.getString("newsRegVal", ""));
		// Answering the prompt registers with GCM and posts. The entry must carry an APA91 id that
		// is also stored as newsregKey, plus the account email and mh14.
		ok(DialogInterface.BUTTON_POSITIVE);

		List<Map<String, String>> regs = NewsServer.registrations();
		assertEquals(before + 1, regs.size());
		Map<String, String> reg = regs.get(before);
		assertTrue(reg.get("regId").startsWith("APA91"));
		assertEquals(reg.get("regId"), prefs.getString("newsregKey", ""));
		assertEquals("reader@mail.example", reg.get("email"));
		assertEquals("mh14", reg.get("regionkey"));

		// updateVal is reset to no so the asserts below show the thank-you button setting it to
		// yes before NewsSelector starts.
		prefs.edit().putString("updateVal", "no").commit();
		ok(DialogInterface.BUTTON_POSITIVE);
		assertEquals(NewsSelector.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("yes", prefs.getString("updateVal", ""));
		assertTrue(screen.isFinishing());
	}

	/** Each of the eleven labels stores its code; a label matching none stores nothing and prompts nothing. */
	@Test
	public void regionLabels() throws Exception {
		RegionSelector screen = Robolectric.buildActivity(RegionSelector.class).setup().get();
		RadioGroup group = screen.findViewById(R.id.grup1);
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton radio = (RadioButton) group.getChildAt(i);
			click(screen, radio.getId());
			// The label text after its first three characters gives the code, so MH 14 stores
			// mh14.
			assertEquals("mh" + radio.getText().toString().substring(3), prefs.getString("newsRegVal", ""));
		}
		assertEquals(11, group.getChildCount());
		// Relabelled MH 99, rbMH04 matches no code, so newsRegVal keeps mh48 from the loop's last
		// click, and the latest dialog is the same object, meaning no new prompt.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		RadioButton radio = screen.findViewById(R.id.rbMH04);
		radio.setText("MH 99");
		click(screen, R.id.rbMH04);
		assertEquals("mh48", prefs.getString("newsRegVal", ""));
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** With no connection GCM fails; no POST, no stored id, no thanks: the error shows and the screen stays. */
	@Test
	public void registerOffline() throws Exception {
		NewsTestSupport.serverUp();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The count is read before the attempt, so an unchanged count after it proves that no POST
		// reached the server.
		int before = NewsServer.registrations().size();
		RegionSelector screen = Robolectric.buildActivity(RegionSelector.class).setup().get();
		click(screen, R.id.rbMH05);
		ok(DialogInterface.BUTTON_POSITIVE);
		assertEquals(before, NewsServer.registrations().size());
		assertFalse(prefs.contains("newsregKey"));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("Error :SERVICE_NOT_AVAILABLE", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}
}
