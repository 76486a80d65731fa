/* Stand-in for MPAndroidChart 2.2.x: the drawing area; nothing is drawn, so it holds nothing. */
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
