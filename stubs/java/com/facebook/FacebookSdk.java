/* Stand-in for the Facebook SDK's FacebookSdk: keeps the application context the login and Graph
 * stand-ins read the device's accounts through. */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
