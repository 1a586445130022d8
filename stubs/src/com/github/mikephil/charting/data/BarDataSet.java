// Stand-in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves:
// bars with a gap between them given in percent of the slot.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

	private float mBarSpace = 0.15f;

	public BarDataSet(List<BarEntry> yVals, String label) {
		super(yVals, label);
	}

	public void setBarSpacePercent(float percent) {
		mBarSpace = percent / 100f;
	}

	@Override
	public float getBarSpacePercent() {
		return mBarSpace * 100f;
	}
}
