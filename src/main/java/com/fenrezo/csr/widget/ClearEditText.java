/*
 * An EditText that shows a delete icon in its right compound-drawable slot only while it has focus
 * and holds text, and clears the text when that icon's column is tapped. The constructor takes the
 * right drawable set in XML or falls back to the platform's delete icon, and gives it its
 * intrinsic bounds. Focus and text changes both go through updateClearIcon, which swaps only the
 * right slot and keeps the other three.
 */
package com.fenrezo.csr.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清除按钮的输入框：获得焦点且有内容时右侧显示清除图标，点击图标清空内容。
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Compound drawables come in the order left, top, right, bottom, so index 2 is the right
		// one.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = context.getDrawable(android.R.drawable.ic_delete);
		}
		// setCompoundDrawables uses each drawable's current bounds, so without this the icon would
		// be drawn at zero size.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(),
				mClearDrawable.getIntrinsicHeight());
		updateClearIcon();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A null right slot means the icon is hidden, so taps there then fall through to normal
		// editing.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			float x = event.getX();
			// The hit column lies between the icon's start and the inner padding edge: width 300,
			// total right padding 60 and padding 10 accept x from 240 to 290.
			if (x >= getWidth() - getTotalPaddingRight() && x <= getWidth() - getPaddingRight()) {
				setText("");
				// Consuming the release keeps the base class from handling it as a cursor tap.
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		updateClearIcon();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		updateClearIcon();
	}

	/** 有焦点且有内容时显示清除图标 */
	private void updateClearIcon() {
		if (mClearDrawable == null) {
			return; // 父类构造过程中调用
		}
		// Both conditions must hold, so an empty field or an unfocused one never shows the icon.
		boolean visible = hasFocus() && length() > 0;
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
	}
}
