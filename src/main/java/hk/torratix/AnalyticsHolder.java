package hk.torratix;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the loaded Tag Manager container for the whole app.
 */
public class AnalyticsHolder {

    private static ContainerHolder containerHolder;

    public static void setLogger(ContainerHolder holder) {
        containerHolder = holder;
    }
}
