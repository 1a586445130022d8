/*
 * Builds a shared title bar plus content view in the constructor and exposes its parts as public
 * fields for subclasses.
 */
package com.fenrezo.csr.pager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrezo.csr.R;

/**
 * 健康页各标签页的基类：标题栏 + 内容区。
 * 宿主显示 mRootView，切换到该页时调用 initData()；子类在 initData() 中设置标题并把自己的布局放入 content。
 */
public class BasePager {

	public Activity mActivity;
	public View mRootView;
	public TextView title;
	public ViewGroup content;

	public BasePager(Activity activity) {
		mActivity = activity;
		// Inflated with a null parent, so the host can attach mRootView to its own container
		// later.
		mRootView = View.inflate(activity, R.layout.base_pager, null);
		title = (TextView) mRootView.findViewById(R.id.title);
		content = (ViewGroup) mRootView.findViewById(R.id.content);
	}

	/** 加载数据，由子类实现 */
	public void initData() {
	}
}
