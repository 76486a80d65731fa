/*
 * Shows one day of a diet plan as a list of meals built from the host activity's JSON diet items.
 * The screen also has a dated header, previous and next day arrows, a plan-status banner and
 * buttons that mark every meal as complied or not. rebuildList runs from both onCreateView and
 * refresh; it reads the activity's flags, updates the header, parses the meals, wires or hides the
 * comply-all overlay and picks a banner. meals backs the adapter, and mealIds holds the same
 * meals' ids in the same order for the comply-all calls. Day navigation shifts a start time, held
 * in seconds on the ParseInit application object, and asks the activity to load the plan again.
 */
package hk.torratix.consult.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.consult.adapter.MealAdapter;
import hk.torratix.consult.payment.ChoosePackageIntermediateActivity;
import hk.torratix.consult.user.RegistrationActivityStep1;
import hk.torratix.model.Label;
import hk.torratix.model.MealPlan;

import com.analytics.logging.AnalyticsLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DietFragment extends Fragment implements View.OnClickListener {

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private MealAdapter adapter;
    /**
     * Meals parsed from the activity's diet items for the shown day. The list is cleared and
     * refilled on each rebuild and edited in place by the comply-all clicks.
     */
    private List<MealPlan> meals = new ArrayList<>();
    private Button premiumButton;
    private SharedPreferences prefs;
    private boolean hasPackage;
    private boolean profileComplete;
    /**
     * Taken from the activity's isPaymentComplete on each rebuild; showPlanBanner uses it to pick
     * a banner.
     */
    private boolean expired;
    /**
     * Taken from the activity's isPlanExpiredFlag on each rebuild; when true, the comply-all
     * overlay is hidden instead of wired up.
     */
    private boolean premium;
    private MainFragmentActivity activity;
    private TextView statusText;
    private RelativeLayout header;
    /**
     * Ids of the meals in meals, in the same order, each added only together with its meal; this
     * is the list sent to markPlanCompliance by both comply-all buttons.
     */
    private List<Long> mealIds = new ArrayList<>();
    private LinearLayout markAllOverlay;
    private RelativeLayout complyAllLayout;
    private RelativeLayout notComplyAllLayout;
    /**
     * Compared ignoring case against Customized and Standard in showPlanBanner; a null value
     * matches none of the plan-type branches.
     */
    private String planType;
    private LinearLayout samplePlansLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_diet, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        // The spacing decoration is added here rather than in rebuildList, so refresh does not
        // stack another one onto the same RecyclerView.
        recyclerView.addItemDecoration(new MealAdapter.MealSpacingDecoration(15));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        // Kept for the gid value passed with every tracking event sent from this fragment.
        prefs = activity.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
        statusText = (TextView) rootView.findViewById(R.id.d_pln_not_avl_msg);
        markAllOverlay = (LinearLayout) rootView.findViewById(R.id.d_mark_all_overlay);
        header = (RelativeLayout) rootView.findViewById(R.id.header);
        complyAllLayout = (RelativeLayout) rootView.findViewById(R.id.d_mark_comply_all);
        notComplyAllLayout = (RelativeLayout) rootView.findViewById(R.id.d_mark_not_comply_all);
        samplePlansLayout = (LinearLayout) rootView.findViewById(R.id.d_sample_plans);

        // Service id 1 gets a royal blue banner background; any other id keeps the layout's own
        // colour.
        if (activity.getServiceId() == 1)
            samplePlansLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.royal_blue));


        rebuildList();
        return rootView;
    }

    /**
     * The flags must be read before updateHeader and showPlanBanner, which depend on them. The
     * adapter must exist before loadMeals, which notifies it after filling the same meals list.
     */
    private void rebuildList() {
        // Both lists are cleared together so that meals and mealIds keep the same length and order
        // after loadMeals refills them.
        meals.clear();
        mealIds.clear();
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MealAdapter(meals, activity, activity.getServiceId());

        recyclerView.setAdapter(adapter);

        profileComplete = activity.isProfileFilledFlag();
        hasPackage = activity.isServiceProvidedFlag();
        premium = activity.isPlanExpiredFlag();
        expired = activity.isPaymentComplete();
        planType = activity.getPlanType();

        updateHeader();
        loadMeals();


        if (!premium) {
            setupComplyButtons();
        } else {
            markAllOverlay.setVisibility(View.GONE);
        }



        // This runs after updateHeader, so with no diet items it hides the header and overlay even
        // when a date was shown or setupComplyButtons wired the buttons.
        if(activity.getDietItems() != null && activity.getDietItems().length() > 0 ){
            showPlanBanner();
        }else{
            header.setVisibility(View.GONE);
            statusText.setText("No plans available");
            statusText.setVisibility(View.VISIBLE);
            markAllOverlay.setVisibility(View.GONE);
        }


    }

    /**
     * Shows at most one banner. The branches are tried in order and the first match wins, so
     * expired together with premium shows the expired text whatever the plan type. For example,
     * planType "standard" with profileComplete true and expired and premium both false skips the
     * first three branches and shows the update-shortly text. When no branch matches, the banner's
     * visibility and text are left as they were.
     */
    private void showPlanBanner() {

        TextView samplePlansText = (TextView) samplePlansLayout.findViewById(R.id.d_sample_plans_txt);

        if( expired && premium ){
            samplePlansLayout.setVisibility(View.VISIBLE);
            samplePlansText.setText(activity.getResources().getString(R.string.expired_plan));
            samplePlansLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, ChoosePackageIntermediateActivity.class);
                    startActivity(intent);
                }
            });
        }else if ( planType != null && planType.equalsIgnoreCase("Customized") && profileComplete && !expired) {
            samplePlansLayout.setVisibility(View.VISIBLE);
            samplePlansText.setText(Html.fromHtml("<html><small>You are right now on a 7 day CUSTOMIZED plan.<br/>GO PREMIUM to get a PERSONALIZED plan.</small></html>"));
            samplePlansLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.sendAnalyticsEvent("CustomizedPlanClickDietTab", null, false);
                    activity.sendTrackingEvent("CustomizedPlanClickDietTab", "DietTab", prefs.getString("gid", null), null);
                    Intent intent = new Intent(activity, ChoosePackageIntermediateActivity.class);
                    startActivity(intent);
                }
            });
        } else if(planType != null && planType.equalsIgnoreCase("Standard") && !profileComplete){
            samplePlansLayout.setVisibility(View.VISIBLE);
            samplePlansText.setText(Html.fromHtml("<html><small>This is a 7 day STANDARD plan.<br/>Fill your profile to get a CUSTOMIZED plan.</small></html>"));
            samplePlansLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.sendAnalyticsEvent("StandardPlanClickDietTab", null, false);
                    activity.sendTrackingEvent("StandardPlanClickDietTab", "DietTab", prefs.getString("gid", null), null);
                    Intent intent = new Intent(activity, RegistrationActivityStep1.class);
                    startActivity(intent);
                }
            });

        } else if(planType != null && planType.equalsIgnoreCase("Standard") && profileComplete){
            samplePlansLayout.setVisibility(View.VISIBLE);
            samplePlansText.setText(Html.fromHtml("<html><small>Your customized plans will be updated shortly!</small></html>"));
        } else if (expired) {
            if(planType != null && (planType.equalsIgnoreCase("Standard") || planType.equalsIgnoreCase("Customized"))){
                samplePlansLayout.setVisibility(View.VISIBLE);
                samplePlansText.setText(Html.fromHtml("<html><small>Your personalized plans will be updated after your first counselling session!</small></html>"));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (MainFragmentActivity) context;
    }

    /*
    Update the header with updated date.
     */
    private void updateHeader() {
        // The plan date is compared as a dd-MM-yyyy string with today. With a package and no date,
        // the not-assigned message replaces the header. An empty date without a package takes the
        // last branch and shows an empty label.
        TextView dateText = (TextView) header.findViewById(R.id.current_time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());


        String date = activity.getDietPlanDate();
        long dateTime = System.currentTimeMillis();
        String today = dateFormat.format(new Date(dateTime)); // current time in milliseconds formatted as dd-MM-yyyy


        // This becomes true whenever a date label is shown. The appTrDt preference is then written
        // once and left true afterwards.
        boolean appTrDt = false;


        if (hasPackage && (date == null || date.isEmpty())) {
            header.setVisibility(View.GONE);
            statusText.setText("Currently you have not been assigned any plans. Be ready for your first discussion with the counsellor.");
            statusText.setVisibility(View.VISIBLE);
            markAllOverlay.setVisibility(View.GONE);

        } else if (date != null && date.equals(today)) {
            // For today
            dateText.setText("Today");
            appTrDt = true;
        } else if (date != null) {
            dateText.setText(date);
            appTrDt = true;

        }

        if (appTrDt == true && !activity.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE).getBoolean("appTrDt", false)) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("MyConsultPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("appTrDt", true);
            editor.apply();

        }


        // The start time is kept in seconds while Date takes milliseconds, hence the factor of
        // 1000 here and the division by 1000 when storing. The value is unboxed, so getStartTime
        // must not return null.
        Long startTime = ((ParseInit) activity.getApplication()).getStartTime();
        String startDate = dateFormat.format(new Date(startTime * 1000)); // the start time is kept in seconds

        // move the start time to the plan date when the two differ
        if (date != null && !date.equals(startDate)) {
            // Parsing gives midnight of the plan date in the default time zone, so a start time
            // anywhere within that day already formats to the plan date and is kept. An
            // unparseable date, such as an empty string, only prints the ParseException and keeps
            // the old start time.
            Date d;
            try {
                d = dateFormat.parse(date);
                long tm = d.getTime();
                ((ParseInit) activity.getApplication()).setStartTime(tm / 1000);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        ImageButton imageButton = (ImageButton) header.findViewById(R.id.left_arrow);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPreviousDay();
            }
        });
        // The previous-day arrow is shown only when hasDietPreviousPlan returns true. The
        // next-day arrow depends on hasDietNextPlan.
        if (activity.hasDietPreviousPlan()) {
            imageButton.setVisibility(View.VISIBLE);
        } else imageButton.setVisibility(View.GONE);

        imageButton = (ImageButton) header.findViewById(R.id.right_arrow);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextDay();
            }
        });
        if (activity.hasDietNextPlan()) {
            imageButton.setVisibility(View.VISIBLE);
        } else imageButton.setVisibility(View.GONE);
    }


    /**
     * Both buttons route to this fragment's onClick, which tells them apart by view id.
     */
    private void setupComplyButtons() {
        complyAllLayout.setOnClickListener(this);
        notComplyAllLayout.setOnClickListener(this);


        // Service id 2 gets its own comply-all background colour.
        if (activity.getServiceId() == 2) {
            complyAllLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.cta_clr_bb));
        }

    }


    /**
     * Moves the shared start time back by 86400 seconds, one day, then asks the activity to load
     * the plan; a start time of 172800 becomes 86400. The screen itself is not rebuilt here.
     */
    public void goToPreviousDay() {
        Long currentTime = ((ParseInit) activity.getApplication()).getStartTime();
        currentTime -= 86400;
        ((ParseInit) activity.getApplication()).setStartTime(currentTime);
        activity.loadPlan(1);
    }

    /**
     * Works like goToPreviousDay, but adds one day instead.
     */
    public void goToNextDay() {
        Long currentTime = ((ParseInit) activity.getApplication()).getStartTime();
        currentTime += 86400;
        ((ParseInit) activity.getApplication()).setStartTime(currentTime);
        activity.loadPlan(1);

    }

    /**
     * Skips a plan with a null or blank meal name or time. A missing required key throws
     * JSONException; because the meal is added only at the end, a failed plan adds nothing to
     * meals or mealIds. The adapter is notified once after the loop, and not at all when there are
     * no items.
     */
    public void loadMeals() {
        JSONArray plans = activity.getDietItems();
        if (plans != null && plans.length() > 0) {
            for (int i = 0; i < plans.length(); i++) {
                try {
                    MealPlan meal = new MealPlan();

                    JSONObject plan = plans.getJSONObject(i);
                    // The id, kcal, cmpliance and diet keys are required. A missing one throws
                    // JSONException, which skips only that plan at the catch below.
                    meal.setId(plan.getLong("id"));

                    String type = null;
                    String name = plan.isNull("meal") ? null : plan.getString("meal");
                    if (name == null || name.trim().isEmpty()) continue;
                    meal.setName(name);
                    type = plan.isNull("time") ? null : plan.getString("time");
                    if (type == null || type.trim().isEmpty()) continue;
                    meal.setType(type);

                    // Calorie count
                    meal.setDescription(plan.getString("kcal"));

                    meal.setCount(plan.getInt("cmpliance"));

                    // optBoolean gives false when mShowMiss is absent.
                    meal.setActive(plan.optBoolean("mShowMiss"));

                    // Holds an array of rows, each row an array of strings that become Labels in
                    // one item list.
                    JSONArray data = plan.getJSONArray("diet");
                    boolean dataError = false;
                    for (int jj = 0; jj < data.length(); jj++) {
                        JSONArray dataj = data.getJSONArray(jj);
                        List<Label> items = new ArrayList<>();
                        // a row is dropped when its last entry is blank
                        boolean invalidItem = false;
                        // invalidItem is reset by every non-blank entry, so a blank entry in the
                        // middle drops only itself. ["Oats", "", "1 cup"] keeps a row of two
                        // labels, while ["Oats", ""] is dropped and sets dataError. An empty row
                        // stays valid and adds an empty list.
                        for (int item = 0; item < dataj.length(); item++) {
                            String value = dataj.getString(item);
                            if (value == null || value.trim().isEmpty()) {
                                invalidItem = true;
                            } else {
                                Label label = new Label();
                                label.setText(value);
                                items.add(label);
                                invalidItem = false;
                            }
                        }

                        if (!invalidItem) {
                            meal.getItems().add(items);
                        } else {
                            dataError = true;
                        }
                    }
                    // A meal is skipped only when some row was dropped and none was kept; a meal
                    // with an empty diet array has no error and is still shown.
                    if (dataError && meal.getItems().size() == 0) continue;
                    meals.add(meal);
                    mealIds.add(meal.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            adapter.notifyDataSetChanged();

        }
    }

    @Override
    public void onClick(View v) {
        if (v == premiumButton) {
            AnalyticsLogger.logEvent("GetPremiumDiet");
            activity.sendTrackingEvent("GetPremiumDiet", "DietTab", prefs.getString("gid", null), null);
            if (!profileComplete) {
                AnalyticsLogger.logEvent("GetPremiumDietProfile");
                activity.sendTrackingEvent("GetPremiumDietProfile", "DietTab", prefs.getString("gid", null), null);
                Toast.makeText(activity, "Please fill your profile first", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(activity.getApplicationContext(), RegistrationActivityStep1.class);
                startActivity(intent);
            } else if (!hasPackage) {
                AnalyticsLogger.logEvent("GetPremiumDietChooseIntermediatePackage");
                activity.sendTrackingEvent("GetPremiumDietChooseIntermediatePackage", "DietTab", prefs.getString("gid", null), null);
                Intent intent = new Intent(activity.getApplicationContext(), ChoosePackageIntermediateActivity.class);
                startActivity(intent);

            }
        } else if (v.getId() == R.id.d_mark_comply_all) {
            AnalyticsLogger.logEvent("ComplyAllDiet");
            activity.sendTrackingEvent("ComplyAllDiet", "DietTab", prefs.getString("gid", null), null);
            // The activity gets every loaded meal id with value 1. Local counts are set and
            // redrawn only when isFuturePlanDate(1) is false, so a future day keeps the counts it
            // shows.
            activity.markPlanCompliance(mealIds, 1, null, 0, 1);
            boolean isFutureDate = activity.isFuturePlanDate(1);
            if (!isFutureDate) {
                for (MealPlan meal : meals) {
                    meal.setCount(1);
                }
                adapter.notifyDataSetChanged();
            }
        } else if (v.getId() == R.id.d_mark_not_comply_all) {
            AnalyticsLogger.logEvent("UnComplyAllDiet");
            activity.sendTrackingEvent("UnComplyAllDiet", "DietTab", prefs.getString("gid", null), null);
            // Mirrors comply-all but sends 0 and resets every local count to 0.
            activity.markPlanCompliance(mealIds, 0, null, 0, 1);
            boolean isFutureDate = activity.isFuturePlanDate(1);
            if (!isFutureDate) {
                for (MealPlan meal : meals) {
                    meal.setCount(0);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Rebuilds from the activity's current data, reusing the views found in onCreateView without
     * inflating again.
     */
    public void refresh() {
        rebuildList();

    }

}
