/*
 * Drives the consult day screens for diet, exercise, water and weight, plus their detail charts,
 * under Robolectric, and checks both the views and what the test server stored. Each test signs in
 * a user with user(), which also sets the shared userId field. It then calls open(), which starts
 * the home dashboard, waits for a card, sets the app's shown day, clicks the card and builds the
 * started screen from its intent through next(). Detail screens are reached the same way: a
 * handler is called directly, then next() is used. Server lookups key on userId and on
 * DayRoutes.dayStart of the shown day, so user() must run first.
 */
package hk.torratix.consult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.gson.JsonObject;

import hk.torratix.AppTest;
import hk.torratix.R;
import hk.torratix.consult.dashboardnew.RevampedSummaryActivity;
import hk.torratix.consult.dashboardnew.diet.DietDetailsActivity;
import hk.torratix.consult.dashboardnew.diet.RevampedDietActivity;
import hk.torratix.consult.dashboardnew.exercise.ExerciseDetailActivity;
import hk.torratix.consult.dashboardnew.exercise.RevampedExerciseActivity;
import hk.torratix.consult.dashboardnew.water.RevampedWaterActivity;
import hk.torratix.consult.dashboardnew.water.WaterDetailActivity;
import hk.torratix.consult.dashboardnew.weight.RevampedWeightActivity;
import hk.torratix.consult.dashboardnew.weight.WeightDetailActivity;
import hk.torratix.consult.user.ConsultLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubserver.DayRoutes;

public class DayScreensTest extends AppTest {

    /**
     * Set by user() before anything else; every server store lookup in the tests is keyed on it.
     */
    private long userId;

    /** A signed-in consult user; a filled profile (80 kg, aiming for 64) shows the water and weight cards. */
    private void user(boolean filled) {
        // Any profile fields below are added to the JsonObject that signInConsultUser returned.
        JsonObject user = signInConsultUser("ann@example.com");
        userId = user.get("user_id").getAsLong();
        if (filled) {
            JsonObject profile = new JsonObject();
            // Alternating key and value entries, so the loop needs an even length; the pair
            // "current_weight" 80 later shows as 80 on the weight screen.
            String[] fields = {"name", "Ann", "gender", "Female", "dob", "1990-01-01", "height", "5", "height_inch", "6",
                "phone", "5550100", "current_weight", "80", "target_weight", "64"};
            // Steps by two, so i is always a key and i + 1 its value; for example, i = 0 adds name
            // = Ann.
            for (int i = 0; i < fields.length; i += 2) {
                profile.addProperty(fields[i], fields[i + 1]);
            }
            user.add("profile", profile);
            user.addProperty("service_id", 1);
            user.addProperty("is_profile_filled", true);
        }
    }

    /**
     * Noon in the device's zone, in epoch seconds, sits far from both midnights, so date() maps it
     * back to the same LocalDate.
     */
    private static long noon(LocalDate date) {
        return date.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** Noon of the latest such weekday up to today: the seed's plans go by weekday. */
    private static long day(DayOfWeek weekday) {
        // previousOrSame returns today when today already is that weekday; on a Wednesday, MONDAY
        // gives the Monday two days earlier.
        return noon(LocalDate.now().with(TemporalAdjusters.previousOrSame(weekday)));
    }

    /**
     * The inverse of noon(): epoch seconds read back as a date in the device's zone.
     */
    private static LocalDate date(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The day screen its card on the home dashboard opens, once the home's day arrows have gone to the shown day. */
    private <T extends Activity> T open(long shownDay, int card, Class<T> screen) throws Exception {
        // setupActivity runs the home through create, start and resume, so its cards begin
        // loading.
        RevampedSummaryActivity home = Robolectric.setupActivity(RevampedSummaryActivity.class);
        // The card is only clicked once it is visible, after the home has loaded.
        waitFor(() -> home.findViewById(card).getVisibility() == View.VISIBLE);
        // The shown day is put on the app before the click, so the screen that opens starts on
        // that day.
        app.setTimestamp(shownDay);
        home.findViewById(card).performClick();
        return next(home, screen);
    }

    private <T extends Activity> T next(Activity from, Class<T> screen) {
        // Robolectric removes the intent from the started-activity queue, so each started screen
        // can be taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building with the same intent passes along any extras the caller set; setup() takes the
        // screen through resume.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static View row(Activity screen, int list, int position) {
        // Indexes laid-out child views, not adapter positions, so a position past the rows on
        // screen gives null.
        return ((RecyclerView) screen.findViewById(list)).getChildAt(position);
    }

    private static int rows(Activity screen, int list) {
        return ((RecyclerView) screen.findViewById(list)).getChildCount();
    }

    /** A user's tap on a row's comply button; the device plays the sound it makes. */
    private static void press(View row) {
        // Gives every data source an empty MediaInfo, so ShadowMediaPlayer can load whatever sound
        // the click plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        RadioButton comply = (RadioButton) row.findViewById(R.id.comply_radio_btn);
        // The button is held pressed around the click, so the change looks like a touch to any
        // code that checks isPressed().
        comply.setPressed(true);
        comply.performClick();
        comply.setPressed(false);
    }

    /** The view of the dialog the screen shows under the tag. */
    private View dialog(Activity screen, String tag) throws Exception {
        // The dialog fragment is added asynchronously, so this waits for the tag before reading
        // its view.
        waitFor(() -> screen.getFragmentManager().findFragmentByTag(tag) != null);
        return screen.getFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Types the value, then clicks the dialog's save button, the way a user would.
     */
    private static void enter(View dialog, int input, String value, int button) {
        ((EditText) dialog.findViewById(input)).setText(value);
        dialog.findViewById(button).performClick();
    }

    private static String alert() {
        // Reads the message of the newest dialog, which is where the screens' refusal alerts put
        // their text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The chart's bars left to right, a stacked bar as its parts. */
    private static List<String> bars(BarChart chart) {
        // Only the first data set is read; the detail charts under test put all their bars in one
        // set.
        IBarDataSet set = chart.getBarData().getDataSetByIndex(0);
        List<String> bars = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            BarEntry bar = set.getEntryForXIndex(i);
            // A stacked bar prints as its parts, app value then device value, such as "[550.0,
            // 1800.0]"; a plain bar prints as one value, such as "260.0".
            bars.add(bar.getVals() == null ? String.valueOf(bar.getVal()) : Arrays.toString(bar.getVals()));
        }
        return bars;
    }

    /** A Fitbit account linked as its login screen leaves it, holding the value on the date. */
    private void fitbit(String resource, LocalDate date, double value) {
        // Fills the prefs with a token and a Fitbit user id, so the screens believe a Fitbit
        // account is linked as FB1.
        app.getSharedPreferences("MyConsultPrefs", 0).edit().putString("ac_Tok", "Bearer fb-token").putString("usr_id", "FB1").apply();
        // The server's Fitbit data for the resource is keyed by LocalDate.toString(), the ISO
        // yyyy-MM-dd form.
        server.days.fitbit("FB1", resource).put(date.toString(), value);
    }

    @Test
    public void dietDayShowsThePlanAndCompliesOneMealThenAll() throws Exception {
        // The seeded plan is chosen by weekday, so the test opens a Monday.
        user(false);
        long monday = day(DayOfWeek.MONDAY);
        RevampedDietActivity diet = open(monday, R.id.rev_diet_layout, RevampedDietActivity.class);
        // The Monday diet plan has four meals.
        waitFor(() -> rows(diet, R.id.rv_diet_plans) == 4);
        assertEquals("Oats porridge with milk or 1 banana and 2 boiled eggs or 2 slices whole wheat toast",
            ((TextView) row(diet, R.id.rv_diet_plans, 0).findViewById(R.id.rev_meal_desc)).getText().toString());
        assertEquals("1500", text(diet, R.id.cal_total_tv));
        assertEquals("77", text(diet, R.id.tv_protein_val));
        // The day of month is shown with two digits; the 5th shows as "05".
        assertEquals(String.format("%02d", date(monday).getDayOfMonth()), text(diet, R.id.current_date));

        // Row 1 is the meal with id 102, worth 550 kcal.
        press(row(diet, R.id.rv_diet_plans, 1));
        waitFor(() -> "550".equals(text(diet, R.id.cal_consumed_tv)));
        // Compliance is stored per user, then per start of day, then per item id, with 1 meaning
        // complied.
        Map<Long, Integer> marks = server.days.compliance.get(userId).get(DayRoutes.dayStart(monday));
        assertEquals(Integer.valueOf(1), marks.get(102L));
        assertEquals(1, marks.size());

        diet.findViewById(R.id.comply_all).performClick();
        waitFor(() -> "1500".equals(text(diet, R.id.cal_consumed_tv)));
        // The map fetched before comply-all is read again, so this relies on the server adding to
        // that same map; a TreeMap puts the four marks in item-id order.
        assertEquals(Arrays.asList(1, 1, 1, 1), new ArrayList<>(new TreeMap<>(marks).values()));
        assertTrue(((RadioButton) row(diet, R.id.rv_diet_plans, 3).findViewById(R.id.comply_radio_btn)).isChecked());
    }

    @Test
    public void dietDayArrowsAndPickerGoToOtherDaysAndAnAllInvalidPlanShowsTheEmptyState() throws Exception {
        user(false);
        long monday = day(DayOfWeek.MONDAY);
        RevampedDietActivity diet = open(monday, R.id.rev_diet_layout, RevampedDietActivity.class);
        waitFor(() -> rows(diet, R.id.rv_diet_plans) == 4);

        // The left arrow goes back one day to Sunday, which has no plan, so the paid empty state
        // shows.
        diet.findViewById(R.id.left_arrow).performClick();
        waitFor(() -> diet.findViewById(R.id.null_case_layout_paid).getVisibility() == View.VISIBLE);
        // One day is 86400 s, so the timestamp is Sunday noon.
        assertEquals(monday - 86400, (long) app.getTimestamp());
        assertEquals("Sorry! No plan available for today", text(diet, R.id.no_plan_text));
        // The empty-state button returns to Monday, and the timestamp lands on Monday's start of
        // day instead of its noon.
        diet.findViewById(R.id.no_plan_btn).performClick();
        waitFor(() -> diet.findViewById(R.id.root_layout_diet).getVisibility() == View.VISIBLE && rows(diet, R.id.rv_diet_plans) == 4);
        assertEquals(DayRoutes.dayStart(monday), (long) app.getTimestamp());

        diet.findViewById(R.id.date_layout).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Saturday, two days before Monday, has a plan whose items are all invalid.
        LocalDate saturday = date(monday).minusDays(2);
        // DatePickerDialog months start at zero, so March is passed as 2.
        picker.updateDate(saturday.getYear(), saturday.getMonthValue() - 1, saturday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An all-invalid plan shows null_case_layout rather than the paid variant, hides the plan
        // and leaves the adapter with zero items.
        waitFor(() -> diet.findViewById(R.id.null_case_layout).getVisibility() == View.VISIBLE);
        assertEquals(saturday, date(app.getTimestamp()));
        assertEquals(View.GONE, diet.findViewById(R.id.root_layout_diet).getVisibility());
        assertEquals(0, ((RecyclerView) diet.findViewById(R.id.rv_diet_plans)).getAdapter().getItemCount());
    }

    @Test
    public void dietDetailsChartTheWeeksCaloriesStackedWithFitbits() throws Exception {
        user(false);
        long monday = day(DayOfWeek.MONDAY);
        // Seeds one complied meal, item 102 (550 kcal), on Monday, before the screen opens.
        server.days.compliance.put(userId, new HashMap<>(Collections.singletonMap(DayRoutes.dayStart(monday), Collections.singletonMap(102L, 1))));
        fitbit("caloriesIn", date(monday), 1800);
        RevampedDietActivity diet = open(monday, R.id.rev_diet_layout, RevampedDietActivity.class);
        // Calls the click handler directly; it is passed null in place of a view.
        diet.onClickViewMoreDietDetails(null);
        DietDetailsActivity details = next(diet, DietDetailsActivity.class);

        BarChart chart = (BarChart) details.findViewById(R.id.diet_chart);
        waitFor(() -> chart.getData() != null);
        // The seven bars end today at index 6, so a Monday k days back sits at 6 − k; if today is
        // Wednesday, k = 2 and the index is 4.
        int index = 6 - (int) (LocalDate.now().toEpochDay() - date(monday).toEpochDay());
        // The app's 550 kcal is stacked under Fitbit's 1800.
        assertEquals("[550.0, 1800.0]", bars(chart).get(index));
        assertEquals(7, bars(chart).size());
        // The total counts only the app's own 550, not the Fitbit part.
        assertEquals("550", text(details, R.id.total_cal));
    }

    @Test
    public void dietDetailsStackGoogleFitsCalories() throws Exception {
        user(false);
        // gf_en turns Google Fit reading on for the screens.
        app.getSharedPreferences("MyConsultPrefs", 0).edit().putBoolean("gf_en", true).apply();
        // The time is in milliseconds, one second after today's start, so the point falls on
        // today's bar.
        insert(DataType.TYPE_NUTRITION, LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond() * 1000 + 1000, p -> {
            p.getValue(Field.FIELD_MEAL_TYPE).setInt(1);
            p.getValue(Field.FIELD_NUTRIENTS).setKeyValue(Field.NUTRIENT_CALORIES, 600f);
        });
        RevampedDietActivity diet = open(day(DayOfWeek.MONDAY), R.id.rev_diet_layout, RevampedDietActivity.class);
        diet.onClickViewMoreDietDetails(null);
        DietDetailsActivity details = next(diet, DietDetailsActivity.class);

        BarChart chart = (BarChart) details.findViewById(R.id.diet_chart);
        waitFor(() -> chart.getData() != null);
        // Today's bar has no app calories and 600 from Google Fit.
        assertEquals("[0.0, 600.0]", bars(chart).get(6));
    }

    @Test
    public void exerciseDayShowsThePlanAndVideoCompliesOneThenAllAndOpensTheGraph() throws Exception {
        user(false);
        long monday = day(DayOfWeek.MONDAY);
        RevampedExerciseActivity exercise = open(monday, R.id.rev_exercise_layout, RevampedExerciseActivity.class);
        // Waits for the three Monday exercises and for the video player to be ready, since play()
        // is called below.
        waitFor(() -> rows(exercise, R.id.rv_exercise_plans) == 3 && exercise.isPlayerReady());
        assertEquals("260", text(exercise, R.id.cal_total_tv));
        assertEquals("warmup-cardio", exercise.getSupportFragmentManager().findFragmentById(R.id.youtubeplayerfragment)
            .getArguments().getString("video_id"));
        exercise.getYoutubePlayer().play();
        assertTrue(exercise.getYoutubePlayer().isPlaying());

        // Row 0 is the exercise with id 501, worth 60 kcal.
        press(row(exercise, R.id.rv_exercise_plans, 0));
        waitFor(() -> "60".equals(text(exercise, R.id.cal_burnt_tv)));
        Map<Long, Integer> marks = server.days.compliance.get(userId).get(DayRoutes.dayStart(monday));
        assertEquals(1, marks.size());
        assertEquals(Integer.valueOf(1), marks.get(501L));
        exercise.complyAllExercise(null);
        waitFor(() -> "260".equals(text(exercise, R.id.cal_burnt_tv)));
        assertEquals(3, marks.size());

        exercise.onClickViewMoreExerciseDetails(null);
        ExerciseDetailActivity details = next(exercise, ExerciseDetailActivity.class);
        BarChart chart = (BarChart) details.findViewById(R.id.exercise_chart);
        waitFor(() -> chart.getData() != null);
        // The last of the seven bars holds the full 260 kcal burnt.
        assertEquals("260.0", bars(chart).get(6));
        assertEquals("260 kcal", text(details, R.id.total_burnt));
    }

    @Test
    public void exerciseTimerResumesWhereItStoppedAndAFutureDayRefusesCompliance() throws Exception {
        user(false);
        // One week after this week's Monday is always in the future, and it has the same Monday
        // plan.
        long nextMonday = day(DayOfWeek.MONDAY) + 7 * 86400;
        RevampedExerciseActivity exercise = open(nextMonday, R.id.rev_exercise_layout, RevampedExerciseActivity.class);
        waitFor(() -> rows(exercise, R.id.rv_exercise_plans) == 3);

        Chronometer timer = (Chronometer) exercise.findViewById(R.id.chronometer);
        // The chronometer's sibling at index 1 toggles start and stop; the one at index 2 clears
        // the time.
        View startStop = ((ViewGroup) timer.getParent()).getChildAt(1);
        startStop.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        startStop.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // After 60 s running and a 30 s stop, restarting resumes at 01:00; the stopped time is not
        // counted.
        startStop.performClick();
        assertEquals("01:00", timer.getText().toString());
        startStop.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        ((ViewGroup) timer.getParent()).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        startStop.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        startStop.performClick();
        startStop.performClick();
        assertEquals("00:05", timer.getText().toString());

        press(row(exercise, R.id.rv_exercise_plans, 0));
        // Marking a future day is refused with an alert.
        assertEquals("You cannot mark complied/non-complied for future dates!", alert());
        // The radio button goes back to unchecked, and nothing is stored for the user.
        waitFor(() -> !((RadioButton) row(exercise, R.id.rv_exercise_plans, 0).findViewById(R.id.comply_radio_btn)).isChecked());
        assertNull(server.days.compliance.get(userId));
    }

    @Test
    public void waterDayLogsFromTheButtonsTheSheetAndByHandAndDeletes() throws Exception {
        user(true);
        // Yesterday keeps every log in the past, so none is refused as future.
        long yesterday = noon(LocalDate.now().minusDays(1));
        RevampedWaterActivity water = open(yesterday, R.id.rev_water_layout, RevampedWaterActivity.class);
        waitFor(() -> rows(water, R.id.rv_water_summary) > 0);

        water.findViewById(R.id.iv_w500).performClick();
        waitFor(() -> "500".equals(text(water, R.id.water_consumed_tv)));
        // The row's add button opens the "updateWater" sheet, whose 1000 button logs 1000 ml.
        row(water, R.id.rv_water_summary, 0).findViewById(R.id.add_water_log).performClick();
        dialog(water, "updateWater").findViewById(R.id.tv_w1000).performClick();
        waitFor(() -> "1500".equals(text(water, R.id.water_consumed_tv)));
        water.findViewById(R.id.tv_w0).performClick();
        enter(dialog(water, "updateManually"), R.id.input_new_log, "250", R.id.save_water_log);
        waitFor(() -> "1750".equals(text(water, R.id.water_consumed_tv)));
        // The goal starts at 2500, so 2500 − 1750 = 750 is left.
        assertEquals("750", text(water, R.id.water_left_tv));
        assertEquals(Arrays.asList(500.0, 1000.0, 250.0), waterLogged(yesterday));

        // Row 0 is the newest log, the manual 250, so deleting it leaves 1500.
        row(water, R.id.rv_water_summary, 0).findViewById(R.id.cross_water).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1500".equals(text(water, R.id.water_consumed_tv)));
        assertEquals(Arrays.asList(500.0, 1000.0), waterLogged(yesterday));
    }

    /** The amounts logged on the day, all at the shown time. */
    private List<Double> waterLogged(long shownDay) {
        List<Double> logged = new ArrayList<>();
        // Logs are stored per user, then per start of day, in the order they were added.
        for (DayRoutes.Log log : server.days.waterLogs.get(userId).get(DayRoutes.dayStart(shownDay))) {
            logged.add(log.value);
            // Each log carries the shown time, here yesterday noon, not the time it was entered.
            assertEquals(shownDay, log.time);
        }
        return logged;
    }

    @Test
    public void aWaterGoalReachesTheServerAndTellsTheHomeToRefresh() throws Exception {
        user(true);
        RevampedWaterActivity water = open(noon(LocalDate.now().minusDays(1)), R.id.rev_water_layout, RevampedWaterActivity.class);
        // With nothing logged, the amount left equals the goal of 2500.
        waitFor(() -> "2500".equals(text(water, R.id.water_left_tv)));

        water.findViewById(R.id.tv_edit_goal).performClick();
        enter(dialog(water, "updateGoal"), R.id.input_new_goal, "3000", R.id.save_water_goal);
        waitFor(() -> "3000".equals(text(water, R.id.water_left_tv)));
        assertEquals(Integer.valueOf(3000), server.days.waterTargets.get(userId));
        water.onBackPressed();
        // Going back after a goal change returns rev_pg_ref = true for the home screen.
        assertTrue(shadowOf(water).getResultIntent().getBooleanExtra("rev_pg_ref", false));
    }

    @Test
    public void waterRefusesAnEmptyAmountAndATimeInTheFuture() throws Exception {
        user(true);
        RevampedWaterActivity water = open(System.currentTimeMillis() / 1000, R.id.rev_water_layout, RevampedWaterActivity.class);
        waitFor(() -> rows(water, R.id.rv_water_summary) > 0);

        water.findViewById(R.id.tv_w0).performClick();
        View manual = dialog(water, "updateManually");
        // A blank amount sets an error on the input field.
        enter(manual, R.id.input_new_log, " ", R.id.save_water_log);
        assertEquals("Please enter a correct value", ((EditText) manual.findViewById(R.id.input_new_log)).getError().toString());

        // From now, the right arrow moves the shown time into the future.
        water.findViewById(R.id.right_arrow).performClick();
        water.findViewById(R.id.iv_w200).performClick();
        waitFor(() -> true);
        assertEquals("Can't log water for a time in the future", alert());
        assertNull(server.days.waterLogs.get(userId));
    }

    @Test
    public void waterDetailsStackFitbitsWaterAndTopUpTheShownDay() throws Exception {
        user(true);
        LocalDate shown = LocalDate.now().minusDays(1);
        // The app logs 200 two days before the shown day and 500 on it; Fitbit reports 500 and 800
        // on the same days.
        server.days.addLog(server.days.waterLogs, userId, 200, noon(shown.minusDays(2)));
        server.days.addLog(server.days.waterLogs, userId, 500, noon(shown));
        fitbit("water", shown.minusDays(2), 500);
        fitbit("water", shown, 800);
        RevampedWaterActivity water = open(noon(shown), R.id.rev_water_layout, RevampedWaterActivity.class);
        water.onClickViewMoreWaterDetails(null);
        WaterDetailActivity details = next(water, WaterDetailActivity.class);

        BarChart chart = (BarChart) details.findViewById(R.id.water_chart);
        waitFor(() -> chart.getData() != null);
        // Bars end today, so the shown day, yesterday, is index 5 and shown − 2 is index 3. On the
        // shown day, Fitbit tops the app's 500 up to 800, a 300 part; on the other day, its full
        // 500 stacks on the 200.
        assertEquals(Arrays.asList("[0.0, 0.0]", "[0.0, 0.0]", "[0.0, 0.0]", "[200.0, 500.0]", "[0.0, 0.0]", "[500.0, 300.0]", "[0.0, 0.0]"),
            bars(chart));
        // The total intake sums only the app's logs: 200 + 500 = 700.
        assertEquals("700 ml", text(details, R.id.total_intake));
    }

    @Test
    public void weightDayLogsAWeight() throws Exception {
        user(true);
        long yesterday = noon(LocalDate.now().minusDays(1));
        RevampedWeightActivity weight = open(yesterday, R.id.rev_weight_layout, RevampedWeightActivity.class);
        // The current weight starts at the profile's 80.
        waitFor(() -> "80".equals(text(weight, R.id.tv_cw_val)));

        weight.onClickUpdateWeight(null);
        enter(dialog(weight, "updateManually"), R.id.input_new_log, "72.5", R.id.save_weight_log);
        waitFor(() -> "72.5".equals(text(weight, R.id.tv_cw_val)));
        DayRoutes.Log log = server.days.weightLogs(userId).get(0);
        assertEquals(72.5, log.value, 0);
        // The weight log carries the shown time, yesterday noon.
        assertEquals(yesterday, log.time);
        assertEquals(1, rows(weight, R.id.rv_weight_summary));
        // 80 − 72.5 = 7.5 lost against the profile's starting weight.
        assertEquals("7.5", text(weight, R.id.weight_lost_gained_val_tv));
    }

    @Test
    public void weightRefusesAZeroGoalAndAFutureLogAndASavedGoalTellsTheHomeToReload() throws Exception {
        user(true);
        // Tomorrow, so any weight log is refused as future.
        RevampedWeightActivity weight = open(System.currentTimeMillis() / 1000 + 86400, R.id.rev_weight_layout, RevampedWeightActivity.class);
        waitFor(() -> "64".equals(text(weight, R.id.tv_tw_val)));

        weight.onClickUpdateWeight(null);
        enter(dialog(weight, "updateManually"), R.id.input_new_log, "72", R.id.save_weight_log);
        assertEquals("Can't add a weight for a time in the future", alert());
        weight.onClickUpdateWeightGoal(null);
        View goal = dialog(weight, "updateGoal");
        enter(goal, R.id.input_new_goal, "0", R.id.save_weight_goal);
        // A goal of 0 is refused on the input field, and nothing reaches the server.
        assertEquals("Invalid goal", ((EditText) goal.findViewById(R.id.input_new_goal)).getError().toString());
        waitFor(() -> true);
        assertTrue(server.days.weightLogs(userId).isEmpty());
        assertNull(server.days.weightTargets.get(userId));

        enter(goal, R.id.input_new_goal, "60", R.id.save_weight_goal);
        waitFor(() -> "60".equals(text(weight, R.id.tv_tw_val)));
        assertEquals(60.0, server.days.weightTargets.get(userId), 0);
        weight.onBackPressed();
        // Going back after a goal change returns the extra rev_pg_rel = true; the water screen
        // uses rev_pg_ref.
        assertTrue(shadowOf(weight).getResultIntent().getBooleanExtra("rev_pg_rel", false));
    }

    /** The line chart's points as "set: x=value". */
    private static List<String> points(LineChart chart) {
        List<String> points = new ArrayList<>();
        // Walks the sets in order, and within each set every x label, keeping only labels where
        // that set has a point.
        for (ILineDataSet set : chart.getLineData().getDataSets()) {
            for (int x = 0; x < chart.getLineData().getXVals().size(); x++) {
                Entry point = set.getEntryForXIndex(x);
                if (point != null) {
                    points.add(set.getLabel() + ": " + chart.getLineData().getXVals().get(x) + "=" + point.getVal());
                }
            }
        }
        return points;
    }

    @Test
    public void weightDetailsChartTheLogsWithFitbits() throws Exception {
        user(true);
        LocalDate today = LocalDate.now();
        // The app logs 79 ten days back and 77.5 three days back; Fitbit has 77 three days back
        // and 76.5 yesterday.
        server.days.addLog(server.days.weightLogs, userId, 79, noon(today.minusDays(10)));
        server.days.addLog(server.days.weightLogs, userId, 77.5, noon(today.minusDays(3)));
        fitbit("weight", today.minusDays(3), 77);
        fitbit("weight", today.minusDays(1), 76.5);
        RevampedWeightActivity weight = open(noon(today.minusDays(1)), R.id.rev_weight_layout, RevampedWeightActivity.class);
        weight.onClickViewMoreWeightDetails(null);
        WeightDetailActivity details = next(weight, WeightDetailActivity.class);

        LineChart chart = (LineChart) details.findViewById(R.id.weight_chart);
        waitFor(() -> chart.getData() != null);
        DateTimeFormatter label = DateTimeFormatter.ofPattern("dd/MM");
        String first = label.format(today.minusDays(10)), second = label.format(today.minusDays(3)), third = label.format(today.minusDays(1));
        // The app set is labelled "HK Consult" and comes before the Fitbit set; its points appear
        // only on the days it has logs.
        assertEquals(Arrays.asList("HK Consult: " + first + "=79.0", "HK Consult: " + second + "=77.5",
            "Fitbit: " + second + "=77.0", "Fitbit: " + third + "=76.5"), points(chart));
        // The latest weight comes from the app's logs, 77.5, not Fitbit's later 76.5.
        assertEquals("77.5 kg", text(details, R.id.latest_wt));
    }

    @Test
    public void weightDetailsChartGoogleFitsWeights() throws Exception {
        user(true);
        app.getSharedPreferences("MyConsultPrefs", 0).edit().putBoolean("gf_en", true).apply();
        LocalDate day = LocalDate.now().minusDays(2);
        server.days.addLog(server.days.weightLogs, userId, 77, noon(day));
        // Google Fit times are in milliseconds, at the same noon as the app log.
        insert(DataType.TYPE_WEIGHT, noon(day) * 1000, p -> p.getValue(Field.FIELD_WEIGHT).setFloat(76f));
        RevampedWeightActivity weight = open(noon(day), R.id.rev_weight_layout, RevampedWeightActivity.class);
        weight.onClickViewMoreWeightDetails(null);
        WeightDetailActivity details = next(weight, WeightDetailActivity.class);

        LineChart chart = (LineChart) details.findViewById(R.id.weight_chart);
        waitFor(() -> chart.getData() != null);
        String label = DateTimeFormatter.ofPattern("dd/MM").format(day);
        assertEquals(Arrays.asList("HK Consult: " + label + "=77.0", "Google Fit: " + label + "=76.0"), points(chart));
    }

    @Test
    public void aSessionThatEndsOnADayScreenSendsTheUserToTheLogin() throws Exception {
        user(false);
        RevampedDietActivity diet = open(day(DayOfWeek.MONDAY), R.id.rev_diet_layout, RevampedDietActivity.class);
        waitFor(() -> rows(diet, R.id.rv_diet_plans) == 4);
        // Giving the user a new session on the server ends the one the app holds, so the screen's
        // next request fails.
        server.newSession(server.users.get(userId));
        diet.findViewById(R.id.left_arrow).performClick();
        waitFor(diet::isFinishing);
        assertEquals(ConsultLoginActivity.class.getName(), shadowOf(diet).getNextStartedActivity().getComponent().getClassName());
        // The stored uid is cleared, so reading it with default 0 gives 0.
        assertEquals(0, app.getSharedPreferences("MyConsultPrefs", 0).getLong("uid", 0));
    }
}
