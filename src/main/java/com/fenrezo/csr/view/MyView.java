/*
 * Draws a horizontal bar split into equal segments, one per entry of a JSON array, and marks where
 * a current weight falls on it. Each entry holds a label under "Item1" and a number under "Item2".
 * setData swaps in the array and the weight, then calls invalidate so that onDraw repaints with
 * them. onDraw paints the segments first, then the labels below and the numbers above, then a cyan
 * marker placed by linear interpolation between two neighbouring numbers.
 */
package com.fenrezo.csr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.View;

import com.fenrezo.csr.R;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class MyView extends View {
	
	private double currentWeight = 0;
	/**
	 * getResources works here because field initializers run after the View constructor has
	 * finished.
	 */
	private int colors[] = { Color.RED, Color.BLUE, Color.GREEN, getResources().getColor(R.color.yellow)};
	private JSONArray dataList = new JSONArray();
	
	
	public MyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyView(Context context, AttributeSet attrs) {
		this(context, attrs,0);
		
	}

	public MyView(Context context) {
		this(context, null);
		
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		Paint mPaint=new Paint();
		mPaint.setStyle(Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(2);
		
		
		int width = getWidth();
		int marginX = 0;
		
		
		// Segment width is (width-marginX)/num in integer math, so a 1000 px view with 3 entries
		// gets 333 px segments and one blank pixel at the right. With no entries the loops never
		// run, so num is never used as a divisor.
		int num = dataList.size();
		
		//lv he kuai
		for(int i=0; i<dataList.size(); i++) {
			// The bar color comes from colors by position, so bar i uses colors[i], and from the
			// fifth bar on the colors repeat.
			mPaint.setColor(colors[i % colors.length]);
			canvas.drawRect((width-marginX)/num * i + marginX, 50,
					(width-marginX)/num * (i+1) + marginX, 70, mPaint);
		}
		
		//wen zi
		for(int i=0; i<dataList.size(); i++) {
			
			mPaint.setTextSize(40);
			JSONObject obj = dataList.getJSONObject(i);
			String name = obj.optString("Item1", "");
			double v = obj.optDouble("Item2", 0);
			// Each entry's number is centred on the left edge of its segment, which is the
			// boundary with the previous segment. The first entry shows only its name, at the left
			// edge.
			if(i==0) {
				
				canvas.drawText(name, marginX, 120, mPaint);
			} else if(i==dataList.size()-1) {
				
				mPaint.setTextAlign(Align.CENTER);
				canvas.drawText(v+"",(width-marginX)/num * i + marginX, 30, mPaint);
				
				mPaint.setTextAlign(Align.LEFT);
				canvas.drawText(name, width-marginX-75, 120, mPaint);
			}else{
				
				mPaint.setTextAlign(Align.CENTER);
				canvas.drawText(name, (width-marginX)/num * (i+0.5f) + marginX, 120, mPaint);
				canvas.drawText(v+"",(width-marginX)/num * i + marginX, 30, mPaint);
			}
		}
		
		if(dataList.size() > 0 && currentWeight !=0) {
			
			mPaint.setColor(Color.CYAN);
			mPaint.setTextAlign(Align.CENTER);
			
			// Entry i's number bounds segment i-1, so the search starts at 1 and the first entry
			// whose number reaches the weight picks the segment. A weight above every number draws
			// no marker, and a weight below the first pair is clamped to that segment's left edge.
			for(int i=1; i<dataList.size(); i++) {
				JSONObject item = dataList.getJSONObject(i);
				double itemValue = item.optDouble("Item2", 0);
				if(currentWeight <= itemValue) {
					JSONObject previousItem = dataList.getJSONObject(i-1);
					double previousValue = previousItem.optDouble("Item2", 0);
					// Linear position between the previous entry's value and this one. With
					// previousValue = 50, itemValue = 70 and weight 60, rate is 0.5, so the marker
					// sits mid-bar.
					float rate = (float) Math.max(0, (currentWeight -previousValue) / (itemValue-previousValue));
					// The marker is 10 px wide and spans y 30 to 90; return stops the search after
					// the first match.
					canvas.drawRect((width-marginX)/num * (i-1 + rate), 30, 10 + (width-marginX)/num * (i-1 + rate), 90, mPaint);
					return;
				}
			}
		}
		
	}
	
	/**
	 * The list is kept by reference and must be non-null, because onDraw calls size on it.
	 */
	public void setData(JSONArray list, double currentWeight) {
		dataList = list;
		this.currentWeight = currentWeight;
		invalidate();
	}
	
}
