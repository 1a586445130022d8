/*
 * Clips the ImageView's drawing to the largest circle centred in the view, then strokes an
 * optional ring on top. The border width and colour come from the CircleImageView styleable
 * attributes, with defaults of 0 and black.
 */
package com.fenrezo.csr.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenrezo.csr.R;

/**
 * 圆形头像：图片裁剪为圆形显示，可选边框（border_width / border_color）。
 */
public class CircleImageView extends ImageView {

	private final Path mPath = new Path();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mBorderWidth;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		a.recycle();
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(mBorderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		// save and restore limit the clip to the image, so drawing after restore, including the
		// border, is not clipped.
		canvas.save();
		mPath.reset();
		mPath.addCircle(cx, cy, radius, Path.Direction.CW);
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restore();
		if (mBorderWidth > 0) {
			// The radius is pulled in by half the stroke so the ring stays inside the circle: a
			// radius of 50 with a width of 4 strokes from 46 to 50.
			canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
		}
	}
}
