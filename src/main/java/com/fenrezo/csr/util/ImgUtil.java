/*
 * Encodes an Android Bitmap as Base64 text and returns an empty string for a null bitmap.
 */
package com.fenrezo.csr.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.apache.commons.lang3.StringUtils;

public class ImgUtil {
	/**
	 * 将手机的bitmap对象转换为base64格式
	 * 
	 * @param bitmap
	 * @param imgType
	 *            (JPEG，PNG)
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String convertBitmap2Base64Str(Bitmap bitmap, ImgType imgType) {
		if (bitmap == null)
			return StringUtils.EMPTY;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap.CompressFormat cf = Bitmap.CompressFormat.JPEG;
		// Any imgType other than PNG, null included, falls back to JPEG.
		if (imgType == ImgType.PNG)
			cf = Bitmap.CompressFormat.PNG;
		// Quality 40 shrinks JPEG output; PNG is lossless and ignores this value.
		bitmap.compress(cf, 40, bos);
		// Base64.DEFAULT inserts line breaks into long output, so consumers must accept wrapped
		// text.
		return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
	}
}
