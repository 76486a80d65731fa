/*
 * Keeps one connection to a browser's Custom Tabs service and opens links through it.
 * bindCustomTabsService finds a browser package and binds to it; when the service connects, the
 * callback stores the client, warms it up, notifies the optional listener and creates a session.
 * getSession and mayLaunchUrl return a session or a prefetch result only while a client is stored.
 * unbindCustomTabsService clears the connection, client and session so a later bind can start
 * over. The static openCustomTab needs no binding: it either pins the intent to the found package
 * or hands the link to a fallback.
 */
package hk.torratix.utils.customTab;

import android.app.Activity;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import java.util.List;

/**
 * Provides a generic interface to launch custom Chrome tabs
 *
 */
public class CustomTabsManager {
    /**
     * Set only by the connection callback and cleared on disconnect or unbind; a non-null value
     * means a session can be created.
     */
    private CustomTabsClient client;
    private CustomTabsServiceConnection connection;
    private CustomTabsSession session;
    private CustomTabConnectionListener listener;

    /**
     * When no browser package is found and fallback is null, the call does nothing and the link is
     * not opened.
     */
    public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent,
                                     Uri uri, CustomTabFallback fallback) {
        String packageName = CustomTabIntents.findPackageName(activity);
        if (packageName == null) {
            if (fallback != null) {
                fallback.openFallback(activity, uri);
            }
        } else {
            // Pinning the package makes the tab open in the same browser that the bind step would
            // connect to.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.launchUrl(activity, uri);
        }
    }

    public void unbindCustomTabsService(Activity activity) {
        // Returns early when no bind has been made or unbind already ran, so a second unbind is
        // harmless.
        if (connection == null)  return;

        activity.unbindService(connection);
        connection = null;
        client = null;
        session = null;
    }

    public CustomTabsSession getSession() {
        // A missing client also drops any old session, so a session is never handed out after a
        // disconnect; otherwise one session is created per client and reused.
        if (client == null) {
            session = null;
        } else if (session == null) {
            session = client.newSession(null);
        }

        return session;
    }

    /**
     * Binds the Activity to the Custom Tabs Service
     * unless a client is already connected.
     *
     */
    public void bindCustomTabsService(Activity activity) {
        // An existing client means the bind already completed, so the call returns without binding
        // again.
        if (client != null) return;

        String packageName = CustomTabIntents.findPackageName(activity);

        if (packageName == null) return;

        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName componentName, CustomTabsClient customTabsClient) {
                client = customTabsClient;
                client.warmup(0L);

                if (listener != null) {
                    listener.onConnected();
                }

                // Initialize a session as soon as possible.
                getSession();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the client is cleared here; the next getSession call sees the null client
                // and discards the stale session.
                client = null;
                if (listener != null) {
                    listener.onDisconnected();
                }
            }
        };
        CustomTabsClient.bindCustomTabsService(activity, packageName, connection);
    }

    /**
     * Hint to the browser that it may launch a given URL soon.
     *
     */
    public boolean mayLaunchUrl(Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {
        // Returns false without hinting when the service is not connected or newSession gave no
        // session.
        if (client == null) return false;

        CustomTabsSession session = getSession();
        if (session == null) return false;

        return session.mayLaunchUrl(uri, extras, otherLikelyBundles);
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
