package hk.torratix.utils.customTab;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.support.c.b_2;
import android.support.c.c_2;
import android.support.c.d;
import android.support.c.e;

import java.util.List;

/**
 * Provides a generic interface to launch custom Chrome tabs
 *
 */
public class CustomTabsManager {
    private b_2 client;
    private d connection;
    private e session;
    private CustomTabConnectionListener listener;

    /**
     * Sets the package on the intent only when one was found; with no package the fallback gets
     * the uri instead, and with a null fallback nothing opens.
     */
    public static void openCustomTab(Activity activity, c_2 customTabsIntent,
                                     Uri uri, CustomTabFallback fallback) {
        String packageName = CustomTabIntents.findPackageName(activity);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openFallback(activity, uri);
            }
        } else {
            customTabsIntent.a.setPackage(packageName);
            customTabsIntent.a(activity, uri);
        }
    }

    public void unbindCustomTabsService(Activity activity) {
        // Nothing was bound, so there is nothing to unbind.
        if (connection == null)  return;

        activity.unbindService(connection);
        client = null;
        session = null;
    }

    /**
     * Returns null while no client is connected; otherwise the session is created once and reused
     * on later calls.
     */
    public e getSession() {
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.a(null);
        }

        return session;
    }

    /**
     * Binds the Activity to the Custom Tabs Service
     * unless a client is already connected.
     *
     */
    public void bindCustomTabsService(Activity activity) {
        // A non-null client means an earlier bind already connected, so binding again is skipped.
        if (client != null) return;

        String packageName = CustomTabIntents.findPackageName(activity);

        // No package on the device can serve custom tabs, so no bind is made and the listener
        // never fires.
        if (packageName == null) return;

        connection = new d() {
            @Override
            public void a(ComponentName componentName, b_2 customTabsClient) {
                client = customTabsClient;
                client.a(0L);

                if (listener != null) {
                    listener.onConnected();
                }

                // Initialize a session as soon as possible.
                getSession();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // With the client cleared, getSession returns null and mayLaunchUrl returns false
                // until the next connection.
                client = null;
                if (listener != null) {
                    listener.onDisconnected();
                }
            }
        };
        b_2.a(activity, packageName, connection);
    }

    /**
     * Hint to the browser that it may launch a given URL soon.
     *
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        // Returns false when no client is connected or no session could be obtained.
        if (client == null) return false;

        e session = getSession();
        if (session == null) return false;

        return session.a(uri, extras, otherLikelyBundles);
    }

    public interface CustomTabFallback {
        /**
         * This will be called if Custom Tabs is not available on device.
         *
         */
        void openFallback(Activity activity, Uri uri);
    }

    public interface CustomTabConnectionListener {
        void onConnected();

        void onDisconnected();
    }
}
