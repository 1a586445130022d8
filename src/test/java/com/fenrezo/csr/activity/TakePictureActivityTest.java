/*
 * Drives the camera screen through a surface lifecycle that the test fires by hand. It reads the
 * private camera field by reflection and checks the preview display, orientation and preview size
 * on its shadow. A click on the save button must then leave one JPEG in external storage while the
 * preview keeps running. Destroying the surface must stop the preview and release the camera.
 */
package com.fenrezo.csr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fenrezo.csr.AppTest;
import com.fenrezo.csr.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

public class TakePictureActivityTest extends AppTest {

	@Test
	public void previewsOnTheSurfaceThenSavesThePictureToStorage() throws Exception {
		TakePictureActivity take = Robolectric.buildActivity(TakePictureActivity.class).setup().get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) take.findViewById(R.id.camera_preview))
				.getFakeSurfaceHolder();
		// The fake holder does not fire callbacks itself, so the test sends surfaceCreated to each
		// registered callback before the size change, in the order a real surface goes through.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// A 480 by 640 portrait surface, after which the screen is expected to turn the display 90
		// degrees and pick a preview size the camera lists.
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
		// The camera field is private, so it is read by reflection; renaming it makes
		// getDeclaredField throw NoSuchFieldException.
		Field field = TakePictureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		ShadowCamera camera = shadowOf((Camera) field.get(take));
		assertSame(holder, camera.getPreviewDisplay());
		assertTrue(camera.isPreviewing());
		assertEquals(90, camera.getDisplayOrientation());
		Camera.Parameters parameters = ((Camera) field.get(take)).getParameters();
		assertTrue("a preview size the camera has", parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize()));

		File storage = Environment.getExternalStorageDirectory();
		take.findViewById(R.id.save_pic).performClick();
		// The test waits rather than checking at once, and only exactly one file ending in .jpg
		// satisfies the condition.
		waitFor(() -> storage.list((dir, name) -> name.endsWith(".jpg")).length == 1);
		assertTrue(camera.isPreviewing());

		// Destruction goes to every callback, like creation, so whichever one holds the camera
		// sees it.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		assertTrue(camera.isReleased());
		assertFalse(camera.isPreviewing());
	}
}
