/*
 * Reports whether the app is starting for the first time, using a "my_first_time" flag in
 * "NewsPrefs" that defaults to true.
 */
package spl.magnumtech.therealnews.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class FirstRunCheck {

	private Context _context;

	public FirstRunCheck(Context context) {
		this._context = context;
	}

	public boolean isFirstRunOfApp() {
		SharedPreferences pref = _context.getSharedPreferences(
			"NewsPrefs", Context.MODE_PRIVATE);
		// True only on the first call, because it is cleared at once; later calls return false.
		boolean my_first_time = pref.getBoolean("my_first_time", true);
		if (my_first_time) {
			Log.d("App Startup", "First time");
			pref.edit().putBoolean("my_first_time", false).commit();
		}
		return my_first_time;
	}

}
