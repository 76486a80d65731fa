/*
 * Shows one food's nutrition facts and saves a chosen number of servings of it to Google Fit as a
 * nutrition data point. onCreate reads the meal and food name from the launching intent and starts
 * a background Parse query. The first matching row fills the per-serving fields, and
 * showFoodDetails puts them on screen. Tapping the serving row opens a number prompt that sets
 * servingCount. The tick menu item runs SaveCaloriesTask, which builds a data set from those
 * fields scaled by servingCount, inserts it, raises the daily food counter and opens the
 * dashboard.
 */
package hk.torratix.calorie;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import hk.torratix.BaseActivity;
import hk.torratix.DashboardActivity;
import hk.torratix.R;
import hk.torratix.api.MealType;
import hk.torratix.utils.DateTimeUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener, so clicks on the serving row come back to onClick.
 */
public class AddServingActivity extends BaseActivity implements View.OnClickListener {
    private TextView foodNameView, servingView, servingSizeView, caloriesView,
            proteinView, carbsView, sugarView, fatView;
    /**
     * Meal label from the intent; buildDataSet turns it into a meal-type id with
     * MealType.idForLabel.
     */
    private String mealChosen;
    /**
     * Food name from the intent. It is the exact-match key for the Parse lookup and also the food
     * item name stored in the Fit data point.
     */
    private String foodSearched;
    /**
     * The per-serving fields are copied from the first Parse result and stay null until one
     * arrives. showFoodDetails and onOptionsItemSelected test for that null.
     */
    private Double servingSize;
    private Double servingGram;
    private String servingDesc;
    private Double totalCalories;
    /**
     * Appended to each macro nutrient value, so 3.5 grams of fat shows as "3.5 (g)".
     */
    private String unitSuffix = " (g)";
    private Double fat;
    private Double carbs;
    private Double protein;
    private Double sugar;
    /**
     * Servings entered in the prompt. While it is null, buildDataSet saves one serving.
     */
    private Double servingCount;
    /**
     * Created in loadFoodData and dismissed by whichever of showFoodDetails or showLoadError runs.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_serving);
        // This private preference file holds the fd_daily counter, which is raised when a food is
        // saved.
        prefs = getSharedPreferences("MyFitBBPrefs", Context.MODE_PRIVATE);
        // Both extras are read once here, and the rest of the activity uses these copies.
        mealChosen = getIntent().getStringExtra("mealChosen");
        foodSearched = getIntent().getStringExtra("foodSearched");
        foodNameView = (TextView) findViewById(R.id.txtViewFood);
        servingView = (TextView) findViewById(R.id.txtViewServing);
        servingSizeView = (TextView) findViewById(R.id.txtViewServingSize);
        caloriesView = (TextView) findViewById(R.id.totalCaloriesVal);
        proteinView = (TextView) findViewById(R.id.totalProteinVal);
        carbsView = (TextView) findViewById(R.id.totalCarbsVal);
        sugarView = (TextView) findViewById(R.id.totalSugarVal);
        fatView = (TextView) findViewById(R.id.totalFatVal);
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.servingLayout);
        relativeLayout.setOnClickListener(this);
        setupDrawer((getResources()
                        .getStringArray(R.array.nav_drawer_items)),
                getResources().obtainTypedArray(R.array.nav_drawer_icons));
        // The lookup starts only after every view is bound, because showFoodDetails writes into
        // those views.
        loadFoodData();
    }

    /**
     * Shows a progress dialog, then queries the FoodData class for rows whose itemName equals
     * foodSearched. Only the first row is used when several match. No rows and a query error both
     * end in showLoadError, which leaves the nutrient fields null.
     */
    private void loadFoodData() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        ParseQuery query = ParseQuery.getQuery("FoodData");
        query.whereEqualTo("itemName", foodSearched);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    Log.i(BaseActivity.class.getSimpleName(), "size received : " + results.size());
                    // store returned data
                    if (results.size() > 0) {
                        servingSize = results.get(0).getDouble("servingSize");
                        servingDesc = results.get(0).getString("servingDesc");
                        servingGram = results.get(0).getDouble("servingGram");
                        totalCalories = results.get(0).getDouble("totalCal");
                        fat = results.get(0).getDouble("fat");
                        carbs = results.get(0).getDouble("carb");
                        protein = results.get(0).getDouble("protein");
                        sugar = results.get(0).getDouble("sugar");

                        // View changes are posted with runOnUiThread so they run on the UI thread,
                        // whichever thread delivers this callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showFoodDetails();
                            }
                        });
                    } else {
                        showLoadError();
                    }

                } else {
                    Log.i(BaseActivity.class.getSimpleName(), "error querying ");
                    showLoadError();
                }
            }
        });

    }

    /**
     * The dialog is dismissed only if it is still showing. The fields stay null, so the tick
     * action saves nothing after this.
     */
    private void showLoadError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                Toast.makeText(AddServingActivity.this, "Unable to load food details",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Must run on the UI thread. A view is filled only when its value is non-null, otherwise it
     * keeps its layout text. The serving line joins size, description and grams, so 1.0, "cup" and
     * 240.0 show as "1.0 cup (240.0g)".
     */
    private void showFoodDetails() {

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (foodSearched != null && !foodSearched.isEmpty())
            foodNameView.setText(foodSearched);

        if (servingGram != null) {
            servingSizeView.setText(servingSize + " " + servingDesc + " (" + servingGram + "g)");
        }

        if (totalCalories != null) {
            caloriesView.setText(String.valueOf(totalCalories));
        }

        if (fat != null) {
            fatView.setText(fat + unitSuffix);
        }
        if (sugar != null) {
            sugarView.setText(sugar + unitSuffix);
        }
        if (carbs != null) {
            carbsView.setText(carbs + unitSuffix);
        }
        if (protein != null) {
            proteinView.setText(protein + unitSuffix);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_serving, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Tapping the tick does nothing until a food has loaded. The event still goes to the
        // superclass either way.
        if (id == R.id.tick_menu_btn) {
            // store calories if total calories exist
            if (totalCalories != null) {
                new SaveCaloriesTask().execute();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the Fit API client connects, because the Recording API subscription needs the
     * connected client.
     */
    @Override
    public void onConnected(Bundle bundle) {
        subscribeCalories();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.servingLayout) {
            showServingDialog();
        }
    }

    /**
     * The number input type gives a digits-only keyboard, so parseDouble turns an entry such as
     * "3" into 3.0. Empty input shows a toast and keeps the earlier servingCount. Because the
     * dialog is not cancelable, only its buttons close it.
     */
    private void showServingDialog() {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.prompt_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);

        alertDialogBuilder.setView(promptsView);

        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextDialogUserInput);

        userInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        TextView promptView = (TextView) promptsView.findViewById(R.id.textViewPrompt);

        promptView.setText("Number of Servings :");

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String servingChosen = userInput.getText().toString().trim();
                                if (!servingChosen.isEmpty()) {
                                    servingCount = Double.parseDouble(servingChosen);
                                    servingView.setText(servingChosen);
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            "Please enter a valid number",
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });


        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Builds a data set holding one nutrition data point for the food being added
     */
    private DataSet buildDataSet(DataType dataType, int dataSourceType,
                                 long time, TimeUnit timeUnit) {
        DataSource calorieSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(dataType)
                .setType(dataSourceType)
                .build();

        DataSet calsConsumedDataSet = DataSet.create(calorieSource);
        DataPoint calsConsumed = calsConsumedDataSet.createDataPoint().setTimestamp(time, timeUnit);

        // An unknown label gives 0, which is replaced by 1 so the point carries a nonzero
        // meal-type id.
        int mealType = MealType.idForLabel(mealChosen);

        if (mealType == 0) {
            Log.i(BaseActivity.class.getSimpleName(), "Unable to find corresponding id for meal type chosen");
            mealType = 1;
        }

        // adjust units based on servings added. The fields keep the per-serving values, so a
        // second save or a new count scales from one serving again: 120 kcal with 3 servings
        // saves 360. When servingCount is null, one serving is saved.
        double servings = servingCount != null ? servingCount : 1;

        // Each value passes through its String form before parseFloat, so all five must be set.
        // Narrowing to float keeps only about 7 significant digits.
        String caloriesVal = String.valueOf(totalCalories * servings);
        String fatVal = String.valueOf(fat * servings);
        String carbVal = String.valueOf(carbs * servings);
        String sugarVal = String.valueOf(sugar * servings);
        String proteinVal = String.valueOf(protein * servings);

        // Everything goes into one data point: the meal type, the food name, and a nutrients map
        // keyed by calories, fat.total, carbs.total, sugar and protein. For example, 2 servings of
        // 3.5 g fat give the string "7.0" and store 7.0f.
        calsConsumed.getValue(Field.FIELD_MEAL_TYPE).setInt(mealType);
        calsConsumed.getValue(Field.FIELD_FOOD_ITEM).setString(foodSearched);
        calsConsumed.getValue(Field.FIELD_NUTRIENTS).setKeyValue("calories", Float.parseFloat(caloriesVal));
        calsConsumed.getValue(Field.FIELD_NUTRIENTS).setKeyValue("fat.total", Float.parseFloat(fatVal));
        calsConsumed.getValue(Field.FIELD_NUTRIENTS).setKeyValue("carbs.total", Float.parseFloat(carbVal));
        calsConsumed.getValue(Field.FIELD_NUTRIENTS).setKeyValue("sugar", Float.parseFloat(sugarVal));
        calsConsumed.getValue(Field.FIELD_NUTRIENTS).setKeyValue("protein", Float.parseFloat(proteinVal));

        // The returned set holds just this one point.
        calsConsumedDataSet.add(calsConsumed);
        return calsConsumedDataSet;
    }

    /**
     * Subscribes to Nutrition data via the Recording API.
     */
    private void subscribeCalories() {
        // Asks Fit to record nutrition data for this app. The result is only logged, and a status
        // code of -5001 gets its own message. A failed subscription does not block saving.
        Fitness.RecordingApi.subscribe(getApiClient(), DataType.TYPE_NUTRITION)
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        if (status.isSuccess()) {
                            if (status.getStatusCode() == -5001) {
                                Log.i(BaseActivity.class.getSimpleName(), "Existing subscription for calorie consumed detected.");
                            } else {
                                Log.i(BaseActivity.class.getSimpleName(), "Successfully subscribed calorie consumed!");
                            }
                        } else {
                            Log.i(BaseActivity.class.getSimpleName(), "There was a problem subscribing calorie consumed.");
                        }
                    }
                });
    }

    /**
     * Async task to trigger api calls to save data in background
     */
    private class SaveCaloriesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute after that
         * finishes. It stays false when the insert fails.
         */
        private boolean saved;

        @Override
        protected Void doInBackground(Void... args) {

            // buildDataSet runs here on the worker thread and reads the fields set earlier on the
            // UI thread. The point is stamped with the current time in milliseconds.
            DataSet dataSet = buildDataSet(DataType.TYPE_NUTRITION, DataSource.TYPE_RAW, DateTimeUtils.nowMillis(), TimeUnit.MILLISECONDS);
            // await blocks this worker thread for up to one minute. An unsuccessful status returns
            // early with saved left false.
            com.google.android.gms.common.api.Status insertStatus =
                    Fitness.HistoryApi.insertData(getApiClient(), dataSet)
                            .await(1L, TimeUnit.MINUTES);

            if (!insertStatus.isSuccess()) {
                Log.i(BaseActivity.class.getSimpleName(), "There was a problem inserting the dataset.");
                return null;
            }
            Log.i(BaseActivity.class.getSimpleName(), "Data Insert Successful");
            saved = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!saved) {
                Toast.makeText(AddServingActivity.this, "Unable to save food",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The counter reads 0 when absent and rises by one per successful save. apply writes
            // it in the background.
            int fd_count = prefs.getInt("fd_daily", 0);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("fd_daily", fd_count + 1);
            editor.apply();

            startActivity(new Intent(AddServingActivity.this, DashboardActivity.class));
        }

    }


}
