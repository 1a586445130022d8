// Stand-in for MPAndroidChart 2.2.x (com.github.mikephil.charting), which no registry serves:
// keeps the data and settings the app gives, draws plainly (each x-index owns an equal slot across the
// width, labels under it; no animation, zoom, grid, legend or y axes), and on a tap (ACTION_UP) selects the
// entry whose slot holds the touch x and calls OnChartValueSelectedListener, like the library's tap
// highlighting. highlightValue(int, int) highlights without calling the listener, as in 2.2.x.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

	protected T mData;
	protected Highlight mHighlight;
	private OnChartValueSelectedListener mSelectionListener;
	private String mDescription = "Description";
	private int mMaxVisibleCount = 100;
	private boolean mDrawGridBackground = true;
	private boolean mScaleEnabled = true;
	private boolean mPinchZoom = false;
	private final XAxis mXAxis = new XAxis();
	private final YAxis mAxisLeft = new YAxis();
	private final YAxis mAxisRight = new YAxis();
	private final Legend mLegend = new Legend();
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDensity;

	public BarLineChartBase(Context context) {
		this(context, null);
	}

	public BarLineChartBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
		mTextPaint.setTextSize(10f * mDensity);
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
		mSelectionListener = l;
	}

	public void setDescription(String desc) {
		mDescription = desc;
		invalidate();
	}

	public void setMaxVisibleValueCount(int count) {
		mMaxVisibleCount = count;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	public void setScaleEnabled(boolean enabled) {
		mScaleEnabled = enabled;
	}

	public void setPinchZoom(boolean enabled) {
		mPinchZoom = enabled;
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public Legend getLegend() {
		return mLegend;
	}

	public T getData() {
		return mData;
	}

	public void setData(T data) {
		mData = data;
		invalidate();
	}

	public void notifyDataSetChanged() {
		invalidate();
	}

	/** No animation here: the chart is drawn at once. */
	public void animateY(int durationMillis) {
		invalidate();
	}

	/** As in 2.2.x: highlights without calling the listener; an index out of range clears the highlight. */
	public void highlightValue(int xIndex, int dataSetIndex) {
		if (xIndex < 0 || dataSetIndex < 0 || xIndex >= mData.getXValCount()
				|| dataSetIndex >= mData.getDataSetCount())
			mHighlight = null;
		else
			mHighlight = new Highlight(xIndex, dataSetIndex);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mData == null)
			return false;
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mHighlight = getHighlightByTouchPoint(event.getX(), event.getY());
			invalidate();
			if (mSelectionListener != null) {
				if (mHighlight == null)
					mSelectionListener.onNothingSelected();
				else
					mSelectionListener.onValueSelected(mData.getDataSetByIndex(mHighlight.getDataSetIndex())
							.getEntryForXIndex(mHighlight.getXIndex()), mHighlight.getDataSetIndex(), mHighlight);
			}
		}
		return true;
	}

	/** The entry in the touched x slot; with several data sets, the one nearest the touch y. */
	private Highlight getHighlightByTouchPoint(float x, float y) {
		int xIndex = (int) Math.floor((x - contentLeft()) / slotWidth());
		if (xIndex < 0 || xIndex >= mData.getXValCount())
			return null;
		Highlight best = null;
		float bestDistance = Float.MAX_VALUE;
		for (int i = 0; i < mData.getDataSetCount(); i++) {
			Entry e = mData.getDataSetByIndex(i).getEntryForXIndex(xIndex);
			if (e != null && Math.abs(yPx(e.getVal()) - y) < bestDistance) {
				bestDistance = Math.abs(yPx(e.getVal()) - y);
				best = new Highlight(xIndex, i);
			}
		}
		return best;
	}

	protected float contentLeft() {
		return 10f * mDensity;
	}

	protected float contentTop() {
		return 10f * mDensity;
	}

	protected float contentWidth() {
		return getWidth() - 2 * contentLeft();
	}

	protected float contentBottom() {
		float bottom = getHeight() - 5f * mDensity;
		return mXAxis.isEnabled() ? bottom - mTextPaint.getTextSize() - 5f * mDensity : bottom;
	}

	protected float slotWidth() {
		return contentWidth() / mData.getXValCount();
	}

	/** The centre x of an x-index's slot. */
	protected float xPx(int xIndex) {
		return contentLeft() + slotWidth() * (xIndex + 0.5f);
	}

	/** The y of a value: the left axis minimum (else 0 or below) at the bottom, the largest value plus 10% at the top. */
	protected float yPx(float val) {
		float min = Float.isNaN(mAxisLeft.getAxisMinValue()) ? Math.min(0f, mData.getYMin()) : mAxisLeft.getAxisMinValue();
		float max = mData.getYMax();
		float range = max > min ? (max - min) * 1.1f : 1f;
		return contentBottom() - (val - min) / range * (contentBottom() - contentTop());
	}

	protected boolean isHighlighted(int dataSetIndex, int xIndex) {
		return mHighlight != null && mHighlight.getDataSetIndex() == dataSetIndex && mHighlight.getXIndex() == xIndex;
	}

	protected abstract void drawData(Canvas c);

	@Override
	protected void onDraw(Canvas c) {
		if (mData == null) {
			mTextPaint.setColor(Color.rgb(247, 189, 51));
			mTextPaint.setTypeface(null);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			c.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mTextPaint);
			return;
		}
		drawData(c);
		if (mXAxis.isEnabled() && mData.getXValCount() > 0) {
			mTextPaint.setColor(mXAxis.getTextColor());
			mTextPaint.setTypeface(mXAxis.getTypeface());
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			float longest = 0;
			for (String label : mData.getXVals())
				longest = Math.max(longest, mTextPaint.measureText(label));
			float need = longest + mXAxis.getSpaceBetweenLabels() * mTextPaint.measureText("h");
			int modulus = Math.max(1, (int) Math.ceil(mData.getXValCount() * need / contentWidth()));
			for (int i = 0; i < mData.getXValCount(); i += modulus)
				c.drawText(mData.getXVals().get(i), xPx(i), getHeight() - 5f * mDensity, mTextPaint);
		}
		if (mDescription != null && mDescription.length() > 0) {
			mTextPaint.setColor(Color.BLACK);
			mTextPaint.setTypeface(null);
			mTextPaint.setTextAlign(Paint.Align.RIGHT);
			c.drawText(mDescription, getWidth() - contentLeft(), contentBottom() - 5f * mDensity, mTextPaint);
		}
	}
}
