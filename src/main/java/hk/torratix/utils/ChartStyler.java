package hk.torratix.utils;

import android.graphics.Color;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;

/**
 * The common look of the app's charts: labels under the bars, no grid, no right axis and no
 * legend. Callers set the data and the rest themselves.
 */
public class ChartStyler {

    public static BarChart styleBarChart(BarChart chart) {
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setAxisMinValue(0f);
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);
        return chart;
    }

    public static LineChart styleLineChart(LineChart chart) {
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisRight().setEnabled(false);
        chart.getLegend().setEnabled(false);
        return chart;
    }

    /**
     * Tops the left axis at 1.5 times the target, so a target of 2000 gives 3000 and the target
     * line sits two thirds of the way up. A target of 0 leaves the top to scale with the data.
     */
    public static void setTargetAxisTop(BarChart chart, float target) {
        if (target > 0) {
            chart.getAxisLeft().setAxisMaxValue(target * 1.5f);
        } else {
            chart.getAxisLeft().resetAxisMaxValue();
        }
    }

    /**
     * A target line at value, labelled with the target. A line chart's label sits on the left,
     * clear of its last points.
     */
    public static LimitLine createLimitLine(float value, String label, boolean lineChart) {
        LimitLine line = new LimitLine(value, label);
        line.setLineColor(Color.RED);
        line.setLineWidth(1f);
        line.setTextSize(10f);
        line.setLabelPosition(lineChart ? LimitLine.LimitLabelPosition.LEFT_TOP : LimitLine.LimitLabelPosition.RIGHT_TOP);
        return line;
    }
}
