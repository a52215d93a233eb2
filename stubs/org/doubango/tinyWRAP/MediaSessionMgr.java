// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

/**
 * Takes the media defaults; there is no media engine to apply them to.
 */
public class MediaSessionMgr {

    /** Returns 0: there is no audio plugin to load. */
    public static int registerAudioPluginFromFile(String path) {
        return 0;
    }

    /**
     * Each setter here drops its argument and returns true for any value, so no setting is kept or
     * checked; the native library stores these as defaults for the media sessions it creates
     * later.
     */
    public static boolean defaultsSetEchoSuppEnabled(boolean enabled) { return true; }
    public static boolean defaultsSetEchoTail(int tail) { return true; }
    public static boolean defaultsSetEchoSkew(int skew) { return true; }
    public static boolean defaultsSetPrefVideoSize(tmedia_pref_video_size_t size) { return true; }
    public static boolean defaultsSetCongestionCtrlEnabled(boolean enabled) { return true; }
    public static boolean defaultsSetBandwidthVideoDownloadMax(int max) { return true; }
    public static boolean defaultsSetBandwidthVideoUploadMax(int max) { return true; }
    public static boolean defaultsSetVideoZeroArtifactsEnabled(boolean enabled) { return true; }
    public static boolean defaultsSetVideoMotionRank(int rank) { return true; }
    public static boolean defaultsSetAvpfMode(tmedia_mode_t mode) { return true; }
    public static boolean defaultsSetAgcEnabled(boolean enabled) { return true; }
    public static boolean defaultsSetVadEnabled(boolean enabled) { return true; }
    public static boolean defaultsSetNoiseSuppEnabled(boolean enabled) { return true; }
    public static boolean defaultsSetJbMargin(int margin) { return true; }
    public static boolean defaultsSetJbMaxLateRate(int rate) { return true; }
    public static boolean defaultsSetRtcpEnabled(boolean enabled) { return true; }
    public static boolean defaultsSetRtcpMuxEnabled(boolean enabled) { return true; }
    public static boolean defaultsSetOpusMaxCaptureRate(int rate) { return true; }
    public static boolean defaultsSetOpusMaxPlaybackRate(int rate) { return true; }
    public static boolean defaultsSetAudioChannels(int playback, int record) { return true; }
    public static boolean defaultsSetAudioPtime(int ptime) { return true; }
    public static boolean defaultsSetAvpfTail(int min, int max) { return true; }
    public static boolean defaultsSetVideoFps(int fps) { return true; }
    public static boolean defaultsSetTurnEnabled(boolean enabled) { return true; }
}
