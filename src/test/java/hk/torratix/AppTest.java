package hk.torratix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.gson.JsonObject;

import hk.torratix.api.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import stubserver.StubServer;

/**
 * Base of the app's tests: starts the server stand-in on a free port, points the app at it, and
 * runs the main looper until what a test waits for has arrived there.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;
    protected ParseInit app;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0).start();
        ApiUrls.setBaseUrl(server.baseUrl());
        app = (ParseInit) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        app.getRequestQueue().stop();
        server.stop();
    }

    /**
     * A consult account with a password on the server, signed in on this device as a login leaves
     * it: the session in MyConsultPrefs. The account has no service yet.
     */
    protected JsonObject signInConsultUser(String email) {
        JsonObject user = server.newUser(email);
        user.addProperty("password", "secret1");
        app.getSharedPreferences("MyConsultPrefs", 0).edit()
            .putLong("uid", user.get("user_id").getAsLong())
            .putString("token", user.get("token").getAsString())
            .putString("sessId", user.get("session_id").getAsString())
            .putString("sessNm", user.get("session_name").getAsString())
            .putString("uMail", email).apply();
        return user;
    }

    /** Volley, Parse, Google Fit and AsyncTask results are delivered on the main looper. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }

    /** The next screen the app starts, once it has started one. */
    protected Intent nextStarted() throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The class of the next screen the activity started, or null. */
    protected static String startedScreen(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected SharedPreferences consultPrefs() {
        return app.getSharedPreferences("MyConsultPrefs", 0);
    }

    protected SharedPreferences fitPrefs() {
        return app.getSharedPreferences("MyFitBBPrefs", 0);
    }

    private GoogleApiClient fitClient() {
        return new GoogleApiClient.Builder(app).addApi(Fitness.HISTORY_API).build();
    }

    /** Puts one point of the type, with the values fill sets, into the device's Google Fit history. */
    protected void insert(DataType type, long time, Consumer<DataPoint> fill) {
        DataSet set = DataSet.create(new DataSource.Builder().setAppPackageName(app).setDataType(type).setType(0).build());
        DataPoint point = set.createDataPoint().setTimestamp(time, TimeUnit.MILLISECONDS);
        fill.accept(point);
        set.add(point);
        Fitness.HistoryApi.insertData(fitClient(), set).await();
    }

    /** Every point of the type in the device's Google Fit history. */
    protected List<DataPoint> history(DataType type) {
        DataReadRequest request = new DataReadRequest.Builder().read(type)
            .setTimeRange(1, System.currentTimeMillis() + 86400000L, TimeUnit.MILLISECONDS).build();
        List<DataPoint> points = new ArrayList<>();
        for (DataSet set : Fitness.HistoryApi.readData(fitClient(), request).await().getDataSets()) {
            points.addAll(set.getDataPoints());
        }
        return points;
    }
}
