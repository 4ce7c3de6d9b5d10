/*
 * Shows the splash layout, then after a two-second delay sends the user on: a RegistrationDetector
 * check picks NewsSelector for registered users and RegionSelector otherwise. Before that,
 * createIfNotExists makes the hidden .trn directory on external storage, where category screens
 * keep their cached feed files. Both routes first write to the NewsPrefs preferences, then finish
 * this activity so Back does not return to the splash.
 */
package spl.magnumtech.therealnews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import spl.infojunction.therealnews.R;
import spl.magnumtech.therealnews.support.RegistrationDetector;

public class SplashScreen extends Activity {

	/**
	 * Preferences file name, with the same value as the one BusinessNews declares.
	 */
	public static final String MyPREFERENCES = "NewsPrefs";
	/**
	 * Launch counter key: the count goes up on each registered launch and is reset to 0 on an
	 * unregistered one.
	 */
	public static final String NewsAppRateKey = "rateusCount";
	public static final String NewsUpdateKey = "updateVal";
	SharedPreferences settings;

	ConnectionDetector cd;
	File myFile;
	File appDir;
	RegistrationDetector rd;
	Boolean isInternetPresent = false;
	Boolean isRegistered = false;
	Boolean isFirstRunOfApp = false;

	/**
	 * Delay in milliseconds before the Runnable below sends the user on.
	 */
	private final int SPLASH_DISPLAY_LENGTH = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		if (isFirstRunOfApp) {
			Log.i("First Run Status", "True");
			isInternetPresent = cd.isConnectingToInternet();
			if (isInternetPresent) {
				Log.i("Internet Status after first Run Status", "True");
				createIfNotExists();
			} else {
				settings.edit().putBoolean("my_first_time", true).commit();
				Log.i("Afer No Internet Status after first Run Status", "Again");
				showAlertForNoInternet();
			}

		} else {
			/*
			 * New Handler to start the next activity and close this
			 * SplashScreen-Activity after some seconds.
			 */

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// The Handler was created on the main thread, so this runs there after the
					// delay, with the activity's context available.
					rd = new RegistrationDetector(getApplicationContext());
					isRegistered = rd.isRegisteredAlready();
					createIfNotExists();

					if (isRegistered) {
						Log.d("STATUS", "Registered!");
						settings = getSharedPreferences(MyPREFERENCES,
								Context.MODE_PRIVATE);

						// Defaults to 0 when absent; a stored 4, for example, becomes 5 and is
						// committed before NewsSelector starts.
						int rateUSCount = settings.getInt(NewsAppRateKey, 0);
						rateUSCount++;

						settings.edit().putInt(NewsAppRateKey, rateUSCount).commit();
						Log.i("xCount", "" + rateUSCount);
						try {
							/*
							 * Create an Intent that will start the
							 * NewsSelector-Activity.
							 */
							Intent mainIntent = new Intent(SplashScreen.this,
									NewsSelector.class);
							SplashScreen.this.startActivity(mainIntent);
							// finish takes the splash off the back stack. If starting the activity
							// throws, the exception is only logged and the splash stays on screen.
							SplashScreen.this.finish();

						} catch (Exception e) {
							Log.v("Exce", "" + e);
						}
					} else {
						Log.d("STATUS", "Not Registered!");
						settings = getSharedPreferences(MyPREFERENCES,
								Context.MODE_PRIVATE);

						// An unregistered launch restarts the count at 0 and sets updateVal to yes
						// before region selection.
						settings.edit().putInt(NewsAppRateKey, 0).commit();
						settings.edit().putString(NewsUpdateKey, "yes").commit();
						/*
						 * Create an Intent that will start the
						 * RegionSelector-Activity.
						 */
						Intent mainIntent = new Intent(SplashScreen.this,
								RegionSelector.class);
						SplashScreen.this.startActivity(mainIntent);
						SplashScreen.this.finish();
					}
				}
			}, SPLASH_DISPLAY_LENGTH);
		}
	}

	/**
	 * Makes .trn under the external storage root. If anything already exists at that path, it only
	 * logs. A failed mkdirs is logged as a warning and not retried.
	 */
	public void createIfNotExists() {

		appDir = new File(Environment.getExternalStorageDirectory()
				+ File.separator + ".trn");
		if (!appDir.exists() && !appDir.isDirectory()) {
			// create empty directory
			if (appDir.mkdirs()) {
				Log.i("Dir Status", "App dir created");
			} else {
				Log.w("Dir Status", "Unable to create app dir!");
			}
		} else {
			Log.i("Dir Status", "App dir already exists");
		}
	}

	/**
	 * Builds and shows a dialog whose only button closes this activity without starting another
	 * screen.
	 */
	private void showAlertForNoInternet() {
		// Create object of AlertDialog Builder class
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// Set the Alert Dialog title, icon and message
		alertDialogBuilder.setTitle("No Internet Connectivity");
		alertDialogBuilder.setIcon(R.drawable.ic_launcher);
		alertDialogBuilder
				.setMessage("Currently you dont have active internet connection. \nFor first run active internet connection is required! \nPlease enable internet data and restart apllication");

		alertDialogBuilder.setPositiveButton("Okay",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finishThisActivity();
					}
				});

		// Create Alert Dialog using Builder class
		AlertDialog alertDialog = alertDialogBuilder.create();

		// Showing the alert dialog
		alertDialog.show();
	}

	protected void finishThisActivity() {
		finish();
	}
}
