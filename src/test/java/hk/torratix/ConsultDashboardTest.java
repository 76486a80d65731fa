/*
 * Exercises the consult dashboard's summary, diet and exercise tabs and the water logging screen
 * against an in-process stub server, whose state the tests seed beforehand and inspect afterwards.
 * A typical test signs in a consult user and may pin the plan dates to last Monday. It then opens
 * MainFragmentActivity through open, which waits until both plan dates and the diet target have
 * loaded. Compliance and water logs are read back from the server's day routes, keyed by user id
 * and day start, which is why signing in records uid. Fitbit and Google Fit are switched on and
 * off through the MyConsultPrefs preferences.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.analytics.logging.AnalyticsLogger;
import com.android.volley.toolbox.NetworkImageView;
import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.torratix.consult.content.ConsultWebViewActivity;
import hk.torratix.consult.dashboard.ExerciseFragment;
import hk.torratix.consult.dashboard.MainFragmentActivity;
import hk.torratix.consult.dashboard.UpdateWaterIntakeActivity;
import hk.torratix.consult.payment.ChoosePackageIntermediateActivity;
import hk.torratix.consult.payment.PaymentSuccessActivity;
import hk.torratix.consult.user.ConsultLoginActivity;
import hk.torratix.consult.user.MyPlansActivity;
import hk.torratix.utils.DateTimeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubserver.DayRoutes;

public class ConsultDashboardTest extends AppTest {

    /**
     * Epoch seconds, taken once per test instance, so today and every logged time refer to the
     * same instant.
     */
    private final long now = System.currentTimeMillis() / 1000;
    /**
     * The local yyyy-MM-dd key under which the Fitbit stub stores daily values.
     */
    private final String today = DateTimeUtils.formatMillis(now * 1000, "yyyy-MM-dd");
    /**
     * Set by signInWithProfile, and left at 0 in tests that never call it.
     */
    private long uid;

    /** A consult user whose registration form the server holds. */
    private JsonObject signInWithProfile() {
        // Edits to the returned object show up in later server responses; the expired-plan test
        // relies on this when it sets paid_until after sign-in.
        JsonObject user = signInConsultUser("dash@example.com");
        // Gson's parser accepts this lenient form, with unquoted keys and single-quoted strings.
        user.add("profile", JsonParser.parseString("{name:'Ann',gender:'Female',dob:'01/01/1990',height:'5',"
            + "current_weight:'80',phone:'5550100',target_weight:'70'}"));
        user.addProperty("service_id", 1);
        user.addProperty("is_profile_filled", true);
        uid = user.get("user_id").getAsLong();
        return user;
    }

    /** Shows the diet and exercise plans of the last Monday before today. */
    private long showLastMonday() {
        // TemporalAdjusters.previous is strictly before today, so on a Monday this gives the
        // Monday a week earlier; noon keeps the instant away from the day's midnight edges.
        long monday = LocalDate.now().with(TemporalAdjusters.previous(DayOfWeek.MONDAY)).atTime(12, 0)
            .atZone(ZoneId.systemDefault()).toEpochSecond();
        app.setStartTime(monday);
        app.setEndTime(monday);
        return monday;
    }

    private MainFragmentActivity open(Intent intent) throws Exception {
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class, intent).setup().get();
        // The intent may be null, as most tests pass; waiting on both plan dates and a non-empty
        // diet target means every tab has loaded before assertions run.
        waitFor(() -> main.getDietPlanDate() != null && main.getExercisePlanDate() != null && text(main.findViewById(R.id.diet_target_val)).length() > 0);
        return main;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A plan page as it shows a day's plan: its views shown, its no-plan message hidden. */
    private static void assertShowsPlan(View page, int message, int... views) {
        for (int view : views) {
            assertEquals(View.VISIBLE, page.findViewById(view).getVisibility());
        }
        assertEquals(View.GONE, page.findViewById(message).getVisibility());
    }

    /** The compliance the server keeps for the user's day. */
    private Map<Long, Integer> complied(long day) {
        // A missing user or day yields an empty map, so comparing it with the expected map just
        // fails until the write arrives, instead of throwing.
        return server.days.compliance.getOrDefault(uid, Collections.emptyMap()).getOrDefault(DayRoutes.dayStart(day), Collections.emptyMap());
    }

    /**
     * Builds an expected compliance map with every id set to the same status; a repeated id
     * collapses into one entry.
     */
    private static Map<Long, Integer> all(int status, long... ids) {
        Map<Long, Integer> map = new HashMap<>();
        for (long id : ids) {
            map.put(id, status);
        }
        return map;
    }

    @Test
    public void paymentSuccessOpensTheTabbedDashboardWithItsPagesFilled() throws Exception {
        // paid_until is in epoch seconds, here 30 days ahead, so the user counts as paid.
        signInWithProfile().addProperty("paid_until", now + 30 * 86400);
        long monday = showLastMonday();
        PaymentSuccessActivity success = Robolectric.setupActivity(PaymentSuccessActivity.class);
        // Done on the payment success screen starts the dashboard, and that intent becomes the
        // dashboard under test.
        success.onDoneClick(null);
        MainFragmentActivity main = open(shadowOf(success).getNextStartedActivity());

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(Arrays.asList("SUMMARY", "DIET", "EXERCISE"), Arrays.asList(tabs.getTabAt(0).getText().toString(),
            tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));
        tabs.getTabAt(2).select();
        assertEquals(2, main.getViewPager().getCurrentItem());
        RecyclerView meals = (RecyclerView) main.findViewById(R.id.rv);
        RecyclerView exercises = (RecyclerView) main.findViewById(R.id.recyclerView);
        // The pages fill asynchronously; last Monday's plans have four meals and three exercises.
        waitFor(() -> meals.getAdapter().getItemCount() == 4 && exercises.getAdapter().getItemCount() == 3);
        // The diet page's date label shows the pinned Monday in dd-MM-yyyy form.
        assertEquals(DateTimeUtils.formatMillis(monday * 1000, "dd-MM-yyyy"), text(((View) meals.getParent()).findViewById(R.id.current_time)));
        assertShowsPlan((View) meals.getParent(), R.id.d_pln_not_avl_msg, R.id.header, R.id.d_mark_all_overlay);
        // The exercise page is reached through the parent of its mark-all overlay.
        assertShowsPlan((View) main.findViewById(R.id.mark_all_overlay).getParent(), R.id.pln_not_avl_msg,
            R.id.header, R.id.vid_layout, R.id.ex_det_layout, R.id.mark_all_overlay);
        assertEquals("2500 ml", text(main.findViewById(R.id.water_target_val)));
    }

    @Test
    public void summaryShowsTheTrackersAndItsTipsAndBannersOpenTheirScreens() throws Exception {
        signInWithProfile();
        // 750 ml is logged at now; against the 2500 ml target that is 750 / 2500 = 30%.
        server.days.addLog(server.days.waterLogs, uid, 750, now);
        server.days.addLog(server.days.weightLogs, uid, 78, now);
        // Adds a tip widget to the seed before the dashboard opens; its launch_url is what the
        // tip's button passes on.
        server.seed.getAsJsonObject("consult").getAsJsonArray("widgets").add(JsonParser.parseString("{widget_type:1,"
            + "heading:'Read',title:'Sleep well',text:'Sleep seven hours',background:'#3F9B6E',launch_url:'http://web.example/sleep',"
            + "button_name:'Read more',action_type:2,launch_type:7,package_id:0}"));
        MainFragmentActivity main = open(null);

        assertEquals("750 ml", text(main.findViewById(R.id.water_consumed_val)));
        assertEquals("2500 ml", text(main.findViewById(R.id.water_target_val)));
        assertEquals("You've consumed 30% of today's water goal", text(main.findViewById(R.id.water_info_text)));
        assertEquals("78 kg", text(main.findViewById(R.id.current_weight_txt)));
        // Index 6 is today's bar in the week chart.
        assertEquals(750f, WaterTest.bars((BarChart) main.findViewById(R.id.water_chart)).get(6), 0);

        ViewGroup banners = (ViewGroup) main.findViewById(R.id.banner_view);
        View plansBanner = null, webTip = null;
        // Each banner child wraps one card: an image card tagged with launch_type "1" opens the
        // plans screen, and the other cards are tips, matched here by title.
        for (int i = 0; i < banners.getChildCount(); i++) {
            View card = ((ViewGroup) banners.getChildAt(i)).getChildAt(0);
            if (card instanceof NetworkImageView && "1".equals(card.getTag(R.string.launch_type))) {
                plansBanner = card;
            } else if (!(card instanceof NetworkImageView) && text(card.findViewById(R.id.tip_title)).equals("Sleep well")) {
                webTip = card.findViewById(R.id.tip_action_btn);
            }
        }
        plansBanner.performClick();
        assertEquals(MyPlansActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        webTip.performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(ConsultWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://web.example/sleep", web.getStringExtra("wbVwUrl"));
    }

    @Test
    public void summaryAddsFitbitOrElseGoogleFitToTheServersFigures() throws Exception {
        signInWithProfile();
        server.days.addLog(server.days.waterLogs, uid, 750, now);
        // Fitbit holds 2000 ml of water and 400 kcal for today, Google Fit holds one 300 kcal
        // meal, and the server holds 750 ml.
        server.days.fitbit("FB1", "water").put(today, 2000.0);
        server.days.fitbit("FB1", "caloriesIn").put(today, 400.0);
        insert(DataType.TYPE_NUTRITION, now * 1000, p -> {
            p.getValue(Field.FIELD_MEAL_TYPE).setInt(1);
            p.getValue(Field.FIELD_NUTRIENTS).setKeyValue(Field.NUTRIENT_CALORIES, 300f);
        });
        // With a Fitbit token and user id saved, Fitbit's figures replace both the server's water
        // and Google Fit's calories, even though gf_en is on.
        app.getSharedPreferences("MyConsultPrefs", 0).edit().putString("ac_Tok", "Bearer fitbit-token")
            .putString("usr_id", "FB1").putBoolean("gf_en", true).apply();
        MainFragmentActivity withFitbit = open(null);
        waitFor(() -> text(withFitbit.findViewById(R.id.diet_consumed_val)).equals("400 kcal"));
        waitFor(() -> text(withFitbit.findViewById(R.id.water_consumed_val)).equals("2000 ml"));

        // Removing only the token drops Fitbit, so calories then come from Google Fit and water
        // from the server.
        app.getSharedPreferences("MyConsultPrefs", 0).edit().remove("ac_Tok").apply();
        MainFragmentActivity withGoogleFit = open(null);
        waitFor(() -> text(withGoogleFit.findViewById(R.id.diet_consumed_val)).equals("300 kcal"));
        assertEquals("750 ml", text(withGoogleFit.findViewById(R.id.water_consumed_val)));
    }

    @Test
    public void dietTabCompliesOneMealAndThenAllMealsOfTheNextDay() throws Exception {
        signInWithProfile();
        long monday = showLastMonday();
        MainFragmentActivity main = open(null);
        // The summary's add-diet control switches the pager to the diet tab, index 1.
        main.findViewById(R.id.onClickAddDiet).performClick();
        assertEquals(1, main.getViewPager().getCurrentItem());
        RecyclerView meals = (RecyclerView) main.findViewById(R.id.rv);
        View page = (View) meals.getParent();
        waitFor(() -> meals.getAdapter().getItemCount() == 4);
        // Marking the first meal records id 101 with status 1, on Monday only.
        meals.getChildAt(0).findViewById(R.id.mark_comply).performClick();
        waitFor(() -> complied(monday).equals(all(1, 101)));

        // The right arrow moves to Tuesday, whose plan has three meals; mark-all sends all three
        // ids and leaves Monday's record unchanged.
        page.findViewById(R.id.right_arrow).performClick();
        waitFor(() -> meals.getAdapter().getItemCount() == 3);
        page.findViewById(R.id.d_mark_comply_all).performClick();
        waitFor(() -> complied(monday + 86400).equals(all(1, 201, 202, 203)));
        assertEquals(all(1, 101), complied(monday));
    }

    @Test
    public void exerciseTabPlaysTheNextDaysVideoAndCompliesAllItsExercises() throws Exception {
        signInWithProfile();
        long monday = showLastMonday();
        MainFragmentActivity main = open(null);
        main.findViewById(R.id.onClickAddExercise).performClick();
        assertEquals(2, main.getViewPager().getCurrentItem());
        View page = (View) main.findViewById(R.id.mark_all_overlay).getParent();
        // Going left from Monday lands on a day with no exercise plan.
        page.findViewById(R.id.left_arrow).performClick();
        waitFor(() -> page.findViewById(R.id.pln_not_avl_msg).getVisibility() == View.VISIBLE);
        // A day without a plan hides the arrows; the page's next-day handler comes back.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ExerciseFragment) {
                ((ExerciseFragment) fragment).showNextDay();
            }
        }
        // Next day from that empty day is Monday again, whose video is warmup-cardio; the right
        // arrow then reaches Tuesday's core-strength.
        waitFor(() -> "warmup-cardio".equals(main.getVideoId()));
        assertShowsPlan(page, R.id.pln_not_avl_msg, R.id.header, R.id.vid_layout, R.id.ex_det_layout, R.id.mark_all_overlay);
        page.findViewById(R.id.right_arrow).performClick();
        waitFor(() -> "core-strength".equals(main.getVideoId()));

        // Clearing the events makes indexes 0 and 1 belong to this playback's start and end.
        AnalyticsLogger.events.clear();
        main.youTubePlayer.play();
        // Advancing the main looper by sixty seconds lets playback reach its end event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("ExerciseVideoStart", AnalyticsLogger.events.get(0).get("event"));
        assertEquals("ExerciseVideoEnd", AnalyticsLogger.events.get(1).get("event"));

        page.findViewById(R.id.mark_comply_all).performClick();
        waitFor(() -> complied(monday + 86400).equals(all(1, 601, 602, 603)));

        // The video has ended: the page's player is released with the page, not only a playing one.
        YouTubePlayer player = main.youTubePlayer;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ExerciseFragment) {
                // commitNow removes the fragment synchronously, so its teardown has finished
                // before the assertion.
                main.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            }
        }
        assertThrows(IllegalStateException.class, player::isPlaying);
    }

    @Test
    public void dietTabOffersPlansToUnpaidAndExpiredUsers() throws Exception {
        JsonObject user = signInWithProfile();
        showLastMonday();
        // With plan_type Customized and no paid_until, the diet tab shows the premium offer
        // instead of a plan.
        server.seed.getAsJsonObject("days").addProperty("plan_type", "Customized");
        MainFragmentActivity unpaid = open(null);
        assertTrue(text(unpaid.findViewById(R.id.d_sample_plans_txt)).contains("GO PREMIUM"));
        unpaid.findViewById(R.id.d_sample_plans).performClick();
        assertEquals(ChoosePackageIntermediateActivity.class.getName(), shadowOf(unpaid).getNextStartedActivity().getComponent().getClassName());

        // A paid_until one day in the past makes the plan expired, which shows a different message
        // and hides the mark-all overlay.
        user.addProperty("paid_until", now - 86400);
        MainFragmentActivity expired = open(null);
        assertEquals(expired.getString(R.string.expired_plan), text(expired.findViewById(R.id.d_sample_plans_txt)));
        assertEquals(View.GONE, expired.findViewById(R.id.d_mark_all_overlay).getVisibility());
        expired.findViewById(R.id.d_sample_plans).performClick();
        assertEquals(ChoosePackageIntermediateActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void waterFromTheSummaryLogsToTheServerAndFitbitAndReturnsToTheSummary() throws Exception {
        signInWithProfile();
        // With Fitbit credentials saved, the water log also goes to Fitbit.
        app.getSharedPreferences("MyConsultPrefs", 0).edit().putString("ac_Tok", "Bearer fitbit-token").putString("usr_id", "FB1").apply();
        MainFragmentActivity main = open(null);
        main.findViewById(R.id.onClickAddWater).performClick();
        UpdateWaterIntakeActivity water = Robolectric.buildActivity(UpdateWaterIntakeActivity.class,
            shadowOf(main).getNextStartedActivity()).setup().get();
        ((RadioButton) water.findViewById(R.id.cup_250)).setChecked(true);
        water.submitWaterIntake(null);

        Intent back = shadowOf(water).getNextStartedActivity();
        assertEquals(MainFragmentActivity.class.getName(), back.getComponent().getClassName());
        // The dashboard is reopened on tab 0, the summary.
        assertEquals(0, back.getIntExtra("defaultTab", -1));
        // Both writes happen asynchronously: the server's current water for today and Fitbit's
        // daily water must each reach 250.
        waitFor(() -> server.days.waterOn(uid, DayRoutes.dayStart(now)).get("current").getAsInt() == 250
            && Double.valueOf(250).equals(server.days.fitbit("FB1", "water").get(today)));
    }

    @Test
    public void waterNeedsAConsultLoginAndAnEndedSessionLogsOut() throws Exception {
        UpdateWaterIntakeActivity signedOut = Robolectric.setupActivity(UpdateWaterIntakeActivity.class);
        // With no consult login, the water screen redirects to login and finishes itself.
        assertEquals(ConsultLoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signedOut.isFinishing());

        signInWithProfile();
        UpdateWaterIntakeActivity water = Robolectric.setupActivity(UpdateWaterIntakeActivity.class);
        // Replacing the saved token with one the server rejects makes the submit fail.
        app.getSharedPreferences("MyConsultPrefs", 0).edit().putString("token", "ended").apply();
        ((RadioButton) water.findViewById(R.id.cup_500)).setChecked(true);
        water.submitWaterIntake(null);
        shadowOf(water).getNextStartedActivity(); // the summary, opened at once
        // The login redirect follows the failed request, so the test waits for the screen to
        // finish before reading it.
        waitFor(() -> water.isFinishing());
        assertEquals(ConsultLoginActivity.class.getName(), shadowOf(water).getNextStartedActivity().getComponent().getClassName());
        // The rejected submit leaves the server's water for today at 0.
        assertEquals(0, server.days.waterOn(uid, DayRoutes.dayStart(now)).get("current").getAsInt());
    }
}
