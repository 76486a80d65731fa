package hk.torratix;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.Parse;

import hk.torratix.api.ApiUrls;

/**
 * The Application: initialises Parse (the food database) and holds what the screens share: the
 * Volley queue and image loader, the analytics tracker, and the day the consult screens show.
 * Times are in epoch seconds.
 */
public class ParseInit extends Application {

    private static ParseInit instance;
    /** Parse is set up once per process; a test run makes a new Application per test in one process. */
    private static boolean parseReady;

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private Tracker tracker;
    private Long timestamp;
    private Long startTime;
    private Long endTime;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (!parseReady) {
            parseReady = true;
            Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("torratix")
                .server(ApiUrls.parseServerUrl)
                .build());
        }
    }

    public static ParseInit getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
        }
        return tracker;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /** Sets the shown day to now and returns it. */
    public Long updateTimestamp() {
        timestamp = System.currentTimeMillis() / 1000;
        return timestamp;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }
}
