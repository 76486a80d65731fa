package hk.torratix.utils.customTab;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Empty bound service; binding to it only returns a plain binder.
 */

public class KeepAliveService extends Service {
    /**
     * A single static binder is returned to every client that binds.
     */
    private static final Binder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
