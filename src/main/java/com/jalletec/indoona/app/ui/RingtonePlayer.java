package com.jalletec.indoona.app.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a sound from a uri on a given audio stream. An instance is one player (a voice note in a
 * chat); the static calls drive the call sounds: the incoming ring, the ringback and busy tones,
 * the short alerts, and the speakerphone.
 *
 * The calls that take no context act through the application context of the last call that gave
 * one, and do nothing before any has.
 */
public class RingtonePlayer {

    private static final String TAG = RingtonePlayer.class.getCanonicalName();

    private static final long[] RING_VIBRATION = {0, 1000, 1000};

    private static Context appContext;
    private static RingtonePlayer ring;
    private static RingtonePlayer notification;
    private static RingtonePlayer sound;
    private static ToneGenerator ringback;
    private static ToneGenerator busyTone;
    private static ToneGenerator alertTone;
    private static boolean ringMuted;

    private final Context context;
    private final int streamType;
    private final boolean looping;
    private final Runnable onCompletion;
    private final Runnable onError;
    private MediaPlayer mediaPlayer;
    private boolean preparing;
    private float volume = 1f;

    /**
     * onCompletion runs when the sound ends, onError when it cannot be played; either may be null.
     */
    public RingtonePlayer(Context context, int streamType, boolean looping, Runnable onCompletion, Runnable onError) {
        this.context = context;
        this.streamType = streamType;
        this.looping = looping;
        this.onCompletion = onCompletion;
        this.onError = onError;
        remember(context);
    }

    /**
     * Replaces any sound loaded before. Playback starts as soon as the player is prepared.
     */
    public void loadAndPrepare(Uri uri) {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(streamType);
        mediaPlayer.setLooping(looping);
        mediaPlayer.setVolume(volume, volume);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                preparing = false;
                player.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                if (onCompletion != null) {
                    onCompletion.run();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                release();
                if (onError != null) {
                    onError.run();
                }
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(context, uri);
            preparing = true;
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot play " + uri, e);
            release();
            if (onError != null) {
                onError.run();
            }
        }
    }

    public boolean isPreparing() {
        return preparing;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && !preparing && mediaPlayer.isPlaying();
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resume() {
        if (mediaPlayer != null && !preparing) {
            mediaPlayer.start();
        }
    }

    /**
     * In milliseconds; 0 while nothing is prepared.
     */
    public int getDuration() {
        return mediaPlayer != null && !preparing ? mediaPlayer.getDuration() : 0;
    }

    public int getPosition() {
        return mediaPlayer != null && !preparing ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Ends the sound early, without running onCompletion.
     */
    public void stop() {
        release();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        preparing = false;
    }

    private void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    // call and notification sounds
    // ****************************

    private static void remember(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static AudioManager audioManager() {
        return appContext != null ? (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE) : null;
    }

    /**
     * A raw resource of the app by name, or null when the app has none of that name.
     */
    private static Uri rawUri(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        return id != 0 ? Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id) : null;
    }

    private static RingtonePlayer play(Context context, int streamType, boolean looping, Uri uri) {
        RingtonePlayer player = new RingtonePlayer(context, streamType, looping, null, null);
        if (uri != null) {
            player.loadAndPrepare(uri);
        }
        return player;
    }

    /**
     * Plays a sound once on the notification stream, cutting short the one played before. A null
     * uri plays nothing.
     */
    public static void playSound(Context context, Uri uri) {
        if (sound != null) {
            sound.release();
        }
        sound = play(context, AudioManager.STREAM_NOTIFICATION, false, uri);
    }

    public static boolean isWiredHeadsetConnected(Context context) {
        remember(context);
        return audioManager().isWiredHeadsetOn();
    }

    /**
     * Starts the incoming ring as the ringer mode allows: the ring in normal mode, a repeating
     * vibration in vibrate mode, nothing in silent mode. A ring muted before starts unmuted.
     */
    public static void playIncomingRing(Context context, boolean headsetPlugged) {
        ringMuted = false;
        playRingLoop(context, headsetPlugged);
        if (audioManager().getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            ((Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(RING_VIBRATION, 0);
        }
    }

    /**
     * (Re)starts the looping ring, in normal ringer mode only. With a wired headset plugged the
     * ring plays in the headset alone (music stream), otherwise on the ring stream. A muted ring
     * stays muted.
     */
    public static void playRingLoop(Context context, boolean headsetPlugged) {
        remember(context);
        if (ring != null) {
            ring.release();
            ring = null;
        }
        if (audioManager().getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            Uri uri = rawUri(appContext, "indoona_ring_long");
            ring = new RingtonePlayer(appContext, headsetPlugged ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_RING, true, null, null);
            ring.setVolume(ringMuted ? 0f : 1f);
            ring.loadAndPrepare(uri != null ? uri : Settings.System.DEFAULT_RINGTONE_URI);
        }
    }

    public static void stopRing() {
        if (ring != null) {
            ring.release();
            ring = null;
        }
        if (appContext != null) {
            ((Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        }
    }

    /**
     * Silences the ring that is playing (and the one a headset change restarts) until
     * restoreRingVolume.
     */
    public static void muteRingVolume() {
        ringMuted = true;
        if (ring != null) {
            ring.setVolume(0f);
        }
    }

    public static void restoreRingVolume() {
        ringMuted = false;
        if (ring != null) {
            ring.setVolume(1f);
        }
    }

    /**
     * The short sound played in place of the ring when a Bluetooth headset is in voice
     * recognition: it goes on the call stream, which the headset carries.
     */
    public static void playNotificationSound(Context context) {
        stopNotification();
        notification = play(context, AudioManager.STREAM_VOICE_CALL, false, Settings.System.DEFAULT_NOTIFICATION_URI);
    }

    public static void stopNotification() {
        if (notification != null) {
            notification.release();
            notification = null;
        }
    }

    public static void playAlert098(Context context) {
        playSound(context, rawUri(context, "alert_098"));
    }

    public static void playAlert105(Context context) {
        playSound(context, rawUri(context, "alert_105"));
    }

    public static void playRingback(Context context) {
        remember(context);
        stopRingback();
        ringback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
    }

    public static void stopRingback() {
        if (ringback != null) {
            ringback.release();
            ringback = null;
        }
    }

    public static void playBusyTone(Context context) {
        remember(context);
        stopBusyTone();
        busyTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        busyTone.startTone(ToneGenerator.TONE_SUP_BUSY);
    }

    public static void stopBusyTone() {
        if (busyTone != null) {
            busyTone.release();
            busyTone = null;
        }
    }

    /**
     * Two seconds of the error tone on the call stream, when the call's credit runs out.
     */
    public static void playNoCreditTone(Context context) {
        remember(context);
        if (alertTone == null) {
            alertTone = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        }
        alertTone.startTone(ToneGenerator.TONE_SUP_ERROR, 2000);
    }

    public static void setSpeakerphoneOn(boolean on) {
        if (appContext != null) {
            audioManager().setSpeakerphoneOn(on);
        }
    }

    public static boolean isSpeakerphoneOn() {
        return appContext != null && audioManager().isSpeakerphoneOn();
    }

    public static void toggleSpeakerphone() {
        setSpeakerphoneOn(!isSpeakerphoneOn());
    }
}
