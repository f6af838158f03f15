/*
 * The surface callbacks drive the camera. surfaceCreated picks and opens a camera, turns its
 * preview to match the display rotation via getDisplayOrientation, and starts it on this holder.
 * surfaceDestroyed releases it again. camera is shared with the owner as a public field, so it is
 * null whenever no preview runs. releaseCamera tolerates a camera the owner has already released.
 */
package net.dalverix.ui.appWidget;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import net.dalverix.util.Debug;

/**
 * Local camera preview shown while a video call waits to be answered. It prefers the front
 * camera, and shows nothing when there is no camera or it cannot be opened. The owner may release
 * the public camera itself; the view then only forgets it.
 */
public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = VideoSurfaceView.class.getSimpleName();

	/**
	 * Null until surfaceCreated opens one and again after release; the owner reads it and may
	 * release it.
	 */
	public Camera camera;

	public VideoSurfaceView(Context context) {
		this(context, null);
	}

	public VideoSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
		// Push buffers are needed for camera preview on older Android versions; newer versions set
		// the type on their own.
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			int count = Camera.getNumberOfCameras();
			if (count <= 0) {
				return;
			}
			// Falls back to camera 0, the first listed, when no front camera exists.
			int cameraId = 0;
			Camera.CameraInfo info = new Camera.CameraInfo();
			for (int i = 0; i < count; i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					cameraId = i;
					break;
				}
			}
			// Camera.open throws when the camera is busy or not permitted; the catch below handles
			// that.
			camera = Camera.open(cameraId);
			if (camera == null) {
				return;
			}
			camera.setDisplayOrientation(getDisplayOrientation(cameraId));
			// The preview display must be set before startPreview, and this holder is valid
			// because its surface was just created.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Debug.e(TAG, "no camera preview: " + e);
			// Frees a camera opened before the failure so it is not left busy.
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			// The owner may have released the camera already, which makes these calls throw.
			try {
				camera.stopPreview();
				camera.release();
			} catch (Exception e) {
				Debug.e(TAG, "camera already released: " + e);
			}
			// Cleared even when release threw, so later calls do nothing.
			camera = null;
		}
	}

	private int getDisplayOrientation(int id) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(id, info);
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int degrees = 0;
		// Maps the screen rotation constant to degrees; ROTATION_0 stays 0.
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera is mirrored, so its angle is inverted. Example: sensor orientation
			// 270 with the screen at 0 gives (360 - 270) % 360 = 90.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Example: a back camera at 90 with the screen at 90 gives (90 - 90 + 360) % 360 = 0; the
		// +360 keeps the result non-negative.
		return (info.orientation - degrees + 360) % 360;
	}
}
