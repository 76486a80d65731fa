/* Stand-in for Google Tag Manager: with no network, the container loaded is the bundled default,
 * read from the raw JSON resource given. */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class TagManager {

    private final Context context;

    private TagManager(Context context) {
        this.context = context;
    }

    public static TagManager getInstance(Context context) {
        return new TagManager(context.getApplicationContext());
    }

    public void setVerboseLoggingEnabled(boolean enable) {
    }

    /** An unreadable container fails with status 13 (ERROR). */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            JSONObject values = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            return new PendingResult<>(new ContainerHolder(new Container(values), new Status(0)));
        } catch (IOException | JSONException | Resources.NotFoundException e) {
            return new PendingResult<>(new ContainerHolder(null, new Status(13)));
        }
    }
}
