/*
 * Three-choice dialog with two tappable containers and a cancel button, sized to 80% by 60% of
 * Info's screen dimensions. onCreate inflates the set-head layout and registers this as the
 * listener on all three views. onClick maps each view to its abstract callback and then dismisses.
 */
package com.fenrezo.csr.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;

public abstract class AlertDialogSetHead extends AlertDialog implements
		View.OnClickListener {
	private FrameLayout mItem1, mItem2;
	private Button mCancel;

	protected AlertDialogSetHead(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_set_head);
		int width = (int) (Info.screenWidth * 0.8);
		int height = (int) (Info.screenHeight * 0.6);
		setDialogSize(width, height);
		mItem1 = (FrameLayout) findViewById(R.id.dailog_message_container_photo);
		mItem2 = (FrameLayout) findViewById(R.id.dailog_message_container_picture);
		mCancel = (Button) findViewById(R.id.dialog_positive_btn_cancel);
		mItem1.setOnClickListener(this);
		mItem2.setOnClickListener(this);
		mCancel.setOnClickListener(this);
	}

	/**
	 * Reads the window's current layout params, overwrites the width and height in pixels, and
	 * sets the params back.
	 */
	public void setDialogSize(int width, int height) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = width;
		lp.height = height;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		if (v == mItem1) {
			ItemOneClickCallBack();
			dismiss();

		} else if (v == mItem2) {
			ItemTwoClickCallBack();
			dismiss();
		} else {
			CancelClickCallBack();
			dismiss();
		}
	}

	public abstract void CancelClickCallBack();

	public abstract void ItemOneClickCallBack();

	public abstract void ItemTwoClickCallBack();

}
