/* Stand-in for MPAndroidChart 2.2.x. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
