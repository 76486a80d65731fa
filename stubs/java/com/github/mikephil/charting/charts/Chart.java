/* Stand-in for MPAndroidChart 2.2.x: a View that keeps its data and settings and draws nothing. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    private T data;
    private String noDataText;
    private String description;
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener selectionListener;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public Legend getLegend() {
        return legend;
    }

    /**
     * Does nothing here; the library's chart animates its drawing along each axis over these
     * durations.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        selectionListener = l;
    }

    /** Selects the entry at xIndex of the given data set as a tap would, and tells the listener. */
    public void highlightValue(int xIndex, int dataSetIndex) {
        if (selectionListener == null) return;
        Entry e = data.getDataSetByIndex(dataSetIndex).getEntryForXIndex(xIndex);
        if (e == null) selectionListener.onNothingSelected();
        else selectionListener.onValueSelected(e, dataSetIndex, new Highlight(xIndex, dataSetIndex));
    }
}
