/* Stand-in for Google Play services' GoogleAuthUtil: a token for an account on the device, made
 * from the account's name ("google:" + name), with no network. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return "google:" + accountName;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
