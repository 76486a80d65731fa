package hk.torratix.consult.dashboard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.youtube.player.YouTubePlayer;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tabbed dashboard: Summary, Diet and Exercise pages. It loads the diet plan of the
 * application's start time and the exercise plan of its end time (epoch seconds) and serves them
 * to the pages, which step those times by a day and ask it to load again. Extra "defaultTab"
 * picks the first page shown.
 */
public class MainFragmentActivity extends ConsultBaseActivity {

    private static final String[] TITLES = {"SUMMARY", "DIET", "EXERCISE"};

    /** The exercise page's player, and whether it is in fullscreen. */
    public YouTubePlayer youTubePlayer;
    public static boolean playerActive;

    private ViewPager viewPager;
    private final Fragment[] pages = new Fragment[3];
    /** The server's last diet (1) and exercise (2) plan replies, by page; flags come from the latest. */
    private final JSONObject[] plans = {null, new JSONObject(), new JSONObject()};
    private JSONObject latest = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        setupToolbar();
        setupNavigationDrawer();

        // The days stay where the pages left them; the first opening shows today.
        ParseInit app = (ParseInit) getApplication();
        if (app.getStartTime() == null) {
            app.setStartTime(System.currentTimeMillis() / 1000);
            app.setEndTime(app.getStartTime());
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        // All three pages stay alive, so each can be refreshed when its plan arrives.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new SummaryFragment() : position == 1 ? new DietFragment() : new ExerciseFragment();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                pages[position] = (Fragment) super.instantiateItem(container, position);
                return pages[position];
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        viewPager.setCurrentItem(getIntent().getIntExtra("defaultTab", 0));

        // The summary page hides it once its data is in.
        showProgressDialog("Loading...");
        loadPlan(1);
        loadPlan(2);
    }

    @Override
    public void onBackPressed() {
        if (playerActive && youTubePlayer != null) {
            youTubePlayer.setFullscreen(false);
        } else {
            super.onBackPressed();
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /** The consult account ("uid"); Context has a getUserId of its own. */
    public Long getAccountId() {
        return getSharedPreferences("MyConsultPrefs", MODE_PRIVATE).getLong("uid", 0);
    }

    public boolean wasOpenedFromNotification() {
        return getIntent().getBooleanExtra("nClicked", false);
    }

    /** Loads the plan of a type (1 diet, 2 exercise) for its day and refreshes its page. */
    public void loadPlan(final int type) {
        ParseInit app = (ParseInit) getApplication();
        String url = String.format(type == 1 ? ApiUrls.dietPlanUrl : ApiUrls.EXERCISE_PLANS_URL, getAccountId(),
            type == 1 ? app.getStartTime() : app.getEndTime());
        send(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                plans[type] = response;
                latest = response;
                refreshPage(type);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError(error);
            }
        });
    }

    /**
     * Marks plans of a type as complied (1) or not (0) on the shown day. On any failure the page
     * is loaded again, which puts back the rows it had already changed.
     */
    public void markPlanCompliance(List<Long> ids, int status, RadioGroup group, int oldStatus, final int type) {
        if (ids.isEmpty()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("plans", new JSONArray(ids));
            body.put("complied", status);
            body.put("user_id", getAccountId());
            body.put("plan_date", plans[type].getLong("plan_date"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(Request.Method.POST, type == 1 ? ApiUrls.updatePlansUrl : ApiUrls.COMPLY_PLANS_URL, body,
            new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response.optBoolean("status")) {
                        Toast.makeText(getApplicationContext(), "Status updated successfully", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Could not mark status. Please try again!", Toast.LENGTH_SHORT).show();
                        loadPlan(type);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showError(error);
                    if (!isFinishing()) {
                        loadPlan(type);
                    }
                }
            });
    }

    public boolean isFuturePlanDate(int type) {
        return DateTimeUtils.isFutureDate(planValue(type, "plan_date"));
    }

    public boolean isProfileFilledFlag() {
        return latest.optBoolean("is_profile_filled");
    }

    public boolean isServiceProvidedFlag() {
        return latest.optBoolean("is_service_provided");
    }

    public boolean isPlanExpiredFlag() {
        return latest.optBoolean("is_plan_expired");
    }

    public boolean isPaymentComplete() {
        return latest.optBoolean("payment_status");
    }

    /** The plan type: "Standard", "Customized" or "Personalized". */
    public String getPlanType() {
        return latest.isNull("plan_type") ? null : latest.optString("plan_type");
    }

    /** The diet plan's meals. */
    public JSONArray getDietItems() {
        return plans[1].optJSONArray("diet_list");
    }

    /** The exercise plan's exercises. */
    public JSONArray getExerciseItems() {
        return plans[2].optJSONArray("exercise_list");
    }

    /** The diet plan's day, dd-MM-yyyy. */
    public String getDietPlanDate() {
        return planDay(1);
    }

    /** The exercise plan's day, dd-MM-yyyy. */
    public String getExercisePlanDate() {
        return planDay(2);
    }

    /** The exercise day's YouTube video id. */
    public String getVideoId() {
        return planValue(2, "video_id");
    }

    /** Earlier days can be shown whenever a plan day is. */
    public boolean hasDietPreviousPlan() {
        return getDietPlanDate() != null;
    }

    /** Later days can be shown up to tomorrow. */
    public boolean hasDietNextPlan() {
        return getDietPlanDate() != null && !isFuturePlanDate(1);
    }

    public boolean hasExercisePreviousPlan() {
        return getExercisePlanDate() != null;
    }

    public boolean hasExerciseNextPlan() {
        return getExercisePlanDate() != null && !isFuturePlanDate(2);
    }

    /** Logs a weight for now and reloads the summary. */
    public void showWeightDialog(String currentWeight) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(currentWeight);
        new AlertDialog.Builder(this).setTitle("Your weight (kg)").setView(input)
            .setNegativeButton("CANCEL", null)
            .setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveWeight(input.getText().toString());
                }
            }).show();
    }

    private void saveWeight(String weight) {
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", String.valueOf(getAccountId()));
            body.put("weight", weight);
            body.put("timestamp", System.currentTimeMillis() / 1000);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(Request.Method.POST, ApiUrls.saveWeightUrl, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(getApplicationContext(), "Weight updated", Toast.LENGTH_SHORT).show();
                refreshPage(0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError(error);
            }
        });
    }

    /**
     * Lets a body-building user pick a goal from the server's list. The summary page keeps it
     * (CnsltRegPrefs "goal_bb"), and the next profile save sends it.
     */
    public void showGoalDialog(String goal, final ArrayList<String> goals) {
        if (goals == null) {
            Toast.makeText(this, "No goals available yet", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this).setTitle("Choose your goal")
            .setSingleChoiceItems(goals.toArray(new String[0]), goals.indexOf(goal), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    SummaryFragment summary = (SummaryFragment) pages[0];
                    summary.setGoal(goals.get(which));
                    summary.updateGoalView();
                }
            }).show();
    }

    private String planValue(int type, String name) {
        return plans[type].isNull(name) ? null : plans[type].optString(name);
    }

    private String planDay(int type) {
        String date = planValue(type, "plan_date");
        return date == null ? null
            : new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date(Long.parseLong(date) * 1000));
    }

    /**
     * Rebuilds a page from the data held here (the summary page loads its own again). The plan
     * pages only ever hide their plan views and show their messages, so those are first put back
     * as a new page has them.
     */
    private void refreshPage(int position) {
        Fragment page = pages[position];
        if (page == null || page.getView() == null) {
            return;
        }
        if (page instanceof SummaryFragment) {
            ((SummaryFragment) page).reloadBanners();
        } else if (page instanceof DietFragment) {
            setVisibility(page.getView(), View.VISIBLE, R.id.header, R.id.d_mark_all_overlay);
            setVisibility(page.getView(), View.GONE, R.id.d_pln_not_avl_msg, R.id.d_sample_plans);
            ((DietFragment) page).refresh();
        } else {
            setVisibility(page.getView(), View.VISIBLE, R.id.header, R.id.vid_layout, R.id.ex_det_layout, R.id.mark_all_overlay);
            setVisibility(page.getView(), View.GONE, R.id.pln_not_avl_msg, R.id.sample_plans);
            ((ExerciseFragment) page).refresh();
        }
    }

    private static void setVisibility(View page, int visibility, int... ids) {
        for (int id : ids) {
            page.findViewById(id).setVisibility(visibility);
        }
    }

    private void send(int method, String url, JSONObject body, Response.Listener<JSONObject> listener,
                      Response.ErrorListener errorListener) {
        ((ParseInit) getApplication()).getRequestQueue().add(new JsonObjectRequest(method, url, body, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return getRequestHeaders();
            }
        });
    }

    /** A 403 ends the session; 401 and 406 bodies are the server's message. */
    private void showError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null && response.statusCode == 403) {
            handleTokenExpired();
        } else {
            Toast.makeText(getApplicationContext(), response != null && (response.statusCode == 401 || response.statusCode == 406)
                ? new String(response.data) : "Could not reach the server", Toast.LENGTH_SHORT).show();
        }
    }
}
