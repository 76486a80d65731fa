/* Stand-in for Google Play services' Plus account API: the signed-in account is the device's,
 * the first account of type "com.google" in Android's AccountManager. */
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.common.api.GoogleApiClient;

public class Account {

    /** The device's account stays the default, so there is nothing to clear. */
    public void clearDefaultAccount(GoogleApiClient client) {
    }

    /** The account's name (its email), or null when the device has no Google account. */
    public String getAccountName(GoogleApiClient client) {
        android.accounts.Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
        return accounts.length == 0 ? null : accounts[0].name;
    }
}
