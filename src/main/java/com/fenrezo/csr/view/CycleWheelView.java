/*
 * Keeps a selected index and a fractional pixel offset, and draws the labels around the centre row
 * from those two values. Finger drags and Scroller animations all go through moveBy, which shifts
 * the offset and steps the selection whenever the offset passes half a row. On release the view
 * either flings or snaps back. computeScroll keeps feeding scroller deltas into moveBy, then
 * settles the offset at zero and reports the selection. setSelection and setting a listener report
 * at once, without animation.
 */
package com.fenrezo.csr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：显示 wheelSize 行，中间一行为选中项；上下拖动、快速滑动后停在某一项并回调监听器。
 * 可循环滚动（setCycleEnable），离中间越远文字越透明（setAlphaGradual）。
 */
public class CycleWheelView extends View {

	/** 选中项变化（停止滚动、setSelection、设置监听器时）回调 */
	public interface WheelItemSelectedListener {
		void onItemSelected(int position, String label);
	}

	public static class CycleWheelViewException extends Exception {
		public CycleWheelViewException(String detailMessage) {
			super(detailMessage);
		}
	}

	private List<String> mLabels = new ArrayList<String>();
	private int mWheelSize = 5;
	private boolean mCycleEnable;
	private int mSelection;
	private float mOffset; // 拖动偏移(px)，向下为正，保持在半行以内
	private float mAlphaGradual = 0.7f;
	private int mDividerColor = Color.BLACK;
	private int mDividerHeight = 1;
	private int mSolidColor = Color.WHITE;
	private int mSelectedSolidColor = Color.WHITE;
	private int mLabelColor = Color.GRAY;
	private int mLabelSelectColor = Color.BLACK;
	private WheelItemSelectedListener mListener;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Scroller mScroller;
	private final int mMinFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mLastY;
	/**
	 * The last Scroller position already passed to moveBy; only deltas are applied, so this is
	 * reset to 0 before each new scroll.
	 */
	private int mLastScrollY;
	/**
	 * True while a fling or snap is running; computeScroll does nothing while it is false.
	 */
	private boolean mScrolling;

	public CycleWheelView(Context context) {
		this(context, null);
	}

	public CycleWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mMinFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setLabels(List<String> labels) {
		mLabels = new ArrayList<String>(labels);
		// Keeps the index valid for the new list; the offset is left as it is and no callback is
		// fired.
		if (mSelection >= mLabels.size()) {
			mSelection = 0;
		}
		invalidate();
	}

	/** 显示的行数，须为不小于 3 的奇数 */
	public void setWheelSize(int wheelSize) throws CycleWheelViewException {
		// An odd count gives a single middle row; with 4 rows, the centre would fall between two
		// rows.
		if (wheelSize < 3 || wheelSize % 2 == 0) {
			throw new CycleWheelViewException("Wheel Size Error , Must Be 3,5,7,9...");
		}
		mWheelSize = wheelSize;
		requestLayout();
		invalidate();
	}

	public void setCycleEnable(boolean enable) {
		mCycleEnable = enable;
		invalidate();
	}

	/** 选中第 selection 项并回调监听器 */
	public void setSelection(int selection) {
		// wrap would divide by zero on an empty list, so the method returns early.
		if (mLabels.isEmpty()) {
			return;
		}
		mScroller.forceFinished(true);
		mScrolling = false;
		mOffset = 0;
		// wrap folds out-of-range requests even when cycling is off: with 5 labels, 7 selects
		// index 2 and -1 selects index 4.
		mSelection = wrap(selection);
		invalidate();
		notifySelected();
	}

	public void setAlphaGradual(float alphaGradual) {
		mAlphaGradual = alphaGradual;
		invalidate();
	}

	public void setDivider(int dividerColor, int dividerHeight) {
		mDividerColor = dividerColor;
		mDividerHeight = dividerHeight;
		invalidate();
	}

	/** 背景色：非选中区域、选中行 */
	public void setSolid(int unselectedSolidColor, int selectedSolidColor) {
		mSolidColor = unselectedSolidColor;
		mSelectedSolidColor = selectedSolidColor;
		invalidate();
	}

	public void setLabelColor(int labelColor) {
		mLabelColor = labelColor;
		invalidate();
	}

	public void setLabelSelectColor(int labelSelectColor) {
		mLabelSelectColor = labelSelectColor;
		invalidate();
	}

	/** 设置后立即回调一次当前选中项，未滚动时调用方也能拿到显示的值 */
	public void setOnWheelItemSelectedListener(WheelItemSelectedListener listener) {
		mListener = listener;
		notifySelected();
	}

	private void notifySelected() {
		if (mListener != null && !mLabels.isEmpty()) {
			mListener.onItemSelected(mSelection, mLabels.get(mSelection));
		}
	}

	private int wrap(int index) {
		int n = mLabels.size();
		// The double modulo keeps negative indexes in range: with n = 5, -1 % 5 is -1, plus 5
		// gives 4, and 4 % 5 is 4.
		return ((index % n) + n) % n;
	}

	private float getItemHeight() {
		// Each row is an equal slice of the actual height, so rows shrink if the view is laid out
		// smaller than it asked for.
		return getHeight() / (float) mWheelSize;
	}

	/** 内容移动 dy，越过半行即换到相邻项；不循环时到头停住 */
	private void moveBy(float dy) {
		int n = mLabels.size();
		float h = getItemHeight();
		if (n == 0 || h <= 0) {
			return;
		}
		mOffset += dy;
		// Example: with a row height of 80 and an offset of 30, a drag of +60 gives 90, which is
		// more than 40, so the previous item is selected and the offset becomes 10.
		while (mOffset > h / 2 && (mCycleEnable || mSelection > 0)) {
			mSelection = wrap(mSelection - 1);
			mOffset -= h;
		}
		while (mOffset < -h / 2 && (mCycleEnable || mSelection < n - 1)) {
			mSelection = wrap(mSelection + 1);
			mOffset += h;
		}
		// Without cycling, the wheel cannot be pulled past the first or last item; any extra
		// offset is dropped.
		if (!mCycleEnable && ((mSelection == 0 && mOffset > 0) || (mSelection == n - 1 && mOffset < 0))) {
			mOffset = 0;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Asks for 80dp of width and 40dp per row; resolveSize lets an exact or at-most parent
		// spec override these.
		setMeasuredDimension(resolveSize((int) (80 * density), widthMeasureSpec),
				resolveSize((int) (40 * density) * mWheelSize, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getItemHeight();
		if (h <= 0) {
			return;
		}
		// Integer division picks the middle row: with 5 rows, centerTop is 2 rows down.
		float centerTop = h * (mWheelSize / 2);
		float centerBottom = centerTop + h;
		mPaint.setColor(mSolidColor);
		canvas.drawRect(0, 0, w, getHeight(), mPaint);
		mPaint.setColor(mSelectedSolidColor);
		canvas.drawRect(0, centerTop, w, centerBottom, mPaint);
		mPaint.setColor(mDividerColor);
		canvas.drawRect(0, centerTop, w, centerTop + mDividerHeight, mPaint);
		canvas.drawRect(0, centerBottom - mDividerHeight, w, centerBottom, mPaint);

		int n = mLabels.size();
		if (n == 0) {
			return;
		}
		mPaint.setTextSize(h * 0.5f);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Moves the baseline so text is centred vertically on y; ascent is negative and descent
		// positive.
		float baseline = -(fm.ascent + fm.descent) / 2;
		float center = centerTop + h / 2;
		int half = mWheelSize / 2;
		// One extra row is drawn above and below, so items sliding in from the edges show while
		// the offset is not zero.
		for (int i = -half - 1; i <= half + 1; i++) {
			int index = mSelection + i;
			if (mCycleEnable) {
				index = wrap(index);
			} else if (index < 0 || index >= n) {
				continue;
			}
			float y = center + i * h + mOffset;
			float distance = Math.abs(y - center) / h;
			mPaint.setColor(distance < 0.5f ? mLabelSelectColor : mLabelColor);
			// Alpha drops by the factor mAlphaGradual for each whole row of distance: with 0.7,
			// the centre row is 255, one row away is 178 and two rows away is 124.
			mPaint.setAlpha((int) (255 * Math.pow(mAlphaGradual, Math.round(distance))));
			canvas.drawText(mLabels.get(index), w / 2, y + baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mLabels.isEmpty()) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mScrolling = false;
			mLastY = event.getY();
			if (getParent() != null) {
				// Stops scrolling parents from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			moveBy(event.getY() - mLastY);
			mLastY = event.getY();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			// The velocity is in pixels per second because computeCurrentVelocity was given 1000.
			int velocity = (int) mVelocityTracker.getYVelocity();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mLastScrollY = 0;
			mScrolling = true;
			if (Math.abs(velocity) > mMinFlingVelocity) {
				// The scroller starts at 0 with wide bounds, so only the deltas fed through moveBy
				// count; without cycling, moveBy stops the wheel at its ends.
				mScroller.fling(0, 0, 0, velocity, 0, 0, -100000, 100000);
			} else {
				// On a slow release, the remaining offset is animated back to zero over 200 ms.
				mScroller.startScroll(0, 0, 0, Math.round(-mOffset), 200);
			}
			invalidate();
			break;
		}
		return true;
	}

	/** 惯性滚动，停下后对齐到最近一项并回调 */
	@Override
	public void computeScroll() {
		if (!mScrolling) {
			return;
		}
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			moveBy(y - mLastScrollY);
			mLastScrollY = y;
			postInvalidateOnAnimation();
		} else if (Math.round(mOffset) != 0) {
			mLastScrollY = 0;
			mScroller.startScroll(0, 0, 0, Math.round(-mOffset), 200);
			postInvalidateOnAnimation();
		} else {
			mScrolling = false;
			mOffset = 0;
			invalidate();
			// After a drag or fling, this is the only place the listener is told the result, and
			// only once all motion has stopped.
			notifySelected();
		}
	}
}
