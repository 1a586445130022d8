// Stand-in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves:
// a line of points.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {

	float getLineWidth();

	float getCircleRadius();
}
