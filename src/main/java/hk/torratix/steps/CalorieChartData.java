package hk.torratix.steps;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

import hk.torratix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The calories-burnt twin of StepChartData's data sets; the labels come from StepChartData.
 */
public class CalorieChartData {

	/**
	 * Creates the kcal data set for display as bar chart, one bar per value, spaced like the steps.
	 */
	public static List<IBarDataSet> createCalorieDataSets(Context context, int count, List<Float> calories, int divisor) {

		ArrayList<BarEntry> entries = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			entries.add(new BarEntry(calories.get(i), i));
		}

		BarDataSet barDataSet = new BarDataSet(entries, "kcal");
		barDataSet.setBarSpacePercent((divisor - entries.size()) * 10);
		barDataSet.setValueFormatter(new ValueFormatter() {
			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler handler) {
				return String.valueOf(Math.round(value));
			}
		});
		barDataSet.setColor(context.getResources().getColor(R.color.dark_blue));
		barDataSet.setValueTextColor(Color.WHITE);

		List<IBarDataSet> dataSets = new ArrayList<>();
		dataSets.add(barDataSet);
		return dataSets;
	}
}
