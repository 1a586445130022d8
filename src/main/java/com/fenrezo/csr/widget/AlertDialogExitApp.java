/*
 * Two-button exit dialog whose size comes from the width and height fields that AutoAlertDialog
 * computes at construction. onCreate inflates the exit-app layout, applies that size and wires
 * both buttons to onClick. onClick calls the matching abstract callback and then dismisses.
 */
package com.fenrezo.csr.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenrezo.csr.R;

public abstract class AlertDialogExitApp extends AutoAlertDialog {
	private Button mCancelButton;
	private Button mConfirmButton;

	protected AlertDialogExitApp(Context context) {
		super(context);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_exit_app);
		setDialogSize(width, height);
		mCancelButton = (Button) findViewById(R.id.dialog_positive_btn_cancel);
		mConfirmButton = (Button) findViewById(R.id.dialog_positive_btn_confirm);
		mCancelButton.setOnClickListener(this);
		mConfirmButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Any view other than cancel is treated as confirm.
		if (v == mCancelButton) {
			CancelClickCallBack();
			dismiss();

		} else {
			ConfirmClickCallBack();
			dismiss();
		}
	}

	public abstract void CancelClickCallBack();

	public abstract void ConfirmClickCallBack();

}
