/*
 * Lets the user pick a meal, search a food database held on a Parse server, and open
 * AddServingActivity with the chosen meal and food. On creation it clears the app's notifications,
 * asks for a meal if the launching intent gave none, and lists recently picked foods from shared
 * preferences. A search runs logCalories → searchFood → showSearchResults. It relies on the fields
 * searchTerm, foodNames and progressDialog being set in that order. Picking a result records it in
 * the capped recent-food set. An empty result offers a dialog that saves the user's suggestion as
 * a Parse object.
 */
package hk.torratix.calorie;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import hk.torratix.BaseActivity;
import hk.torratix.DashboardActivity;
import hk.torratix.R;
import hk.torratix.api.MealType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalorieIntakeActivity extends BaseActivity {

    private EditText searchInput;
    private ListView resultList;
    private TextView notFoundView, recentLabel;
    private View recentContainer;
    /**
     * Replaced by a new list on each search in logCalories and filled by the query callback in
     * searchFood. It backs the results adapter and the item-click lookup.
     */
    List<String> foodNames;
    /**
     * mealChosen holds a MealType label, either from the "mealChosen" intent extra or from the
     * meal dialog, and is forwarded to AddServingActivity.
     */
    private String searchTerm, mealChosen, suggestion;
    /**
     * Created per search in searchFood and dismissed either in showSearchResults or in the
     * query-error branch.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calorie_intake);
        NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                .getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only ones tied to meals.
        notificationManager.cancelAll();

        prefs = getSharedPreferences("MyFitBBPrefs", MODE_PRIVATE);

        searchInput = (EditText) findViewById(R.id.editTextView1);
        resultList = (ListView) findViewById(R.id.list_item);
        notFoundView = (TextView) findViewById(R.id.txtViewResultNotFound);
        recentLabel = (TextView) findViewById(R.id.txtViewRecent);
        recentContainer = findViewById(R.id.viewRecent);

        recentContainer.setVisibility(View.GONE);
        recentLabel.setVisibility(View.GONE);
        notFoundView.setVisibility(View.GONE);

        String[] navMenuTitles = getResources().getStringArray(
                R.array.nav_drawer_items);

        TypedArray navMenuIcons = getResources().obtainTypedArray(
                R.array.nav_drawer_icons);
        setupDrawer(navMenuTitles, navMenuIcons);
        mealChosen = getIntent().getStringExtra("mealChosen");


        // The dialog does not block, so loadRecentFoods still runs and its list is shown behind
        // the dialog.
        if (mealChosen == null || mealChosen.isEmpty()) {
            showMealDialog(CalorieIntakeActivity.this);
        }

        loadRecentFoods();

    }

    /**
     * loads recently searched food items
     */
    private void loadRecentFoods() {
        // With no stored set, nothing is shown and the recent views stay hidden from onCreate.
        Set<String> fdSet = prefs.getStringSet("recent_fd", null);
        if (fdSet == null) {
            return;
        }
        // The list order follows the set's iteration order, not the order in which foods were
        // picked.
        final List<String> recentFoods = new ArrayList<>(fdSet);
        ArrayAdapter<String> recentAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, recentFoods);
        recentAdapter.notifyDataSetChanged();
        resultList.setAdapter(recentAdapter);
        recentContainer.setVisibility(View.VISIBLE);
        recentLabel.setVisibility(View.VISIBLE);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                String foodItem = recentFoods.get(i);
                // mealChosen is read when the item is clicked, so a meal picked later in the
                // dialog is still passed on.
                Intent intent = new Intent(getApplicationContext(), AddServingActivity.class);
                intent.putExtra("mealChosen", mealChosen);
                intent.putExtra("foodSearched", foodItem);
                startActivity(intent);
            }
        });


    }

    /**
     * Set the selected meal option
     *
     * @param chosenMeal the type of meal
     */
    public void setMealChosen(String chosenMeal) {
        mealChosen = chosenMeal;
    }


    /**
     * Shows a dialog for choosing the meal
     */
    public void showMealDialog(Context context) {

        try {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle("Meal");
            final ArrayAdapter<String> meals = new ArrayAdapter<>(
                    context,
                    android.R.layout.select_dialog_singlechoice);
            meals.add(MealType.BREAKFAST.getLabel());
            meals.add(MealType.LUNCH.getLabel());
            meals.add(MealType.DINNER.getLabel());
            meals.add(MealType.SNACKS.getLabel());

            // Back presses and outside touches cannot close the dialog, so the user must pick a
            // meal or cancel.
            alertBuilder.setCancelable(false);
            alertBuilder.setNegativeButton("cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK.
                            // finish() then removes this screen so it is not left without a meal.
                            Intent i = new Intent(getApplicationContext(),
                                    DashboardActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplicationContext().startActivity(i);
                            finish();
                        }
                    });

            alertBuilder.setAdapter(meals,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Log.i("Meal Chosen ", meals.getItem(i));
                            // Stores the visible label, so mealChosen holds label text rather than
                            // a numeric meal value.
                            setMealChosen(meals.getItem(i));
                        }
                    });

            alertBuilder.show();

        } catch (Exception e) {
            // Any failure building or showing the dialog is only printed, which leaves mealChosen
            // unset.
            e.printStackTrace();
        }

    }


    /**
     * Search for the food item
     */
    private void searchFood() {

        // Dismissed in showSearchResults once results arrive, or when the query fails.
        progressDialog = new ProgressDialog(CalorieIntakeActivity.this);
        progressDialog.setMessage("Fetching...");
        progressDialog.show();

        ParseQuery<ParseObject> tokenQuery = ParseQuery.getQuery("SearchToken");
        // Matches tokens beginning with the lowercased term. For example, "Rice" matches tokens
        // such as "rice" and "ricecake".
        tokenQuery.whereStartsWith("token", searchTerm.toLowerCase());

        ParseQuery<ParseObject> foodQuery = ParseQuery.getQuery("FoodData");
        // Finds FoodData rows whose searchTerms match any token found by the inner query, so both
        // queries run as one server request.
        foodQuery.whereMatchesQuery("searchTerms", tokenQuery);

        foodQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(java.util.List<ParseObject> objects, ParseException e) {

                if (e == null) {
                    Log.i("CalorieIntakeActivity", "size of food items received : " + objects.size());

                    for (ParseObject object : objects) {
                        // Appends each row's itemName as-is, so two rows with the same name appear
                        // twice.
                        foodNames.add(object.getString("itemName"));
                    }
                    Log.i("CalorieIntakeActivity", "size of food names added: " + foodNames.size());
                    showSearchResults();
                } else {
                    Log.i("CalorieIntakeActivity", "error querying " + e.getMessage());
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(CalorieIntakeActivity.this, "Unable to fetch food items", Toast.LENGTH_SHORT).show();
                }

            }
        });


    }

    /**
     * Displays the food search results
     */
    private void showSearchResults() {

        // The adapter wraps foodNames directly, so it reflects the names gathered by the callback.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, foodNames);
        adapter.notifyDataSetChanged();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty result dismisses the spinner, shows the not-found text and prompts for
                // a suggestion. Otherwise the list becomes visible with the new adapter.
                if (foodNames.size() == 0) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    notFoundView.setVisibility(View.VISIBLE);
                    showSuggestionDialog();
                } else {

                    resultList.setVisibility(View.VISIBLE);
                    resultList.setAdapter(adapter);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        });


        // The listener is set even when there are no results and replaces the recent-foods
        // listener from loadRecentFoods.
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {

                String foodItem = foodNames.get(i);
                Intent intent = new Intent(getApplicationContext(), AddServingActivity.class);
                intent.putExtra("mealChosen", mealChosen);
                intent.putExtra("foodSearched", foodItem);

                //Save recent foods in prefs
                SharedPreferences.Editor prefEditor = prefs.edit();
                Set<String> fdSet = prefs.getStringSet("recent_fd", null);
                if (fdSet == null) {
                    fdSet = new HashSet<>();
                }
                // The set is copied into a new list and written back as a new HashSet, so the set
                // returned by getStringSet is left unchanged.
                java.util.List<String> recentFoods = new ArrayList<>(fdSet);
                // With 10 stored foods, one is dropped and the new one added, keeping at most 10.
                // The dropped entry is whichever the set iterated first, not the oldest. Re-adding
                // a food already stored collapses in the set, which can leave 9.
                if (recentFoods.size() > 9) {
                    recentFoods.remove(0);
                }
                recentFoods.add(foodItem);
                prefEditor.putStringSet("recent_fd", new HashSet<>(recentFoods));
                prefEditor.apply();

                startActivity(intent);
            }
        });


    }


    /**
     * show prompt message for the suggestion
     */
    private void showSuggestionDialog() {

        LayoutInflater li = LayoutInflater.from(CalorieIntakeActivity.this);
        View promptsView = li.inflate(R.layout.prompt_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                CalorieIntakeActivity.this);
        alertDialogBuilder.setView(promptsView);
        final EditText inputView = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);
        TextView promptTxtView = (TextView) promptsView
                .findViewById(R.id.textViewPrompt);
        promptTxtView.setText("Food item not found in our database. Please suggest the item which you want to add : ");
        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Send",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                suggestion = inputView.getText().toString().trim();
                                if (suggestion.isEmpty()) {
                                    Toast.makeText(getApplicationContext(), "Please enter some text", Toast.LENGTH_SHORT).show();
                                } else {
                                    submitSuggestion();
                                }
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();

    }

    /**
     * submits the user suggestion to parse server
     */
    private void submitSuggestion() {
        // Nothing is sent when no user email is stored.
        String userEmail = getStoredString("user_email", null);
        if (suggestion == null || userEmail == null) {
            return;
        }
        ParseObject suggestedFood = new ParseObject("SuggestedFood");
        suggestedFood.put("user_suggestion", suggestion);
        suggestedFood.put("email", userEmail);
        // Saved without a callback, so the thank-you toast appears whatever the outcome of the
        // save.
        suggestedFood.saveInBackground();

        Toast.makeText(getApplicationContext(), "Thanks! Your Suggestion has been submitted", Toast.LENGTH_SHORT).show();

    }

    /**
     * Searches for the entered food item
     *
     * @param v - view
     */
    public void logCalories(View v) {

        searchTerm = searchInput.getText().toString().trim();
        // Hides the not-found text, recent foods and previous results before each attempt, so only
        // the new outcome is shown.
        notFoundView.setVisibility(View.GONE);
        recentContainer.setVisibility(View.GONE);
        recentLabel.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);

        if (searchTerm.equals("")) {
            Toast.makeText(this, "Food or Serving cannot be left blank",
                    Toast.LENGTH_SHORT).show();
        } else {

            // A fresh list is needed before searchFood, because the callback only appends and
            // earlier results would otherwise remain.
            foodNames = new ArrayList<>();
            searchFood();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // With no focused view, a null token is passed, which leaves the keyboard as it is.
            inputManager.hideSoftInputFromWindow(
                    (null == getCurrentFocus()) ? null : getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }

    }


}
