/*
 * Turns a list of heart-rate logs into the two inputs an MPAndroidChart line chart needs: x-axis
 * date labels from buildDateLabels and one styled line from buildLineDataSets. The two are lined
 * up by index, so value i is drawn over label i.
 */
package hk.torratix.heart;

import android.content.Context;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import hk.torratix.R;
import hk.torratix.model2.HeartRateLog;
import hk.torratix.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class ChartDataHelper {

    /**
     * Produces one "dd/MM" label per log, in list order. Several logs on one day give repeated
     * labels, and an empty list gives an empty list.
     */
    public static ArrayList<String> buildDateLabels(List<HeartRateLog> entries) {
        ArrayList<String> labels = new ArrayList<String>();
        for (HeartRateLog entry : entries) {
            labels.add(DateTimeUtils.formatMillis(entry.getTime(), "dd/MM"));
        }
        return labels;
    }

    /**
     * Reads yVals[0] to yVals[labelSize - 1] by position, so yVals must hold at least labelSize
     * values; each becomes an entry at x index i.
     */
    public static ArrayList<ILineDataSet> buildLineDataSets(Context context, int labelSize, List<Float> yVals) {
        ArrayList<Entry> entries = new ArrayList<Entry>();

        for (int i = 0; i<labelSize; i++) {
            entries.add(new BarEntry(yVals.get(i), i));
        }
        LineDataSet dataSet = new LineDataSet(entries, "Heart Rate (in BPM)");

        dataSet.setLineWidth(4f);
        dataSet.setCircleRadius(2f);
        dataSet.setDrawCubic(true);
        dataSet.setValueTextSize(7f);
        dataSet.setDrawCircles(false);
        // styling
        dataSet.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return String.valueOf((int) value);
            }
        });

        dataSet.setColor(context.getResources().getColor(R.color.primary));
        dataSet.setCircleColor(context.getResources().getColor(R.color.primary));

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        return dataSets;
    }
}
