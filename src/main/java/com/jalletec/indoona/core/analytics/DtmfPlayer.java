/*
 * Plays local DTMF keypad tones through a SoundPool and separately queues DTMF digits to be sent
 * on a SIP call. The singleton loads twelve tone sounds once, keyed 0 to 11, and playTone looks
 * them up by that key. queueDtmf is static and does not touch the sound state.
 */
package com.jalletec.indoona.core.analytics;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.provider.Settings;
import android.util.SparseIntArray;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SipTaskManager;

public class DtmfPlayer {


    private static DtmfPlayer instance;
    private SoundPool soundPool;
    private SparseIntArray toneIds;
    private float playbackRate = 1.0f;
    private float toneVolume = 1.0f;
    private float leftVolume = 1.0f, rightVolume = 1.0f;
    private float defaultVolume = 0.5f;
    private Context context;


    private DtmfPlayer(Context context) {
        // A maximum of one stream means at most one tone sounds at a time; tones play on the music
        // stream.
        this.soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
        this.context = context;

        loadTones();
    }


    /**
     * The context passed on the first call is kept for the singleton's lifetime; contexts from
     * later callers are ignored.
     */
    public static DtmfPlayer getInstance(Context context) {

        if (instance == null) {
            instance = new DtmfPlayer(context);
        }

        return instance;
    }


    /**
     * Wraps the call id and digit in a SendDtmfTask and enqueues it on the queue that
     * SipTaskManager.trimCompleted returns.
     */
    public static void queueDtmf(long callId, int dtmf) {

        SipTaskManager.SendDtmfTask sendDtmfTask = new SipTaskManager.SendDtmfTask(callId, dtmf);
        OperationQueue.enqueueOn(SipTaskManager.trimCompleted(), sendDtmfTask, null, null, null, 0l);
    }


    private void loadTones() {

        // Keys 0 to 9 are the digit keys, 10 is star and 11 is pound; callers of playTone must use
        // the same numbering.
        toneIds = new SparseIntArray(12);
        toneIds.append(0, soundPool.load(context, R.raw.dtmf_0, 1));
        toneIds.append(1, soundPool.load(context, R.raw.dtmf_1, 1));
        toneIds.append(2, soundPool.load(context, R.raw.dtmf_2, 1));
        toneIds.append(3, soundPool.load(context, R.raw.dtmf_3, 1));
        toneIds.append(4, soundPool.load(context, R.raw.dtmf_4, 1));
        toneIds.append(5, soundPool.load(context, R.raw.dtmf_5, 1));
        toneIds.append(6, soundPool.load(context, R.raw.dtmf_6, 1));
        toneIds.append(7, soundPool.load(context, R.raw.dtmf_7, 1));
        toneIds.append(8, soundPool.load(context, R.raw.dtmf_8, 1));
        toneIds.append(9, soundPool.load(context, R.raw.dtmf_9, 1));
        toneIds.append(10, soundPool.load(context, R.raw.dtmf_star, 1));
        toneIds.append(11, soundPool.load(context, R.raw.dtmf_pound, 1));
    }


    /**
     * Plays nothing when the ringer is in silent mode or when the system dial-pad tone setting is
     * not 1, an unset value counting as 0. A key without a loaded sound, such as 12, yields -1 and
     * is skipped.
     */
    public void playTone(int tone) {

        AudioManager audioManager = (AudioManager) Indoona.getAppContext().getSystemService(Context.AUDIO_SERVICE);

        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }

        boolean play_on_tap_tone = Settings.System.getInt(context.getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 0) == 1;

        if (play_on_tap_tone) {
            int soundId = toneIds.get(tone, -1);

            if (soundId != -1) {
                soundPool.play(soundId, leftVolume, rightVolume, 1, 0, playbackRate);
            }
        }
    }


}
