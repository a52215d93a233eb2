/*
 * Checks the camera detection of CameraConfig against cameras faked through ShadowCamera. camera
 * registers each camera's facing and writes its size lists and fps ranges as parameter strings.
 * detect stores an account answer with picture upload limits and runs detectCameraFeatures on a
 * set-up Activity. The two describe helpers flatten a profile list or one RecordingSession into a
 * string, so a whole result is compared at once.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;

import com.jalletec.indoona.core.operation.ApiAuthManager;
import com.jalletec.indoona.core.operation.PrefsCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraConfigTest {

	/**
	 * Sizes are comma-separated WxH lists; fps ranges follow the Android parameter form scaled by
	 * 1000, so (15000,30000) is 15 to 30 fps.
	 */
	private static void camera(int id, int facing, String previews, String videos, String pictures, String fpsRanges) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		ShadowCamera.addCameraInfo(id, info);
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("preview-size-values", previews);
		// A null list leaves the key unset, so the camera reports no video sizes.
		if (videos != null)
			parameters.set("video-size-values", videos);
		parameters.set("picture-size-values", pictures);
		parameters.set("preview-fps-range-values", fpsRanges);
		camera.setParameters(parameters);
		camera.release();
	}

	private static String describe(VideoProfileList profiles) {
		StringBuilder text = new StringBuilder();
		for (Object o : profiles) {
			VideoProfile p = (VideoProfile) o;
			text.append(p.getFormat()).append(':').append(p.getWidth()).append('x').append(p.getHeight())
				.append('/').append(p.getProfile()).append('x').append(p.getLevel())
				.append('@').append(p.getFrameRate()).append(',').append(p.getBitRate()).append(' ');
		}
		return text.toString().trim();
	}

	/** Detects the cameras as the recorder does, with the upload limits of the stored account. */
	private static void detect() {
		// The held auth result is cleared, and the answer with picture_max_resolution 1280x960 is
		// cached under the account answer key with an expiry of 86400.
		ApiAuthManager.setAuthResult(null);
		PrefsCache.putWithExpiry("KEY_AUTHENTICATE_OR_MYSELF_OR_ACTIVATE_RESULT",
				"{\"configuration\":{\"limits\":{\"picture_max_resolution\":[1280,960],\"picture_compression\":0.8}}}", 86400);
		CameraConfig.detectCameraFeatures(Robolectric.buildActivity(Activity.class).setup().get());
	}

	private static String describe(RecordingSession s) {
		return s.width + "x" + s.height + "/" + s.profile + "x" + s.level + "@" + s.frameRate + "," + s.bitRate;
	}

	@Test
	public void profilesComeFromSizesWithAWholeMultiplePreviewAndTheCamerasRatesAndTheNearestTo480IsRecorded() {
		// Camera info from an earlier test is cleared, so only this test's cameras are detected.
		ShadowCamera.clearCameraInfo();
		camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "1280x720,640x480,320x240,176x144",
				"1280x720,640x480,352x288,320x240,176x144", "2048x1536,1280x960,640x480", "(15000,30000)");
		// No video sizes of its own: its preview sizes stand for them.
		camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "640x480,320x240", null, "640x480", "(10000,20000)");
		detect();

		// 352x288 has no preview size it divides evenly, and 320x240 is previewed at 640x480. Bit
		// rates are the steps nearest to size x rate x the level's bits per pixel.
		assertEquals("0:176x144/176x144@15,64000 1:176x144/176x144@15,128000 2:320x240/640x480@15,384000 "
				+ "6:640x480/640x480@15,512000", describe(CameraConfig.getBackProfileList()));
		// The front camera's preview sizes stand in for its video sizes, so it offers only the
		// 320x240 and 640x480 levels.
		assertEquals("2:320x240/640x480@15,384000 6:640x480/640x480@15,512000", describe(CameraConfig.getFrontProfileList()));

		// Camera 0 records 640x480, the profile nearest to 480 lines; the second argument comes
		// back as the session's format.
		assertEquals("640x480/640x480@15,512000", describe(CameraConfig.buildVideoSize(0, 7, 0)));
		assertEquals(7, CameraConfig.buildVideoSize(0, 7, 0).format);
		// A photo takes the first picture size within the upload limits.
		assertEquals("1280x960/640x480@15,512000", describe(CameraConfig.buildVideoSize(0, 7, 1)));
		assertEquals("640x480/640x480@15,512000", describe(CameraConfig.buildVideoSize(1, 7, 0)));
		assertTrue(CameraConfig.isVideoSupported());
		assertTrue(CameraConfig.isFeaturesDetected());
	}

	@Test
	public void aFrontCameraThatCannotRecordTheBackOnesProfileIsNotOfferedTheSameQuality() {
		ShadowCamera.clearCameraInfo();
		// The back camera offers 640x480 and 320x240, the front camera only 320x240 and 176x144,
		// both at a fixed 15 fps.
		camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, "640x480,320x240", null, "640x480", "(15000,15000)");
		camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, "320x240,176x144", null, "320x240", "(15000,15000)");
		detect();

		assertEquals("320x240/320x240@15,384000", describe(CameraConfig.buildVideoSize(1, 0, 0)));
		// The front camera lacks the back camera's 640x480 profile, so video is reported as
		// unsupported.
		assertFalse(CameraConfig.isVideoSupported());
	}
}
