/* Stand-in for Google Play services' GoogleSignInApi: signing in picks the device's account, the
 * first account of type "com.google" in Android's AccountManager of the app that asked for the
 * sign-in intent. With none, or when the sign-in screen returned no data, the result fails with
 * status 12501 (SIGN_IN_CANCELLED). */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    private Context context;

    public Intent getSignInIntent(GoogleApiClient client) {
        context = client.getContext();
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        Account[] accounts = data == null || context == null ? new Account[0]
            : AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length == 0 ? new GoogleSignInResult(new Status(12501), null)
            : new GoogleSignInResult(new Status(0), new GoogleSignInAccount(accounts[0].name));
    }

    /** The device's account stays on the device; the next sign-in picks it again. */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0));
    }
}
