package hk.torratix.utils.customTab;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

/**
 * Finds the browser that serves Custom Tabs and prepares the intents sent to it.
 */
public class CustomTabIntents {

    private static final String EXTRA_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

    /**
     * The first browser on the device that also offers the Custom Tabs service, or null if none
     * does.
     */
    public static String findPackageName(Activity activity) {
        PackageManager pm = activity.getPackageManager();
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        for (ResolveInfo info : pm.queryIntentActivities(browse, 0)) {
            String packageName = info.activityInfo.packageName;
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
            if (!pm.queryIntentServices(service, 0).isEmpty()) {
                return packageName;
            }
        }
        return null;
    }

    /** Asks the browser to keep this app alive, through KeepAliveService, while the tab is open. */
    public static void prepareIntent(Activity activity, Intent intent) {
        intent.putExtra(EXTRA_KEEP_ALIVE, new Intent().setClassName(activity.getPackageName(),
            KeepAliveService.class.getCanonicalName()));
    }
}
