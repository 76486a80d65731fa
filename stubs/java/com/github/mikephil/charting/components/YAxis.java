/* Stand-in for MPAndroidChart 2.2.x. */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private float axisMinValue = Float.NaN;
    private float axisMaxValue = Float.NaN;

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public void resetAxisMaxValue() {
        axisMaxValue = Float.NaN;
    }
}
