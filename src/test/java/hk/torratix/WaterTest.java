/*
 * Robolectric tests for water tracking. They cover the tracker screen's charts of today's drinks
 * and of the week's daily totals, and the logger screen that records a chosen cup. Drinks are
 * seeded as points of the app's own water data type in the fitness history, and the screens are
 * driven through their handlers. The checks read chart data, the fitness history, the fit
 * preferences and the next started screen.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;

import hk.torratix.api.AppStrings;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.water.WaterDataManager;
import hk.torratix.water.WaterLoggerActivity;
import hk.torratix.water.WaterTrackerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WaterTest extends AppTest {

    /** The bar values of a chart, left to right. */
    static List<Float> bars(BarChart chart) {
        // Reads only the first data set and asks for the entry at each x index from 0 to count−1.
        // The bars must therefore sit at consecutive indices starting from zero.
        IBarDataSet set = chart.getBarData().getDataSetByIndex(0);
        List<Float> values = new ArrayList<>();
        for (int i = 0; i < set.getEntryCount(); i++) {
            values.add(set.getEntryForXIndex(i).getVal());
        }
        return values;
    }

    /**
     * Records one drink of ml millilitres in the fitness history, at the given epoch milliseconds.
     */
    private void drink(long time, int ml) {
        insert(WaterDataManager.waterDataType, time, p -> p.getValue(WaterDataManager.waterField).setInt(ml));
    }

    /**
     * Reaches the logger the way the app does, through the dashboard's add-water handler. The
     * logger is built from the intent that handler started.
     */
    private WaterLoggerActivity logger() throws Exception {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        dashboard.onAddWater(null);
        WaterLoggerActivity logger = Robolectric.buildActivity(WaterLoggerActivity.class,
            shadowOf(dashboard).getNextStartedActivity()).setup().get();
        waitFor(() -> true);
        return logger;
    }

    /**
     * Checks the radio button with that id, then calls the submit handler with a null view.
     */
    private void submit(WaterLoggerActivity logger, int cup) {
        ((RadioButton) logger.findViewById(cup)).setChecked(true);
        logger.submitWaterIntake(null);
    }

    @Test
    public void trackerChartsTodaysCupsAndTheWeeksDaysAndOpensTheLogger() throws Exception {
        long today = DateTimeUtils.startOfToday().getTimeInMillis();
        // The drinks fall at noon yesterday, at 09:00 and 11:00 today, and at today's midnight
        // minus exactly seven days.
        drink(today - 86400000L + 12 * 3600000L, 300);
        drink(today + 9 * 3600000L, 250);
        drink(today + 11 * 3600000L, 500);
        drink(today - 7 * 86400000L, 900);

        WaterTrackerActivity tracker = Robolectric.setupActivity(WaterTrackerActivity.class);
        BarChart todayChart = (BarChart) tracker.findViewById(R.id.water_today_chart);
        BarChart weekChart = (BarChart) tracker.findViewById(R.id.water_week_chart);
        waitFor(() -> todayChart.getData() != null && weekChart.getData() != null);

        // Today's chart has one bar per drink in time order, labelled with HH:mm.
        assertEquals(Arrays.asList(250f, 500f), bars(todayChart));
        assertEquals(Arrays.asList(DateTimeUtils.formatMillis(today + 9 * 3600000L, "HH:mm"),
            DateTimeUtils.formatMillis(today + 11 * 3600000L, "HH:mm")), todayChart.getBarData().getXVals());
        // The week chart sums by day: 300 for yesterday and 250 + 500 = 750 for today. The 900
        // from seven days back gets no bar, and neither do days without drinks.
        assertEquals(Arrays.asList(300f, 750f), bars(weekChart));
        assertEquals(Arrays.asList(DateTimeUtils.formatMillis(today - 86400000L, "dd/MM"),
            DateTimeUtils.formatMillis(today, "dd/MM")), weekChart.getBarData().getXVals());

        tracker.onAddWater(null);
        assertEquals(WaterLoggerActivity.class.getName(), shadowOf(tracker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggerLogsTheChosenCupToFitAndTodaysCountThenOpensTheDashboard() throws Exception {
        // Today's running total before logging is 500, so a 250 cup must make it 750.
        fitPrefs().edit().putString("water_agg_val", "500").apply();
        WaterLoggerActivity logger = logger();
        submit(logger, R.id.cup_250);

        waitFor(() -> "750".equals(fitPrefs().getString("water_agg_val", null)));
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Fitness.CONFIG_API).build();
        // Once a cup is logged, the app's water data type must be readable by its name through the
        // config API.
        assertTrue(Fitness.ConfigApi.readDataType(client, "hk.torratix.water").await().getStatus().isSuccess());
        assertEquals(250, history(WaterDataManager.waterDataType).get(0).getValue(WaterDataManager.waterField).asInt());
        // A per-day counter counts the one logged cup; its key is the start-of-today timestamp in
        // milliseconds, written as text.
        assertEquals(1, fitPrefs().getInt(String.valueOf(DateTimeUtils.startOfToday().getTimeInMillis()), 0));
        Intent next = shadowOf(logger).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSecondCupFromTheSameLoggerAddsUpAndNoCupIsRefused() throws Exception {
        WaterLoggerActivity logger = logger();
        // With no cup checked, the submit is refused with a toast and the screen stays.
        logger.submitWaterIntake(null);
        assertEquals(AppStrings.selectCupMessage, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(logger).getNextStartedActivity());

        // No running total was stored, so the first 250 cup sets it to 250. The second cup, 100
        // from the same screen, brings the total to 350 and the day counter to 2, and it adds a
        // second history point.
        submit(logger, R.id.cup_250);
        waitFor(() -> "250".equals(fitPrefs().getString("water_agg_val", null)));
        submit(logger, R.id.cup_100);
        waitFor(() -> history(WaterDataManager.waterDataType).size() == 2);
        assertEquals("350", fitPrefs().getString("water_agg_val", null));
        assertEquals(2, fitPrefs().getInt(String.valueOf(DateTimeUtils.startOfToday().getTimeInMillis()), 0));
        assertEquals(100, history(WaterDataManager.waterDataType).get(1).getValue(WaterDataManager.waterField).asInt());
    }
}
