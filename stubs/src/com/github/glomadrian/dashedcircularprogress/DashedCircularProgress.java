// Stand-in for DashedCircularProgress (com.github.glomadrian.dashedcircularprogress), which no registry
// serves: a plain View drawing a ring in base_color with an arc in progress_color for value/max, the three
// read from the layout (R.styleable.DashedCircularProgress). setValue reports the value to the
// OnValueChangeListener at once (no animation).
package com.github.glomadrian.dashedcircularprogress;

import android.content.Context;
import android.content.res.TypedArray;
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

	private final float mMax;
	private float mValue;
	private OnValueChangeListener mListener;
	private final Paint mBasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();

	public DashedCircularProgress(Context context) {
		this(context, null);
	}

	public DashedCircularProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DashedCircularProgress);
		mMax = a.getFloat(R.styleable.DashedCircularProgress_max, 100f);
		mBasePaint.setColor(a.getColor(R.styleable.DashedCircularProgress_base_color, Color.argb(80, 255, 255, 255)));
		mProgressPaint.setColor(a.getColor(R.styleable.DashedCircularProgress_progress_color, Color.WHITE));
		a.recycle();
		mBasePaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStyle(Paint.Style.STROKE);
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
		mBasePaint.setStrokeWidth(stroke);
		mProgressPaint.setStrokeWidth(stroke);
		c.drawArc(mOval, 0f, 360f, false, mBasePaint);
		// Draws a solid arc clockwise from the top, with value/max clamped to 0 to 1 (for example,
		// a value of 150 with max 100 fills the whole ring); the library draws its ring dashed.
		c.drawArc(mOval, -90f, 360f * Math.max(0f, Math.min(1f, mValue / mMax)), false, mProgressPaint);
	}
}
