/*
 * Base dialog that fixes its size at construction: 80% of the display width and 60% of its height,
 * read through the Activity's window manager. Subclasses pass width and height to setDialogSize
 * after setContentView. onClick does nothing here, and subclasses override it.
 */
package com.fenrezo.csr.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public abstract class AutoAlertDialog extends AlertDialog implements View.OnClickListener {
	
	protected int width,height;
	
	protected AutoAlertDialog(Context context) {
		super(context);
		// context转化为activity，才能只能使用getwindowmanager（）,getdefaultdisplay（），getwidth（）方法，
		width =(int) (((Activity)context).getWindowManager().getDefaultDisplay().getWidth()*0.8);
		height = (int) (((Activity)context).getWindowManager().getDefaultDisplay().getHeight()*0.6);		
	} 
	
	protected void setDialogSize(int width, int height) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = width;
		lp.height = height;
		getWindow().setAttributes(lp);
	}
	
	@Override
	public void onClick(View v) {  	
	}
}
