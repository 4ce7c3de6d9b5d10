/*
 * Returns the name of the first account of type com.google, or an empty string when the device has
 * no such account.
 */
package spl.magnumtech.therealnews.support;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Reads the email address of the device's Google account.
 */
public class UserEmailFetcher {

	public String getEmail(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		if (accounts.length > 0) {
			return accounts[0].name;
		}
		return "";
	}
}
