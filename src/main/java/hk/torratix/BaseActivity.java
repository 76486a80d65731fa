package hk.torratix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.k;

import hk.torratix.profile.FeedbackActivity;
import hk.torratix.profile.ProfileActivity;
import hk.torratix.utils.DateTimeUtils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Common base for screens. Each instance owns its own API client, while analytics and the tracker
 * are shared statically.
 */
public class BaseActivity extends BaseActivity2 implements f.b_2, f.c_2 {

    /**
     * Static, so every onCreate in any subclass replaces the tracker shared by all screens.
     */
    public static g tracker;

    public static com.google.android.gms.analytics.c_2 analytics;

    private f apiClient;
    private boolean authPending = false;
    private TypedArray navDrawerIcons;
    private String[] navDrawerItems;
    private SharedPreferences prefs21;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Restore the pending flag so an activity recreated while a resolution screen is still
            // open does not launch a second one.
            authPending = savedInstanceState.getBoolean("auth_state_pending");
        }

        // Built in onCreate so the client exists before onStart and onStop use it. This activity
        // is passed as both listener interfaces, so the a(...) overloads below receive its
        // callbacks.
        apiClient = new f.a_2(this).a(com.google.android.gms.fitness.c_2.d).a(com.google.android.gms.fitness.c_2.h).a(com.google.android.gms.fitness.c_2.l_2).a(com.google.android.gms.fitness.c_2.b).a(com.google.android.gms.plus.c_2.b).a(new Scope("https://www.googleapis.com/auth/fitness.body.write")).a(new Scope("https://www.googleapis.com/auth/fitness.activity.write")).a(new Scope("https://www.googleapis.com/auth/fitness.location.write")).a(new Scope("https://www.googleapis.com/auth/fitness.nutrition.read")).a(new Scope("https://www.googleapis.com/auth/fitness.nutrition.write"))
            .a(com.google.android.gms.plus.c_2.c).a(com.google.android.gms.plus.c_2.d).a(((f.b_2) this)).a(((f.c_2) this)).b();

        navDrawerItems = getResources().getStringArray(R.array.nav_drawer_items);
        navDrawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        setupDrawer(navDrawerItems, navDrawerIcons);
        prefs21 = getSharedPreferences("MyFitBBPrefs", 0);

        // Force the overflow menu even on devices with a hardware menu key
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // If this private field is absent on a platform version, getDeclaredField throws, the
            // catch logs it, and the menu key behaviour is left unchanged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        analytics = com.google.android.gms.analytics.c_2.a(this);

        analytics.b(1800);
        tracker = analytics.a("UA-00000000-0");
        tracker.a(true);
        tracker.c(true);
        tracker.b(true);

    }

    public  String getStoredString(String key,String defValue){
        return prefs21.getString(key,null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_base, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case R.id.erase_data:
            confirmDeleteData();
            return true;
        case R.id.feedback_menu:
            final Intent intent = new Intent(this, FeedbackActivity.class);
            startActivity(intent);
            return true;
        case R.id.profile_menu:
            final Intent intent1 = new Intent(this, ProfileActivity.class);
            startActivity(intent1);
            return true;

        case R.id.rating_menu:
            openPlayStore();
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
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                "You should checkout Acme's latest app - TorraTix !! "
                + shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
            finish();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }

    }

    public void signOut() {
        if ((getApiClient().j())) {
            com.google.android.gms.plus.c_2.f.a(getApiClient());
            getApiClient().g();
            // Stored preferences are wiped on sign-out so the next account starts empty.
            getFeetOptions();
            final Intent intent = new Intent(this, SignInActivity.class);
            startActivity(intent);
        }
    }

    private void getFeetOptions() {
        SharedPreferences.Editor editor = prefs21.edit();
        // Removes every key in MyFitBBPrefs, not just sign-in data. apply() writes asynchronously.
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
                    getInchOptions();
                }
            }).setNegativeButton(android.R.string.no, null).show();
    }

    private void getInchOptions() {
        // Local preferences are cleared before the request is sent, so they stay cleared even if
        // the remote delete fails.
        getFeetOptions();
        // The window is one calendar month ending at the calendar returned by tomorrowStart(). For
        // example, an end of Mar 15 00:00 gives a start of Feb 15 00:00. Calendar clamps short
        // months, so an end of Mar 31 gives a start of Feb 28 or 29.
        final Calendar cal = DateTimeUtils.tomorrowStart();
        final long endTime = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, -1);
        final long startTime = cal.getTimeInMillis();

        final com.google.android.gms.fitness.a.a_2 request = new com.google.android.gms.fitness.a.a_2.a_3()
            .a(startTime, endTime, TimeUnit.MILLISECONDS)
            .a().b();

        // Delete the data of the past month.
        com.google.android.gms.fitness.c_2.i.a(getApiClient(), request).a(new k<Status>() {

            @Override
            public void a(final Status status) {
                // Call was successful if status is success
                if (status.c()) {
                    Log.i("BaseActivity", "Successfully deleted all data");
                    // Go back to our main screen
                    final Intent intent = new Intent(getApplicationContext(),
                                               DashboardActivity.class);
                    startActivity(intent);

                } else {
                    // On failure nothing is retried and the user stays on the current screen.
                    Log.i("BaseActivity", "Failed to delete data");
                }
            }

        });
    }

    public void trackScreenView(final String screenName) {
        com.google.android.gms.analytics.c_2.a(this).b(15);
        tracker.a(screenName);
        tracker.a(new d.a_2().a());
        com.google.android.gms.analytics.c_2.a(getBaseContext()).f();
    }

    public void trackEvent(final String category, final String action, final String label, final Long value) {
        // A null value builds the event with no value at all, rather than a value of zero.
        if (value == null) {
            tracker.a(new d.b_2().a(action).b(category).c(label).a());
        } else {
            tracker.a(new d.b_2().a(action).b(category).c(label).a(value)
                .a());
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.e();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (apiClient.j()) {
            apiClient.g();
        }
    }

    // Connected to Google Play services; nothing to do.
    @Override
    public void a(final Bundle inState) {

    }

    // Connection suspended: log the cause and reconnect.
    @Override
    public void a(final int cause) {
        // Any other cause is not logged, but the call below still runs.
        if (cause == 2) {
            Log.i("BaseActivity", "Connection lost.  Cause: Network Lost.");
        } else if (cause == 1) {
            Log.i("BaseActivity",
                  "Connection lost.  Reason: Service Disconnected");
        }
        apiClient.e();
    }

    // Connection failed.
    @Override
    public void a(final com.google.android.gms.common.b_2 result) {
        Log.i("BaseActivity", "Connection failed. Cause: " + result.toString());
        // Without a resolution, only the error dialog is shown and the pending flag is left as it
        // is.
        if (!result.a()) {
            // Show the localized error dialog
            GooglePlayServicesUtil
                .getErrorDialog(result.c(), this, 0).show();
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
                // ignored until onActivityResult sees request code 1 and clears it.
                authPending = true;
                // Request code 1 here must match the check in onActivityResult, or the flag would
                // never be cleared.
                result.a(this, 1);
            } catch (final IntentSender.SendIntentException e) {
                Log.e("BaseActivity",
                      "Exception while starting resolution activity", e);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back.
        outState.putBoolean("auth_state_pending", authPending);
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {
        // Only request code 1 clears the flag. The error dialog above uses request code 0, so it
        // never reaches this branch.
        if (requestCode == 1) {
            authPending = false;
            if (resultCode == RESULT_OK) {

                // Make sure the app is not already connected or attempting to
                // connect
                if (!apiClient.k()
                    && !apiClient.j()) {
                    apiClient.e();
                }
            } else if (resultCode == RESULT_CANCELED) {
                Log.i("BaseActivity", "account pick cancelled");
            }
        }
    }

    public f getApiClient() {
        return apiClient;
    }

}
