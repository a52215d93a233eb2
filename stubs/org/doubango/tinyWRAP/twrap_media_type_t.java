// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

public enum twrap_media_type_t {
    twrap_media_audio,
    twrap_media_video,
    twrap_media_audio_video,
    twrap_media_audiovideo
}
