/*
 * Drives the dashboard and the screens it opens through Robolectric. Fit history is seeded with
 * insert(), preferences go through fitPrefs(), and stored feedback is read back from the server.
 * Most tests start from dashboard() and act through a method, a menu item, a drawer row or a
 * dialog. They then check the started screen, a toast, a preference or a chart. A shadow's
 * getNextStartedActivity() takes intents off a queue in start order, so each check reads the
 * screen started by the action just before it.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;

import hk.torratix.calorie.CalorieConsumedActivity;
import hk.torratix.calorie.CalorieIntakeActivity;
import hk.torratix.heart.HeartRateMonitor;
import hk.torratix.heart.HeartRateRetrieval;
import hk.torratix.profile.FeedbackActivity;
import hk.torratix.profile.ProfileActivity;
import hk.torratix.steps.StepCountActivity;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.water.WaterDataManager;
import hk.torratix.water.WaterLoggerActivity;
import hk.torratix.water.WaterTrackerActivity;
import hk.torratix.water.reminder.NotificationSettingActivity;
import hk.torratix.weight.WeightLoggerActivity;
import hk.torratix.weight.WeightTrackerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

public class TrackerDashboardTest extends AppTest {

    /**
     * The test waits until foodConsumedVal has text, taking that as the sign that the dashboard's
     * first load has reached the views, so tests can assert on filled-in values.
     */
    private DashboardActivity dashboard() throws Exception {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        waitFor(() -> ((TextView) dashboard.findViewById(R.id.foodConsumedVal)).length() > 0);
        return dashboard;
    }

    @Test
    public void dashboardShowsTodaysFitHistory() throws Exception {
        // Samples sit at fixed hours after today's midnight, where 9 × 3,600,000 ms is 09:00, so
        // they fall inside today's range. The weight sits a day earlier, 86,400,000 ms before
        // midnight.
        long today = DateTimeUtils.startOfToday().getTimeInMillis();
        insert(DataType.TYPE_STEP_COUNT_DELTA, today + 9 * 3600000L, p -> p.getValue(Field.FIELD_STEPS).setInt(1000));
        insert(WaterDataManager.waterDataType, today + 10 * 3600000L, p -> p.getValue(WaterDataManager.waterField).setInt(250));
        insert(DataType.TYPE_NUTRITION, today + 8 * 3600000L, p -> {
            p.getValue(Field.FIELD_MEAL_TYPE).setInt(1);
            p.getValue(Field.FIELD_NUTRIENTS).setKeyValue(Field.NUTRIENT_CALORIES, 300f);
        });
        insert(DataType.TYPE_WEIGHT, today - 86400000L, p -> p.getValue(Field.FIELD_WEIGHT).setFloat(70f));
        // The step target is stored as a string, and the dashboard is expected to show it back as
        // Target: 8000.
        fitPrefs().edit().putString("step_target_val", "8000").apply();

        DashboardActivity dashboard = dashboard();
        waitFor(() -> ((LineChart) dashboard.findViewById(R.id.weight_chart)).getData() != null
            && ((BarChart) dashboard.findViewById(R.id.water_today_chart)).getData() != null
            && ((TextView) dashboard.findViewById(R.id.step_prog_text)).length() > 0);

        assertEquals("Current: 1000", ((TextView) dashboard.findViewById(R.id.step_prog_text)).getText().toString());
        assertEquals("Target: 8000", ((TextView) dashboard.findViewById(R.id.step_target_text)).getText().toString());
        assertEquals(250f, ((BarChart) dashboard.findViewById(R.id.water_today_chart)).getBarData().getDataSetByIndex(0).getEntryForXIndex(0).getVal(), 0.01);
        assertEquals("300", ((TextView) dashboard.findViewById(R.id.foodConsumedVal)).getText().toString());
        // One meal entry was inserted above, and the dashboard is expected to have written 1 under
        // fd_daily.
        assertEquals(1, fitPrefs().getInt("fd_daily", -1));
        assertEquals(70f, ((LineChart) dashboard.findViewById(R.id.weight_chart)).getLineData().getDataSetByIndex(0).getEntryForXIndex(0).getVal(), 0.01);
        // The package version is left as installed, unlike in the update-prompt test, so no dialog
        // is expected to open.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dashboardAddButtonsOpenTheLoggers() throws Exception {
        DashboardActivity dashboard = dashboard();
        dashboard.onAddWater(null);
        assertEquals(WaterLoggerActivity.class.getName(), startedScreen(dashboard));
        dashboard.onAddWeight(null);
        assertEquals(WeightLoggerActivity.class.getName(), startedScreen(dashboard));
        // The heart-rate button is clicked as a view rather than called as a method, which also
        // checks that it is visible and that its listener starts the monitor.
        View measureHeartRate = dashboard.findViewById(R.id.add_hrm);
        assertEquals(View.VISIBLE, measureHeartRate.getVisibility());
        measureHeartRate.performClick();
        assertEquals(HeartRateMonitor.class.getName(), startedScreen(dashboard));

        dashboard.onAddCalorie(null);
        AlertDialog meals = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second row of the meal list. It must start the calorie intake screen
        // with mealChosen set to Lunch.
        meals.getListView().performItemClick(null, 1, 1);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(CalorieIntakeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Lunch", intent.getStringExtra("mealChosen"));
    }

    @Test
    public void updatePromptShowsForAnOlderVersionAndRemindsLater() throws Exception {
        // Reinstalling the app's own package with versionCode 0 makes it older than the app's
        // version code, which makes the dashboard show its update prompt.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.versionCode = 0;
        shadowOf(app.getPackageManager()).installPackage(info);

        DashboardActivity dashboard = dashboard();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // before is read ahead of the click, so a reminder set 1440 minutes (86,400,000 ms) later
        // must land in the one-minute window starting at before + 1440 minutes. The window's width
        // allows for the time the click itself takes.
        long before = System.currentTimeMillis();
        prompt.findViewById(R.id.remind_me_later).performClick();
        long remindAt = fitPrefs().getLong("app_update_rem_time", 0);
        assertTrue(remindAt >= before + 1440 * 60000L && remindAt < before + 1441 * 60000L);
        assertTrue(!prompt.isShowing());
    }

    @Test
    public void menuOpensFeedbackProfileShareAndRate() throws Exception {
        DashboardActivity dashboard = dashboard();
        shadowOf(dashboard).clickMenuItem(R.id.feedback_menu);
        assertEquals(FeedbackActivity.class.getName(), startedScreen(dashboard));
        shadowOf(dashboard).clickMenuItem(R.id.profile_menu);
        assertEquals(ProfileActivity.class.getName(), startedScreen(dashboard));

        shadowOf(dashboard).clickMenuItem(R.id.share_menu);
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=hk.torratix"));

        DashboardActivity again = dashboard();
        shadowOf(again).clickMenuItem(R.id.rating_menu);
        assertEquals("market://details?id=hk.torratix", shadowOf(again).getNextStartedActivity().getDataString());

        // No app-store app: only a browser handles the web page, which the app opens instead.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=hk.torratix"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, ShadowResolveInfo.newResolveInfo("Browser", "com.example.browser"));
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for any intent
        // no activity resolves. The market link therefore fails, and only the browser page
        // registered above can open.
        shadowOf(app).checkActivities(true);
        DashboardActivity noStore = dashboard();
        shadowOf(noStore).clickMenuItem(R.id.rating_menu);
        assertEquals(web.getDataString(), shadowOf(noStore).getNextStartedActivity().getDataString());
    }

    @Test
    public void feedbackIsStoredOnTheServer() throws Exception {
        // The stored email is sent to the server along with the feedback text. Without it nothing
        // is sent, as the next test checks.
        fitPrefs().edit().putString("user_email", "ann.lee@example.com").apply();
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.feedback_val)).setText("Great app");
        feedback.onFeedbackSubmit(null);
        assertEquals("Thanks for your feedback!", ShadowToast.getTextOfLatestToast());
        assertEquals(DashboardActivity.class.getName(), startedScreen(feedback));
        waitFor(() -> server.fitness.feedback.size() == 1);
        assertEquals("ann.lee@example.com", server.fitness.feedback.get(0).get("email").getAsString());
        assertEquals("Great app", server.fitness.feedback.get(0).get("userFeedback").getAsString());
    }

    @Test
    public void feedbackWithoutAStoredEmailIsNotSentAndNotThanked() throws Exception {
        FeedbackActivity feedback = Robolectric.setupActivity(FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.feedback_val)).setText("Great app");
        // Without user_email the submission stops before sending: it shows an error toast, starts
        // no screen and adds no server entry.
        feedback.onFeedbackSubmit(null);
        assertEquals("Feedback could not be sent.", ShadowToast.getTextOfLatestToast());
        assertNull(startedScreen(feedback));
        assertTrue(server.fitness.feedback.isEmpty());
    }

    @Test
    public void eraseDataClearsPrefsAndTheMonthsFitData() throws Exception {
        insert(DataType.TYPE_WEIGHT, System.currentTimeMillis() - 3 * 86400000L, p -> p.getValue(Field.FIELD_WEIGHT).setFloat(70f));
        fitPrefs().edit().putString("weight_val", "70").apply();
        DashboardActivity dashboard = dashboard();
        shadowOf(dashboard).clickMenuItem(R.id.erase_data);
        // The confirmation is a platform AlertDialog, unlike the support-library meal picker
        // above, so the cast uses the full android.app name.
        android.app.AlertDialog confirm = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Erasing is not done at once. The test waits for the weight history to empty, then checks
        // the prefs, then waits again for the dashboard to be started.
        waitFor(() -> history(DataType.TYPE_WEIGHT).isEmpty());
        assertNull(fitPrefs().getString("weight_val", null));
        waitFor(() -> DashboardActivity.class.getName().equals(startedScreen(dashboard)));
    }

    @Test
    public void signOutClearsPrefsAndReturnsToSignIn() throws Exception {
        fitPrefs().edit().putString("user_email", "ann.lee@example.com").apply();
        DashboardActivity dashboard = dashboard();
        // The check follows the click with no wait, so sign-out must clear user_email before the
        // menu click returns.
        shadowOf(dashboard).clickMenuItem(R.id.sign_out);
        assertNull(fitPrefs().getString("user_email", null));
        assertEquals(SignInActivity.class.getName(), startedScreen(dashboard));
    }

    @Test
    public void drawerOpensEachTrackerScreen() throws Exception {
        DashboardActivity dashboard = dashboard();
        ListView drawer = (ListView) dashboard.findViewById(R.id.left_drawer);
        // Rows map to screens by position, with the first row reopening the dashboard itself. The
        // count check fails if a row is added or dropped without this array changing too.
        Class<?>[] screens = {DashboardActivity.class, StepCountActivity.class, WaterTrackerActivity.class,
            WeightTrackerActivity.class, HeartRateRetrieval.class, CalorieConsumedActivity.class,
            NotificationSettingActivity.class, ProfileActivity.class};
        assertEquals(screens.length, drawer.getCount());
        for (int i = 0; i < screens.length; i++) {
            drawer.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), startedScreen(dashboard));
        }
    }
}
