/*
 * Seeds Google Fit history, opens the weight, step and heart-rate screens and the dashboard as the
 * app starts them, and checks what they chart, log and save. Helpers open screens from the
 * dashboard or its drawer and flatten a chart's first data set into label=value strings, so
 * expectations read as plain lists. The step test sets Robolectric's clock to a fixed February
 * date so day and week buckets are known. The heart-rate tests advance that clock 33 ms per camera
 * frame. The last test holds back the dashboard's background loads and runs them out of order.
 */
package hk.torratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import hk.torratix.fitness.FitnessManager;
import hk.torratix.heart.FrameColorAnalyzer;
import hk.torratix.heart.HeartRateMonitor;
import hk.torratix.heart.HeartRateRetrieval;
import hk.torratix.steps.StepCountActivity;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.weight.WeightLoggerActivity;
import hk.torratix.weight.WeightTrackerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

/** The weight, steps and heart-rate screens against the Google Fit stand-in's history. */
public class TrackerFitJobsTest extends AppTest {

    /**
     * The value is 24 × 60 × 60 × 1000 ms. Being long, it keeps products such as 400 * DAY,
     * 34,560,000,000, from overflowing int.
     */
    private static final long DAY = 86400000L;

    /** The screen the activity has just started, as Android would start it. */
    private <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the activity from the captured intent, not from the class alone, passes on any
        // extras the caller put in it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Drawer positions follow drawerOpensEachTrackerScreen: 1 is steps, 3 is weight and 4 is heart
     * rate.
     */
    private <T extends Activity> T fromDrawer(int item, Class<T> screen) {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        ((ListView) dashboard.findViewById(R.id.left_drawer)).performItemClick(null, item, item);
        return open(dashboard, screen);
    }

    /** The chart's first data set as "label=value". */
    private static List<String> shown(View chart) {
        List<String> shown = new ArrayList<>();
        // Entry i is read by x-index and paired with the i-th x label, so this assumes one entry
        // at each x from 0 up. For example, entry 4 with label 10 and value 1000 gives 10=1000.0.
        List<String> labels = ((Chart<?>) chart).getData().getXVals();
        IDataSet<?> set = ((Chart<?>) chart).getData().getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            shown.add(labels.get(i) + "=" + set.getEntryForXIndex(i).getVal());
        }
        return shown;
    }

    @Test
    public void weightLoggerFillsTheLastFitWeightAndLogsWeightWaterTargetAndBmi() throws Exception {
        long now = System.currentTimeMillis();
        // Two weights are inserted, 40 and 10 days back, and the logger is expected to prefill the
        // later one, 72.5.
        insert(DataType.TYPE_WEIGHT, now - 40 * DAY, p -> p.getValue(Field.FIELD_WEIGHT).setFloat(74f));
        insert(DataType.TYPE_WEIGHT, now - 10 * DAY, p -> p.getValue(Field.FIELD_WEIGHT).setFloat(72.5f));
        insert(DataType.TYPE_HEIGHT, now - 100 * DAY, p -> p.getValue(Field.FIELD_HEIGHT).setFloat(1.75f));
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        dashboard.onAddWeight(null);
        WeightLoggerActivity logger = open(dashboard, WeightLoggerActivity.class);
        waitFor(() -> fitPrefs().contains("height_val") && fitPrefs().contains("weight_val"));
        assertEquals("72.5", text(logger, R.id.weight_val));
        // Height was inserted in metres, 1.75, and is expected in prefs in centimetres, 175.
        assertEquals(175.0, Double.parseDouble(fitPrefs().getString("height_val", null)), 0.001);

        ((EditText) logger.findViewById(R.id.weight_val)).setText("70");
        logger.logWeightForUser(null);
        waitFor(() -> history(FitnessManager.bmiDataType).size() == 1);
        assertEquals(3, history(DataType.TYPE_WEIGHT).size());
        assertEquals(70f, history(DataType.TYPE_WEIGHT).get(2).getValue(Field.FIELD_WEIGHT).asFloat(), 0.001);
        // BMI is 70 / 1.75² = 70 / 3.0625 ≈ 22.857. The 0.001 tolerance only accepts a value
        // rounded to 22.86.
        assertEquals(22.86f, history(FitnessManager.bmiDataType).get(0).getValue(FitnessManager.bmiField).asFloat(), 0.001);
        assertEquals("70", fitPrefs().getString("weight_val", null));
        // The expected water target is 25 per kilogram: 70 × 25 = 1750 here, and 81 × 25 = 2025 in
        // the next test.
        assertEquals("1750", fitPrefs().getString("water_target_val_new", null));
        assertEquals("Your Water Target has been updated based on your new Weight", ShadowToast.getTextOfLatestToast());
        assertEquals(DashboardActivity.class.getName(), shadowOf(logger).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weightLoggerUsesStoredValuesAndLogsOnlyAChangedWeight() throws Exception {
        // With weight and height already in prefs and no Fit history seeded, the logger is
        // expected to show the stored weight.
        fitPrefs().edit().putString("weight_val", "72.5").putString("height_val", "180").apply();
        WeightLoggerActivity logger = Robolectric.setupActivity(WeightLoggerActivity.class);
        waitFor(() -> true);
        assertEquals("72.5", text(logger, R.id.weight_val));

        ((EditText) logger.findViewById(R.id.weight_val)).setText(" ");
        logger.logWeightForUser(null);
        assertEquals("Please enter your weight", ShadowToast.getTextOfLatestToast());
        ((EditText) logger.findViewById(R.id.weight_val)).setText(".");
        logger.logWeightForUser(null);
        assertEquals("Please enter a valid weight", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(logger).getNextStartedActivity());

        ((EditText) logger.findViewById(R.id.weight_val)).setText("72.5");
        logger.logWeightForUser(null);
        waitFor(() -> true);
        assertTrue(history(DataType.TYPE_WEIGHT).isEmpty());
        assertEquals(DashboardActivity.class.getName(), shadowOf(logger).getNextStartedActivity().getComponent().getClassName());

        ((EditText) logger.findViewById(R.id.weight_val)).setText("81");
        logger.logWeightForUser(null);
        waitFor(() -> history(FitnessManager.bmiDataType).size() == 1);
        // The expected BMI is 81 / 1.80² = 81 / 3.24 = 25.0, using the stored 180 cm height.
        assertEquals(25f, history(FitnessManager.bmiDataType).get(0).getValue(FitnessManager.bmiField).asFloat(), 0.001);
        assertEquals("2025", fitPrefs().getString("water_target_val_new", null));
    }

    @Test
    public void weightTrackerChartsTheLatest15WeightsAndTheBmiOfTwelveMonths() throws Exception {
        long now = System.currentTimeMillis();
        // One weight is inserted at 400 days, plus sixteen at 20·k days for k from 16 down to 1
        // with kg = 80 − k. That gives 64 kg at 320 days up to 79 kg at 20 days, inserted oldest
        // first.
        insert(DataType.TYPE_WEIGHT, now - 400 * DAY, p -> p.getValue(Field.FIELD_WEIGHT).setFloat(90f));
        for (int k = 16; k >= 1; k--) {
            // kg is a new local on each pass so the lambda can capture it. k changes across passes
            // and could not be captured.
            float kg = 80 - k;
            insert(DataType.TYPE_WEIGHT, now - 20 * k * DAY, p -> p.getValue(Field.FIELD_WEIGHT).setFloat(kg));
        }
        insert(FitnessManager.bmiDataType, now - 30 * DAY, p -> p.getValue(FitnessManager.bmiField).setFloat(23.5f));
        insert(FitnessManager.bmiDataType, now - 2 * DAY, p -> p.getValue(FitnessManager.bmiField).setFloat(22.86f));

        WeightTrackerActivity tracker = fromDrawer(3, WeightTrackerActivity.class);
        View weights = tracker.findViewById(R.id.weight_chart);
        View bmi = tracker.findViewById(R.id.bmi_chart);
        // The test treats both charts turning visible as their data being ready to read.
        waitFor(() -> weights.getVisibility() == View.VISIBLE && bmi.getVisibility() == View.VISIBLE);
        List<String> shownWeights = shown(weights);
        // Only the latest 15 appear. The 90 kg and 64 kg points drop out, so the chart runs from
        // 65 at 300 days to 79 at 20 days.
        assertEquals(15, shownWeights.size());
        assertEquals(DateTimeUtils.formatMillis(now - 300 * DAY, "dd/MM") + "=65.0", shownWeights.get(0));
        assertEquals(DateTimeUtils.formatMillis(now - 20 * DAY, "dd/MM") + "=79.0", shownWeights.get(14));
        assertEquals(Arrays.asList(DateTimeUtils.formatMillis(now - 30 * DAY, "dd/MM") + "=23.5",
            DateTimeUtils.formatMillis(now - 2 * DAY, "dd/MM") + "=22.86"), shown(bmi));

        tracker.onAddWeight(null);
        assertEquals(WeightLoggerActivity.class.getName(), shadowOf(tracker).getNextStartedActivity().getComponent().getClassName());
    }

    /** DateTimeUtils takes Robolectric's clock, set to 10 Feb 2026: a month of four weeks. */
    @Test
    @Config(instrumentedPackages = "hk.torratix.utils.DateTimeUtils")
    public void stepCountChartsTodayTheWeekAndTheFourWeeksOfFebruary() throws Exception {
        // GregorianCalendar months count from 0, so 1 is February, and the clock reads 10 Feb 2026
        // at 10:00.
        SystemClock.setCurrentTimeMillis(new GregorianCalendar(2026, 1, 10, 10, 0).getTimeInMillis());
        insert(DataType.TYPE_STEP_COUNT_DELTA, new GregorianCalendar(2026, 1, 3, 12, 0).getTimeInMillis(), p -> p.getValue(Field.FIELD_STEPS).setInt(500));
        insert(DataType.TYPE_STEP_COUNT_DELTA, new GregorianCalendar(2026, 1, 8, 15, 0).getTimeInMillis(), p -> p.getValue(Field.FIELD_STEPS).setInt(3000));
        insert(DataType.TYPE_STEP_COUNT_DELTA, new GregorianCalendar(2026, 1, 10, 9, 0).getTimeInMillis(), p -> p.getValue(Field.FIELD_STEPS).setInt(1000));

        StepCountActivity steps = fromDrawer(1, StepCountActivity.class);
        waitFor(() -> steps.findViewById(R.id.cal_burnt_chart_weekly).getVisibility() == View.VISIBLE
            && steps.findViewById(R.id.cal_burnt_chart_daily).getVisibility() == View.VISIBLE
            && steps.findViewById(R.id.cal_burnt_chart_today).getVisibility() == View.VISIBLE);
        // The today chart has twelve entries, and the 1000 steps at 09:00 are expected in the
        // fifth, labelled 10.
        assertEquals(12, shown(steps.findViewById(R.id.chart)).size());
        assertEquals("10=1000.0", shown(steps.findViewById(R.id.chart)).get(4));
        // Calories burnt follow steps at 43 per 1000 across all three charts: 3000 steps give 129
        // and 4000 give 172.
        assertEquals("10=43.0", shown(steps.findViewById(R.id.cal_burnt_chart_today)).get(4));
        // The daily chart covers the seven days ending today, with zeros for days without steps.
        assertEquals(Arrays.asList("04/02=0.0", "05/02=0.0", "06/02=0.0", "07/02=0.0", "08/02=3000.0", "09/02=0.0", "10/02=1000.0"),
            shown(steps.findViewById(R.id.chart_daily)));
        assertEquals("08/02=129.0", shown(steps.findViewById(R.id.cal_burnt_chart_daily)).get(4));
        // The 3 Feb sample falls in week 1, and the 8 and 10 Feb samples fall in week 2, summed as
        // 3000 + 1000 = 4000.
        assertEquals(Arrays.asList("1=500.0", "2=4000.0", "3=0.0", "4=0.0"), shown(steps.findViewById(R.id.chart_weekly)));
        assertEquals("2=172.0", shown(steps.findViewById(R.id.cal_burnt_chart_weekly)).get(1));

        // This client, built straight from the application, is expected to get status -5001 back
        // from a step-count subscribe.
        GoogleApiClient client = new GoogleApiClient.Builder(app).addApi(Fitness.RECORDING_API).build();
        assertEquals(-5001, Fitness.RecordingApi.subscribe(client, DataType.TYPE_STEP_COUNT_DELTA).await().getStatusCode());
    }

    /** A fingertip over the torch: 10 pulses in 256 frames, 33 ms a frame, is 71 bpm. */
    private static byte[] frame(int i) {
        int width = 320, height = 240;
        // The frame is a full luma plane of 320 × 240 = 76,800 bytes, followed by V and U pairs,
        // one per 2 × 2 block, 38,400 bytes, for 115,200 in all.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma swings around 150 by ±40, between 110 and 190, over 10 cycles every 256 frames. At
        // 33 ms a frame that is 10 beats in 8,448 ms, and 60,000 × 10 / 8,448 ≈ 71 per minute.
        // Values above 127 are kept through the byte cast as their low eight bits.
        byte pulse = (byte) (150 + Math.round(40 * Math.sin(2 * Math.PI * 10 * i / 256)));
        for (int y = 0; y < height; y++) {
            // Dark under red chroma on the left, lit by the pulse on the right: the chroma falls
            // on the right pixels only when read with the frame's own width and height.
            Arrays.fill(frame, y * width, y * width + width / 2, (byte) 16);
            Arrays.fill(frame, y * width + width / 2, y * width + width, pulse);
        }
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width; x += 2) {
                frame[width * height + y * width + x] = (byte) (x < width / 2 ? 200 : 128);  // V
                frame[width * height + y * width + x + 1] = (byte) 128;  // U
            }
        }
        return frame;
    }

    /** The monitor times the frames with System.currentTimeMillis(), which then follows Robolectric's clock. */
    @Test
    @Config(instrumentedPackages = "hk.torratix.heart.HeartRateMonitor")
    public void heartRateMonitorEstimatesFromCameraFramesAndSavesTheAverage() throws Exception {
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        dashboard.onAddHeartRate(null);
        HeartRateMonitor monitor = open(dashboard, HeartRateMonitor.class);
        monitor.findViewById(R.id.start_hrm).performClick();
        // Starting a measurement takes a wake lock, which must be released again once the camera
        // is released.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) monitor.findViewById(R.id.preview)).getFakeSurfaceHolder();
        // Each registered callback gets surfaceCreated by hand, followed by a surface change, as
        // Android does when the preview surface appears.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 320);
        Camera camera = ReflectionHelpers.getStaticField(HeartRateMonitor.class, "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        assertEquals(holder, shadowCamera.getPreviewDisplay());
        assertEquals("torch", camera.getParameters().getFlashMode());
        // The preview is expected to be 320 pixels wide, the width frame() builds its bytes for,
        // even though the surface is 480 wide.
        assertEquals(320, camera.getParameters().getPreviewSize().width);

        List<Integer> plotted = new ArrayList<>();
        // Frames are fed until the monitor releases the camera at the end of its measurement. Each
        // pass moves Robolectric's clock on by 33 ms.
        for (int i = 0; !shadowCamera.isReleased(); i++) {
            // By frame 400 the live reading must already show 71.
            if (i == 400) {
                assertEquals("71", text(monitor, R.id.text));
            }
            shadowCamera.invokePreviewCallback(frame(i));
            // Only frames from index 255 on are expected on the graph. 301 of them means the
            // camera is released once frame 555 has been fed.
            if (i >= 255) {
                plotted.add(FrameColorAnalyzer.averageGreen(frame(i), 320, 240));
            }
            SystemClock.sleep(33);
        }
        assertEquals(301, plotted.size());
        Series<?> plot = ((GraphView) ((LinearLayout) monitor.findViewById(R.id.graph1)).getChildAt(0)).getSeries().get(0);
        // The graph's highest and lowest points must equal the extremes of averageGreen over those
        // same frames.
        assertEquals(Collections.max(plotted), plot.getHighestValueY(), 0);
        assertEquals(Collections.min(plotted), plot.getLowestValueY(), 0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        waitFor(() -> monitor.findViewById(R.id.txtViewHeartBeatVal).getVisibility() == View.VISIBLE);
        assertEquals("71", text(monitor, R.id.txtViewHeartBeatVal));
        assertEquals(71, ((ProgressBar) monitor.findViewById(R.id.progressBarHeartBeatVal)).getProgress());
        // Done is expected to save the final 71 bpm as one heart-rate sample and return to the
        // dashboard.
        monitor.findViewById(R.id.done_hrm).performClick();
        waitFor(() -> history(DataType.TYPE_HEART_RATE_BPM).size() == 1);
        assertEquals(71f, history(DataType.TYPE_HEART_RATE_BPM).get(0).getValue(Field.FIELD_BPM).asFloat(), 0);
        assertEquals(DashboardActivity.class.getName(), shadowOf(monitor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(instrumentedPackages = "hk.torratix.heart.HeartRateMonitor")
    public void heartRateMonitorFinishesAMeasurementPausedAndResumedMidway() throws Exception {
        // A controller is used instead of setupActivity so the same activity can be paused and
        // resumed later.
        ActivityController<HeartRateMonitor> screen = Robolectric.buildActivity(HeartRateMonitor.class).setup();
        HeartRateMonitor monitor = screen.get();
        monitor.findViewById(R.id.start_hrm).performClick();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) monitor.findViewById(R.id.preview)).getFakeSurfaceHolder();
        // Pass 0 sets the surface up once. Pass 1 pauses and resumes first, then repeats the
        // surface callbacks.
        for (int shown = 0; shown < 2; shown++) {
            if (shown == 1) {
                // Paused mid-measurement and back: Android creates the surface anew.
                screen.pause().resume();
            }
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            holder.emitSurfaceChanged(PixelFormat.RGBX_8888, 480, 320);
        }
        ShadowCamera camera = shadowOf((Camera) ReflectionHelpers.getStaticField(HeartRateMonitor.class, "camera"));
        // The loop is capped at 600 frames so the test ends even if the camera is never released.
        for (int i = 0; i < 600 && !camera.isReleased(); i++) {
            camera.invokePreviewCallback(frame(i));
            SystemClock.sleep(33);
        }
        // The reading must still reach 71 even though the surface was recreated midway.
        waitFor(() -> monitor.findViewById(R.id.txtViewHeartBeatVal).getVisibility() == View.VISIBLE);
        assertEquals("71", text(monitor, R.id.txtViewHeartBeatVal));
    }

    @Test
    public void heartRateHistoryChartsTheLastThreeMonths() throws Exception {
        long now = System.currentTimeMillis();
        // The 120-day sample lies beyond three months, so only the 10-day and 2-day readings
        // should be charted.
        insert(DataType.TYPE_HEART_RATE_BPM, now - 120 * DAY, p -> p.getValue(Field.FIELD_BPM).setFloat(90f));
        insert(DataType.TYPE_HEART_RATE_BPM, now - 10 * DAY, p -> p.getValue(Field.FIELD_BPM).setFloat(64f));
        insert(DataType.TYPE_HEART_RATE_BPM, now - 2 * DAY, p -> p.getValue(Field.FIELD_BPM).setFloat(71f));

        HeartRateRetrieval history = fromDrawer(4, HeartRateRetrieval.class);
        View chart = history.findViewById(R.id.hrm_chart);
        waitFor(() -> chart.getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList(DateTimeUtils.formatMillis(now - 10 * DAY, "dd/MM") + "=64.0",
            DateTimeUtils.formatMillis(now - 2 * DAY, "dd/MM") + "=71.0"), shown(chart));

        history.onAddHeartRate(null);
        assertEquals(HeartRateMonitor.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dashboardSummaryCountsStepsThatArriveAfterTheMeals() throws Exception {
        long today = DateTimeUtils.startOfToday().getTimeInMillis();
        insert(DataType.TYPE_STEP_COUNT_DELTA, today + 9 * 3600000L, p -> p.getValue(Field.FIELD_STEPS).setInt(1000));
        insert(DataType.TYPE_NUTRITION, today + 8 * 3600000L, p -> {
            p.getValue(Field.FIELD_MEAL_TYPE).setInt(1);
            p.getValue(Field.FIELD_NUTRIENTS).setKeyValue(Field.NUTRIENT_CALORIES, 300f);
        });
        fitPrefs().edit().putFloat("cal_target", 1500f).apply();
        List<Runnable> loads = new ArrayList<>();
        // AsyncTasks now only queue their work in loads instead of running it, so the test decides
        // when each finishes and in what order.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);

        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        waitFor(() -> loads.size() == 4);
        // Steps, water, meals and weight finish in the reverse order.
        Collections.reverse(loads);
        for (Runnable load : loads) {
            load.run();
        }
        // With steps applied last, the summary must still fold them into calories burnt and
        // remaining.
        waitFor(() -> ((TextView) dashboard.findViewById(R.id.step_prog_text)).length() > 0);
        assertEquals("300", text(dashboard, R.id.foodConsumedVal));
        assertEquals("43", text(dashboard, R.id.stepCountVal));
        // Remaining is target − eaten + burnt: 1500 − 300 + 43 = 1243, with the 43 coming from the
        // 1000 steps.
        assertEquals("1243", text(dashboard, R.id.calorieRemainingVal));
    }
}
