// Stand-in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves:
// entries, label, colours and the value-drawing switch.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {

	protected List<T> mYVals;
	private final String mLabel;
	private int mColor = Color.rgb(140, 234, 255);
	private int mHighLightColor = Color.rgb(255, 187, 115);
	private boolean mDrawValues = true;

	public DataSet(List<T> yVals, String label) {
		mYVals = yVals;
		mLabel = label;
	}

	public void setYVals(List<T> yVals) {
		mYVals = yVals;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public int getEntryCount() {
		return mYVals.size();
	}

	@Override
	public T getEntryForIndex(int index) {
		return mYVals.get(index);
	}

	/**
	 * Finds the first entry with exactly this x-index by a linear scan, else gives null, whereas
	 * the library searches by binary search and falls back to the entry at the nearest x-index.
	 */
	@Override
	public T getEntryForXIndex(int xIndex) {
		for (T e : mYVals) {
			if (e.getXIndex() == xIndex)
				return e;
		}
		return null;
	}

	public void setColor(int color) {
		mColor = color;
	}

	@Override
	public int getColor() {
		return mColor;
	}

	public void setHighLightColor(int color) {
		mHighLightColor = color;
	}

	@Override
	public int getHighLightColor() {
		return mHighLightColor;
	}

	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}

	@Override
	public float getYMin() {
		float min = Float.MAX_VALUE;
		for (T e : mYVals)
			min = Math.min(min, e.getVal());
		return min;
	}

	@Override
	public float getYMax() {
		float max = -Float.MAX_VALUE;
		for (T e : mYVals)
			max = Math.max(max, e.getVal());
		return max;
	}
}
