/*
 * Runs the app's start as the device would: it asks the package manager for the launcher intent
 * and builds that activity with it. It then advances the main looper past the splash delay and
 * checks that the next activity started is RegionSelector, printing both screen names.
 */
package spl.magnumtech.therealnews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start: the manifest's launcher, run as the device would, and the screen it reaches
 * after the splash delay. `mvn -q test -Dtest=AppStart` prints that screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent launch = pm.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcher, launch);
		splash.setup();
		// Two seconds of simulated looper time lets the splash's delayed start fire; with less,
		// getNextStartedActivity returns null and next.getComponent() throws.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		System.out.println("Started " + launch.getComponent().getShortClassName()
				+ ", reached " + next.getComponent().getShortClassName());
		assertEquals(RegionSelector.class.getName(), next.getComponent().getClassName());
	}
}
