/*
 * On creation, fetches the user's tracker data from the day six days before the application's
 * timestamp up to that timestamp. It then draws each day's calories burnt as bars, with the last
 * entry's target as a limit line, and fills in the week's total and average. The request goes
 * through the application's shared Volley queue with the base activity's headers. The chart is
 * built only in the success callback, so the screen stays empty until the response arrives or an
 * error toast shows.
 */
package hk.torratix.consult.dashboardnew.exercise;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import hk.torratix.ParseInit;
import hk.torratix.R;
import hk.torratix.api.ApiUrls;
import hk.torratix.consult.ConsultBaseActivity;
import hk.torratix.utils.ChartStyler;
import hk.torratix.utils.DateTimeUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The exercise graph: calories burnt on each day of the week that ends on the day the exercise
 * screen shows (ParseInit's timestamp), against that day's target.
 */
public class ExerciseDetailActivity extends ConsultBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_detail);
        setupToolbarTitle("EXERCISE GRAPH");

        ParseInit app = (ParseInit) getApplication();
        long day = app.getTimestamp();
        // The uid falls back to 0 when the preference is absent; the format receives uid, start
        // day and end day in that order.
        String url = String.format(ApiUrls.trackerDataUrl, getSharedPreferences("MyConsultPrefs", MODE_PRIVATE).getLong("uid", 0),
            DateTimeUtils.shiftDaysBack(day, 6), day);
        app.getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing cal_burnt key or a malformed entry throws here and is only logged,
                    // so the chart is never given data.
                    showWeek(response.getJSONArray("cal_burnt"));
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NetworkResponse response = error.networkResponse;
                // 403 is treated as an expired token. 401 and 406 show the server's body, decoded
                // with the platform default charset. Any other failure, including one with no
                // response at all, shows the generic message.
                if (response != null && response.statusCode == 403) {
                    handleTokenExpired();
                } else {
                    Toast.makeText(getApplicationContext(), response != null && (response.statusCode == 401 || response.statusCode == 406)
                        ? new String(response.data) : "Could not retrieve tracker data", Toast.LENGTH_SHORT).show();
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Headers come from the base activity each time Volley asks for them.
                return getRequestHeaders();
            }
        });
    }

    /** Each entry is {date yyyy-MM-dd, cal, cal_burnt_target}. */
    private void showWeek(JSONArray days) throws JSONException, ParseException {
        List<String> labels = new ArrayList<>();
        List<BarEntry> bars = new ArrayList<>();
        // total sums whole kcal, and the average divides it by the entry count with integer
        // division: 1000 over 7 days gives 142, and an empty array gives 0 for both.
        int total = 0, target = 0;
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            labels.add(DateTimeUtils.reformatDate(day.getString("date"), "yyyy-MM-dd", "dd/MM"));
            // The x index i ties each bar to labels.get(i), so both lists must keep the same
            // length and order.
            bars.add(new BarEntry(day.getInt("cal"), i));
            total += day.getInt("cal");
            // Overwritten on every pass, so the limit line uses the last entry's target; with an
            // empty array it stays 0.
            target = day.getInt("cal_burnt_target");
        }
        BarDataSet dataSet = new BarDataSet(bars, "Calories burnt");
        dataSet.setColor(ContextCompat.getColor(this, R.color.exercise_clr));
        BarChart chart = ChartStyler.styleBarChart((BarChart) findViewById(R.id.exercise_chart));
        chart.setDescription("");
        chart.setData(new BarData(labels, Collections.<IBarDataSet>singletonList(dataSet)));
        chart.getAxisLeft().addLimitLine(ChartStyler.createLimitLine(target, String.valueOf(target), false));
        chart.invalidate();
        ((TextView) findViewById(R.id.total_burnt)).setText(total + " kcal");
        ((TextView) findViewById(R.id.avg_burnt)).setText((days.length() == 0 ? 0 : total / days.length()) + " kcal");
    }
}
