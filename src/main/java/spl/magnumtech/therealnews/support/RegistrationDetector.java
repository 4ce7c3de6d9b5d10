/*
 * Tells whether a registration is stored by checking for the "newsregKey" entry in the same
 * "NewsPrefs" file that the other classes use.
 */
package spl.magnumtech.therealnews.support;

import android.content.Context;
import android.content.SharedPreferences;

public class RegistrationDetector {
	public static final String MyPREFERENCES = "NewsPrefs";
	public static final String NEWSREGID = "newsregKey";

	SharedPreferences sharedpreferences;
	private Context _context;

	public RegistrationDetector(Context context) {
		this._context = context;
	}

	public boolean isRegisteredAlready() {

		sharedpreferences = _context.getSharedPreferences(MyPREFERENCES,
				Context.MODE_PRIVATE);
		// Only the presence of the key counts, so any stored value, even "", gives true.
		return sharedpreferences.contains(NEWSREGID);

	}

}
