/*
 * Estimates heart rate from the camera with the flash held on. FrameColorAnalyzer.averageGreen
 * reduces each preview frame to one integer, and the latest 256 of these, with their timestamps,
 * sit in sliding buffers. Once the buffers are full, each new frame runs an FFT over them and
 * picks the strongest frequency between 40 and 160 bpm. startHRMRecording opens the camera and
 * registers surfaceCallback; its surfaceChanged starts the preview that feeds previewCallback.
 * After more than 300 estimates the callback stops the camera, AverageBpmTask averages the
 * estimates for display, and onDone saves that average to Google Fit. Views and measurement state
 * are static so the static callbacks can reach them.
 */
package hk.torratix.heart;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.LineGraphSeries;

import hk.torratix.BaseActivity;
import hk.torratix.DashboardActivity;
import hk.torratix.R;
import hk.torratix.api.EventName;
import hk.torratix.utils.DateTimeUtils;
import hk.torratix.widgets.NavDrawerHelper;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang3.ArrayUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class HeartRateMonitor extends BaseActivity {

    /**
     * Set when analysis of a frame begins. Cleared both on the early return while the buffers fill
     * and after an estimate is made, so frames arriving in between are dropped.
     */
    private static final AtomicBoolean previewBusy = new AtomicBoolean(false);
    private static SurfaceView previewView = null;
    private static SurfaceHolder previewHolder = null;
    private static Camera camera = null;
    private static TextView bpmText = null;

    private String[] drawerItems;
    private TypedArray drawerIcons;
    private SamplingThread samplingThread;
    private static Button startButton;
    private static Button doneButton;
    private static TextView heartRateText;
    private static ProgressBar progressBar;
    private static TextView descriptionText;
    private static TextView secondDescriptionText;
    private static TextView startHintText;
    private static TextView disclaimerText;
    private static LinearLayout buttonLayout;

    /**
     * Created in onResume and acquired in startHRMRecording, so a recording relies on onResume
     * having run first. Released in onPause or when a measurement finishes.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private static int frameCounter = 0;
    private static final int[] rrIntervals = new int[100];
    private static int averageBpm = 5;

    private static LinearLayout graphContainer;

    /**
     * Colours of the heart beat detection signal
     */
    public enum SignalColor {GREEN, RED}

    /**
     * Current colour of the heart beat detection signal
     */
    private static SignalColor signalColor = SignalColor.GREEN;

    private static int peakCount = 0;

    private static final int[] tempWindow = new int[14];
    private static final long[] sampleTimes = new long[14];

    /**
     * Latest per-frame estimate. Set to -1 whenever the camera is stopped, either by onPause or at
     * the end of a measurement.
     */
    public static int currentBpm;

    private static GraphView graphView;
    private static LineGraphSeries<com.jjoe64.graphview.series.DataPoint> graphSeries;

    private static double smoothedValue = 0;

    /**
     * The time of the last onResume()
     */
    private static long lastResumeTime = 0;

    /**
     * The number of samples plotted on the graph
     */
    static int frameTotal = 0;
    /**
     * N is both the FFT length and the window size. At 30 frames per second the window spans about
     * 8.5 s, and each FFT bin is sampleRate * 60 / N bpm wide, about 7 bpm.
     */
    private static final int N = 256; // Must be power of 2

    /**
     * Capacity N makes this a sliding window: once 256 values are held, each add evicts the
     * oldest, so the FFT always sees the latest 256 frames.
     */
    private static final CircularFifoQueue<Double> signalBuffer = new CircularFifoQueue<Double>(N);
    /**
     * Kept in step with signalBuffer. Its first and last entries give the window's duration, from
     * which the sample rate is derived.
     */
    private static final CircularFifoQueue<Long> timeBuffer = new CircularFifoQueue<Long>(N);
    /**
     * Holds up to 305 estimates, more than the 301 at which previewCallback stops, so no estimate
     * is evicted before averaging.
     */
    public static final CircularFifoQueue<Integer> bpmQueue = new CircularFifoQueue<Integer>(N + 49);

    /**
     * Shared by every frame. transform works in place on the arrays it is given, so each frame
     * passes fresh copies.
     */
    private static final FftProcessor fftProcessor = new FftProcessor(N);

    /**
     * The camera preview callback. Analyses each frame, estimates the heart rate and
     * updates the display.
     */
    private static Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            if (data == null) throw new NullPointerException();
            Camera.Size size = cam.getParameters().getPreviewSize();
            if (size == null) throw new NullPointerException();

            // Skip this frame if analysis of the previous frame is still under way
            if (!previewBusy.compareAndSet(false, true)) return;

            int imgWidth = size.width;
            int imgHeight = size.height;

            // Passes a copy of the frame buffer and gets back a single integer, which becomes this
            // frame's sample for both the FFT window and the graph.
            int imgAvg = FrameColorAnalyzer.averageGreen(data.clone(), imgWidth, imgHeight);

            double average = imgAvg;

            signalBuffer.add((double) imgAvg);
            timeBuffer.add(System.currentTimeMillis());

            double imgAsDoubleArray[];
            double dImag[] = new double[N];
            {
                // toArray lists samples oldest first. The copy matters because transform
                // overwrites it with real parts, leaving signalBuffer intact.
                imgAsDoubleArray = ArrayUtils.toPrimitive(signalBuffer.toArray(new Double[0]));

                long[] timeBufArray = ArrayUtils.toPrimitive(timeBuffer.toArray(new Long[0]));

                // No estimate is made until 256 frames have been collected; until then each frame
                // only feeds the buffers.
                if (timeBuffer.size() < N) {
                    previewBusy.set(false);
                    return;
                }

                // windowMillis is the time span of the window in ms, which turns into a sample rate.
                // Example: 256 samples over 8533 ms is 0.03 samples/ms, or 30 Hz.
                final long windowMillis = timeBufArray[timeBuffer.size() - 1] - timeBufArray[0];
                double sampleRate = (double) timeBuffer.size() / (double) windowMillis; // (samples per ms)
                sampleRate *= 1000; // to samples/sec

                // Transform the real data
                {
                    fftProcessor.transform(imgAsDoubleArray, dImag);

                    // Find the peak frequency
                    //
                    // Only find peaks between 40 bpm and 160 bpm to prevent aliasing.
                    // Bin k corresponds to k * sampleRate / N Hz, so 40 bpm (0.667 Hz) is bin 170 / sampleRate
                    // and 160 bpm (2.667 Hz) is bin 682 / sampleRate

                    final int minFreq = Math.round((float) (170.0 / sampleRate));
                    final int maxFreq = Math.round((float) (682.0 / sampleRate));
                    double max = 0;
                    // If no bin in range has a magnitude above 0, pos stays 0 and the estimate
                    // becomes 0 bpm.
                    int pos = 0;
                    {
                        // At 30 Hz, minFreq is round(5.67) = 6 and maxFreq is round(22.73) = 23,
                        // so bins 6 to 22 are searched; the upper bound is excluded.
                        for (int i = minFreq; i < maxFreq; i++) {
                            // Magnitude of bin i from its real and imaginary parts. Only a
                            // strictly greater value replaces the current best, so the lowest bin
                            // wins a tie.
                            final double temp = Math.sqrt((imgAsDoubleArray[i] * imgAsDoubleArray[i]) + (dImag[i] * dImag[i]));
                            if (temp > max) {
                                max = temp;
                                pos = i;
                            }
                        }
                    }

                    // Predict BPM
                    currentBpm = Math.round((float) (pos * sampleRate * 60.0 / N));

                    // Display BPM on screen
                    bpmQueue.add(currentBpm);
                    // Shows the estimate from the peak bin: pos 8 at 30 Hz gives 8 * 30 * 60 / 256
                    // = 56.25, rounded to 56.
                    bpmText.setText(String.valueOf(currentBpm));

                    // Draw the graph
                    frameTotal++;
                    // Plots the raw sample against a running frame count. appendData scrolls to
                    // the newest point and keeps at most 1000 points.
                    graphSeries.appendData(new com.jjoe64.graphview.series.DataPoint(frameTotal, average), true, 1000);
                }
            }

            previewBusy.set(false);

            try {
                // Size 301 is reached after 256 frames fill the window plus 301 estimating frames,
                // about 18.5 s at 30 analysed frames per second; the measurement then ends.
                if (bpmQueue.size() > 300) {

                    // Stop camera & release wake lock
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    // The preview callback is removed before stopPreview and release, so no
                    // further frame reaches previewCallback for the released camera.
                    camera.setPreviewCallback(null);
                    camera.stopPreview();
                    camera.release();
                    camera = null;

                    currentBpm = -1;

                    graphContainer.setVisibility(View.GONE);
                    previewView.setVisibility(View.GONE);
                    // Start stays visible but disabled, leaving Done as the enabled action for
                    // this result.
                    startButton.setEnabled(false);
                    startButton.setVisibility(View.VISIBLE);
                    doneButton.setVisibility(View.VISIBLE);
                    doneButton.setEnabled(true);
                    bpmText.setVisibility(View.GONE);

                    // Compute the average BPM
                    Log.i("BPM QUEUE SIZE", String.valueOf(bpmQueue.size()));
                    // Averages on a background thread; its onPostExecute then updates the result
                    // views on the UI thread.
                    new AverageBpmTask().execute();

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } // end onPreviewFrame
    }; // end callback function



    /**
     * Callback used to configure the camera and then begin the analysis process.
     */
    private static SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                // Reuses the camera already opened by startHRMRecording and opens one only if none
                // is held.
                if (camera == null) {
                    camera = Camera.open();
                }
                // Binds the preview to the static holder and installs previewCallback, so frames
                // are analysed once surfaceChanged starts the preview.
                camera.setPreviewDisplay(previewHolder);
                camera.setPreviewCallback(previewCallback);
            } catch (Throwable t) {
                Log.e("SurfaceCallback", "Exception in setPreviewDisplay()", t);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (camera == null) {
                camera = Camera.open();
            }
            // Work out the optimal preview size
            Camera.Parameters parameters = camera.getParameters();
            // Torch mode keeps the flash on continuously for the whole preview.
            parameters.setFlashMode("torch");
            // If pickPreviewSize finds no size that fits, the camera keeps its current preview
            // size.
            Camera.Size previewSize = pickPreviewSize(width, height, parameters);
            if (previewSize != null) {
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                Log.d("HeartRateMonitor", "Using width=" + previewSize.width + " height=" + previewSize.height);
            }
            // Parameters are applied before startPreview so the torch and preview size take effect
            // for this preview.
            camera.setParameters(parameters);
            camera.startPreview();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }; // end surface callback

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hrmv);

        // Views go into static fields so the static callbacks and AverageBpmTask can update them.
        startButton = (Button) findViewById(R.id.start_hrm);
        doneButton = (Button) findViewById(R.id.done_hrm);
        buttonLayout = (LinearLayout) findViewById(R.id.linearLayoutBtns);
        startHintText = (TextView) findViewById(R.id.hrm_on_start_text);
        disclaimerText = (TextView) findViewById(R.id.hrm_disclaimer);
        heartRateText = (TextView) findViewById(R.id.txtViewHeartBeatVal);
        progressBar = (ProgressBar) findViewById(R.id.progressBarHeartBeatVal);
        descriptionText = (TextView) findViewById(R.id.txtViewHrmDescription);
        secondDescriptionText = (TextView) findViewById(R.id.txtViewHrmDescription1);

        drawerItems = getResources().getStringArray(R.array.nav_drawer_items);
        // nav drawer icons from resources
        drawerIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        setupDrawer(drawerItems, drawerIcons);
        NavDrawerHelper.setup(this);
        trackScreenView("HeartRateMonitor");

    }

    public void startHRMRecording(View view) {
        try {
            String gcmId = getStoredString("gcm_id", null);
            trackEvent(EventName.HEART_START.getLabel(), "HeartRateMonitor", gcmId, null);

            startHintText.setVisibility(View.VISIBLE);
            heartRateText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            // wakeLock was created in onResume; acquiring it keeps the screen on during the
            // measurement.
            wakeLock.acquire();
            // Emptying all three buffers makes each run start from an empty window, so no samples
            // or estimates from a previous run are mixed in.
            signalBuffer.clear();
            timeBuffer.clear();
            bpmQueue.clear();
            // Because camera is non-null after this, surfaceCreated and surfaceChanged reuse it
            // instead of opening another.
            camera = Camera.open();
            startButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.GONE);
            previewView = (SurfaceView) findViewById(R.id.preview);
            previewView.setVisibility(View.VISIBLE);
            previewHolder = previewView.getHolder();
            // The preview starts only when this holder reports its surface through
            // surfaceCallback.
            previewHolder.addCallback(surfaceCallback);
            previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            bpmText = (TextView) findViewById(R.id.text);
            bpmText.setVisibility(View.VISIBLE);

            graphView = new GraphView(this);
            graphView.setTitle("Heart rate");
            graphView.getViewport().setScrollable(true);

            samplingThread = new SamplingThread(this);
            samplingThread.start();

            // Starts empty; previewCallback appends one point per analysed frame.
            graphSeries = new LineGraphSeries<>(new com.jjoe64.graphview.series.DataPoint[0]);
            graphSeries.setColor(Color.RED);
            graphSeries.setThickness(8);

            graphView.addSeries(graphSeries); // data

            // Fixes the visible x range at 60 units, so with scroll-to-end the graph shows roughly
            // the latest 60 frames.
            graphView.getViewport().setXAxisBoundsManual(true);
            graphView.getViewport().setMinX(0.0);
            graphView.getViewport().setMaxX(60.0);
            graphView.getGridLabelRenderer().setVerticalLabelsVisible(false);
            graphView.getGridLabelRenderer().setHorizontalLabelsVisible(false);

            graphView.getGridLabelRenderer().setLabelVerticalWidth(1);
            graphView.setBackgroundColor(Color.WHITE);

            graphContainer = (LinearLayout) findViewById(R.id.graph1);
            // Each call adds a newly created GraphView to the container.
            graphContainer.addView(graphView);
            graphContainer.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
            Log.w("hrm error", e.toString());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration theConfig) {
        super.onConfigurationChanged(theConfig);
    }

    // Keep the screen from turning off
    @Override
    public void onResume() {
        super.onResume();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A fresh full wake lock is created on every resume and only acquired later, when
        // recording starts.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");
        lastResumeTime = System.currentTimeMillis();
    }

    // Release the wake lock and the camera
    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen mid-measurement stops the camera and ends the run without averaging;
        // -1 marks that no live estimate exists.
        if (wakeLock.isHeld()) wakeLock.release();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        currentBpm = -1;
    }

    /**
     * Chooses the smallest supported preview size whose width and height fit within the
     * requested values.
     *
     * @param width  The width of the output area
     * @param height The height of the output area
     * @return The chosen {@code Size}, or null if none fits
     */
    private static Camera.Size pickPreviewSize(final int width, final int height, final Camera.Parameters p) {
        Camera.Size best = null;

        // Keeps the smallest-area size that fits. For a 1080x1920 surface offering 1920x1080,
        // 640x480 and 320x240, the first is excluded (1920 > 1080) and 320x240 wins with area
        // 76800.
        for (final Camera.Size size : p.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                if (null == best) {
                    best = size; // asignar primera alternativa
                } else if ((size.width * size.height) < (best.width * best.height)) {
                    best = size;
                }
            }
        }

        return best;
    }

    public void onDone(View view) {
        String gcmId = getStoredString("gcm_id", null);
        // averageBpm holds what AverageBpmTask last computed. The save task is started before
        // finish(), so it runs on after this screen closes.
        trackEvent(EventName.HEART_SAVE.getLabel(), "HeartRateMonitor", gcmId, (long)averageBpm);
        new SaveHeartRateTask().execute();// Save the average heart rate to Google Fit
        Intent intent = new Intent(getApplicationContext(), DashboardActivity.class);
        startActivity(intent);
        finish();
    }

    private class SaveHeartRateTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Create a new dataset and insertion request.
            DataSet dataSet = buildDataSet(DataType.TYPE_HEART_RATE_BPM, DataSource.TYPE_RAW, averageBpm,
                    DateTimeUtils.nowMillis(), TimeUnit.MILLISECONDS);

            // Then, invoke the History API to insert the data.
            com.google.android.gms.common.api.Status insertStatus = Fitness.HistoryApi.insertData(getApiClient(), dataSet)
                    .await(1, TimeUnit.MINUTES);

            // await blocks this background thread for up to one minute; a failed or timed-out
            // insert is only logged.
            if (!insertStatus.isSuccess()) {
                Log.i("HeartRateMonitor", "There was a problem inserting the data set.");
                return null;
            }

            Log.i("HeartRateMonitor", "Data insert for BPM was successful!");
            return null;
        }
    }

    /**
     * Builds a raw heart-rate data source for this app and adds one data point holding value at
     * the given time.
     */
    private DataSet buildDataSet(DataType dataType, int sourceType, Object value,
                                 long time, TimeUnit timeUnits) {
        Log.i("HeartRateMonitor", "Creating a new data insert request");

        // Create a data source
        DataSource dataSource = new DataSource.Builder()
                .setAppPackageName(this)
                .setDataType(dataType)
                .setType(sourceType).build();

        // Create a data set
        DataSet dataSet = DataSet.create(dataSource);
        DataPoint dataPoint = dataSet.createDataPoint().setTimestamp(time, timeUnits);
        // value is converted through its string form, so the Integer 72 becomes 72.0f; it must
        // print as a number.
        dataPoint.getValue(Field.FIELD_BPM).setFloat(Float.valueOf(value.toString()));
        dataSet.add(dataPoint);

        return dataSet;
    }

    private static class AverageBpmTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int sum = 0;
            // Each queued Integer is parsed back from its string and summed as an int. Division
            // then floors: 301 estimates summing to 21700 give 72 rather than 72.09.
            for (int i = 0; i < bpmQueue.size(); i++) {
                sum = sum + Integer.parseInt(bpmQueue.get(i).toString());
            }
            averageBpm = sum/bpmQueue.size();
            return averageBpm;
        }

        @Override
        protected void onPostExecute(Integer averageBpm) {
            try {
                // Move the buttons up
                RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
                parms.setMargins(0, -30, 0, 0);
                buttonLayout.setLayoutParams(parms);
                // Clears the estimates and timestamps now that the average is taken; signalBuffer
                // is cleared when the next recording starts.
                bpmQueue.clear();
                timeBuffer.clear();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("HeartRateMonitor", e.toString());
            }

            Log.i("BPM1 ", String.valueOf(averageBpm));

            progressBar.setVisibility(View.VISIBLE);
            progressBar.setAlpha(0.0f);
            // Fades the bar in after a one-second delay while moving it up by its own height; the
            // result text below does the same.
            progressBar.animate().setStartDelay(1000).translationY(-progressBar.getHeight()).alpha(1.0f);
            progressBar.setProgress(averageBpm);
            descriptionText.setVisibility(View.GONE);
            secondDescriptionText.setVisibility(View.GONE);
            startHintText.setVisibility(View.GONE);
            disclaimerText.setVisibility(View.VISIBLE);
            heartRateText.setText(String.valueOf(averageBpm));
            heartRateText.setVisibility(View.VISIBLE);
            heartRateText.setAlpha(0.0f);
            heartRateText.animate().setStartDelay(1000).translationY(-heartRateText.getHeight()).alpha(1.0f);
        }
    }


}
