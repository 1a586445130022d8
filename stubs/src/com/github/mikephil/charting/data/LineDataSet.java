// Stand-in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves:
// a line with circles on its points.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

	private float mLineWidth = 1f;
	private float mCircleRadius = 4f;

	public LineDataSet(List<Entry> yVals, String label) {
		super(yVals, label);
	}

	public void setLineWidth(float width) {
		mLineWidth = width;
	}

	@Override
	public float getLineWidth() {
		return mLineWidth;
	}

	public void setCircleRadius(float radius) {
		mCircleRadius = radius;
	}

	@Override
	public float getCircleRadius() {
		return mCircleRadius;
	}
}
