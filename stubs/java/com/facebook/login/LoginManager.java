/* Stand-in for the Facebook SDK's LoginManager: a login signs in the device's account, the first
 * account of type "com.facebook.auth.login" in Android's AccountManager. The login screen is
 * started for result with request code 64206 and shows nothing; its result, passed on to
 * CallbackManager.onActivityResult, succeeds when it is RESULT_OK and such an account exists, with
 * a new token for the account's user data "id" (else an id made from the account name), and is a
 * cancel otherwise. */
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

public class LoginManager {

    private static final int REQUEST_CODE = 64206;
    private static final long TOKEN_LIFETIME = 60L * 24 * 60 * 60 * 1000;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent("com.facebook.login.LOGIN"), REQUEST_CODE);
    }

    /** The device's account stays on the device; the next login picks it again. */
    public void logOut() {
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                AccountManager accountManager = AccountManager.get(FacebookSdk.getApplicationContext());
                Account[] accounts = accountManager.getAccountsByType("com.facebook.auth.login");
                if (resultCode != Activity.RESULT_OK || accounts.length == 0) {
                    callback.onCancel();
                    return true;
                }
                String id = accountManager.getUserData(accounts[0], "id");
                if (id == null) {
                    id = String.valueOf(accounts[0].name.hashCode() & 0x7fffffff);
                }
                callback.onSuccess(new LoginResult(new AccessToken(UUID.randomUUID().toString(), id,
                    new Date(System.currentTimeMillis() + TOKEN_LIFETIME))));
                return true;
            }
        });
    }
}
