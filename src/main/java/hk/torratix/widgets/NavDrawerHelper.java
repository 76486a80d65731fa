package hk.torratix.widgets;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import hk.torratix.api.MealType;
import hk.torratix.calorie.CalorieIntakeActivity;

/**
 * Helpers shared by the tracker screens: the drawer's home button and the "add food" meal choice.
 */
public class NavDrawerHelper {

    /** Shows the action bar's home button, which opens the navigation drawer. */
    public static void setup(Activity activity) {
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** Asks for the meal, then opens the food search for it. */
    public static void openAddCalorie(final Activity activity) {
        final String[] meals = {MealType.BREAKFAST.getLabel(), MealType.LUNCH.getLabel(),
            MealType.DINNER.getLabel(), MealType.SNACKS.getLabel()};
        new AlertDialog.Builder(activity).setTitle("Meal")
            .setItems(meals, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(activity, CalorieIntakeActivity.class);
                    intent.putExtra("mealChosen", meals[which]);
                    activity.startActivity(intent);
                }
            })
            .setNegativeButton("cancel", null)
            .show();
    }
}
