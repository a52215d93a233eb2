package com.jalletec.indoona.app.widget;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalletec.indoona.app.media_recorder.camera.RecordingSession;

import java.io.IOException;

/**
 * The surface the camera preview is drawn on. The preview runs whenever both a camera and the
 * surface exist; in video mode (recordMode 0) at the session's size when the camera offers it.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = Preview.class.getCanonicalName();

	private Camera camera;
	private RecordingSession session;
	private int recordMode;
	private boolean surfaceReady;

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * A null camera detaches the one held, before the caller stops and releases it.
	 */
	public void configure(Camera camera, RecordingSession session, int recordMode) {
		this.camera = camera;
		this.session = session;
		this.recordMode = recordMode;
		if (camera != null && surfaceReady) {
			startPreview();
		}
	}

	public void startCameraPreview(Camera camera, RecordingSession session, int recordMode) {
		configure(camera, session, recordMode);
	}

	private void startPreview() {
		try {
			if (recordMode == 0 && session != null) {
				Camera.Parameters parameters = camera.getParameters();
				for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
					if (size.width == session.width && size.height == session.height) {
						parameters.setPreviewSize(size.width, size.height);
						camera.setParameters(parameters);
						break;
					}
				}
			}
			camera.setPreviewDisplay(getHolder());
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "preview failed", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			camera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		if (camera != null) {
			camera.stopPreview();
		}
	}
}
