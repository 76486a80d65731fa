/*
 * A shared base activity for the tracker screens. It wraps each subclass layout in a drawer,
 * builds a per-instance Google API client for the Fitness and Plus APIs, and handles the common
 * options menu. onCreate builds the client and resets the shared analytics objects. onStart
 * connects the client and onStop disconnects it. A failed connection with a resolution starts a
 * resolution activity under request code 1, guarded by authPending, which survives recreation
 * through the saved instance state and is cleared in onActivityResult. Menu items the switch does
 * not handle fall through to the drawer handler.
 */
package hk.torratix;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import hk.torratix.calorie.CalorieConsumedActivity;
import hk.torratix.heart.HeartRateRetrieval;
import hk.torratix.profile.FeedbackActivity;
import hk.torratix.profile.ProfileActivity;
import hk.torratix.steps.StepCountActivity;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.water.WaterTrackerActivity;
import hk.torratix.water.reminder.NotificationSettingActivity;
import hk.torratix.weight.WeightTrackerActivity;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Common base for screens. Each instance owns its own API client, while analytics and the tracker
 * are shared statically.
 *
 * Puts every tracker screen inside a navigation drawer whose items open the tracker screens.
 */
public class BaseActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /** The screens of R.array.nav_drawer_items, in its order. */
    private static final Class<?>[] DRAWER_SCREENS = {DashboardActivity.class, StepCountActivity.class,
        WaterTrackerActivity.class, WeightTrackerActivity.class, HeartRateRetrieval.class,
        CalorieConsumedActivity.class, NotificationSettingActivity.class, ProfileActivity.class};

    /**
     * Null until setContentView runs, so anything touching the drawer must check it first.
     */
    private DrawerLayout drawerLayout;
    private ListView drawerList;

    /**
     * Inflates the drawer wrapper, attaches the subclass layout inside its content_frame, and only
     * then installs the wrapper. The left_drawer lookup must follow super.setContentView, because
     * findViewById searches the window's installed content.
     */
    @Override
    public void setContentView(int layoutResID) {
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.base_drawer, null);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) drawerLayout.findViewById(R.id.content_frame), true);
        super.setContentView(drawerLayout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
    }

    /**
     * Fills the drawer with the items and their icons. Before the screen has its layout there is
     * no drawer yet, and nothing is done.
     */
    public void setupDrawer(String[] items, final TypedArray icons) {
        if (drawerList == null) {
            return;
        }
        drawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the default simple_list_item_1 row, which is a TextView, and only adds an
                // icon to it.
                TextView row = (TextView) super.getView(position, convertView, parent);
                // The icon is placed on the left. The default 0 means no drawable, so a position
                // past the end of the icons array shows a row without an icon instead of failing.
                row.setCompoundDrawablesWithIntrinsicBounds(icons.getResourceId(position, 0), 0, 0, 0);
                // setCompoundDrawablePadding takes raw pixels, so this gap is 24 pixels whatever
                // the screen density.
                row.setCompoundDrawablePadding(24);
                return row;
            }
        });
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // The clicked position indexes DRAWER_SCREENS directly, so the array must stay the
                // same length and order as the drawer items. A sixth item opens
                // WeightTrackerActivity, and a ninth item would throw
                // ArrayIndexOutOfBoundsException.
                startActivity(new Intent(BaseActivity.this, DRAWER_SCREENS[position]));
            }
        });
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    /** Opens this app's page in the store. */
    public void openPlayStore() {
        try {
            // The market: scheme opens the store app. When no activity handles it,
            // ActivityNotFoundException sends the same package id to the web page instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    private boolean onDrawerOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer only once a layout has created it. Otherwise the item
        // is left to the framework default.
        if (item.getItemId() == android.R.id.home && drawerLayout != null) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        // This calls AppCompatActivity's handler, not the override below, so an unmatched item
        // cannot loop back into the switch.
        return super.onOptionsItemSelected(item);
    }

    public static Tracker tracker;

    public static com.google.android.gms.analytics.GoogleAnalytics analytics;

    private GoogleApiClient apiClient;
    /**
     * True while a resolution activity started by onConnectionFailed has not yet reported back. It
     * stops a second resolution from being launched on top of the first.
     */
    private boolean authPending = false;
    private TypedArray navDrawerIcons;
    private String[] navDrawerItems;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The flag is restored so that a recreated screen, for example after rotation, does
            // not start a second resolution while the first is still showing.
            authPending = savedInstanceState.getBoolean("auth_state_pending");
        }

        // Built in onCreate so the client exists before onStart and onStop use it. This activity
        // is passed as both listener interfaces, so the callback overrides below receive its
        // callbacks.
        apiClient = new GoogleApiClient.Builder(this).addApi(com.google.android.gms.fitness.Fitness.RECORDING_API).addApi(com.google.android.gms.fitness.Fitness.HISTORY_API).addApi(com.google.android.gms.fitness.Fitness.CONFIG_API).addApi(com.google.android.gms.fitness.Fitness.SENSORS_API).addApi(com.google.android.gms.plus.Plus.API).addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write")).addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write")).addScope(new Scope("https://www.googleapis.com/auth/fitness.location.write")).addScope(new Scope("https://www.googleapis.com/auth/fitness.nutrition.read")).addScope(new Scope("https://www.googleapis.com/auth/fitness.nutrition.write"))
            .addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_LOGIN).addScope(com.google.android.gms.plus.Plus.SCOPE_PLUS_PROFILE).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();

        navDrawerItems = getResources().getStringArray(R.array.nav_drawer_items);
        navDrawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        // Runs on every onCreate. It does nothing unless a layout was already set, because
        // setupDrawer returns early while drawerList is null.
        setupDrawer(navDrawerItems, navDrawerIcons);
        // Read by getStoredString and emptied by clearPreferences. Both fail with a null pointer
        // if called before onCreate has run.
        prefs = getSharedPreferences("MyFitBBPrefs", MODE_PRIVATE);

        // Force the overflow menu even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // The static analytics and tracker are replaced on each onCreate, so every screen shares
        // whichever instance the most recently created screen built.
        analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);

        // The period is in seconds, so hits batch for 30 minutes here. trackScreenView later
        // lowers this on the same shared instance.
        analytics.setLocalDispatchPeriod(1800);
        tracker = analytics.newTracker("UA-00000000-0");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);

    }

    /**
     * Returns defValue when the key is absent, including right after clearPreferences has emptied
     * the store.
     */
    public  String getStoredString(String key,String defValue){
        return prefs.getString(key,defValue);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_base, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        // Each handled item returns true so the event is consumed. Any other id reaches the drawer
        // handler through the default branch.
        case R.id.erase_data:
            confirmDeleteData();
            return true;
        case R.id.feedback_menu:
            final Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
            return true;
        case R.id.profile_menu:
            final Intent profileIntent = new Intent(this, ProfileActivity.class);
            startActivity(profileIntent);
            return true;

        case R.id.rating_menu:
            openPlayStore();
            // The screen is finished right after starting the store intent, so returning from the
            // store does not come back to this screen.
            finish();
            return true;

        case R.id.sign_out:
            signOut();
            return true;

        case R.id.share_menu:
            final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            final String shareBody = "https://play.google.com/store/apps/details?id="
                + getPackageName();
            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                "You should checkout Acme's latest app - TorraTix !! "
                + shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
            // Like the rating item, this finishes the screen after launching the chooser.
            finish();
            return true;

        default:
            return onDrawerOptionsItemSelected(item);
        }

    }

    public void signOut() {
        // Sign-out only happens on a connected client. Otherwise nothing is cleared and no screen
        // is started.
        if ((getApiClient().isConnected())) {
            // The default account is cleared before disconnect, because the call needs the client
            // to still be connected.
            com.google.android.gms.plus.Plus.AccountApi.clearDefaultAccount(getApiClient());
            getApiClient().disconnect();
            clearPreferences();
            final Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
        }
    }

    private void clearPreferences() {
        // Removes every key in the preferences store. apply writes in the background, so the call
        // returns before the change reaches disk.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    public void confirmDeleteData() {
        new AlertDialog.Builder(this).setTitle("Delete Confirmation").setMessage("Are you sure you want to delete all data?")
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog,
                                    final int whichButton) {
                    // Only the positive button deletes. The negative button has no listener and
                    // just dismisses the dialog.
                    deleteAllData();
                }
            }).setNegativeButton(android.R.string.no, null).show();
    }

    private void deleteAllData() {
        // Preferences are cleared before the fitness request is even sent, so they are gone
        // whatever the delete result turns out to be.
        clearPreferences();
        final Calendar cal = DateTimeUtils.tomorrowStart();
        final long endTime = cal.getTimeInMillis();
        // The range runs from one calendar month before the returned time up to that time.
        // Calendar.add clamps the day, so a time on day 31 goes back to day 30 of a 30-day month.
        cal.add(Calendar.MONTH, -1);
        final long startTime = cal.getTimeInMillis();

        // deleteAllData() in the builder covers every data type in the range, not a single stream.
        final com.google.android.gms.fitness.request.DataDeleteRequest request = new com.google.android.gms.fitness.request.DataDeleteRequest.Builder()
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .deleteAllData().build();

        // Delete the data of the past month.
        com.google.android.gms.fitness.Fitness.HistoryApi.deleteData(getApiClient(), request).setResultCallback(new ResultCallback<Status>() {

            @Override
            public void onResult(final Status status) {
                // Call was successful if status is success
                if (status.isSuccess()) {
                    Log.i("BaseActivity", "Successfully deleted all data");
                    // Go back to our main screen
                    final Intent intent = new Intent(getApplicationContext(),
                                               DashboardActivity.class);
                    // The dashboard opens only on success. On failure the result is only logged
                    // and the user stays on the current screen.
                    startActivity(intent);

                } else {
                    Log.i("BaseActivity", "Failed to delete data");
                }
            }

        });
    }

    public void trackScreenView(final String screenName) {
        // The dispatch period of the shared instance drops from 1800 to 15 seconds, and this holds
        // for all screens until another onCreate resets it.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).setLocalDispatchPeriod(15);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Sends the queued hits now instead of waiting for the next dispatch period.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(getBaseContext()).dispatchLocalHits();
    }

    public void trackEvent(final String action, final String category, final String label, final Long value) {
        // A null value sends the event without a value field. The tracker must already exist, so
        // some BaseActivity must have run onCreate first.
        if (value == null) {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        } else {
            tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value)
                .build());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The connect result arrives asynchronously through onConnected or onConnectionFailed,
        // both of which are implemented by this activity.
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnect is skipped when the client is not connected, for example while it is still
        // connecting or after signOut has already disconnected it.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    // Connected to Google Play services; nothing to do.
    @Override
    public void onConnected(final Bundle inState) {

    }

    // Connection suspended: log the cause and reconnect.
    @Override
    public void onConnectionSuspended(final int cause) {
        // Only causes 2 and 1 are logged. The reconnect below runs for every cause.
        if (cause == 2) {
            Log.i("BaseActivity", "Connection lost.  Cause: Network Lost.");
        } else if (cause == 1) {
            Log.i("BaseActivity",
                  "Connection lost.  Reason: Service Disconnected");
        }
        apiClient.connect();
    }

    // Connection failed.
    @Override
    public void onConnectionFailed(final com.google.android.gms.common.ConnectionResult result) {
        Log.i("BaseActivity", "Connection failed. Cause: " + result.toString());
        // Without a resolution, the error dialog uses request code 0 and no retry is scheduled, so
        // the client stays disconnected until the next onStart.
        if (!result.hasResolution()) {
            // Show the localized error dialog
            GooglePlayServicesUtil
                .getErrorDialog(result.getErrorCode(), this, 0).show();
            return;
        }
        // The failure has a resolution. Resolve it.
        // Called typically when the app is not yet authorized, and an
        // authorization
        // dialog is displayed to the user.
        if (!authPending) {
            try {
                Log.i("BaseActivity", "Attempting to resolve failed connection");
                // The flag is set before starting the resolution, so further failure callbacks are
                // ignored until onActivityResult sees request code 1 and clears it, or starting the
                // resolution fails and the catch below clears it.
                authPending = true;
                // Request code 1 is the code onActivityResult checks to clear authPending and
                // reconnect.
                result.startResolutionForResult(this, 1);
            } catch (final IntentSender.SendIntentException e) {
                Log.e("BaseActivity",
                      "Exception while starting resolution activity", e);
                authPending = false;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back.
        outState.putBoolean("auth_state_pending", authPending);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // Any other request code leaves authPending untouched.
        if (requestCode == 1) {
            authPending = false;
            if (resultCode == RESULT_OK) {

                // Make sure the app is not already connected or attempting to
                // connect
                if (!apiClient.isConnecting()
                    && !apiClient.isConnected()) {
                    // connect is skipped while a connection is already in progress or established,
                    // so only one attempt runs at a time.
                    apiClient.connect();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.i("BaseActivity", "account pick cancelled");
            }
        }
    }

    /**
     * Returns the client built in onCreate. It is null if called before onCreate, and the client
     * may be disconnected after onStop or signOut.
     */
    public GoogleApiClient getApiClient() {
        return apiClient;
    }

}
