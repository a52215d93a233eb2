/*
 * Probes each device camera through the android.hardware.Camera API, turns what it supports into
 * candidate video profiles, and stores the chosen settings in PrefsCache under the KEY_* strings.
 * detectCameraFeatures must run first: it opens the back camera and then the front one, matches
 * their sizes against SIZE_TABLE and their frame-rate ranges against FPS_OPTIONS, and combines
 * both results with PROFILE_SPECS into backProfileList and frontProfileList. buildVideoSize and
 * isVideoSupported then pick a profile from those static lists, save it, and read it back from the
 * preferences to build a RecordingSession. All state is static and shared by the whole process,
 * and the saved preference flags decide whether detection or configuration runs again.
 */
package com.jalletec.indoona.app.media_recorder.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.jalletec.indoona.app.ui.analytics.ExceptionLogger;
import com.jalletec.indoona.core.operation.AccountApi;
import com.jalletec.indoona.core.operation.PrefsCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Detects the capabilities of the front and back cameras and stores
 * the resulting video and picture settings.
 */
public class CameraConfig {
	/**
	 * Starts at -1, the same value getBackCameraId and getFrontCameraId return when no camera
	 * faces that way; no method in this class assigns it.
	 */
	public static int activeCameraId = -1;
	/**
	 * The back-camera fields below are filled only by detectCameraFeatures and stay null in a
	 * process where it has not run.
	 */
	private static VideoProfileList backProfileList;
	/**
	 * Size selections matched against SIZE_TABLE; buildVideoProfiles joins their rank to each
	 * spec's sizeRank.
	 */
	public static List<SizeSelection> backVideoProfiles;
	/**
	 * Pairs of (camera frame rate, FPS_OPTIONS index) produced by matchFpsOptions;
	 * buildVideoProfiles looks rows up by that index.
	 */
	private static List<FrameSizePair> backFpsOptions;
	/**
	 * Rates from FPS_OPTIONS that fall inside at least one preview fps range the back camera
	 * reports.
	 */
	private static List<Integer> backFpsValues;
	private static List<Camera.Size> backPreviewSizes;
	private static List<Camera.Size> backPictureSizes;
	/**
	 * Falls back to the preview sizes when the camera gives no separate video sizes.
	 */
	private static List<Camera.Size> backVideoSizes;
	private static List<String> backFlashModes;
	private static List<String> backColorEffects;
	private static List<String> backAntibandingModes;

	/**
	 * Holds the chosen picture size as width and height and the first preview size as target size,
	 * with frame rate and bit rate 0; buildVideoSize reads only its width and height.
	 */
	private static VideoProfile backDefaultProfile;
	/**
	 * The front-camera fields mirror the back ones above and are filled in the same detection
	 * pass.
	 */
	private static VideoProfileList frontProfileList;
	public static List<SizeSelection> frontVideoProfiles;
	private static List<FrameSizePair> frontFpsOptions;
	private static List<Integer> frontFpsValues;
	private static List<Camera.Size> frontPreviewSizes;
	private static List<Camera.Size> frontPictureSizes;
	private static List<Camera.Size> frontVideoSizes;
	private static List<String> frontFlashModes;
	private static List<String> frontColorEffects;
	private static List<String> frontAntibandingModes;
	public static String defaultValue = "INVALID";

	private static VideoProfile frontDefaultProfile;
	/**
	 * isModelBlacklisted tests Build.MODEL against this list; no code in this class adds entries
	 * to it.
	 */
	private static final List<String> supportedModels = new ArrayList<String>();

	/**
	 * Prefixing every key with the canonical class name keeps these preference keys apart from
	 * other keys in the same store.
	 */
	private static final String className = CameraConfig.class.getCanonicalName();
	/**
	 * The two CONFIGURED flags are written by buildVideoSize; while either is false,
	 * detectCameraFeatures probes the cameras again.
	 */
	public static final String KEY_BACK_CONFIGURED = className + ".CAMERA_BACK_CONFIGURED";
	public static final String KEY_BACK_ENABLED = className + ".CAMERA_BACK_ENABLED";
	public static final String KEY_BACK_FRAME_RATE = className + ".CAMERA_BACK_FRAME_RATE";
	public static final String KEY_BACK_BIT_RATE = className + ".CAMERA_BACK_BIT_RATE";
	public static final String KEY_BACK_WIDTH = className + ".CAMERA_BACK_WIDTH";
	public static final String KEY_BACK_HEIGHT = className + ".CAMERA_BACK_HEIGHT";
	public static final String KEY_BACK_ORIENTATION = className + ".CAMERA_BACK_ORIENTATION";
	public static final String KEY_BACK_ENCODER = className + ".CAMERA_BACK_ENCODER";
	public static final String KEY_BACK_PREVIEW_WIDTH = className + ".CAMERA_BACK_PREVIEW_WIDTH";
	public static final String KEY_BACK_PREVIEW_HEIGHT = className + ".CAMERA_BACK_PREVIEW_HEIGHT";
	public static final String KEY_BACK_PICTURE_WIDTH = className + ".CAMERA_BACK_PICTURE_WIDTH";
	public static final String KEY_BACK_PICTURE_HEIGHT = className + ".CAMERA_BACK_PICTURE_HEIGHT";
	public static final String KEY_BACK_FLASH_MODE = className + ".CAMERA_BACK_FLASH_MODE";
	public static final String KEY_FRONT_CONFIGURED = className + ".CAMERA_FRONT_CONFIGURED";
	public static final String KEY_FRONT_ENABLED = className + ".CAMERA_FRONT_ENABLED";
	public static final String KEY_FRONT_FRAME_RATE = className + ".CAMERA_FRONT_FRAME_RATE";
	public static final String KEY_FRONT_BIT_RATE = className + ".CAMERA_FRONT_BIT_RATE";
	public static final String KEY_FRONT_WIDTH = className + ".CAMERA_FRONT_WIDTH";
	public static final String KEY_FRONT_HEIGHT = className + ".CAMERA_FRONT_HEIGHT";
	public static final String KEY_FRONT_ORIENTATION = className + ".CAMERA_FRONT_ORIENTATION";
	public static final String KEY_FRONT_ENCODER = className + ".AMERA_FRONT_ENCODER";
	public static final String KEY_FRONT_PREVIEW_WIDTH = className + ".CAMERA_FRONT_PREVIEW_WIDTH";
	public static final String KEY_FRONT_PREVIEW_HEIGHT = className + ".CAMERA_FRONT_PREVIEW_HEIGHT";
	public static final String KEY_FRONT_PICTURE_WIDTH = className + ".CAMERA_FRONT_PICTURE_WIDTH";
	public static final String KEY_FRONT_PICTURE_HEIGHT = className + ".CAMERA_FRONT_PICTURE_HEIGHT";
	public static final String KEY_FRONT_FLASH_MODE = className + ".CAMERA_FRONT_FLASH_MODE";
	/**
	 * Result of isVideoSupported and the flag saying it has been computed; once the flag is true
	 * the cached result is returned without further checks.
	 */
	public static final String KEY_FRONT_BACK_SAME_QUALITY = className + ".CAMERA_FRONT_BACK_SAME_QUALITY";
	public static final String KEY_FRONT_BACK_SAME_QUALITY_CONFIGURED = className + ".CAMERA_FRONT_BACK_SAME_QUALITY_CONFIGURED";
	/**
	 * Written only as true, when both cameras exist and both produced profiles.
	 */
	public static final String KEY_CAN_SWITCH_CAMERA = className + ".CAMERA_CAN_SWITCH_CAMERA";
	/**
	 * Saved only after both cameras are configured, so detection keeps running on each call until
	 * buildVideoSize has stored both.
	 */
	public static final String KEY_FEATURES_DETECTED = className + ".CAMERA_FEAUTURES_DETECTED";

	/**
	 * Ascending bit-rate steps in kilobits per second; buildVideoProfiles snaps its computed
	 * target to the nearest step and multiplies it by 1000 to store bits per second.
	 */
	static int[] BIT_RATE_STEPS_KBPS = { 64, 128, 192, 384, 512, 768,
						  2000, 4000, 10000, 14000, 20000, 50000, 135000, 240000 };

	/**
	 * Set to true by detectCameraFeatures, or reloaded from KEY_CAN_SWITCH_CAMERA by
	 * isVideoSupported.
	 */
	private static boolean canSwitchCamera = false;
	private static boolean modelBlacklisted = false;
	/**
	 * In-memory counterpart of KEY_FEATURES_DETECTED; isFeaturesDetected passes it as the default
	 * for that key.
	 */
	private static boolean featuresDetected = false;

	/**
	 * Each FpsOption is built with its own position (0 to 4) as its index, and matchFpsOptions
	 * copies that index into every FrameSizePair it creates.
	 */
	private static final IntPairList FPS_OPTIONS = new IntPairList();
	/**
	 * buildVideoProfiles looks a level up by list position using a spec's qualityIndex; each level
	 * below is added at the position equal to its own index argument.
	 */
	private static QualityLevelList QUALITY_TABLE = new QualityLevelList();
	/**
	 * The position of a spec in this list becomes the format number of the profile built from it.
	 */
	private static final List<ProfileSpec> PROFILE_SPECS = new ArrayList<ProfileSpec>();
	/**
	 * Thirteen sizes, sorted by width and then height, each given its running number 0 to 12 as
	 * the third argument.
	 */
	private static final SizeValueList SIZE_TABLE = new SizeValueList();

	static {
		// The three lookup tables are filled before PROFILE_SPECS because its entries resolve
		// sizes, rates and levels through findValue and findLevel while the class loads.
		SIZE_TABLE.addOption(new SizeOption(160, 120, 0));
		SIZE_TABLE.addOption(new SizeOption(176, 144, 1));
		SIZE_TABLE.addOption(new SizeOption(320, 240, 2));
		SIZE_TABLE.addOption(new SizeOption(352, 288, 3));
		SIZE_TABLE.addOption(new SizeOption(432, 240, 4));
		SIZE_TABLE.addOption(new SizeOption(640, 360, 5));
		SIZE_TABLE.addOption(new SizeOption(640, 480, 6));
		SIZE_TABLE.addOption(new SizeOption(800, 448, 7));
		SIZE_TABLE.addOption(new SizeOption(800, 600, 8));
		SIZE_TABLE.addOption(new SizeOption(864, 480, 9));
		SIZE_TABLE.addOption(new SizeOption(960, 720, 10));
		SIZE_TABLE.addOption(new SizeOption(1024, 576, 11));
		SIZE_TABLE.addOption(new SizeOption(1280, 720, 12));

		// The trailing numbers repeat each row's index argument, which is also its position in the
		// list.
		FPS_OPTIONS.addOption(new FpsOption(10, 0)); /* 0 */
		FPS_OPTIONS.addOption(new FpsOption(15, 1)); /* 1 */
		FPS_OPTIONS.addOption(new FpsOption(20, 2)); /* 2 */
		FPS_OPTIONS.addOption(new FpsOption(25, 3)); /* 3 */
		FPS_OPTIONS.addOption(new FpsOption(30, 4)); /* 4 */

		QUALITY_TABLE.addLevel(new QualityLevel(QualityLevel.QCIF_64K,     0));
		QUALITY_TABLE.addLevel(new QualityLevel(QualityLevel.QCIF_128K,    1));
		QUALITY_TABLE.addLevel(new QualityLevel(QualityLevel.QVGA_384K,    2));
		QUALITY_TABLE.addLevel(new QualityLevel(QualityLevel.CIF_384K,     3));
		QUALITY_TABLE.addLevel(new QualityLevel(QualityLevel.WQVGA_384K,   4));
		QUALITY_TABLE.addLevel(new QualityLevel(QualityLevel.HVGA_512K_20, 5));
		QUALITY_TABLE.addLevel(new QualityLevel(QualityLevel.VGA_512K,     6));

		// The first two specs share 176x144 at 15 fps and differ only in their quality level, so
		// they yield the same size and rate with bit rates from different levels.
		PROFILE_SPECS.add(new ProfileSpec(SIZE_TABLE.findValue(176, 144), FPS_OPTIONS.findValue(15), QUALITY_TABLE.findLevel(QualityLevel.QCIF_64K)));
		PROFILE_SPECS.add(new ProfileSpec(SIZE_TABLE.findValue(176, 144), FPS_OPTIONS.findValue(15), QUALITY_TABLE.findLevel(QualityLevel.QCIF_128K)));
		PROFILE_SPECS.add(new ProfileSpec(SIZE_TABLE.findValue(320, 240), FPS_OPTIONS.findValue(15), QUALITY_TABLE.findLevel(QualityLevel.QVGA_384K)));
		PROFILE_SPECS.add(new ProfileSpec(SIZE_TABLE.findValue(352, 288), FPS_OPTIONS.findValue(15), QUALITY_TABLE.findLevel(QualityLevel.CIF_384K)));
		PROFILE_SPECS.add(new ProfileSpec(SIZE_TABLE.findValue(480, 360), FPS_OPTIONS.findValue(20), QUALITY_TABLE.findLevel(QualityLevel.WQVGA_512K_20)));
		PROFILE_SPECS.add(new ProfileSpec(SIZE_TABLE.findValue(480, 360), FPS_OPTIONS.findValue(20), QUALITY_TABLE.findLevel(QualityLevel.HVGA_512K_20)));
		PROFILE_SPECS.add(new ProfileSpec(SIZE_TABLE.findValue(640, 480), FPS_OPTIONS.findValue(15), QUALITY_TABLE.findLevel(QualityLevel.VGA_512K)));
	}

	/**
	 * Computes once whether the back and front cameras' chosen profiles are compatible and caches
	 * the answer; without switching support it caches false.
	 */
	public static boolean isVideoSupported() {
		boolean result = false;

		if (PrefsCache.getBoolean(KEY_FRONT_BACK_SAME_QUALITY_CONFIGURED,
				false)) {
			result = PrefsCache.getBoolean(KEY_FRONT_BACK_SAME_QUALITY, false);
		} else {
			// Overwrites the in-memory flag with the stored one, which detectCameraFeatures writes
			// only when both cameras produced profiles.
			canSwitchCamera = PrefsCache.getBoolean(KEY_CAN_SWITCH_CAMERA,
					false);
			if (canSwitchCamera) {
				// Both profile lists are populated only by detectCameraFeatures in this process.
				// chooseVideoProfile returns null for a null or empty list, and then nothing is
				// cached.
				VideoProfile backProfile = chooseVideoProfile(backDefaultCameraIndex(), getBackProfileList());
				VideoProfile frontProfile = chooseVideoProfile(frontDefaultCameraIndex(), getFrontProfileList());
				// Returns without caching, so a later call retries after detection has filled the
				// lists.
				if (backProfile == null || frontProfile == null) {
					return false;
				}
				result = backProfile.isCompatibleWith(frontProfile, false);
			}

			// The result is saved before the configured flag, so the flag never marks a missing
			// result as computed.
			saveSetting(KEY_FRONT_BACK_SAME_QUALITY, result);
			saveSetting(KEY_FRONT_BACK_SAME_QUALITY_CONFIGURED, true);
		}
		return result;
	}

	/**
	 * Both default-index helpers return 0; the value reaches chooseVideoProfile as its cameraId
	 * argument, which that method does not read.
	 */
	private static int frontDefaultCameraIndex() {
		// TODO: actually find some kind of default
		return 0;
	}

	private static int backDefaultCameraIndex() {
		// TODO: actually find some kind of default
		return 0;
	}

	public static boolean isFeaturesDetected() {
		// The stored flag wins; the in-memory flag serves only as the default passed to
		// PrefsCache.
		return PrefsCache.getBoolean(KEY_FEATURES_DETECTED, featuresDetected);
	}

	/**
	 * Runs only when features are not yet stored and at least one camera is unconfigured. Each
	 * camera is opened, queried and released in turn, and the order within each block matters:
	 * size selections and fps pairs must exist before buildVideoProfiles joins them, and the
	 * default picture size needs the picture and preview lists. Camera.open throws a
	 * RuntimeException when the camera cannot be opened, and that exception leaves this method.
	 */
	public static void detectCameraFeatures(Activity activity) {
        // If camera entries are not configured first then do it
		boolean backConfigured = PrefsCache.getBoolean(KEY_BACK_CONFIGURED, false);
		boolean frontConfigured = PrefsCache.getBoolean(KEY_FRONT_CONFIGURED, false);
		// Reloaded here, so the in-memory flag always follows the stored value before deciding
		// whether to probe.
		featuresDetected = PrefsCache.getBoolean(KEY_FEATURES_DETECTED, false);

		if (!featuresDetected && (!backConfigured || !frontConfigured)) {
			int backCameraId = CameraConfig.getBackCameraId();
			if (backCameraId > -1) {
				Camera cameraObject = Camera.open(CameraConfig.getBackCameraId());

				// find what's supported (profiles)
				backPictureSizes = getPictureSizes(cameraObject);
				backPreviewSizes = getPreviewSizes(cameraObject);
				backVideoSizes = getVideoSizesForCamera(cameraObject, getBackCameraId());
				// getVideoSizes returns null when the Parameters class lacks
				// getSupportedVideoSizes, and the platform method itself returns null when the
				// camera has no separate video sizes; preview sizes are used in both cases.
				if (backVideoSizes == null) {
					backVideoSizes = backPreviewSizes;
				}
				backFlashModes = getFlashModes(cameraObject);
				// Flash modes are saved as a joined string so isTorchOn can answer later without
				// opening the camera.
				CameraConfig.saveStringList(backFlashModes, CameraConfig.KEY_BACK_FLASH_MODE);
				backColorEffects = getColorEffects(cameraObject);
				backAntibandingModes = getAntibandingModes(cameraObject);
				backFpsValues = getSupportedFpsValues(cameraObject);

				//build possible matching array sizes
				backVideoProfiles = new ArrayList<SizeSelection>();
				buildPreviewSizes(backPreviewSizes, backVideoSizes, backVideoProfiles, SIZE_TABLE);

				//compare FPS options compatible with camera
				backFpsOptions = new ArrayList<FrameSizePair>();
				matchFpsOptions(backFpsValues, backFpsOptions, FPS_OPTIONS);

				/* create backProfileList object */
				backProfileList = new VideoProfileList();
				buildVideoProfiles(backFpsOptions, backVideoProfiles, backProfileList, PROFILE_SPECS);

				/* create backDefaultProfile object */
				detectBackCameraDefault(activity);

				// Released before the front camera is opened; the Camera object lives only for
				// this probe.
				cameraObject.release();
			}

			int frontCameraId = CameraConfig.getFrontCameraId();
			if (frontCameraId > -1) {
				Camera cameraObject = Camera.open(CameraConfig.getFrontCameraId());

				// find what's supported (profiles)
				frontPictureSizes = getPictureSizes(cameraObject);
				frontPreviewSizes = getPreviewSizes(cameraObject);
				frontVideoSizes = getVideoSizesForCamera(cameraObject, getFrontCameraId());
				if (frontVideoSizes == null) {
					frontVideoSizes = frontPreviewSizes;
				}
				frontFlashModes = getFlashModes(cameraObject);
				CameraConfig.saveStringList(frontFlashModes, CameraConfig.KEY_FRONT_FLASH_MODE);
				frontColorEffects = getColorEffects(cameraObject);
				frontAntibandingModes = getAntibandingModes(cameraObject);
				frontFpsValues = getSupportedFpsValues(cameraObject);

				//build possible matching array sizes
				frontVideoProfiles = new ArrayList<SizeSelection>();
				buildPreviewSizes(frontPreviewSizes, frontVideoSizes, frontVideoProfiles, SIZE_TABLE);

				//compare FPS options compatible with camera
				frontFpsOptions = new ArrayList<FrameSizePair>();
				matchFpsOptions(frontFpsValues, frontFpsOptions, FPS_OPTIONS);

				/* create frontProfileList object */
				frontProfileList = new VideoProfileList();
				buildVideoProfiles(frontFpsOptions, frontVideoProfiles, frontProfileList, PROFILE_SPECS);

				/* create frontDefaultProfile object */
				detectFrontCameraDefault(activity);

				cameraObject.release();
			}

			// canSwitchCamera becomes true only with both cameras present and both profile lists
			// non-empty; otherwise neither the field nor the preference is changed.
			if (CameraConfig.getBackCameraId() > -1
					&& CameraConfig.getFrontCameraId() > -1) {
				// determine if this is supported
				if (frontProfileList != null && backProfileList != null &&
						frontProfileList.size() > 0 && backProfileList.size() > 0) {
					canSwitchCamera = true;
					CameraConfig.saveSetting(CameraConfig.KEY_CAN_SWITCH_CAMERA,
							CameraConfig.canSwitchCamera);
				}
			}

			modelBlacklisted = isModelBlacklisted();
			// Marked detected in memory, but saved only if both CONFIGURED flags already exist;
			// after the first detection, before buildVideoSize has run, it stays unsaved and the
			// next process probes again.
			CameraConfig.featuresDetected = true;

			if (PrefsCache.getBoolean(CameraConfig.KEY_BACK_CONFIGURED, false)
					&& PrefsCache.getBoolean(CameraConfig.KEY_FRONT_CONFIGURED, false)) {
				saveSetting(KEY_FEATURES_DETECTED, featuresDetected);
			}
		}
	}

	/**
	 * Appends "|||" after every element, so ["off", "torch"] becomes "off|||torch|||"; a null or
	 * empty list stores an empty string.
	 */
	private static void saveStringList(List<String> list, String name) {
		String value = "";
		if (list != null) {
			Iterator<String> iterator = list.iterator();
			while (iterator.hasNext()) {
				value += iterator.next() + "|||";
            }
		}
		saveSetting(name, value);
	}

	/**
	 * Chooses the first picture size whose width/height ratio is within 0.16 of the screen's
	 * long-to-short ratio, else the first size; the preview is always the first reported size. For
	 * a 1920x1080 screen (1.778), 1280x720 (1.778) qualifies and 640x480 (1.333) does not. Both
	 * lists must be non-null and non-empty, or get(0) throws.
	 */
	private static void detectFrontCameraDefault(Activity activity) {
        Camera.Size chosenPictureSize = null;
		final float screenAspectRatio = getDisplayAspectRatio(activity);

		// The loop stops at the first match because chosenPictureSize is then non-null.
		for (int i = 0; i < frontPictureSizes.size() && chosenPictureSize == null; i++) {
        	boolean nicePictureAspectRatio =
        		Math.abs(screenAspectRatio - ((float)frontPictureSizes.get(i).width/frontPictureSizes.get(i).height)) < 0.16;
        			
        	chosenPictureSize = nicePictureAspectRatio ? frontPictureSizes.get(i) : chosenPictureSize;
        }
        
        if (chosenPictureSize == null) {
        	chosenPictureSize = frontPictureSizes.get(0);
        }

        Camera.Size chosenPreviewSize = frontPreviewSizes.get(0);

        // Format, frame rate and bit rate are 0 because only the picture size and the first
        // preview size matter here.
        frontDefaultProfile =
        	new VideoProfile(0, 
                             chosenPictureSize.width,
                             chosenPictureSize.height,
                             chosenPreviewSize.width, 
                             chosenPreviewSize.height,
                             0,
                             0);

    }
	
    /**
     * Chooses the first picture size whose width and height both fit the upload limits parsed from
     * the stored auth result, falling back to the first size. With limits of 2048x1536, a list
     * starting 4000x3000, 2048x1536 yields 2048x1536. The picture and preview lists must be
     * non-empty.
     */
    private static void detectBackCameraDefault(Activity activity) {
    	Camera.Size chosenPictureSize = null;
		final float screenAspectRatio = getDisplayAspectRatio(activity);

        final AccountApi.UploadLimits uploadLimits = AccountApi.parseUploadLimits(AccountApi.loadAuthResult(true));
        final int JPEG_NORMAL_COMPRESSION = (int)(100*uploadLimits.pictureCompression); 

        for (int i = 0; i < backPictureSizes.size() && chosenPictureSize == null; i++) {
    		boolean withinLimits = backPictureSizes.get(i).width <= uploadLimits.pictureMaxWidth &&
    							   backPictureSizes.get(i).height <= uploadLimits.pictureMaxHeight;
    			
    		chosenPictureSize = withinLimits ? backPictureSizes.get(i) : chosenPictureSize;
        }
        
        if (chosenPictureSize == null) {
        	chosenPictureSize = backPictureSizes.get(0);
        }

        Camera.Size chosenPreviewSize = backPreviewSizes.get(0);

		backDefaultProfile =
			new VideoProfile(0,
                             chosenPictureSize.width,
                             chosenPictureSize.height,
                             chosenPreviewSize.width,
                             chosenPreviewSize.height,
                             0,
                             0);

    }
    
    /**
     * Returns the long side divided by the short side, so both 1080x1920 and 1920x1080 give 1.778,
     * and a square screen gives 1.0.
     */
    public static float getDisplayAspectRatio(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();

        display.getMetrics(metrics);

        /* TODO: handle screen orientation in screen ratio calculation
         * for devices that only support landscape mode.
         */
        float ratio = ((float) metrics.widthPixels) / metrics.heightPixels;

        if (metrics.widthPixels < metrics.heightPixels) {
        	/* properly calculated ratio for devices that support
           	   portrait and we are in portrait mode. */
        	ratio = ((float) metrics.heightPixels) / metrics.widthPixels;
        }
        
        return ratio;
    }
	
	/**
	 * Turns the preview to match the display rotation.
	 *
	 * @return the display orientation set on the camera, in degrees
	 */
	public static int applyDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// getRotation returns 0 to 3, so degrees is 0, 90, 180 or 270.
		int degrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
		int result;
		// The front camera's preview is mirrored, so its angle is negated after adding the
		// rotation. Front sensor at 270 with rotation 90: (270+90)%360 = 0, then (360-0)%360 = 0.
		// Back sensor at 90 with rotation 90: (90-90+360)%360 = 0.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
		return result;
	}

	/**
	 * Orientation hint of a recording for the given device rotation.
	 */
	public static int computeOrientation(int cameraId, Camera camera, int deviceRotation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// Front cameras subtract the device rotation and back cameras add it. Front at 270 with
		// rotation 90 gives 180; back at 90 with rotation 90 also gives 180. The +360 keeps the
		// front result non-negative for rotations up to 360.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (info.orientation - deviceRotation + 360) % 360;
		}
		return (info.orientation + deviceRotation) % 360;
	}

	private static double squaredDistance(final int W_a, 
	                                      final int H_a, 
	                                      final int W_b,
										  final int H_b)
	{
		// Squared Euclidean distance between two sizes; 640x480 against 640x360 gives 0 + 120² =
		// 14400.
		return Math.pow((W_a - W_b), 2f) + Math.pow((H_a - H_b), 2f);
	}

	public static AudioProfile getCameraSettings(int cameraId) {
		// TODO: actually get camera settings or at least sounds settings
		return AudioProfile.HIGH_44100.copy();
	}

	 /**
	  * Finds the first back-facing camera.
	  *
	  * @return Device ID of the first back camera, or -1 if no back camera exists.
	  */
	 public static int getBackCameraId() {
		// Queries the camera list on every call without caching, reusing one CameraInfo for each
		// index; the lowest matching index wins.
		int cameraId = -1;
		final int numCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo ci = new Camera.CameraInfo();
		
		for (int i = 0; i < numCameras; i++) {
		    Camera.getCameraInfo(i, ci);
	        if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
	        	cameraId = i;
	        	break;
	        }
	    }
		return cameraId;
	 }
	
	public static VideoProfileList getBackProfileList() {
		// Null until detectCameraFeatures has run in this process.
		return backProfileList;
	}
	
	/**
	 * Picks the size whose width and height are both the largest equal
	 * whole multiple of the entry's width and height.
	 * 
	 * @param validOutputSizes list of Camera.Size.
	 * @param entry the target size.
	 * @return the matching Camera.Size, or null if none matches.
	 */
    public static Camera.Size pickMatchingSize(
    		List<Camera.Size> validOutputSizes, 
            CameraEntry entry) {
    
    	// Example with a 320x240 entry: 640x480 scales by 2 in both directions and qualifies,
    	// 1280x960 scales by 4 and replaces it, and 1280x720 (4 and 3) is rejected. A strictly
    	// larger factor is needed to replace, so the first size with a given factor is kept. A
    	// zero target width or height makes the divisions throw.
    	int largestScaleFactor = 0;
    	Camera.Size bestSize = null;
    	
    	for (Camera.Size size : validOutputSizes) {
    		int validOutputWidth = size.width;
    		int validOutputHeight = size.height;
    		int targetWidth = entry.getWidth();
    		int targetHeight = entry.getHeight();
    		
    		// Integer division runs before the checks; a size smaller than the target gives factor
    		// 0 and fails the checks below.
    		int scaleFactorWidth = validOutputWidth/targetWidth;
    		int scaleFactorHeight = validOutputHeight/targetHeight;
    		
    		boolean canScaleWidth = (validOutputWidth >= targetWidth) &&
    								(validOutputWidth % targetWidth == 0);
    		
    		boolean canScaleHeight = (validOutputHeight >= targetHeight) &&
					  				 (validOutputHeight % targetHeight == 0);
    		boolean canScale = (scaleFactorWidth == scaleFactorHeight) && 
    						    canScaleWidth && canScaleHeight;
    		if (canScale) {
    			if (scaleFactorWidth > largestScaleFactor) {
    				largestScaleFactor = scaleFactorWidth;
    				bestSize = size;
    			}
    		}
    	};
    	
    	return bestSize;
    } 

	public static int getPreferredCameraId() {
		 // Prefers the back camera, then the front one, and returns 0 when neither is found; each
		 // lookup runs twice.
		 return getBackCameraId() >= 0 ? getBackCameraId() :
			 getFrontCameraId() >= 0 ? getFrontCameraId() : 0;
	}
	
	 /**
	  * Finds the first front-facing camera.
	  *
	  * @return Device ID of the first front camera, or -1 if no front camera exists.
	  */
	 public static int getFrontCameraId() {
		 // Same scan as getBackCameraId, for front-facing cameras.
		 int cameraId = -1;
		 final int numCameras = Camera.getNumberOfCameras();
		 Camera.CameraInfo ci = new Camera.CameraInfo();

		 for (int i = 0; i < numCameras; i++) {
		     Camera.getCameraInfo(i, ci);

	         if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        	cameraId = i;
				break;
	         }
	     }
		 return cameraId;
	 }
	
	public static VideoProfileList getFrontProfileList() {
		return frontProfileList;
	}

	public static Camera.Size findPictureSize(Camera cameraObject, RecordingSession videoSize) {
	   
		// Explicit checks throw before getParameters is reached, with messages naming the missing
		// argument.
		if (cameraObject == null) {
			throw new NullPointerException("Camera can't be null!");
		}
		
		if (videoSize == null) {
			throw new NullPointerException("VideoSize can't be null!");
		}

		Camera.Size result = findClosestSize(
      			cameraObject.getParameters().getSupportedPictureSizes(),
      			videoSize.width, 
      			videoSize.height);
    
		return result;    
    }
    
   /**
     * Attempt to find closest size from list of output sizes to the one
     * specified.
     */
    private static Camera.Size findClosestSize(List<Camera.Size> outputSizes,
            int width, int height) {
        
        /*
         * TODO: utilize closest size to pick appropriate picture size. Or even
         * better what we really need approximation function that will lower or
         * increase size of the string based on the closeness of the minimum
         * match. It would be best if the existing API (CameraProfiles) can be
         * used to look up the ideal resolution. If not, then a heuristic will
         * have to be developed or the the string/name manually specified.
         */
        Camera.Size closestSize = null;       
        // Among sizes at least as large as the target in both dimensions, picks the smallest width
        // excess and breaks ties by the smallest height excess. For 640x480 with 800x600, 640x512,
        // 640x480: 800x600 is taken first, 640x512 replaces it (width excess 0), and 640x480 wins
        // the tie with height excess 0. Returns null for a null list or when no size is large
        // enough.
        long minerror = Long.MAX_VALUE;
        long minHeight = height;
        
        if(outputSizes != null)
        {
	        for (Camera.Size size : outputSizes) {
	        	if(size.width >= width && size.height >= height)
		        {
					if (Math.abs((size.width - width)) < minerror) {
					    minerror = Math.abs((size.width - width));
					    minHeight = Math.abs(size.height - height);
					    closestSize = size;
					} else if ((Math.abs(size.width - width) == minerror)
					             && (Math.abs(size.height - height) < minHeight)) {
					    minerror = Math.abs(size.width - width);
					    minHeight = Math.abs(size.height - height);
					    closestSize = size;
		        }
	        }
      }
    }
        return closestSize;
    }
    
    private static FrameSizePair findFpsEntry(List<FrameSizePair> fpsEntries, int index) {
    	// Returns the first pair with the given table index, or null; buildVideoProfiles drops a
    	// spec when this is null.
    	FrameSizePair result = null;
    	for (FrameSizePair pair : fpsEntries) {
    		if (pair.getIndex() == index) {
    			result = pair;
    			break;
    		}
    	}
    	return result;
    }
    
    public static boolean containsFps(List<FrameSizePair> pairs, Integer fps) {
    	// True when any pair already carries this camera rate; matchFpsOptions uses it to skip
    	// rates an earlier row has claimed.
    	boolean result = false;
    	for (FrameSizePair pair : pairs) {
    		if (pair.getFps() == fps) {
    			result = true;
    			break;
    		}
    	}
    	return result;
    }

    public static boolean containsSubstring(String substring, String mainString) {
    	// A null mainString gives false; an empty substring matches any non-null string.
    	boolean result = false;
    	if (mainString != null) {
    		int index = mainString.indexOf(substring);
    		result = index >= 0;
    	}
    	return result;
    }

    /**
     * Each accessor fetches a fresh Parameters object, and the platform may return null for
     * unsupported features, such as flash modes on a camera without flash.
     */
    private static List<String> getAntibandingModes (Camera cameraObject) {
    	Camera.Parameters parameters = cameraObject.getParameters();
    	return parameters.getSupportedAntibanding();
    }
    
    private static List<String> getColorEffects (Camera cameraObject) {
    	Camera.Parameters parameters = cameraObject.getParameters();
    	return parameters.getSupportedColorEffects();
    }
    
    public static List<String> getFlashModes (Camera cameraObject) {    
        Camera.Parameters parameters = cameraObject.getParameters();
        return parameters.getSupportedFlashModes();
    }

    /**
     * Reads the flash-mode list saved during detection for the matching camera and returns true
     * only when both "torch" and "off" occur in it. It depends only on that saved list, not on any
     * mode set later by toggleFlashMode. An unknown id or a missing entry gives false.
     */
    public static boolean isTorchOn (int cameraId) {
    	boolean result = false;

    	String flashMode;

    	flashMode = null;
    	if (cameraId == getBackCameraId()) {
    		flashMode = PrefsCache.getString(KEY_BACK_FLASH_MODE, "");
    	} else if (cameraId == getFrontCameraId()) {
    		flashMode = PrefsCache.getString(KEY_FRONT_FLASH_MODE, "");
    	}

    	if (flashMode != null) {
    		result = (containsSubstring("torch", flashMode)) && 
    				 (containsSubstring("off", flashMode));
    	} 

    	return result;

    }
    
    public static List<String> getFocusModes (Camera cameraObject) {
        Camera.Parameters parameters = cameraObject.getParameters();
        return parameters.getSupportedFocusModes(); 
    }
    
    private static List<Camera.Size> getPictureSizes (Camera cameraObject) {    
        Camera.Parameters parameters = cameraObject.getParameters();
        return parameters.getSupportedPictureSizes();
    }
    
    /**
     * Preview fps ranges are given in frames per second times 1000, so each table rate is scaled
     * before comparing. A range [15000, 30000] yields 15, 20, 25, 30; [7500, 30000] yields all
     * five rates. Duplicates across ranges are skipped, and the order follows the ranges and then
     * the table.
     */
    private static List<Integer> getSupportedFpsValues (Camera cameraObject) {
	 	List<Integer> values = new ArrayList<Integer>();
		Camera.Parameters parameters = cameraObject.getParameters();
		
		List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange ();
		
		for (int iteratedRange[] : fpsRanges)
		{
			for (FpsOption item : FPS_OPTIONS)
			{
				if ((item.getFps()*1000 >= iteratedRange[0]) &&
					(item.getFps()*1000 <= iteratedRange[1]) && 
					!values.contains(item.getFps())) 
				{
					values.add(item.getFps());
				}
			}
		}
     
        return values; 
    }
    
    public static List<Camera.Size> getPreviewSizes (Camera cameraObject) {
        Camera.Parameters parameters = cameraObject.getParameters();
        return parameters.getSupportedPreviewSizes();
    }
    
    @SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static List<Camera.Size> getVideoSizes (Camera cameraObject) {
    	List<Camera.Size> result = null, localResult = null;

    	// TODO: fix this to actually check with Build.VERSION instead of try/catch mechanism
		Camera.Parameters parameters = cameraObject.getParameters();

		// The method is looked up on the runtime class of the parameters; if absent, the stack
		// trace is printed and null is returned, which detectCameraFeatures replaces with preview
		// sizes.
		Class<?> cls = parameters.getClass();
		try {
			cls.getDeclaredMethod("getSupportedVideoSizes");

			localResult = cameraObject.getParameters().getSupportedVideoSizes();

		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	    
		result = localResult;
        	
        return result;
    }

    @SuppressWarnings("unused")
	private static List<Camera.Size> getVideoSizesForCamera(
    		Camera cameraObject, 
    		int cameraIndex) {
    	// The camera index is not used; the result depends only on the open camera.
    	return getVideoSizes(cameraObject);    
    }
    
     /**
      * Selects the profile whose height is closest to 480; if none is found,
      * the first profile with a side of 480, else the median profile.
      *
      * @param cameraId camera ID to check profiles for
      * @param profiles the profiles to choose from
      * @return the chosen <code>VideoProfile</code>, or null if there are no profiles
      */
	public static VideoProfile chooseVideoProfile(int cameraId, VideoProfileList profiles) {
		// The cameraId argument is not read; the choice depends only on the profile list.
		VideoProfile result = null;
		if (profiles != null && !profiles.isEmpty()) {
			// Takes the profile with height closest to 480.
			result = findProfileByHeight(profiles, 640, 480);
			if (result == null) {

				warns:
                for (VideoProfile item : profiles) {
					if (item.getWidth() == 480 || item.getHeight() == 480) {
                        String msg = String.format(Locale.US,
								"Video profile, selection made because one size is 480: %s",
                                result);
                        ExceptionLogger.getInstance().logException("General", msg, null);
						result = item;
						break warns;
					}
				}

				if (result == null) {
					// Integer division picks the upper middle for even lengths: 4 profiles give
					// index 2, 5 profiles give index 2.
					result = profiles.get(profiles.size()/2);
					String msg = String.format(
							Locale.US,
							"Video profile, using the median item from the list: %s",
                            result
					);
                    ExceptionLogger.getInstance().logException("General", msg, null);
				}
			}
		}
		return result;
	}

	 private static VideoProfile findProfileByHeight(VideoProfileList profiles, int widthDesired, int heightDesired) {
		// Compares height only and requires a strictly smaller error, so the earliest profile wins
		// ties; heights 360 and 600 are both 120 away from 480, and the 360 profile is kept.
		double minerror = Double.MAX_VALUE;
		double desiredAspectRatio =  (double)widthDesired/(double)heightDesired;
		VideoProfile result = null;
		if (profiles != null) {
			for (VideoProfile item : profiles) {
				if (Math.abs((item.height - heightDesired)) < minerror) {
					minerror = Math.abs((item.height - heightDesired));
					result = item;
				}
			}
		}
		return result;
	}
    
	/**
     * Builds a valid video size for the given camera, configuring
     * both cameras first if needed.
     * 
     * @param cameraId
     * @param bitDensity
     * @param videoSize
     * @return the recording session settings
     */
    public static RecordingSession buildVideoSize(
    		int cameraId, 
    		int bitDensity,
    		int videoSize)
    {
    	// First configures each camera that is not yet configured by choosing and saving a
    	// profile, then reads the settings for cameraId back from the preferences. If detection
    	// has not filled the lists, nothing is saved, the CONFIGURED flag stays false, and the
    	// values read back are 0. videoSize equal to 1 selects the default picture size instead of
    	// the profile size; bitDensity becomes the session format.
    	RecordingSession result = null;
    	
		int width;
		int height, frameRate, bitRate;
		int format;

		boolean backCameraConfigured =
			PrefsCache.getBoolean(KEY_BACK_CONFIGURED, false);
		
		boolean frontCameraConfigured = 
			PrefsCache.getBoolean(KEY_FRONT_CONFIGURED, false);

		if (!backCameraConfigured) {
			
			if (CameraConfig.getBackCameraId() > -1) {
				backDefaultCameraIndex();

				VideoProfile chosenProfile = 
					chooseVideoProfile(videoSize, 
				                       CameraConfig.getBackProfileList());

				if (chosenProfile != null) {
					saveSetting(KEY_BACK_FRAME_RATE, chosenProfile.getFrameRate());
					saveSetting(KEY_BACK_BIT_RATE, chosenProfile.getBitRate());
					saveSetting(KEY_BACK_WIDTH, chosenProfile.getWidth());
					saveSetting(KEY_BACK_HEIGHT, chosenProfile.getHeight());
					saveSetting(KEY_BACK_PREVIEW_WIDTH, chosenProfile.getProfile());
					saveSetting(KEY_BACK_PREVIEW_HEIGHT, chosenProfile.getLevel());
					// backDefaultProfile is set in the same detection pass that fills the profile
					// list, so it exists whenever a profile was chosen.
					saveSetting(KEY_BACK_PICTURE_WIDTH, backDefaultProfile.getWidth());
					saveSetting(KEY_BACK_PICTURE_HEIGHT, backDefaultProfile.getHeight());
					// The CONFIGURED and ENABLED flags are set only after a profile is saved, so
					// an empty list leaves the camera to be configured on a later call.
					saveSetting(KEY_BACK_CONFIGURED, true);
					saveSetting(KEY_BACK_ENABLED, true);
				}
			} else {
				// A missing camera is marked disabled but configured, so it is not checked again.
				saveSetting(KEY_BACK_ENABLED, false);
				saveSetting(KEY_BACK_CONFIGURED, true);
			}
		}

		if (!frontCameraConfigured) {

			if (CameraConfig.getFrontCameraId() > -1) {
				frontDefaultCameraIndex();

				VideoProfile chosenProfile = 
					chooseVideoProfile(videoSize, 
				                       CameraConfig.getFrontProfileList());

				if (chosenProfile != null) {
					saveSetting(KEY_FRONT_FRAME_RATE, chosenProfile.getFrameRate());
					saveSetting(KEY_FRONT_BIT_RATE, chosenProfile.getBitRate());
					saveSetting(KEY_FRONT_WIDTH, chosenProfile.getWidth());
					saveSetting(KEY_FRONT_HEIGHT, chosenProfile.getHeight());
					saveSetting(KEY_FRONT_PREVIEW_WIDTH, chosenProfile.getProfile());
					saveSetting(KEY_FRONT_PREVIEW_HEIGHT, chosenProfile.getLevel());
					saveSetting(KEY_FRONT_PICTURE_WIDTH, frontDefaultProfile.getWidth());
					saveSetting(KEY_FRONT_PICTURE_HEIGHT, frontDefaultProfile.getHeight());
					saveSetting(KEY_FRONT_CONFIGURED, true);
					saveSetting(KEY_FRONT_ENABLED, true);
				}
			} else {
				saveSetting(KEY_FRONT_ENABLED, false);
				saveSetting(KEY_FRONT_CONFIGURED, true);
			}
		}

		int previewWidth, previewHeight;
		// The back camera is checked first; an id matching neither camera gets all zeros.
		if (getBackCameraId() == cameraId) {
			previewWidth = PrefsCache.getInt(KEY_BACK_PREVIEW_WIDTH, 0);
			previewHeight = PrefsCache.getInt(KEY_BACK_PREVIEW_HEIGHT, 0);
			frameRate = PrefsCache.getInt(KEY_BACK_FRAME_RATE, 0);
			bitRate = PrefsCache.getInt(KEY_BACK_BIT_RATE, 0);
			// A videoSize of 1 uses the detected default picture size; any other value uses the
			// chosen profile size.
			if (videoSize == 1) {
				//use camera default
				width = PrefsCache.getInt(KEY_BACK_PICTURE_WIDTH, 0);
				height = PrefsCache.getInt(KEY_BACK_PICTURE_HEIGHT, 0);
			} else {
				width = PrefsCache.getInt(KEY_BACK_WIDTH, 0);
				height = PrefsCache.getInt(KEY_BACK_HEIGHT, 0);
			}
		} else if (getFrontCameraId() == cameraId) {
			previewWidth = PrefsCache.getInt(KEY_FRONT_PREVIEW_WIDTH, 0);
			previewHeight = PrefsCache.getInt(KEY_FRONT_PREVIEW_HEIGHT, 0);
			frameRate = PrefsCache.getInt(KEY_FRONT_FRAME_RATE, 0);
			bitRate = PrefsCache.getInt(KEY_FRONT_BIT_RATE, 0);
			if (videoSize == 1) {
				//use camera default
				width = PrefsCache.getInt(KEY_FRONT_PICTURE_WIDTH, 0);
				height = PrefsCache.getInt(KEY_FRONT_PICTURE_HEIGHT, 0);
			} else {
				width = PrefsCache.getInt(KEY_FRONT_WIDTH, 0);
				height = PrefsCache.getInt(KEY_FRONT_HEIGHT, 0);
			}
		} else {
			previewWidth = 0;
			previewHeight = 0;
			frameRate = 0;
			bitRate = 0;
			height = 0;
			width = 0;
		}

		// Every session built here gets the same media option value 2.
		final int mediaOptions = 2;
		format = bitDensity;
		// Rebuilt from stored values, with cameraId in the format slot.
		VideoProfile chosenProfile = new VideoProfile(
			cameraId, 
			width,
			height,
			previewWidth,
			previewHeight,
			frameRate,
			bitRate);

		if (chosenProfile != null) {
			result = new RecordingSession(
			    chosenProfile.getWidth(),
		        chosenProfile.getHeight(),
		        chosenProfile.getFrameRate(),
		        chosenProfile.getBitRate(),
		        mediaOptions,
		        format,
		        chosenProfile.getProfile(),
		        chosenProfile.getLevel() 
			);
		}
		
		return result;
    }

	private static void saveSetting(String key, Object value) {
    	// Every setting goes through PrefsCache.put with the same third argument 0.
    	PrefsCache.PrefEntry entry = new PrefsCache.PrefEntry(key, value, 0);
    	PrefsCache.put(entry);
	}
    
	/**
	 * Builds every possible video profile for given camera, 
	 * if the device supports it.
	 */
	private static void buildVideoProfiles(
			final List<FrameSizePair> fpsValuesSuppoted,
	 		final List<SizeSelection> selectedSizes,
	 		final List<VideoProfile> result,
            final List<ProfileSpec> profileSpecs
	) {
		// For each spec in order, builds a profile from the size selection whose rank equals the
		// spec's sizeRank and the fps pair for its fpsIndex, dropping specs missing either. The
		// format number is the spec's position, counted even for dropped specs, so numbers can
		// have gaps. The bit rate is width × height × fps × bits-per-pixel / 1000 in kbps, snapped
		// to the nearest step: 320x240 at 15 fps with 0.1 bits per pixel gives 115.2, and 128
		// (12.8 away) beats 64 (51.2 away), storing 128000.
		int formatSpecIndex = -1, specIndex = -1;
		int smallest = Integer.MAX_VALUE;
		VideoProfile videoProfile = null;

		for (ProfileSpec profileSpec : profileSpecs) {

			++specIndex;

			videoProfile = null;
			int sizeId = profileSpec.sizeRank;
			int fpsOptionId = profileSpec.fpsIndex;
			int qualityLevelId = profileSpec.qualityIndex;

			// The loop does not stop on a match, so when several selections share a rank the last
			// one wins.
			for(SizeSelection selected : selectedSizes) {
				if (selected.rank == sizeId) {
					videoProfile = new VideoProfile(
						specIndex,
				        selected.getSizeWidth(),
				        selected.getSizeHeight(),
				        selected.getTargetWidth(),
				        selected.getTargetHeight(),
				        0,
				        0);
				}
			}

			if (videoProfile != null) {

				FrameSizePair entry = findFpsEntry(fpsValuesSuppoted, fpsOptionId);

				if (entry != null){
					videoProfile.setFrameRate(entry.getFps());
					// QUALITY_TABLE is read by list position.
					QualityLevel level = (QualityLevel) QUALITY_TABLE.get(qualityLevelId);

					Double bpp = level.getBitsPerPixel();

					Double bitRateTarget = videoProfile.getWidth() *
										   videoProfile.getHeight() *
										   videoProfile.getFrameRate() *
										   bpp / 1000;

					// pick the nearest bit rate step
					Double bitRateBestCandidate = 0.0D;
					Double currentError = Double.MAX_VALUE;
					int selectedBitRate = 0;
					for (int i = 0; i < BIT_RATE_STEPS_KBPS.length; ++i) {
						bitRateBestCandidate = Math.abs(bitRateTarget - BIT_RATE_STEPS_KBPS[i]);
						// A strict comparison keeps the lower step when the target is equally far
						// from two steps.
						if (bitRateBestCandidate < currentError) {
							currentError = bitRateBestCandidate;
							selectedBitRate = BIT_RATE_STEPS_KBPS[i] * 1000;
						}
					}


					videoProfile.setBitRate(selectedBitRate);

					// Tracks the lowest bit rate; on ties the earlier profile keeps it.
					if (selectedBitRate < smallest) {
						smallest = selectedBitRate;
						formatSpecIndex = videoProfile.getFormat();
					}

					result.add(videoProfile);
				}
			}

		}

		// the profile with the lowest bit rate gets strict mode
		if (result != null && result.size() > 0) {
            // Format numbers are unique spec positions, so exactly one profile gets strict mode;
            // with no profiles the index stays -1 and nothing is marked.
            for (VideoProfile item : result) {
				if (item.getFormat() == formatSpecIndex) {
					item.setStrictMode(true);
					break;
				}
			}
		}
	}
    
    private static void buildPreviewSizes (final List<Camera.Size> previewSizes,
    									   final List<Camera.Size> videoSizes,
    									   final List<SizeSelection> result,
 									       List<SizeOption> videoSizeTable) {
    	
        /*
         * Rates every video size by its distance to each entry of the size table.
         */
        ResolutionGroupList groups = 
        	new ResolutionGroupList(new GroupComparator());

        CameraEntry[] entries = new CameraEntry[SIZE_TABLE.size()];

        for(SizeOption item : videoSizeTable) {
                // One entry list per table size, scoring every video size by its squared distance
                // to that table size; the table row's capacity and the preview sizes are passed to
                // the list.
                CameraEntryList entryList = 
                    new CameraEntryList(item.capacity,
                              new CameraEntryComparator(),
                              previewSizes);
                                     
                        for (Camera.Size size : videoSizes) {
                        	entryList.addEntry(new CameraEntry(
                        		size, 
                            	squaredDistance(
                            	        item.width, item.height, 
                            	        size.width, size.height)));
                        }
                        
                        // Only lists holding entries join the groups, whose unlocked sizes become
                        // the result.
                        if (!entryList.isEmpty()) groups.add(entryList);
        };
        
        result.addAll(groups.getUnlockedSizes());
    }
	
    /**
	 * @param cameraObject the camera to change
	 * @param flashMode the flash mode to set
	 * @return boolean indicating status of SetParametersCall.
	 */
	@SuppressWarnings("deprecation")
	private static boolean setFlashMode(
			Camera cameraObject,
            String flashMode
	) {
		// Returns true only when setting the mode raised no RuntimeException; null arguments give
		// false.
		boolean result = false;
		if (cameraObject != null && flashMode != null) {
			try {
				Camera.Parameters params = cameraObject.getParameters();
				params.setFlashMode(flashMode);
				// The preview is stopped around setParameters and restarted in finally, so it
				// restarts even when setParameters throws.
				cameraObject.stopPreview();
				try {
					cameraObject.setParameters(params);
				} finally {
					cameraObject.startPreview();
				}
				result = true;
			} catch (RuntimeException re) {
				re.printStackTrace();
			}
		}
		
		return result;
	}

	public static boolean isModelBlacklisted() {
		boolean result = false;
		result = supportedModels.contains(Build.MODEL);
		return result; 
	}

	 /**
      * Creates the array in which FPS tuples are stored. 
      * Each tuple is made up of fps from camera and primary key from FPS Option table.
      * 
      */
	 private static void matchFpsOptions(
			 final List<Integer> cameraFpsOptions, 
			 List<FrameSizePair> result, 
			 List<FpsOption> fpsOptionTable) {
		 // For each table row, scans the camera rates for an exact match, the smallest rate above
		 // and the largest below, skipping rates an earlier row claimed unless they match exactly.
		 // The exact match wins; otherwise the nearer neighbour is taken, with ties going to the
		 // one above. Camera rates [15, 30] give (15,0), (15,1), (30,2), (30,4): row 25 finds both
		 // rates claimed, so both neighbours stay 0 and no pair is added.
		 for(FpsOption item : fpsOptionTable) {
			 int closest = 0, previous = 0, next = 0;
			 for (int codecFps : cameraFpsOptions) {

				 // A camera rate already paired with an earlier table row is skipped unless it
				 // matches this row exactly. Rows run in table order, so lower table rates claim
				 // first.
				 if(item.getFps() == codecFps || !containsFps(result, codecFps))
				 {
					 /* test to see if matching */
					 long diff = Math.round(item.getFps() - codecFps);

					 if (diff == 0) {
						 closest = codecFps;
					 }
					 if (diff < 0) {
						 if (next == 0 || codecFps < next) {
							 next = codecFps;
						 }
					 }
					 if (diff > 0) {
						 if (codecFps - previous > 0) {
							 previous = codecFps;
						 }
					 }
				 }
			 }

			 /* determine the best fit for it's row */
			 if (closest > 0) {
				 result.add(new FrameSizePair(Integer.valueOf(closest), item.getIndex()));
			 } else {
				 int chosen = previous;
				 // A neighbour left at 0 counts as a distance equal to the row's rate, so the
				 // other neighbour is usually chosen; if both are 0, nothing is added.
				 if (Math.abs(item.getFps() - next) <=
					 Math.abs(item.getFps() - previous)) {
					 chosen = next;
				 }
				 if (chosen > 0) {
					 result.add(new FrameSizePair(Integer.valueOf(chosen), item.getIndex()));
				 }
			 }
		 }
	 } 
	 
	 public static void toggleFlashMode (Camera cameraObject, int camera, String[] FLASH) {
		 if(cameraObject != null) {
			 // Indexed by the camera argument, so it must lie within the array; a null slot counts
			 // as "off".
			 String element = FLASH[camera];
			 element = (element == null) ? "off" : element;
			 String alter = "off".equals(element) ? "torch" : "off";
			 
			 // Flips between "off" and "torch" and records the new mode only when setFlashMode
			 // reports success, so a failed call leaves the array unchanged.
			 if (CameraConfig.setFlashMode(
					 cameraObject,
					 alter)) {
				FLASH[camera] = alter;
			 }
		 }
	 }

}
