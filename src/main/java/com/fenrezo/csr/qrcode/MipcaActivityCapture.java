/*
 * Runs a camera preview on a SurfaceView and tries to decode a QR code from each preview frame.
 * The camera is opened only when the activity is resumed and the surface exists: onResume opens it
 * directly if the surface is already there, and otherwise surfaceCreated does. onPause always
 * releases it. Each decoded text is converted with Util.changeDevnoToMac and passed with
 * Info.sessionId to SearchResultsActivity.addDevice2Server. lastCode keeps the same text from
 * being submitted again on later frames.
 */
package com.fenrezo.csr.qrcode;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.Toast;

import com.fenrezo.csr.R;
import com.fenrezo.csr.activity.SearchResultsActivity;
import com.fenrezo.csr.global.Info;
import com.fenrezo.csr.util.Util;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 扫描设备上的二维码（内容为设备编号 Devno），并像搜索页一样向服务器绑定该设备
 */
@SuppressWarnings("deprecation")
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private SurfaceView surfaceView;
	private boolean hasSurface;
	private Camera camera;
	private int previewWidth;
	private int previewHeight;
	private String lastCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_capture);
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		hasSurface = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = surfaceView.getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// Once the surface is ready, surfaceCreated opens the camera through this callback.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		if (!hasSurface) {
			// The callback is removed only while no surface exists; after the surface is created
			// it stays, so surfaceDestroyed can clear hasSurface.
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// The preview size is cached before frames start, because every frame in
			// onPreviewFrame is read with these dimensions.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			closeCamera();
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The preview callback is cleared before the camera is stopped and released, so
			// onPreviewFrame no longer receives frames from it.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Treats the frame as luminance only, relying on the default NV21 preview layout, whose
		// first width×height bytes are the Y plane; the whole frame is scanned with no crop.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth, previewHeight,
				0, 0, previewWidth, previewHeight, false);
		String code;
		try {
			code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (ReaderException e) {
			return;
		}
		// 同一个码只提交一次，结果（成功则关闭本页）由绑定请求处理
		if (code.equals(lastCode))
			return;
		lastCode = code;
		SearchResultsActivity.addDevice2Server(this, Info.sessionId, Util.changeDevnoToMac(code));
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
