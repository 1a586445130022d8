/*
 * Keeps at most one progress dialog in a static field; showing a new one first dismisses and drops
 * the previous one.
 */
package com.fenrezo.csr.util;

import android.app.ProgressDialog;
import android.content.Context;

/** 全局唯一的“请求中”对话框 */
public class ProgressDialogUtils {

	private static ProgressDialog mProgressDialog;

	public static void showProgressDialog(Context context, String message) {
		dismissProgressDialog();
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setMessage(message);
		// Touching outside does not close the dialog; the back key is not blocked here.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	/** 没有显示对话框时什么也不做 */
	public static void dismissProgressDialog() {
		if (mProgressDialog != null) {
			// isShowing guards the case where the dialog was already closed, for example by back,
			// so dismiss is skipped.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;
		}
	}
}
