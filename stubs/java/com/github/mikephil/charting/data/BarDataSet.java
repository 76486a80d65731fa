/* Stand-in for MPAndroidChart 2.2.x. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    /**
     * Null until set; the library starts with one "Stack" label.
     */
    private String[] stackLabels;
    private float barSpacePercent = 15f;

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    public void setStackLabels(String[] labels) {
        stackLabels = labels;
    }

    public void setBarSpacePercent(float percent) {
        barSpacePercent = percent;
    }
}
