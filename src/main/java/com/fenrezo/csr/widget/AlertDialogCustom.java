/*
 * Base class for two-button confirm dialogs that show a title and a message given at construction.
 * onCreate inflates the exit-app layout and sizes the window to 80% of Info.screenWidth and 60% of
 * Info.screenHeight. It then binds both buttons to this listener and shows the trimmed texts.
 * onClick runs the matching subclass callback and then dismisses.
 */
package com.fenrezo.csr.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;

public abstract class AlertDialogCustom extends AlertDialog implements
		View.OnClickListener {
	private Button mCancelButton;
	private Button mConfirmButton;
	private TextView mTittleTextView, mMessageTextView;
	private String tittle, message;

	/**
	 * Both strings must be non-null, because onCreate calls trim on each.
	 */
	protected AlertDialogCustom(Context context, String tittle, String message) {
		super(context);
		this.tittle = tittle;
		this.message = message;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_exit_app);
		// A 1080 by 1920 screen gives 864 by 1152.
		int width =(int) (Info.screenWidth*0.8);
		int height = (int) (Info.screenHeight*0.6);
		setDialogSize(width, height);
		mCancelButton = (Button) findViewById(R.id.dialog_positive_btn_cancel);
		mConfirmButton = (Button) findViewById(R.id.dialog_positive_btn_confirm);
		mCancelButton.setOnClickListener(this);
		mConfirmButton.setOnClickListener(this);
		mTittleTextView=(TextView) findViewById(R.id.dialog_title_text_view);
		mMessageTextView=(TextView) findViewById(R.id.dialog_message_text_view);
		mTittleTextView.setText(tittle.trim());
		mMessageTextView.setText(message.trim());
	
	}

	public void setDialogSize(int width, int height) {
		// Reads the window's current layout params, overwrites the width and height in pixels, and
		// sets the params back.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = width;
		lp.height = height;
		getWindow().setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		// Any click other than cancel counts as confirm. The callback runs before dismiss.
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
