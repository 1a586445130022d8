// Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: loads an image URI into an ImageView by
// handing on to Glide 3, which keeps its own caches (the disk path and memory size given here are not used).
package com.lidroid.xutils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;

public class BitmapUtils {

	private final Context context;

	public BitmapUtils(Context context, String diskCachePath, int memoryCacheSize) {
		this.context = context;
	}

	public void display(ImageView container, String uri, BitmapDisplayConfig config) {
		BitmapSize max = config.getBitmapMaxSize();
		Glide.with(context).load(uri).placeholder(config.getLoadingDrawable())
				.override(max.getWidth(), max.getHeight()).into(container);
	}
}
