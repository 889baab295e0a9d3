package com.jalvolin.cameramagiceffects;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the live preview of the camera that Main opened. It only starts and restarts the preview;
 * Main alone releases the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera camera;

	@SuppressWarnings("deprecation")
	public CameraPreview(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
		// Needed before Android 3.0 for the camera to draw into the surface.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	/**
	 * Stops the preview before restarting it, so that it picks up the changed surface.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// With no surface there is nothing to show the preview on, so the running preview is left
		// as it is.
		if (holder.getSurface() == null) return;
		try {
			camera.stopPreview();
		} catch (Exception e) {
			// The preview was not running.
		}
		startPreview(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {}

	/**
	 * A failure is only logged, so the surface stays empty rather than the exception reaching the
	 * caller.
	 */
	private void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Log.d(getClass().getSimpleName(), "Error starting the preview: " + e.getMessage());
		}
	}
}
