/*
 * Shows the first-run guide: a ViewPager over four images with a matching row of indicator dots.
 * imageList holds one ImageView per image and the pager adapter reuses those views. prePosition
 * tracks which dot is lit so the dot can be switched on each page change. The enter buttons appear
 * only on the last page. Tapping enter clears the first-run flag, opens LoginActivity and closes
 * the guide.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrezo.csr.R;
import com.fenrezo.csr.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity
{
	private ViewPager viewPager;
	private LinearLayout points;
	private List<ImageView> imageList = null;
	/**
	 * The length of this array sets both the page count and the dot count.
	 */
	private int[] img = new int[] { R.drawable.guide_a, R.drawable.guide_b, R.drawable.guide_c, R.drawable.guide_d };
	private int prePosition = 0; // 用于记录之前的位置
	private LinearLayout btns;
	private TextView btnEnter;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);

		btns = (LinearLayout)findViewById(R.id.btns);
		btnEnter = (TextView)findViewById(R.id.btn_enter);
		btnEnter.setOnClickListener(new View.OnClickListener()
		{

			@Override public void onClick(View v)
			{
				// The flag is cleared before leaving, and finish() keeps the guide off the back
				// stack.
				CommonUtils.setIsFirst(GuideActivity.this, false);
				Intent intent = new Intent(GuideActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});

		points = (LinearLayout)findViewById(R.id.points);
		initView();
	}

	private void initView()
	{
		imageList = new ArrayList<ImageView>();
		// Creates one dot and one page view per image. Only the first dot starts enabled (lit);
		// the rest are disabled and get a 20-pixel left margin.
		for (int i = 0; i < img.length; i++)
		{

			ImageView point = new ImageView(this);
			point.setBackgroundResource(R.drawable.point_bg);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i != 0)
			{
				// 设置enabled属性为false不会将其禁用,只会将背景该为相应颜色
				point.setEnabled(false);
				params.leftMargin = 20;
			} else
			{
				point.setEnabled(true);
			}
			point.setLayoutParams(params);
			points.addView(point);

			ImageView image = new ImageView(this);
			imageList.add(image);
		}

		viewPager = (ViewPager)findViewById(R.id.viewPager);
		viewPager.setAdapter(new myAdapter());
		viewPager.setCurrentItem(0);
		viewPager.addOnPageChangeListener(new MyListener());

	}

	class myAdapter extends PagerAdapter
	{

		@Override public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override public int getCount()
		{
			return img.length;
		}

		@Override public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		/**
		 * Removes the same ImageView that instantiateItem added, since both take it from imageList
		 * by position.
		 */
		@Override public void destroyItem(ViewGroup container, int position, Object object)
		{
			((ViewPager)container).removeView(imageList.get(position));
		}

		@Override public ImageView instantiateItem(ViewGroup container, int position)
		{
			ImageView iv = imageList.get(position);

			int count = getCount();
			// position is always below count here, so the modulo leaves it unchanged; for example,
			// 2 % 4 is 2.
			int currentPosition = position % count;
			int bg = img[currentPosition];
			iv.setBackgroundResource(bg);

			container.addView(iv);
			return iv;
		}

	}

	class MyListener implements ViewPager.OnPageChangeListener
	{

		@Override public void onPageScrollStateChanged(int state)
		{

		}

		@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{

		}

		@Override public void onPageSelected(int position)
		{
			// INVISIBLE hides the buttons but keeps their layout space.
			if (position == img.length - 1)
			{
				btns.setVisibility(View.VISIBLE);
			} else
			{
				btns.setVisibility(View.INVISIBLE);
			}

			// Turns off the previously lit dot before lighting the new one, so exactly one dot is
			// lit.
			points.getChildAt(prePosition).setEnabled(false);
			points.getChildAt(position).setEnabled(true);
			prePosition = position;
		}

	}

}
