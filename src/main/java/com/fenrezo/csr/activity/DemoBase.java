/*
 * Gives every chart screen derived from this class a shared, protected twelve-entry month label
 * array.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;

/**
 * 图表页面的基类：保存x轴标签（子类用数据中的日期/小时覆盖）
 */
public abstract class DemoBase extends Activity {

	protected String[] mMonths = new String[] {
			"1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月"
	};
}
