/*
 * Drives the food-logging screens end to end under Robolectric: the meal-choice dialog, the food
 * search list, the not-found suggestion dialog, the serving screen and the consumed charts.
 * Helpers build a CalorieIntakeActivity with a meal extra, type into its search field and press
 * buttons on the latest dialog, idling the main looper so listeners run before anything is
 * asserted. Asynchronous results are polled with waitFor. Saves are checked by reading Fit history
 * and the inherited fit preferences, and suggestions by querying the SuggestedFood class over HTTP
 * instead of through the app.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import hk.torratix.api.ApiUrls;
import hk.torratix.calorie.AddServingActivity;
import hk.torratix.calorie.CalorieConsumedActivity;
import hk.torratix.calorie.CalorieIntakeActivity;
import hk.torratix.utils.DateTimeUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** The food jobs against the Parse server that stubs/parse/start.sh runs, seeded from seed.json. */
public class CalorieTest extends AppTest {

    /**
     * Reads every row of the list's adapter as a String, so the adapter must hold strings; an
     * empty adapter gives an empty list.
     */
    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        return items;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * The most recently shown dialog, cast to the support AlertDialog; the cast throws
     * ClassCastException if the latest dialog is some other kind, such as a plain progress Dialog.
     */
    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private CalorieIntakeActivity intake(String meal) {
        // Passing null leaves the mealChosen extra null, and the reminder test relies on that to
        // make the screen ask for the meal first.
        Intent intent = new Intent(app, CalorieIntakeActivity.class).putExtra("mealChosen", meal);
        return Robolectric.buildActivity(CalorieIntakeActivity.class, intent).setup().get();
    }

    private void search(CalorieIntakeActivity intake, String food) {
        ((EditText) intake.findViewById(R.id.editTextView1)).setText(food);
        // Invokes the search button's click handler directly with a null View instead of clicking
        // a button.
        intake.logCalories(null);
    }

    /** Presses the dialog's button; the dialog runs its listener through the main looper. */
    private void press(int button) {
        dialog().getButton(button).performClick();
        // Without idling, a listener posted to the looper would not yet have run when the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(String text) {
        ((EditText) dialog().findViewById(R.id.editTextDialogUserInput)).setText(text);
        // Types into the latest dialog's input field and confirms it; that dialog must contain the
        // field, or findViewById returns null and the cast fails.
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The SuggestedFood rows with this suggestion, read through the Parse server's REST API. */
    private JsonArray suggested(String suggestion) throws Exception {
        // The where clause is a JSON equality match on user_suggestion, URL-encoded; the
        // suggestion is spliced in unescaped, so it must not contain a double quote or a
        // backslash.
        String where = URLEncoder.encode("{\"user_suggestion\":\"" + suggestion + "\"}", "UTF-8");
        HttpURLConnection http = (HttpURLConnection) new URL(ApiUrls.parseServerUrl + "classes/SuggestedFood?where=" + where).openConnection();
        // The Parse REST API identifies the app by this header; matching rows come back under
        // results, which is an empty array when nothing matches.
        http.setRequestProperty("X-Parse-Application-Id", "torratix");
        try (InputStreamReader body = new InputStreamReader(http.getInputStream(), "UTF-8")) {
            return JsonParser.parseReader(body).getAsJsonObject().getAsJsonArray("results");
        }
    }

    private Intent started(android.app.Activity activity) {
        // Removes and returns the next intent the activity started, or null if there is none; each
        // call consumes one, so a second call reads the following start.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void searchFromTheDashboardsMealChoiceListsFoodsAndAPickOpensAddServing() throws Exception {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        dashboard.onAddCalorie(null);
        // Position 1 of the dashboard's meal-choice dialog is Lunch, as the mealChosen assertion
        // below confirms; the intent it starts is then built into a real intake activity.
        dialog().getListView().performItemClick(null, 1, 1);
        CalorieIntakeActivity intake = Robolectric.buildActivity(CalorieIntakeActivity.class, started(dashboard)).setup().get();

        search(intake, "Chick");
        ListView list = (ListView) intake.findViewById(R.id.list_item);
        // Search results arrive asynchronously, so the list is read only once it becomes visible.
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("Chicken Breast"), items(list));

        list.performItemClick(null, 0, 0);
        Intent next = started(intake);
        assertEquals(AddServingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Lunch", next.getStringExtra("mealChosen"));
        assertEquals("Chicken Breast", next.getStringExtra("foodSearched"));
        // Picking a food also records it as the only member of the recent_fd set.
        assertEquals(Collections.singleton("Chicken Breast"), fitPrefs().getStringSet("recent_fd", null));
    }

    @Test
    public void fromTheFoodReminderTheMealIsAskedAndARecentFoodOpensAddServing() throws Exception {
        // Seeding a recent food lets the list be checked without any server search.
        fitPrefs().edit().putStringSet("recent_fd", new HashSet<>(Arrays.asList("Banana"))).apply();
        CalorieIntakeActivity intake = intake(null);
        // With no meal extra the screen opens a meal dialog first; position 2 there is Dinner.
        dialog().getListView().performItemClick(null, 2, 2);
        ListView list = (ListView) intake.findViewById(R.id.list_item);
        assertEquals(Arrays.asList("Banana"), items(list));
        list.performItemClick(null, 0, 0);
        Intent next = started(intake);
        assertEquals("Dinner", next.getStringExtra("mealChosen"));
        assertEquals("Banana", next.getStringExtra("foodSearched"));

        CalorieIntakeActivity cancelled = intake(null);
        // Cancelling the meal dialog starts the dashboard and finishes the screen; the start is
        // read from the application's shadow, not the activity's.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DashboardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void anUnknownFoodShowsNotFoundAndTheSuggestionIsSavedToParse() throws Exception {
        // The saved suggestion carries this stored email.
        fitPrefs().edit().putString("user_email", "ann.lee@example.com").apply();
        CalorieIntakeActivity intake = intake("Snacks");
        search(intake, "Durian");
        waitFor(() -> intake.findViewById(R.id.txtViewResultNotFound).getVisibility() == View.VISIBLE);

        // A nanoTime suffix keeps each run's suggestion distinct, so rows left on the server by
        // earlier runs don't match the query.
        String food = "Durian " + System.nanoTime();
        answer(food);
        assertEquals("Thanks! Your Suggestion has been submitted", ShadowToast.getTextOfLatestToast());
        // The row is written asynchronously after the toast, so the query is retried until exactly
        // one row matches.
        waitFor(() -> suggested(food).size() == 1);
        assertEquals("ann.lee@example.com", suggested(food).get(0).getAsJsonObject().get("email").getAsString());
    }

    @Test
    public void emptyTextIsRefusedAndASuggestionWithoutAnEmailIsNotSent() throws Exception {
        CalorieIntakeActivity intake = intake("Snacks");
        // A single space is refused the same way as empty text.
        search(intake, " ");
        assertEquals("Food or Serving cannot be left blank", ShadowToast.getTextOfLatestToast());

        search(intake, "Durian");
        waitFor(() -> intake.findViewById(R.id.txtViewResultNotFound).getVisibility() == View.VISIBLE);
        // An empty suggestion is refused with a toast and the dialog sends nothing.
        answer("");
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());

        search(intake, "Durian");
        waitFor(() -> intake.findViewById(R.id.txtViewResultNotFound).getVisibility() == View.VISIBLE);
        // No user email is stored in this test, so even a real suggestion gets the same refusal
        // toast and no row is written.
        String food = "Durian " + System.nanoTime();
        answer(food);
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());
        assertEquals(0, suggested(food).size());
    }

    @Test
    public void addServingSavesTheServingsNutritionToFitCountsTheFoodAndOpensTheDashboard() throws Exception {
        Intent pick = new Intent(app, AddServingActivity.class).putExtra("mealChosen", "Lunch").putExtra("foodSearched", "Boiled Egg");
        AddServingActivity serving = Robolectric.buildActivity(AddServingActivity.class, pick).setup().get();
        // Serving details load asynchronously, and the calories field reads "-" until they arrive.
        waitFor(() -> !text(serving.findViewById(R.id.totalCaloriesVal)).equals("-"));
        assertEquals("Boiled Egg", text(serving.findViewById(R.id.txtViewFood)));
        assertEquals("1.0 large egg (50.0g)", text(serving.findViewById(R.id.txtViewServingSize)));
        assertEquals("78.0", text(serving.findViewById(R.id.totalCaloriesVal)));
        assertEquals("6.3 (g)", text(serving.findViewById(R.id.totalProteinVal)));

        serving.findViewById(R.id.servingLayout).performClick();
        // Choosing 2 servings doubles the per-serving values in the save: 78 kcal x 2 = 156, and
        // 6.3 g protein x 2 = 12.6.
        answer("2");
        assertEquals("2", text(serving.findViewById(R.id.txtViewServing)));
        shadowOf(serving).clickMenuItem(R.id.tick_menu_btn);
        waitFor(() -> history(DataType.TYPE_NUTRITION).size() == 1);

        DataPoint point = history(DataType.TYPE_NUTRITION).get(0);
        // Lunch is stored as Fit's lunch meal type, 2.
        assertEquals(2, point.getValue(Field.FIELD_MEAL_TYPE).asInt());
        assertEquals("Boiled Egg", point.getValue(Field.FIELD_FOOD_ITEM).asString());
        assertEquals(156f, point.getValue(Field.FIELD_NUTRIENTS).getKeyValue("calories"), 0.01);
        assertEquals(10.6f, point.getValue(Field.FIELD_NUTRIENTS).getKeyValue("fat.total"), 0.01);
        assertEquals(1.2f, point.getValue(Field.FIELD_NUTRIENTS).getKeyValue("carbs.total"), 0.01);
        assertEquals(1.2f, point.getValue(Field.FIELD_NUTRIENTS).getKeyValue("sugar"), 0.01);
        assertEquals(12.6f, point.getValue(Field.FIELD_NUTRIENTS).getKeyValue("protein"), 0.01);
        // fd_daily counts the day's saved foods; it reaches 1 only after the save completes.
        waitFor(() -> fitPrefs().getInt("fd_daily", 0) == 1);
        assertEquals(DashboardActivity.class.getName(), started(serving).getComponent().getClassName());

        // Back on this screen, a second save records the same two servings again.
        shadowOf(serving).clickMenuItem(R.id.tick_menu_btn);
        // Both points hold 156 kcal, so the serving count stays at 2 after the first save instead
        // of resetting.
        waitFor(() -> history(DataType.TYPE_NUTRITION).size() == 2);
        for (DataPoint saved : history(DataType.TYPE_NUTRITION)) {
            assertEquals(156f, saved.getValue(Field.FIELD_NUTRIENTS).getKeyValue("calories"), 0.01);
        }
    }

    @Test
    public void onlyASavedFoodCountsAsLogged() throws Exception {
        Intent pick = new Intent(app, AddServingActivity.class).putExtra("mealChosen", "Lunch").putExtra("foodSearched", "Durian");
        AddServingActivity serving = Robolectric.buildActivity(AddServingActivity.class, pick).setup().get();
        // The loading dialog is captured right after setup, before the failure toast, so it can
        // later be checked as dismissed.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> "Unable to load food details".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading.isShowing());
        // After the details fail to load, pressing tick and then Up leaves the count at 0 and
        // starts no screen.
        shadowOf(serving).clickMenuItem(R.id.tick_menu_btn);
        shadowOf(serving).clickMenuItem(android.R.id.home);
        assertEquals(0, fitPrefs().getInt("fd_daily", 0));
        assertNull(started(serving));
    }

    @Test
    public void consumedChartsTodaysMealsAndTheWeeksDaysAndItsButtonAsksTheMeal() throws Exception {
        // Meals are placed at hours after local midnight; one falls the day before, and one
        // exactly seven days back, which is just outside the weekly window.
        long today = DateTimeUtils.startOfToday().getTimeInMillis();
        eat(today + 8 * 3600000L, 1, 300f);
        eat(today + 19 * 3600000L, 3, 500f);
        eat(today + 20 * 3600000L, 0, 150f);
        eat(today - 86400000L + 13 * 3600000L, 2, 200f);
        eat(today - 7 * 86400000L, 2, 999f);

        CalorieConsumedActivity consumed = Robolectric.setupActivity(CalorieConsumedActivity.class);
        BarChart daily = (BarChart) consumed.findViewById(R.id.calorie_chart_daily);
        BarChart weekly = (BarChart) consumed.findViewById(R.id.calorie_chart_weekly);
        waitFor(() -> daily.getData() != null && weekly.getData() != null);

        // Daily bars are calories per meal in Breakfast, Lunch, Dinner, Snacks order; the meal
        // type 0 entry lands in Snacks, and Lunch has nothing today.
        assertEquals(Arrays.asList(300f, 0f, 500f, 150f), WaterTest.bars(daily));
        assertEquals(Arrays.asList("Breakfast", "Lunch", "Dinner", "Snacks"), daily.getBarData().getXVals());
        // Weekly bars run oldest to newest over seven days ending today: today is 300 + 500 + 150
        // = 950, yesterday is 200, and the 999 from seven days ago falls outside.
        assertEquals(Arrays.asList(0f, 0f, 0f, 0f, 0f, 200f, 950f), WaterTest.bars(weekly));
        assertEquals(DateTimeUtils.formatMillis(today, "dd/MM"), weekly.getBarData().getXVals().get(6));

        consumed.onAddCalorie(null);
        // Position 0 of the meal dialog is Breakfast.
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals("Breakfast", started(consumed).getStringExtra("mealChosen"));
    }

    /**
     * Inserts one Fit nutrition point at the given epoch milliseconds, with only the meal type and
     * calories set.
     */
    private void eat(long time, int meal, float calories) {
        insert(DataType.TYPE_NUTRITION, time, p -> {
            p.getValue(Field.FIELD_MEAL_TYPE).setInt(meal);
            p.getValue(Field.FIELD_NUTRIENTS).setKeyValue(Field.NUTRIENT_CALORIES, calories);
        });
    }
}
