// Stand-in for DashedCircularProgress (com.github.glomadrian.dashedcircularprogress), which no registry
// serves: a plain View drawing a ring with an arc for value/max. setValue reports the value to the
// OnValueChangeListener at once (no animation). No XML attribute is read; max is the library's default, 100.
package com.github.glomadrian.dashedcircularprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DashedCircularProgress extends View {

	public interface OnValueChangeListener {
		void onValueChange(float value);
	}

	private final float mMax = 100f;
	private float mValue;
	private OnValueChangeListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public DashedCircularProgress(Context context) {
		this(context, null);
	}

	public DashedCircularProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public void setOnValueChangeListener(OnValueChangeListener listener) {
		mListener = listener;
	}

	public void setValue(float value) {
		mValue = value;
		if (mListener != null)
			mListener.onValueChange(value);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c) {
		float stroke = 6f * getResources().getDisplayMetrics().density;
		float inset = stroke / 2f;
		mOval.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset,
				getHeight() - getPaddingBottom() - inset);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(Color.argb(80, 255, 255, 255));
		c.drawArc(mOval, 0f, 360f, false, mPaint);
		mPaint.setColor(Color.WHITE);
		c.drawArc(mOval, -90f, 360f * Math.max(0f, Math.min(1f, mValue / mMax)), false, mPaint);
	}
}
