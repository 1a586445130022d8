// Stand-in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves:
// what x and y axes share (grid lines are not drawn).
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {

	protected boolean mDrawGridLines = true;

	public void setDrawGridLines(boolean enabled) {
		mDrawGridLines = enabled;
	}
}
