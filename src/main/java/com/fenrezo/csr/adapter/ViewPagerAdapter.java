/*
 * Feeds a ViewPager with pages inflated from layout resource ids. Each position inflates its
 * layout, adds it to the pager and returns the view as the page key, and destroyItem removes that
 * same view.
 */
package com.fenrezo.csr.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ViewPagerAdapter extends PagerAdapter {

	private int[] imgs;

	private Context context;

	public ViewPagerAdapter(Context context, int[] imgs) {
		this.imgs = imgs;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null array yields zero pages.
		return imgs != null ? imgs.length : 0;
	}

	@Override
	public View instantiateItem(View container, int position) {

		// position indexes imgs directly, so it must lie within the array.
		View img = View.inflate(context, imgs[position], null);
		((ViewPager) container).addView(img, 0);
		return img;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

}
