/*
 * Runs a camera screen in one of two modes read from the fragment arguments: recordMode 0 records
 * MP4 video and recordMode 1 takes JPEG stills. onResume locks landscape, starts an orientation
 * listener and reaches openCamera through restartPreview; openCamera opens the device, applies
 * parameters and hands it to the Preview view. onPause stops any running recorder and, when
 * recording is supported, releases the camera. Video setup runs on a background thread and posts
 * UI changes back through the Handler; stills go from takePicture to PhotoSaveTask, which rotates
 * and writes the JPEG, then to the activity's showPreview. The camera, cameraId, deviceRotation,
 * the recording flag and outputFileName are shared by all these paths, and rotateViews refreshes
 * the button states after each change.
 */
package com.jalletec.indoona.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.app.activity.CameraRecorderActivity;
import com.jalletec.indoona.app.helpers.DateUtils;
import com.jalletec.indoona.app.media_recorder.BroadcasterIntentFilter;
import com.jalletec.indoona.app.media_recorder.RecorderMessage;
import com.jalletec.indoona.app.media_recorder.RecorderSettings;
import com.jalletec.indoona.app.media_recorder.RecorderState;
import com.jalletec.indoona.app.media_recorder.camera.AudioProfile;
import com.jalletec.indoona.app.media_recorder.camera.CameraConfig;
import com.jalletec.indoona.app.media_recorder.camera.RecordingSession;
import com.jalletec.indoona.app.ui.analytics.ExceptionLogger;
import com.jalletec.indoona.app.widget.Preview;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.MediaUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

/**
 * Lifecycle callbacks and click listeners run on the UI thread. Only the recorder setup inside
 * startRecording and PhotoSaveTask.doInBackground run on other threads, and both return to the UI
 * through handler.post or onPostExecute.
 */
@SuppressLint("NewApi")
public class CameraRecorderFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Void> {

    public static final String TAG = CameraRecorderFragment.class
            .getCanonicalName();

    /**
     * Alpha values that update*Button applies so that disabled controls look dimmed and enabled
     * ones look opaque.
     */
    private static float dimmedAlpha = 0.5f;
    private static float fullAlpha = 1f;

    private PowerManager.WakeLock wakeLock;
    private MediaRecorder mediaRecorder;
    private Camera camera;
    private Preview previewView;
    private OrientationEventListener orientationListener;
    private Handler handler;
    private RecorderState recorderState;
    private View overlayView;

    private Button stopRecordButton;
    private Button takePictureButton;
    private ToggleButton muteToggle;
    private ToggleButton flashToggle;
    private Button flipCameraButton;

    /**
     * Index passed to Camera.open. openCamera chooses it, and switchCamera advances it modulo the
     * number of cameras.
     */
    private int cameraId;
    /**
     * Orientation bucket 1 to 4 written by OrientationListener. It stays 0 until the first
     * reading, so the first reading always counts as a change.
     */
    private int orientationState;
    /**
     * Rotation in degrees (0, 90, 180 or 270) tied to the current bucket. It is read for the
     * recorder orientation hint, the photo rotation, the camera's JPEG rotation and the
     * orientation requested in onPause.
     */
    private int deviceRotation;
    RelativeLayout qualityDisplayLayout;
    private CountDownTimer timer;
    private int elapsedSeconds;


    private ImageView previewBackground;

    private ImageView buttonBarBackground;

    private GestureDetector gestureDetector;

    private Button backButton;


    protected AudioProfile recorderSettings = new AudioProfile();

    private View.OnClickListener backClickListener;

    private String outputFileName;

    /**
     * Holds one flash-mode entry per camera, indexed by cameraId and sized from the camera count
     * when the fragment is constructed. Each time a camera is opened, its entry is reset to
     * FLASH_MODE_OFF.
     */
    private String[] flashModes = new String[Camera.getNumberOfCameras()];


    private TextView timerText;
    private RelativeLayout touchContainer;


    private boolean initialized = false;

    private int displayRotation;


    private View.OnClickListener flashClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleFlash();
        }
    };

    boolean processing = false;


    /**
     * refreshQuality replaces this object. Its frameRate, bitRate, width and height feed the
     * MediaRecorder, the preview FPS range and the picture size lookup.
     */
    protected RecordingSession videoQuality = new RecordingSession();

    /**
     * Set from CameraConfig.isVideoSupported in refreshQuality. When it is false, switchCamera
     * forces the recorder state back to IDLE.
     */
    private boolean qualityAdjustable;

    /**
     * Static still-picture settings. applyCameraParameters writes them to the camera when bits 4
     * and 2 of its mask are set.
     */
    public static class PictureSettings {
        public static int pictureFormat;
        public static int jpegQuality;

        static {
            jpegQuality = 60; // means 60%
            pictureFormat = ImageFormat.JPEG;
        }
    }

    /**
     * Sorts raw sensor degrees into four buckets and reacts only when the bucket changes. Bucket 1
     * (315 to 45) gives rotation 90, bucket 3 (225 to 315) gives 0, bucket 2 (135 to 225) gives
     * 270, and bucket 4 (between 45 and 135) gives 180.
     */
    private class OrientationListener extends OrientationEventListener {
        public OrientationListener(Context context, int rate) {
            super(context, rate);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            int newState, newDeviceRotation;
            int state = orientationState;
            // OrientationEventListener reports -1 when the device lies flat, and -1 satisfies
            // orientation < 45, so a flat device falls into bucket 1. An exact reading of 45
            // matches no branch and keeps the current state.
            if (orientation >= 315 || orientation < 45) {
                if (state != 1) {
                    newState = 1;
                    newDeviceRotation = 90;
                } else {
                    newState = state;
                    newDeviceRotation = 0;
                }
            } else if (orientation < 315 && orientation >= 225) {
                if (state == 3) {
                    newState = state;
                    newDeviceRotation = 0;
                } else {
                    newState = 3;
                    newDeviceRotation = 0;
                }
            } else if (orientation < 225 && orientation >= 135) {
                if (state != 2) {
                    newState = 2;
                    newDeviceRotation = 270;
                } else {
                    newState = state;
                    newDeviceRotation = 0;
                }
            } else if ((orientation < 135 && orientation > 45)) {
                if (state != 4) {
                    newState = 4;
                    newDeviceRotation = 180;
                } else {
                    newState = state;
                    newDeviceRotation = 0;
                }
            } else {
                newState = state;
                newDeviceRotation = 0;
            }
            // rotateViews is called before deviceRotation is updated because it reads the old
            // deviceRotation as the animation's starting angle. For example, moving from rotation
            // 0 to 90 animates from 0 to -90.
            if (newState != orientationState) {
                rotateViews(newDeviceRotation);

                orientationState = newState;
                deviceRotation = newDeviceRotation;
            }
        }
    }

    boolean stopping = false;


    /**
     * The camera is unlocked on the UI thread before the worker thread starts. The worker takes a
     * snapshot of deviceRotation so that the orientation hint matches the moment recording began.
     */
    protected void startRecording() {
        if (camera != null && previewView != null) {
            camera.unlock();
            final Thread recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final int angle = deviceRotation;

                    final String outputFolder = MediaUtils.getVideoDir();
                    File dir = new File(outputFolder);
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            // If the video folder cannot be created, the posted runnable shows an
                            // error, resets the record toggle and the timer, and reconnects and
                            // locks the camera so the preview can use it again.
                            if (isAdded()) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        ((BaseActivity) getActivity())
                                                .showErrorDialog(getString(R.string.permission_denied_camera));
                                        recording = false;
                                        startRecordToggle.setChecked(recording);
                                        setRecordingState(false);
                                        try {
                                            camera.reconnect();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        camera.lock();

                                    }
                                });

                                return;
                            }
                        }
                    }

                    // The file name is the compact date string of the current time plus ".mp4",
                    // and a fixed name is used when that string is empty. outputFileName keeps
                    // only the name; the preview path is rebuilt later from
                    // MediaUtils.getVideoDir.
                    String outputName = DateUtils.formatCompact(Calendar
                            .getInstance().getTime().getTime());

                    if (outputName.length() == 0) {
                        outputName = "media_recorder_indoona3";
                    }

                    outputName += ".mp4";

                    File output = new File(outputFolder, outputName);


                    outputFileName = output.getName();

                    mediaRecorder = new MediaRecorder();

                    // MediaRecorder.setCamera needs the camera unlocked. This lock/unlock pair
                    // leaves it unlocked from the recording thread just before it is handed over.
                    camera.lock();
                    camera.unlock();
                    mediaRecorder.setPreviewDisplay(previewView.getHolder()
                            .getSurface());
                    mediaRecorder.setCamera(camera);
                    // MediaRecorder expects the sources to be set before the output format, and
                    // the encoders, frame rate, size and output file after the format. prepare
                    // must come last, otherwise these calls throw IllegalStateException.
                    mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                    mediaRecorder.setVideoFrameRate(videoQuality.frameRate);
                    // A bitRate of 0 or less skips the call, so the encoder uses its own default
                    // rate.
                    if (videoQuality.bitRate > 0)
                        mediaRecorder.setVideoEncodingBitRate(videoQuality.bitRate);

                    // The orientation hint is written into the MP4 so that players rotate the
                    // video. It is derived from the camera id and the angle captured when the
                    // thread started.
                    final int videoOrientation = CameraConfig.computeOrientation(cameraId, camera, angle);

                    mediaRecorder.setOrientationHint(videoOrientation);
                    mediaRecorder.setOutputFile(outputFolder + "/"
                            + outputName);
                    // If the size is rejected, it is logged and setup continues. The recorder then
                    // keeps whatever size it had before the call.
                    try {
                        mediaRecorder.setVideoSize(videoQuality.width, videoQuality.height);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        String message = String.format(Locale.US,
                                "Video recorder, set video size failed: width=%s, height=%s",
                                videoQuality.width, videoQuality.height);
                        ExceptionLogger.getInstance().logException("General", message, e);
                    }
                    try {
                        mediaRecorder.prepare();
                        mediaRecorder.start();
                        // setRecordingState touches views and the timer, so it is posted to the UI
                        // thread rather than called from the recording thread.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                setRecordingState(true);

                            }
                        });
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                        onRecorderStartFailed();
                    } catch (IOException e) {
                        e.printStackTrace();
                        onRecorderStartFailed();
                    }


                }
            });

            recordThread.start();

        }
    }

    /**
     * Runs when prepare or start throws. The recorder never started, so it is released without
     * calling stop, and the toggle and timer are reset. The error dialog appears only while the
     * fragment is attached.
     */
    private void onRecorderStartFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                releaseRecorder(false);
                recording = false;
                startRecordToggle.setChecked(recording);
                setRecordingState(false);
                if (isAdded()) {
                    ((BaseActivity) getActivity())
                            .showErrorDialog(getString(R.string.permission_denied_camera));
                }
            }
        });
    }

    /**
     * Becomes false when MediaRecorder.stop throws. stop throws a RuntimeException when no valid
     * data was recorded, for example when stop follows start almost at once. The record listener
     * checks this flag before showing a preview.
     */
    private boolean fileReady = true;

    /**
     * Does nothing when no recorder exists. After reset and release, reconnect and lock give the
     * camera back to this process so the preview and the next recording can use it.
     * setRecordingState(false) runs in the finally block even when stop throws.
     */
    private void releaseRecorder(boolean stopRecording) {
        if (mediaRecorder != null) {
            if (stopRecording) {
                try {
                    mediaRecorder.stop();
                    fileReady = true;

                } catch (IllegalStateException e) {
                    fileReady = false;
                    e.printStackTrace();

                } catch (RuntimeException e) {
                    fileReady = false;
                    e.printStackTrace();
                } finally {
                    setRecordingState(false);
                }

            }

            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;

            try {
                camera.reconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            camera.lock();
        }
    }


    /**
     * Joins the given folder with outputFileName. The photo flow calls this, so the result is the
     * JPEG name that savePhoto stored.
     */
    public void openRecording(String filePath) {
        if (getActivity() != null) {
            ((CameraRecorderActivity) getActivity()).showPreview(filePath + "/"
                    + outputFileName, recordMode);

        }
    }

    final DialogInterface.OnCancelListener cancelLogger = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            Logger.d(TAG, "onCancel(DialogInterface dialog)");
        }
    };

    final DialogInterface.OnDismissListener dismissLogger = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Logger.d(TAG, "onDismiss(DialogInterface dialog)");
        }
    };

    private boolean dirty = false;


    /**
     * No loader is created here, and the remaining LoaderCallbacks methods have empty bodies.
     */
    @Override
    public Loader<Void> onCreateLoader(int id, Bundle args) {
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Void> loader, Void data) {
        deliverResult(loader, (Void) data);
    }

    public void deliverResult(Loader<Void> loader, Void data) {

    }

    @Override
    public void onLoaderReset(Loader<Void> loader) {

    }

    private int recordMode;

    /**
     * The Handler is created on the UI thread and so posts to its looper. onCreate runs before
     * onCreateView assigns recordMode, so on a first creation recordMode is still 0 and the timer
     * is built. restartPreview and setRecordingState depend on the timer existing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        if (recordMode == 0) {
            // A CountDownTimer with Long.MAX_VALUE acts as an endless one-second ticker. Each tick
            // adds a second and formats H:MM:SS. For example, 3725 seconds gives totalMinutes 62,
            // hours 1, minutes 2 and seconds 5, shown as "1:02:05".
            timer = new CountDownTimer(Long.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    elapsedSeconds++;
                    Integer value = new Integer(elapsedSeconds);
                    String text = value.toString();
                    long seconds = elapsedSeconds;
                    int totalMinutes = (int) (seconds / 60);
                    int hours = totalMinutes / 60;
                    int minutes = totalMinutes % 60;

                    timerText.setText(String.format("%d:%02d:%02d", hours, minutes, seconds % 60));


                }

                @Override
                public void onFinish() {

                }
            };
        }
    }

    /**
     * Requires arguments that hold EXTRA_TYPE. Mode 0 shows the record toggle, wires the stop
     * button and hides flash. Mode 1 shows the take-picture button and hides mute. The wake lock
     * created here is acquired in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        recordMode = getArguments().getInt(CameraRecorderActivity.EXTRA_TYPE);

        View view = inflater.inflate(R.layout.fragment_camera_recorder,
                container, false);

        touchContainer = (RelativeLayout) view
                .findViewById(R.id.broadcaster_container_rl);

        wakeLock = ((PowerManager) getActivity().getSystemService(
                Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                getActivity().getPackageName());
        previewBackground = (ImageView) view
                .findViewById(R.id.broadcaster_video_preview_background_iv);


        hideBackgroundIfUnsupported();




        qualityDisplayLayout = (RelativeLayout) view.findViewById(R.id.broadcaster_quality_display_rl);

        timerText = (TextView) qualityDisplayLayout.findViewById(R.id.broadcaster_quality_display_tv);


        initTouchListener();


        backButton = (Button) view
                .findViewById(R.id.broadcaster_video_back_bt);

        backButton.setOnClickListener(backClickListener);

        flashToggle = (ToggleButton) view.findViewById(R.id.broadcaster_video_flash_camera_bt);
        if (flashToggle != null) {
            flashToggle.setOnClickListener(flashClickListener);
        }
        flipCameraButton = (Button) view
                .findViewById(R.id.broadcaster_video_flip_camera_bt);

        if (flipCameraButton != null) {
            flipCameraButton.setOnClickListener(flipClickListener);
        }

        if (recordMode == 0) {
            startRecordToggle = (ToggleButton) view
                    .findViewById(R.id.broadcaster_start_record_bt);

            startRecordToggle.setOnClickListener(recordClickListener);
            startRecordToggle.setVisibility(View.VISIBLE);

            stopRecordButton = (Button) view.findViewById(R.id.broadcaster_stop_record_bt);
            stopRecordButton.setOnClickListener(stopClickListener);
            flashToggle.setVisibility(View.GONE);
            flipCameraButton.setBackgroundResource(R.drawable.video_switchcamera_btn);
        }

        muteToggle = (ToggleButton) view
                .findViewById(R.id.broadcaster_mute_tb);

        muteToggle.setOnClickListener(muteClickListener);

        if (recordMode == 1) {

            takePictureButton = (Button) view
                    .findViewById(R.id.broadcaster_picture_record_bt);

            takePictureButton.setOnClickListener(takePictureClickListener);
            takePictureButton.setVisibility(View.VISIBLE);

            muteToggle.setVisibility(View.GONE);
        }

        // When recording is not supported, the flip and flash controls are hidden in both modes.
        if (!isRecordingSupported()) {
            if (buttonBarBackground != null) {
                buttonBarBackground
                        .setImageResource(R.drawable.com_jalletec_libstreaming_button_bar_background_2);
            }
            flipCameraButton.setVisibility(View.GONE);
            flashToggle.setVisibility(View.GONE);
        }

        previewView = (Preview) view.findViewById(R.id.broadcaster_video_pv);

        return view;
    }


    @Override
    public void onPause() {
        // A recording still running is stopped and finalised here. The camera is released only
        // when recording is supported.
        releaseRecorder(true);
        if (isRecordingSupported()) {
            releaseCamera();
        }

        // Rotations 90 and 180 request portrait; any other rotation clears the request. onResume
        // locks landscape again.
        if (deviceRotation == 90 || deviceRotation == 180) {
            getActivity()
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            getActivity()
                    .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        orientationListener.disable();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new listener is created on each resume because onPause disabled the previous one.
        // Orientation is locked to landscape before restartPreview opens the camera.
        orientationListener = new OrientationListener(getActivity(),
                SensorManager.SENSOR_DELAY_NORMAL);

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }

        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        restartPreview();


    }

    /**
     * Opens the camera and resets the state. Before the first resume recorderState is null, so the
     * IDLE check fails and setRecordingState(false) runs, which cancels the timer and refreshes
     * the controls.
     */
    private void restartPreview() {
        refreshQuality();

        openCamera();

        if (!RecorderState.IDLE.equals(getRecorderState())) {

            setRecorderState(RecorderState.IDLE);
            setRecordingState(false);
        }

        applyOrientation();
    }

    public RecorderState getRecorderState() {
        return recorderState;
    }

    protected void toggleFlash() {
        // Acts only while a camera is open and CameraConfig.isTorchOn reports true for the current
        // id. applyOrientation then refreshes the flash toggle's checked and enabled state.
        if (camera != null && CameraConfig.isTorchOn(cameraId)) {
            CameraConfig.toggleFlashMode(camera, cameraId, flashModes);
            applyOrientation();
        }
    }


    private boolean muted = false;
    private boolean pictureInProgress = false;


    private ToggleButton startRecordToggle;


    /**
     * The recording flag is flipped before any work is done. Starting disables the toggle for 700
     * ms so a quick second tap does not reach the stop branch while the worker thread may still be
     * preparing. rotateViews, called from setRecordingState(true), re-enables the toggle once the
     * recorder has started.
     */
    private View.OnClickListener recordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {


            recording = !recording;
            startRecordToggle.setChecked(recording);

            applyOrientation();

            if (recording) {
                startRecording();
                startRecordToggle.setEnabled(false);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startRecordToggle.setEnabled(true);
                    }
                }, 700);
            } else {
                // Releasing the recorder
                releaseRecorder(!recording);
                if (fileReady) {
                    startRecordToggle.setEnabled(false);
                    // Showing a preview of the output file
                    File outputFile = new File(MediaUtils.getVideoDir(), outputFileName);
                    if (outputFile.exists()) {
                        MediaUtils.scanVideoFile(outputFile.getAbsolutePath());
                        ((CameraRecorderActivity) getActivity()).showPreview(outputFile.getAbsolutePath(), recordMode);
                    }
                }


            }

        }
    };

    private View.OnClickListener flipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchCamera();
        }
    };

    /**
     * Runs only when not recording and when the camera count is not 1. The next id wraps around:
     * with 2 cameras and cameraId 1, (1 + 1) % 2 gives 0. The order of steps follows openCamera,
     * but the preview is restarted through startCameraPreview.
     */
    public void switchCamera() {
        if (!isRecording()) {
            int numberOfCameras = Camera.getNumberOfCameras();
            if (numberOfCameras != 1) {

                if (!qualityAdjustable) {
                    setRecorderState(RecorderState.IDLE);
                }

                if (camera != null) {
                    camera.stopPreview();
                    previewView.configure(null, null, recordMode);
                    camera.release();
                    camera = null;
                }
                camera = Camera.open((cameraId + 1) % numberOfCameras);
                cameraId = (cameraId + 1) % numberOfCameras;
                displayRotation = CameraConfig.applyDisplayOrientation(getActivity(), cameraId, camera);
                flashModes[cameraId] = Camera.Parameters.FLASH_MODE_OFF;

                refreshQuality();

                applyPreviewFpsRange();

                // Mask 14 is 8 | 4 | 2, so the picture size, picture format and JPEG quality are
                // all applied.
                applyCameraParameters(14);

                previewView.startCameraPreview(camera, videoQuality, recordMode);

                applyOrientation();

            }
        }
    }

    /**
     * Re-applies the current rotation. For deviceRotation 90, rotateViews(90) animates from -90 to
     * -90, so the controls hold their pose while the camera rotation and button states are
     * refreshed.
     */
    protected void applyOrientation() {
        rotateViews(deviceRotation);
    }

    /**
     * Returns false for a null entry or for OFF, and openCamera and switchCamera set OFF each time
     * a camera opens.
     */
    public boolean isFlashAvailable(int cameraID) {
        return flashModes[cameraID] != null
                && !flashModes[cameraID].equals(Camera.Parameters.FLASH_MODE_OFF);
    }

    public boolean canUseView() {
        return isViewAttached(true);
    }

    /**
     * Passing false skips the isDetached check. canUseView passes true, and openCamera relies on
     * canUseView before touching previewView.
     */
    public boolean isViewAttached(boolean validateNotDetached) {
        return getView() != null && getActivity() != null
                && (!validateNotDetached || !isDetached());
    }

    /**
     * Only flips the flag and refreshes the controls. updateOverlay and updateMuteButton read the
     * flag.
     */
    private View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            muted = !muted;
            applyOrientation();
        }
    };

    private boolean isMuted() {
        return muted;
    }

    public boolean isRecording() {
        return recording;
    }

    private boolean isRecordingSupported() {
        return RecorderSettings.enabled;
    }

    private boolean recording = false;



    private View.OnClickListener takePictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // takePicture cannot be called again until the previous capture finishes. openCamera
            // clears this flag once the preview is configured again.
            if (!pictureInProgress) {
                pictureInProgress = true;
                camera.takePicture(null, null, pictureCallback);
            }
        }
    };

    /**
     * Only swaps the visibility of the stop and record buttons. Stopping the recorder happens in
     * recordClickListener.
     */
    private View.OnClickListener stopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopRecordButton.setVisibility(View.GONE);
            startRecordToggle.setVisibility(View.VISIBLE);


        }
    };

    /**
     * The bytes are wrapped in a one-element array so that rotateJpeg can replace data[0] with
     * re-encoded bytes before the file is written.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            new PhotoSaveTask().execute(new byte[][]{data});

        }
    };

    /**
     * doInBackground runs savePhoto on a worker thread, and onPostExecute passes the resulting
     * path, or null, to onSaved on the UI thread.
     */
    class PhotoSaveTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] data) {
            return savePhoto((byte[][]) data);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSaved((String) result);
        }

        protected String savePhoto(byte[]... data) {
            /*
            * Do some post processing to be able to save photos that preview correctly
             */


            final int orientation = deviceRotation;

            final Camera.CameraInfo camInfo =
                    new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, camInfo);

            if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (orientation == 90) {
                    rotateJpeg(mirrorMatrix(new Matrix()), orientation == 270 ? -180 : 180, camInfo.facing, data);
                } else if (orientation == 270) {
                    rotateJpeg(mirrorMatrix(new Matrix()), orientation == 270 ? -180 : 180, camInfo.facing, data);
                }
            } else {
                if (orientation > 0) {
                    rotateJpeg(null, orientation == 270 ? -90 : orientation, camInfo.facing, data);
                }
            }

            String outputFolder = MediaUtils.getImagesDir();
            File dir = new File(outputFolder);
            String outputName = null;
            if (!dir.exists()) {
                // If the images folder cannot be created while the fragment is attached, an error
                // is posted and null is returned, so onSaved opens nothing.
                if (!dir.mkdirs()) {
                    if (isAdded()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    ((BaseActivity) getActivity())
                                            .showErrorDialog(getString(R.string.permission_denied_camera));
                                }
                            }
                        });

                        return null;
                    }
                }
            }

            // Photo names use the same date scheme as videos, falling back to
            // MediaUtils.getMediaPrefKey when the date string is empty. The name is stored in the
            // shared outputFileName, which openRecording later reads. A file with the same name is
            // deleted before writing.
            outputName = DateUtils.formatCompact(Calendar
                    .getInstance().getTime().getTime());

            if (outputName.length() == 0) {
                outputName = MediaUtils.getMediaPrefKey();
            }

            outputName += ".jpg";

            outputFileName = outputName;


            File output = new File(outputFolder, outputFileName);
            if (output.exists()) {
                output.delete();
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(output.getPath());
                BufferedOutputStream bos = new BufferedOutputStream(fos);

                // The bytes are flushed and synced to disk before the media scanner is told about
                // the file, so the scan sees a complete JPEG.
                bos.write(data[0]);
                bos.flush();
                fos.getFD().sync();
                bos.close();

                MediaUtils.scanImageFile(output.getPath());
            } catch (IOException e) {
                Logger.e("PictureDemo", "Exception in photoCallback " + e);
                return null;
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Null is returned when the directory is missing or writing failed.
            return output.getAbsolutePath();
        }

        /**
         * The first matrix, values {-1, 0, 0, 0, 1, 0, 0, 0, 1}, negates x, and preScale(1, -1)
         * negates y. Applied to an identity matrix, the product is diag(-1, -1), a point
         * reflection through the origin.
         */
        private Matrix mirrorMatrix(Matrix matrix) {
            float[] mirrorY = {-1, 0, 0, 0, 1, 0, 0, 0, 1};
            Matrix m = new Matrix();

            m.setValues(mirrorY);

            matrix.preScale(1, -1);
            matrix.postConcat(m);

            return matrix;
        }

        private Matrix rotateMatrix(Matrix matrix, int angle) {
            // Matrix.setRotate replaces all earlier contents of the matrix with a pure rotation
            // about the origin.
            matrix.setRotate(angle);
            return matrix;
        }

        /**
         * Decodes the JPEG, then chooses the angle from the image's shape. ±90 is skipped when the
         * image is already portrait (height greater than width). For the front camera, 180 becomes
         * -90 and -180 becomes 90 when the image is landscape. For the back camera, 180 is skipped
         * and -180 becomes 90 when the image is landscape.
         */
        private void rotateJpeg(Matrix matrix, int angle, int faceId, byte[]... data) {
            Bitmap rotoBit = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
            int height = rotoBit.getHeight();
            int width = rotoBit.getWidth();

            if (angle == 90 || angle == -90) {
                if (height > width) {
                    return;
                }
            } else if (faceId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                if (angle == 180) {
                    if (width > height) {
                        angle = -90;
                    }
                } else if (angle == -180) {
                    if (width > height) {
                        angle = 90;
                    }
                }
            } else {
                if (angle == 180) {
                    if (width > height) {
                        return;
                    }
                } else if (angle == -180) {
                    if (width > height) {
                        angle = 90;
                    }
                }
            }

            // Bitmap.createBitmap sizes its output from the transformed bounds, so a ±90 rotation
            // swaps the dimensions. For example, a 4000x3000 front-camera image at rotation 90
            // gets angle -90 and comes out 3000x4000. It is re-encoded at quality 100 into
            // data[0].
            Bitmap bitmap = Bitmap.createBitmap(rotoBit, 0, 0, width, height, rotateMatrix(matrix == null ? new Matrix() : matrix, angle), true);
            rotoBit.recycle();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            data[0] = baos.toByteArray();

            try {
                baos.close();
            } catch (IOException t) {
                Logger.e(TAG, "Exception in closing a BAOS??? " + t);
            }
        }

        /**
         * Opens the preview from the images folder joined with outputFileName, which savePhoto set
         * on the worker thread before returning.
         */
        protected void onSaved(String filePath) {
            super.onPostExecute(filePath);

            // A null path means the photo could not be saved.
            if (filePath != null) {
                String path = MediaUtils.getImagesDir();
                openRecording(path);
            }

        }
    }



    protected void showQualityDisplay() {

        handler.obtainMessage(RecorderMessage.MESSAGE_WHAT_QUALITY_DISPLAY_SHOW.getCode())
                .sendToTarget();

    }

    /**
     * Every touch-down in the container's gesture detector triggers showQualityDisplay.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            showQualityDisplay();
            return super.onDown(e);
        }


    };

    private void initTouchListener() {

        gestureDetector = new GestureDetector(this.getActivity(),
                gestureListener);

        touchContainer.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }

    private IntentFilter broadcastFilter = new BroadcasterIntentFilter();


    /**
     * Must run on the UI thread because it drives the views and the CountDownTimer. Starting
     * resets elapsedSeconds to 0 before the timer runs. applyOrientation refreshes the enabled
     * states that depend on isRecording.
     */
    public void setRecordingState(boolean isStarted) {

        recording = isStarted;
        applyOrientation();
        updateOverlay();
        if (isStarted) {
            elapsedSeconds = 0;
            timer.start();
        } else {
            timer.cancel();
        }


    }

    /**
     * state must be non-null because equals is called on it. An equal state leaves the field
     * unchanged.
     */
    public void setRecorderState(RecorderState state) {
        if (!state.equals(getRecorderState())) {
            recorderState = state;
        }
    }



    /**
     * The mask bits are tested separately: 2 sets JPEG quality, 4 sets picture format and 8 sets
     * the picture size found for videoQuality. Auto focus is set whenever the camera supports it,
     * whatever the mask. Nothing happens while no camera is open.
     */
    protected void applyCameraParameters(int mask) {
        Camera.Parameters params;
        if (camera != null) {
            params = camera.getParameters();
            if ((mask & 4) == 4) {
                params.setPictureFormat(PictureSettings.pictureFormat);
            }

            if ((mask & 2) == 2) {
                params.setJpegQuality(PictureSettings.jpegQuality);
            }

            if ((mask & 8) == 8) {
                Camera.Size size = CameraConfig.findPictureSize(camera, videoQuality);
                params.setPictureSize(size.width, size.height);
            }

            if (CameraConfig.getFocusModes(camera).contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            camera.setParameters(params);
            applyOrientation();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    protected void openCamera() {

        /**
         * make sure to wait for the view to be ready
         */

        if (canUseView()) {
            // Until the fragment's view and activity are available, the method retries every 500
            // ms, as the else branch below shows. Any camera already open is detached from the
            // preview and released before a new one is opened.
            try {
                if (camera != null) {
                    previewView.configure(null, null, recordMode);
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }

                // The current id is kept only when it is greater than CameraConfig.activeCameraId;
                // otherwise the preferred id is used. For example, if activeCameraId were 0, an id
                // of 1 would be kept and an id of 0 would be replaced.
                cameraId = cameraId > CameraConfig.activeCameraId ? cameraId : CameraConfig.getPreferredCameraId();


                camera = Camera.open(cameraId);

                refreshQuality();

                applyPreviewFpsRange();

                displayRotation = CameraConfig.applyDisplayOrientation(getActivity(), cameraId, camera);

                flashModes[cameraId] = Camera.Parameters.FLASH_MODE_OFF;

                applyCameraParameters(14);

                previewView.configure(camera, videoQuality, recordMode);
                pictureInProgress = false;

                applyOrientation();


            } catch (RuntimeException e) {
                e.printStackTrace();
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent data = new Intent();
                        getActivity().setResult(Activity.RESULT_CANCELED, data);
                        data.putExtra("ERROR", true);
                        getActivity().finish();

                    }
                });
            }
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openCamera();
                }
            }, 500);
        }

    }

    /**
     * Checks the supported range of FPS and sets the correct minimum and maximum values
     */
    private void applyPreviewFpsRange() {
        // Runs in video mode only. Supported ranges are in frames per second times 1000, and the
        // last listed range that contains the target wins. For example, with frameRate 30 the
        // target is 30000, so among [15000, 15000], [15000, 30000] and [30000, 30000] the range
        // [30000, 30000] is chosen.
        if (recordMode == 0) {
            int max = -1;
            int min = -1;
            for (int[] fpsRange : camera.getParameters().getSupportedPreviewFpsRange()) {
                if (fpsRange[0] <= videoQuality.frameRate * 1000 && fpsRange[1] >= videoQuality.frameRate * 1000) {
                    min = fpsRange[0];
                    max = fpsRange[1];
                }
            }

            Camera.Parameters trololo = camera.getParameters();
            trololo.setPreviewFpsRange(min, max);
            camera.setParameters(trololo);
        }
    }

    /**
     * The preview is detached from the camera before stopPreview and release, the same order used
     * in openCamera and switchCamera.
     */
    protected void releaseCamera() {
        if (camera != null) {
            previewView.configure(null, null, recordMode);
            camera.stopPreview();
            camera.release();
            camera = null;

        }
    }

    /**
     * The flash toggle is enabled only when recording is supported, the torch check passes and no
     * recording is running. It is checked only when it is also enabled and the current camera's
     * flash entry is not OFF. View.setAlpha needs Honeycomb, hence the version check.
     */
    protected boolean updateFlashButton() {
        boolean keyGuard = true;
        if (isRecordingSupported()) {
            boolean available = CameraConfig.isTorchOn(cameraId);
            keyGuard = available && !isRecording();
        } else {
            keyGuard = false;
        }

        flashToggle.setEnabled(keyGuard);

        flashToggle.setChecked(keyGuard && isFlashAvailable(cameraId));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            flashToggle.setAlpha(keyGuard ? fullAlpha : dimmedAlpha);
        }
        return keyGuard;
    }

    protected boolean updateFlipButton() {
        boolean keyGuard = true;
        if (isRecordingSupported()) {
            // The flip button is enabled only with more than one camera, recording supported and
            // no recording running.
            boolean available = Camera.getNumberOfCameras() > 1;
            keyGuard = available && !isRecording();
        } else {
            keyGuard = false;
        }

        flipCameraButton.setEnabled(keyGuard);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            flipCameraButton.setAlpha(keyGuard ? fullAlpha : dimmedAlpha);
        }
        return keyGuard;

    }

    protected void updateOverlay() {
        if (!isRecording()) {
            if (overlayView != null) {
                overlayView.setVisibility(View.GONE);
            }
        } else if (overlayView != null) {
            overlayView.setVisibility(isMuted() ? View.INVISIBLE
                    : View.VISIBLE);
        }
    }

    protected boolean updateMuteButton() {
        // The mute toggle is enabled only while recording, and it shows checked only when
        // recording and muted are both true.
        boolean keyGuard = isRecording();
        muteToggle.setEnabled(keyGuard);
        muteToggle.setChecked(keyGuard && muted);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            muteToggle.setAlpha(keyGuard ? fullAlpha : dimmedAlpha);
        }
        return keyGuard;
    }

    /**
     * Hides the preview background when recording is not supported.
     */
    protected void hideBackgroundIfUnsupported() {
        if (!isRecordingSupported()) {
            previewBackground.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * First writes newAngle as the camera's JPEG rotation when parameters can be read.
     * getParameters can throw once the camera has been released, and that error is ignored. The
     * old deviceRotation and newAngle then set the animation: from 90 to 180 animates -90 to -180,
     * and from 270 to 0 animates 90 to 0.
     */
    private void rotateViews(final int newAngle) {
        if (camera != null) {
            Camera.Parameters params = null;
            try {
                params = camera.getParameters();
            } catch (RuntimeException e) {
            }

            if (params != null && params.getPictureSize() != null) {
                params.setRotation(newAngle);
                camera.setParameters(params);
            }
        }


        int _fromAngle;
        int _toAngle;
        if (deviceRotation == 0) {
            _fromAngle = 0;
            if (newAngle == 90) {
                _toAngle = -90;
            } else if (newAngle == 270) {
                _toAngle = 90;
            } else {
                _toAngle = 0;
            }
        } else if (deviceRotation == 90) {
            _toAngle = -90;
            _fromAngle = -90;
            if (newAngle == 0) {
                _toAngle = 0;
                _fromAngle = -90;
            } else if (newAngle == 180) {
                _toAngle = -180;
                _fromAngle = -90;
            }
        } else if (deviceRotation == 180) {
            _fromAngle = 180;
            if (newAngle == 90) {
                _toAngle = 270;
            } else if (newAngle == 270) {
                _toAngle = 90;
            } else {
                _toAngle = 180;
            }
        } else if (deviceRotation == 270) {
            _fromAngle = 90;
            if (newAngle == 0) {
                _toAngle = 0;
                _fromAngle = 90;
            } else if (newAngle == 180) {
                _toAngle = 180;
                _fromAngle = 90;
            } else {
                _toAngle = 90;
            }
        } else {
            _fromAngle = 0;
            _toAngle = 0;
        }

        // fillAfter keeps each control at its final angle after the 400 ms animation. The same
        // animation set is started on all the mode's controls so they turn together.
        final AnimationSet animationSet = new AnimationSet(true);
        animationSet.setInterpolator(new LinearInterpolator());
        animationSet.setFillAfter(true);
        animationSet.setFillEnabled(true);
        RotateAnimation anim = createRotateAnimation(_toAngle, _fromAngle);
        animationSet.addAnimation(anim);


        updateFlipButton();
        updateMuteButton();
        updateFlashButton();

        if (recordMode == 0) {
            startRecordToggle.startAnimation(animationSet);
            if (!startRecordToggle.isEnabled()) {
                startRecordToggle.setEnabled(true);
            }
            stopRecordButton.startAnimation(animationSet);
            // The per-view animation path is taken only on the first API level; newer devices
            // share animationSet.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.BASE) {
                muteToggle.startAnimation(createViewAnimation(muteToggle,
                        updateMuteButton() ? fullAlpha : dimmedAlpha, _toAngle, _fromAngle));
            } else {
                muteToggle.startAnimation(animationSet);
            }
            qualityDisplayLayout.startAnimation(animationSet);
        } else if (recordMode == 1) {
            takePictureButton.startAnimation(animationSet);
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.BASE) {
            flashToggle.startAnimation(createViewAnimation(flashToggle,
                    updateFlashButton() ? fullAlpha : dimmedAlpha, _toAngle, _fromAngle));

            flipCameraButton.startAnimation(createViewAnimation(
                    flipCameraButton, updateFlipButton() ? fullAlpha
                            : dimmedAlpha, _toAngle, _fromAngle));
        } else {
            flashToggle.startAnimation(animationSet);
            flipCameraButton.startAnimation(animationSet);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    /**
     * Takes the end angle first, while RotateAnimation takes the start angle first, so the
     * arguments are swapped in the call. Rotation pivots on the view's centre.
     */
    private RotateAnimation createRotateAnimation(float toAngle,
                                                  float fromAngle) {

        RotateAnimation rotateAnimation = new RotateAnimation(fromAngle,
                toAngle, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(400);
        return rotateAnimation;
    }

    /**
     * Wraps a single rotate animation in a set. The listener callbacks have empty bodies.
     */
    private AnimationSet createViewAnimation(final View target,
                                             final float toAlpha, float toAngle, float fromAngle) {

        RotateAnimation rotateAnimation = createRotateAnimation(toAngle,
                fromAngle);

        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

        });

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(rotateAnimation);

        return animationSet;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Acquire and release are paired in onStart and onStop. The lock keeps the screen on,
        // dimmed, while the fragment is started.
        if (wakeLock != null) {
            wakeLock.acquire();
        }
    }

    @Override
    public void onStop() {
        if (wakeLock != null) {
            wakeLock.release();
        }

        super.onStop();
    }

    /**
     * videoQuality is rebuilt from cameraId, displayRotation and recordMode only when recording is
     * supported. recorderSettings and qualityAdjustable are refreshed in every case, and the
     * quality display message is then sent.
     */
    protected void refreshQuality() {
        if (isRecordingSupported()) {
            videoQuality = CameraConfig.buildVideoSize(cameraId, displayRotation, recordMode);

            recorderSettings = CameraConfig.getCameraSettings(cameraId);
        } else {
            recorderSettings = CameraConfig.getCameraSettings(cameraId);
        }

        qualityAdjustable = CameraConfig.isVideoSupported();

        handler.obtainMessage(RecorderMessage.MESSAGE_WHAT_QUALITY_DISPLAY_SHOW.getCode())
                .sendToTarget();
    }
}
