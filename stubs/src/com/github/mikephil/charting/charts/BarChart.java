// Stand-in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves:
// one bar per entry in its x slot, narrowed by the data set's bar space; the highlighted bar in the
// highlight colour. Shadow and value labels are not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {

	private boolean mDrawBarShadow = false;
	private boolean mDrawValueAboveBar = true;

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDrawBarShadow(boolean enabled) {
		mDrawBarShadow = enabled;
	}

	public void setDrawValueAboveBar(boolean enabled) {
		mDrawValueAboveBar = enabled;
	}

	@Override
	protected void drawData(Canvas c) {
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			IBarDataSet set = mData.getDataSetByIndex(i);
			float half = slotWidth() * (1f - set.getBarSpacePercent() / 100f) / 2f;
			for (int j = 0; j < set.getEntryCount(); j++) {
				BarEntry e = set.getEntryForIndex(j);
				mPaint.setColor(isHighlighted(i, e.getXIndex()) ? set.getHighLightColor() : set.getColor());
				float x = xPx(e.getXIndex());
				float top = yPx(e.getVal());
				float bottom = yPx(0f);
				c.drawRect(x - half, Math.min(top, bottom), x + half, Math.max(top, bottom), mPaint);
			}
		}
	}
}
