package com.dravonix.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's live preview. The owner opens and releases the camera; this view only starts
 * and restarts the preview on its surface, and ignores a camera that is missing or already
 * released.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (holder.getSurface() == null || mCamera == null) {
			return;
		}
		try {
			mCamera.stopPreview();
		} catch (Exception e) {
			// the preview was not running, or the camera is released
		}
		startPreview(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void startPreview(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		try {
			// The screens are portrait only.
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			// the camera was released by its owner
		}
	}
}
