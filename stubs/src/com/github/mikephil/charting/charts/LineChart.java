// Stand-in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves:
// each data set as a line through its points with a circle on each; a vertical line in the highlight
// colour marks the highlighted point. Value labels are not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends BarLineChartBase<LineData> {

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawData(Canvas c) {
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			ILineDataSet set = mData.getDataSetByIndex(i);
			mPaint.setStrokeWidth(set.getLineWidth() * density);
			for (int j = 0; j < set.getEntryCount(); j++) {
				Entry e = set.getEntryForIndex(j);
				float x = xPx(e.getXIndex());
				float y = yPx(e.getVal());
				mPaint.setColor(set.getColor());
				if (j > 0) {
					Entry prev = set.getEntryForIndex(j - 1);
					c.drawLine(xPx(prev.getXIndex()), yPx(prev.getVal()), x, y, mPaint);
				}
				c.drawCircle(x, y, set.getCircleRadius() * density, mPaint);
				if (isHighlighted(i, e.getXIndex())) {
					mPaint.setColor(set.getHighLightColor());
					c.drawLine(x, contentTop(), x, contentBottom(), mPaint);
				}
			}
		}
	}
}
