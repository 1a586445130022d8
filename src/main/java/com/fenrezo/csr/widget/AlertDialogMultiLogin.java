/*
 * Single-button warning dialog sized from AutoAlertDialog's precomputed width and height. onCreate
 * inflates the warn layout and wires its cancel button. onClick runs the cancel callback and then
 * dismisses, and it ignores clicks from any other view.
 */
package com.fenrezo.csr.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenrezo.csr.R;

public abstract class AlertDialogMultiLogin extends AutoAlertDialog {
	private Button mCancel;
	protected AlertDialogMultiLogin(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_warn);
		setDialogSize(width, height);
		mCancel = (Button) findViewById(R.id.dialog_positive_btn_cancel);
		mCancel.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		if (v == mCancel) {
			CancelClickCallBack();
			dismiss();
		}
	}

	public abstract void CancelClickCallBack();

}
