/*
 * Shows a portrait camera preview on a SurfaceView and saves each captured JPEG to the root of
 * external storage. The surface callbacks own the camera: it is opened when the surface is
 * created, configured and started when the surface changes, and released when the surface is
 * destroyed. A shot can come from the button or from the camera or search key. Each shot stops the
 * preview and sets taking. pictureCallback then hands the bytes to SavePictureTask, restarts the
 * preview and clears taking, so presses that arrive in between are ignored.
 */
package com.fenrezo.csr.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.fenrezo.csr.R;
import com.fenrezo.csr.global.Info;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class TakePictureActivity extends Activity {

	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private Camera camera;
	private Button btnSave;
	private File picture;
	private boolean taking; // 正在拍照，上一张未回调前不能再拍
	private static final String TAG = "CameraActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.take_picture_layout);
		setupViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void setupViews() {
		surfaceView = (SurfaceView) findViewById(R.id.camera_preview);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		btnSave = (Button) findViewById(R.id.save_pic);

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				takePic();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 相机键和搜索键用于拍照
		if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_SEARCH) {
			takePic();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void takePic() {
		if (taking)
			return;
		taking = true;
		Info.onShot = false;
		camera.stopPreview();
		camera.takePicture(null, null, pictureCallback);
	}

	SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			Log.i(TAG, "surfaceCallback====");
			camera = Camera.open();
			// If the preview display cannot be attached, the camera is released and set to null at
			// once.
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException exception) {
				camera.release();
				camera = null;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i(TAG, "====surfaceDestroyed");
			camera.stopPreview();
			camera.release();
			camera = null;
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format,
				int widthi, int height) {
			Log.i(TAG, "====surfaceChanged");
			Camera.Parameters parameter = camera.getParameters();
			parameter.setPictureFormat(PixelFormat.JPEG);
			parameter.set("orientation", "portrait");
			// Rotates the preview 90 degrees so it appears upright in the locked portrait
			// orientation.
			camera.setDisplayOrientation(90);
			// Camera.Size compares by width and height, so contains checks whether 400x300 is
			// among the supported sizes; otherwise the default preview size stays.
			if (parameter.getSupportedPreviewSizes().contains(camera.new Size(400, 300)))
				parameter.setPreviewSize(400, 300);
			camera.setParameters(parameter);
			camera.startPreview();
		}
	};

	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera cam) {
			// The write to storage happens on the AsyncTask's background thread, so the callback
			// can restart the preview at once.
			new SavePictureTask().execute(data);
			cam.startPreview();
			taking = false;
		}
	};

	class SavePictureTask extends AsyncTask<byte[], String, String> {
		@Override
		protected String doInBackground(byte[]... params) {
			// The file name is the capture time formatted down to the second plus ".jpg", so files
			// sort by time. A write failure is only printed, and doInBackground returns null
			// either way.
			String fname = DateFormat.format("yyyyMMddHHmmss",
					new Date()).toString()
					+ ".jpg";
			Log.i(TAG, "fname=" + fname + ";dir=" + Environment.getExternalStorageDirectory());
			picture = new File(Environment.getExternalStorageDirectory()
					+ "/" + fname);
			try {
				FileOutputStream fos = new FileOutputStream(
						picture.getPath());
				fos.write(params[0]);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
