/* Stand-in for the Facebook SDK's GraphRequest, for /me only: answers from the device's account,
 * the first account of type "com.facebook.auth.login" in Android's AccountManager. "id" is the
 * token's user id, "email" the account name; "name", "gender" and "birthday" are the account's
 * user data under those keys, the name defaulting to the account name's part before the '@'.
 * Only the requested fields are answered (default "id,name"); with no account the object is null.
 * The callback runs on the main looper. */
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(me(), new GraphResponse());
            }
        });
    }

    private JSONObject me() {
        AccountManager accountManager = AccountManager.get(FacebookSdk.getApplicationContext());
        Account[] accounts = accountManager.getAccountsByType("com.facebook.auth.login");
        if (accounts.length == 0) {
            return null;
        }
        Account account = accounts[0];
        Map<String, String> me = new HashMap<>();
        for (String field : parameters.getString("fields", "id,name").split(",")) {
            field = field.trim();
            String value = accountManager.getUserData(account, field);
            if (field.equals("id")) {
                value = accessToken.getUserId();
            } else if (field.equals("email")) {
                value = account.name;
            } else if (field.equals("name") && value == null) {
                value = account.name.split("@")[0];
            }
            if (value != null) {
                me.put(field, value);
            }
        }
        return new JSONObject(me);
    }
}
