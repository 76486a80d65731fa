/*
 * Holds behaviour shared by the consult screens. getRequestHeaders builds every request's headers
 * from the session stored in MyConsultPrefs, and handleTokenExpired clears that session and
 * restarts at login. The toolbar setup methods and setupNavigationDrawer together decide the home
 * button: with a drawer it opens the drawer, otherwise it acts as Back. The Google client exists
 * only after initFitnessApi; onStart and onStop then connect and disconnect it with the screen.
 * onResume refreshes the drawer's notification count, and the remaining helpers send analytics,
 * open support screens and record values in the preferences.
 */
package hk.torratix.consult;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.analytics.logging.AnalyticsLogger;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.plus.Plus;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ScreenKeys;
import hk.torratix.consult.dashboardnew.RevampedSummaryActivity;
import hk.torratix.consult.engagement.MyDeviceActivity;
import hk.torratix.consult.message.MyMessagesActivity;
import hk.torratix.consult.notification.ConsultNotification;
import hk.torratix.consult.onboarding.OnBoardingFragmentActivity;
import hk.torratix.consult.payment.ChoosePackageIntermediateActivity;
import hk.torratix.consult.referral.ConsultReferralActivity;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.consult.user.ConsultProfileActivity;
import hk.torratix.consult.user.MyCounselorActivity;
import hk.torratix.consult.user.MyPlansActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the consult screens: the session (request headers, expiry), analytics, the toolbar, an
 * optional navigation drawer, the progress dialog, the Google client and the support actions.
 * The session lives in the "MyConsultPrefs" preferences.
 */
public class ConsultBaseActivity extends AppCompatActivity {

    /** The screens of R.array.consult_drawer_items, in its order; notifications come last. */
    private static final Class<?>[] DRAWER_SCREENS = {RevampedSummaryActivity.class, ConsultProfileActivity.class,
        MyCounselorActivity.class, MyMessagesActivity.class, MyPlansActivity.class, MyDeviceActivity.class,
        ConsultReferralActivity.class, ConsultNotification.class};

    /** Set once registration is complete, for the screens left open behind it. */
    public static boolean sessionStarted;

    /** The user's pictures in the drawer's header; null on screens without the drawer. */
    public NetworkImageView headerAvatarOne, headerAvatarTwo;

    /**
     * Created on the first showProgressDialog and reused, so repeated calls change one dialog's
     * message instead of stacking dialogs.
     */
    private ProgressDialog progressDialog;
    /**
     * Stays null unless initFitnessApi runs, which is why the lifecycle methods check it.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Non-null only after setupNavigationDrawer; its presence is what switches the home button
     * from Back to opening the drawer.
     */
    private DrawerLayout drawerLayout;
    /**
     * Backs drawerAdapter; updateAlertCount edits its last entry in place and then notifies the
     * adapter.
     */
    private String[] drawerLabels;
    private ArrayAdapter<String> drawerAdapter;

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects each time the screen starts again, pairing with the disconnect in onStop.
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads alrtCnt whenever the screen is shown again, so the drawer's count stays current.
        updateAlertCount();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Every session value lives in this one private preferences file, read afresh on each call, so
     * no copy held here goes stale.
     */
    private SharedPreferences consultPrefs() {
        return getSharedPreferences("MyConsultPrefs", MODE_PRIVATE);
    }

    /** 1 = weight loss (the default), 2 = body building. */
    public int getServiceId() {
        // Only the value 2 changes anything in this class: the BB analytics prefix and the button
        // colour; any other value behaves like the default 1.
        return consultPrefs().getInt("sv_id", 1);
    }

    public Map<String, String> getRequestHeaders() {
        SharedPreferences prefs = consultPrefs();
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // A missing token is still sent, as an empty string, rather than left out.
        headers.put("token", prefs.getString("token", ""));
        // Joins the stored session name and id, e.g. sessNm "S" and sessId "42" give "S=42"; with
        // no session the value is just "=".
        headers.put("Cookie", prefs.getString("sessNm", "") + "=" + prefs.getString("sessId", ""));
        headers.put("platform", "Android");
        try {
            // If the package lookup fails, App-Version is left out and the other headers are still
            // returned.
            headers.put("App-Version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Sent as text, "1" when no service is stored.
        headers.put("service-id", String.valueOf(getServiceId()));
        return headers;
    }

    /** The server refused the session (403): forget it and log in again, once per screen. */
    public void handleTokenExpired() {
        // A second 403 arriving after this screen already finished does nothing, so one screen
        // opens login only once.
        if (isFinishing()) {
            return;
        }
        // Only the four session keys are removed; sv_id, alrtCnt and every other preference
        // survive the logout.
        consultPrefs().edit().remove("uid").remove("token").remove("sessId").remove("sessNm").apply();
        Toast.makeText(this, "Your session has expired. Please log in again.", Toast.LENGTH_LONG).show();
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so Back cannot return to a
        // screen of the expired session.
        startActivity(new Intent(this, ConsultLoginActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    public void sendAnalyticsEvent(String event, Map<String, String> params, boolean timed) {
        // Passes the event straight through to AnalyticsLogger, with timed forwarded unchanged.
        AnalyticsLogger.logEvent(event, params, timed);
    }

    /** A Google Analytics event; body-building users' actions carry the "BB" prefix. */
    public void sendTrackingEvent(String action, String category, String label, Long value) {
        // Example: action "Save" becomes "BBSave" when sv_id is 2 and stays "Save" otherwise;
        // category and label are sent as given.
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category)
            .setAction((getServiceId() == 2 ? "BB" : "") + action).setLabel(label);
        // A null value leaves the event's value unset instead of sending zero.
        if (value != null) {
            event.setValue(value);
        }
        ((ParseInit) getApplication()).getTracker().send(event.build());
    }

    /** A Google Analytics screen view. */
    public void trackScreenView(String screenName) {
        Tracker tracker = ((ParseInit) getApplication()).getTracker();
        // The screen name is set on the shared tracker, so it also applies to later hits sent
        // through that tracker.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private ActionBar bindToolbar() {
        // Needs a view with id R.id.toolbar in the current layout.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Applies the drawer arrow if a drawer already exists; when the toolbar comes first,
        // setupNavigationDrawer applies it later instead.
        showDrawerButton();
        return getSupportActionBar();
    }

    public void setupToolbar() {
        bindToolbar();
    }

    public void setupToolbarWithBack() {
        bindToolbar().setDisplayHomeAsUpEnabled(true);
    }

    public void setupToolbarTitle(String title) {
        bindToolbar().setDisplayHomeAsUpEnabled(true);
        // setTitle is shown by the toolbar bound just above.
        setHeaderText(title);
    }

    public void setHeaderText(String text) {
        setTitle(text);
    }

    /** Wraps the screen in a drawer (layout/consult_drawer) whose items open the consult screens. */
    public void setupNavigationDrawer() {
        // The screen's layout must already be set: its first child of android.R.id.content is
        // moved into the drawer's content_frame.
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        View screen = content.getChildAt(0);
        content.removeView(screen);
        // Inflated with content as parent only for layout params, not attached, because
        // setContentView attaches it below.
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.consult_drawer, content, false);
        ((ViewGroup) drawerLayout.findViewById(R.id.content_frame)).addView(screen);
        setContentView(drawerLayout);
        // The header avatars exist only in the drawer layout, so they stay null on screens without
        // it.
        headerAvatarOne = (NetworkImageView) findViewById(R.id.header_avatar_one);
        headerAvatarTwo = (NetworkImageView) findViewById(R.id.header_avatar_two);

        drawerLabels = getResources().getStringArray(R.array.consult_drawer_items);
        drawerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, drawerLabels);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // The position indexes DRAWER_SCREENS directly, so R.array.consult_drawer_items
                // must list its items in that same order and have no more than its eight entries.
                startActivity(new Intent(ConsultBaseActivity.this, DRAWER_SCREENS[position]));
            }
        });
        showDrawerButton();
    }

    private void showDrawerButton() {
        ActionBar actionBar = getSupportActionBar();
        // Does nothing until both the toolbar and the drawer exist, so either may be set up first;
        // whichever comes second applies the arrow.
        if (drawerLayout != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(new DrawerArrowDrawable(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a drawer this opens it even on screens set up with a back arrow; without one it
        // acts as Back.
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout != null) {
                drawerLayout.openDrawer(GravityCompat.START);
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows the unread notification count ("alrtCnt") on the drawer's notifications item. */
    public void updateAlertCount() {
        if (drawerAdapter == null) {
            return;
        }
        // The notifications item is taken to be the last label, matching the last entry of
        // DRAWER_SCREENS.
        int last = drawerLabels.length - 1;
        int count = consultPrefs().getInt("alrtCnt", 0);
        // The base label is read from the resource again, so repeated updates replace the count
        // instead of appending to it.
        String label = getResources().getStringArray(R.array.consult_drawer_items)[last];
        // Example: with alrtCnt 3 the item reads the base label followed by " (3)"; 0 shows the
        // label alone.
        drawerLabels[last] = count > 0 ? label + " (" + count + ")" : label;
        drawerAdapter.notifyDataSetChanged();
    }

    /** Safe to call when nothing is showing. */
    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        // The null check lets this be called before any dialog was ever shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Null until initFitnessApi. */
    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /** Builds and connects the client for Google Fit history, Google sign-in and the Plus profile. */
    public void initFitnessApi() {
        // Asks for the email so a sign-in through this client returns the account's address.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail().build();
        // Combines Google Fit history with read scopes for activity, body and nutrition data,
        // Google sign-in and the Plus API in one client.
        googleApiClient = new GoogleApiClient.Builder(this)
            .addApi(Fitness.HISTORY_API)
            .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.read"))
            .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.read"))
            .addScope(new Scope("https://www.googleapis.com/auth/fitness.nutrition.read"))
            .addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions)
            .addApi(Plus.API)
            .build();
        // Connects immediately; from then on onStop disconnects it and onStart reconnects it.
        googleApiClient.connect();
    }

    public ImageLoader getImageLoader() {
        // The application's single loader with its 20-entry bitmap cache, so an image loaded on
        // one screen can be served from memory on another.
        return ((ParseInit) getApplication()).getImageLoader();
    }

    /** Colours a button with the service's colour. */
    public void changeButtonBackground(View view) {
        // sv_id 2 gets cta_clr_bb; any other service gets the primary colour.
        view.setBackgroundColor(ContextCompat.getColor(this, getServiceId() == 2 ? R.color.cta_clr_bb : R.color.primary));
    }

    public void dialCustomerSupport() {
        // ACTION_DIAL only fills in the dialer, so no call is placed and no call permission is
        // needed.
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.consult_support_number))));
    }

    /** The app's chat is the messages screen with the counsellor. */
    public void startLiveChat() {
        startActivity(new Intent(this, MyMessagesActivity.class));
    }

    public void startAppTour() {
        startActivity(new Intent(this, OnBoardingFragmentActivity.class));
    }

    public void rateApp() {
        try {
            // The market link opens the Play Store app; when no app handles it, the web page is
            // opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * Records that a device (1 = Fitbit, 2 = Google Fit) was connected or disconnected. The server
     * has no address for it, so it is kept in the preferences as "dvc_st_<device>".
     */
    public void sendDeviceStatus(int device, boolean connected) {
        // Example: connecting device 2 stores dvc_st_2 = true; disconnecting stores false under
        // the same key.
        consultPrefs().edit().putBoolean("dvc_st_" + device, connected).apply();
    }

    /** Prompts to fill the profile, or, with a profile but no payment, to choose a plan. */
    public void showProfileBanner(boolean profileFilled, boolean paymentStatus) {
        // Nothing is shown once the profile is filled and payment is done.
        if (profileFilled && paymentStatus) {
            return;
        }
        // Example: an unfilled profile leads to RegistrationActivityStep1 with "FILL PROFILE"; a
        // filled but unpaid one leads to ChoosePackageIntermediateActivity with "GO PREMIUM".
        final Class<?> screen = profileFilled ? ChoosePackageIntermediateActivity.class : RegistrationActivityStep1.class;
        Snackbar.make(findViewById(android.R.id.content),
            profileFilled ? "Get personalized plans from your counselor" : "Fill your profile to see your targets",
            Snackbar.LENGTH_LONG)
            .setAction(profileFilled ? "GO PREMIUM" : "FILL PROFILE", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(ConsultBaseActivity.this, screen));
                }
            }).show();
    }

    /** Measures the display and keeps its height in px under ScreenKeys.heightKey. */
    public static Point saveDisplaySize(Activity activity) {
        // Static, so any Activity can measure the display, not only subclasses of this class.
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Only the height, in pixels, is stored; the caller gets the full size, width included.
        activity.getSharedPreferences("MyConsultPrefs", MODE_PRIVATE).edit().putInt(ScreenKeys.heightKey, size.y).apply();
        return size;
    }
}
