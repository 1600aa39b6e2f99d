/*
 * Opens the camera when the surface appears and frees it when the surface goes, applying the
 * stored colour effect and white balance before the preview starts. Zoom steps, capture and
 * release synchronize on the view, so the timer thread never finds the camera half opened or
 * released, and each of these calls does nothing while camera is null. A captured JPEG stays in
 * memory until savePicture writes it out.
 */
package us.minefen.extrazoom;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview of ZoomActivity. It holds the camera while its surface exists, applies the effect
 * and white balance that LaunchActivity stored, and steps the zoom for the timer thread.
 */
@SuppressWarnings("deprecation")
public class ZoomView extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback {

	private Camera camera;
	/**
	 * Replaced by each capture and never cleared, so saving twice writes the same picture twice.
	 */
	private byte[] lastPicture;

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// Needed for the camera preview below API 11.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open returns null when there is no back-facing camera; the
			// NullPointerException that follows lands in the catch below.
			camera = Camera.open();
			SharedPreferences prefs = getContext().getSharedPreferences(getContext().getPackageName(), Context.MODE_PRIVATE);
			Camera.Parameters params = camera.getParameters();
			// Null when LaunchActivity stored no choice, so the camera keeps its default.
			String effect = prefs.getString("effects", null);
			if(effect != null){
				params.setColorEffect(effect);
			}
			String balance = prefs.getString("balance", null);
			if(balance != null){
				params.setWhiteBalance(balance);
			}
			camera.setParameters(params);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			// Any failure leaves camera null, so zoom calls return 0 and capture does nothing.
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	public int zoomIn() {
		return zoomBy(1);
	}

	public int zoomOut() {
		return zoomBy(-1);
	}

	/**
	 * Moves the zoom one step within 0 and the camera's max zoom, and returns it as a percent of
	 * the max: 0 when the camera is not open or has no zoom.
	 */
	private synchronized int zoomBy(int step) {
		if(camera == null){
			return 0;
		}
		Camera.Parameters params = camera.getParameters();
		int max = params.getMaxZoom();
		if(!params.isZoomSupported() || max <= 0){
			return 0;
		}
		// Clamped: at max 2 and zoom 2 a step of +1 stays 2, giving 100; a step of -1 at 0 stays
		// 0.
		int zoom = Math.max(0, Math.min(max, params.getZoom() + step));
		params.setZoom(zoom);
		camera.setParameters(params);
		// Integer division: max 3 at zoom 1 gives 33.
		return zoom * 100 / max;
	}

	public synchronized void takePicture() {
		if(camera != null){
			camera.takePicture(null, null, this);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		lastPicture = data;
		// Android stops the preview for each capture, so it is restarted here.
		camera.startPreview();
		// Posted, so the button is reset after ZoomActivity has shown its busy image.
		post(new Runnable() {
			@Override
			public void run() {
				ZoomActivity.resetCaptureButton();
			}
		});
	}

	/**
	 * Writes the last picture to a new file in the public Pictures folder. Before the first
	 * capture there is nothing to write.
	 */
	public void savePicture() {
		if(lastPicture == null){
			return;
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File file = new File(dir, "zoom_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(lastPicture);
			out.close();
			Toast.makeText(getContext(), file.getPath(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(getContext(), "Could not save the picture", Toast.LENGTH_LONG).show();
		}
	}

	public synchronized void releaseCamera() {
		if(camera != null){
			// Cleared after release so every null check above treats the camera as gone.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
}
