// Stand-in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves:
// a y axis; its minimum fixes the bottom of the value range (the axis itself is not drawn).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

	private float mAxisMinimum = Float.NaN;

	public void setAxisMinValue(float min) {
		mAxisMinimum = min;
	}

	public float getAxisMinValue() {
		return mAxisMinimum;
	}
}
