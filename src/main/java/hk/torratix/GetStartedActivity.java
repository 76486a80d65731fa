/*
 * Shows the user's current daily step, water and calorie targets on a getting-started screen, with
 * a button that leads to the dashboard. The targets are read in onConnected, using the same
 * preference keys the dashboard uses, and the three target sections and the profile text are made
 * visible only at that point.
 */
package hk.torratix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.torratix.calorie.CalorieDataFetcher;
import hk.torratix.steps.StepChartData;
import hk.torratix.water.WaterDataManager;
import hk.torratix.widgets.NavDrawerHelper;

public class GetStartedActivity extends BaseActivity {

    private TextView stepTargetText;
    private TextView waterTargetText;
    private TextView calorieTargetText;
    private TextView profilePageText;

    private LinearLayout stepLayout, waterLayout, calorieLayout;
    private SharedPreferences prefs;

    // nav drawer title
    private String[] navDrawerItems;
    // nav drawer icons from resources
    private TypedArray navDrawerIcons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);

        prefs = getSharedPreferences("MyFitBBPrefs", MODE_PRIVATE);

        navDrawerItems = getResources().getStringArray(R.array.nav_drawer_items);
        // nav drawer icons from resources
        navDrawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
        setupDrawer( navDrawerItems, navDrawerIcons);

        NavDrawerHelper.setup(this);

        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        stepLayout = (LinearLayout) findViewById(R.id.step_layout);
        waterLayout = (LinearLayout) findViewById(R.id.water_layout);
        calorieLayout = (LinearLayout) findViewById(R.id.calorie_layout);

        stepTargetText = (TextView) findViewById(R.id.step_target_text);
        calorieTargetText = (TextView) findViewById(R.id.calorie_target_text);
        waterTargetText = (TextView) findViewById(R.id.water_target_text);
        profilePageText = (TextView) findViewById(R.id.profile_page_text);

        trackScreenView("GetStarted");



    }

    /**
     * Step and water targets are shown as their stored strings, falling back to
     * StepChartData.dailyStepGoal and WaterDataManager.DEFAULT_TARGET. The calorie target falls
     * back to CalorieDataFetcher.getCalorieTarget only when "cal_target" is absent, and it is
     * shown truncated to int. Unlike on the dashboard, a stored 0 or an empty string is shown as
     * it is rather than replaced.
     */
    @Override
    public void onConnected(Bundle savedInstanceState) {
        super.onConnected(savedInstanceState);
        String steps = getStoredString("step_target_val", String.valueOf(StepChartData.dailyStepGoal));
                String water = getStoredString("water_target_val_new", String.valueOf(WaterDataManager.DEFAULT_TARGET));
        float defaultVal = CalorieDataFetcher.getCalorieTarget(this);

        float calories = prefs.getFloat("cal_target",defaultVal);

        calorieTargetText.setText(String.valueOf((int)calories));
        stepTargetText.setText(steps);
        waterTargetText.setText(water);

        stepLayout.setVisibility(View.VISIBLE);
        waterLayout.setVisibility(View.VISIBLE);
        calorieLayout.setVisibility(View.VISIBLE);
        profilePageText.setVisibility(View.VISIBLE);

    }

    /**
     * Opens DashboardActivity without finishing this activity, so going back returns to this
     * screen.
     */
    public void goToDashBoard(View view){
        Intent goToDashboard = new Intent(this, DashboardActivity.class);
        startActivity(goToDashboard);
    }


}
