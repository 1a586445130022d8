// Stand-in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves:
// the x labels and the data sets of a chart.
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {

	private final List<String> mXVals;
	private final List<T> mDataSets;
	private float mValueTextSize = 9f;
	private Typeface mValueTypeface;

	public ChartData(List<String> xVals, List<T> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public int getXValCount() {
		return mXVals.size();
	}

	public List<T> getDataSets() {
		return mDataSets;
	}

	public int getDataSetCount() {
		return mDataSets.size();
	}

	public T getDataSetByIndex(int index) {
		return mDataSets.get(index);
	}

	/**
	 * The value text size and typeface are only stored here, while the library passes them on to
	 * each data set for drawing the values.
	 */
	public void setValueTextSize(float size) {
		mValueTextSize = size;
	}

	public void setValueTypeface(Typeface tf) {
		mValueTypeface = tf;
	}

	public float getYMin() {
		float min = Float.MAX_VALUE;
		for (T set : mDataSets)
			min = Math.min(min, set.getYMin());
		return min;
	}

	public float getYMax() {
		float max = -Float.MAX_VALUE;
		for (T set : mDataSets)
			max = Math.max(max, set.getYMax());
		return max;
	}
}
