// Plain stand-in for the Doubango SIP/media stack (android-ngn-stack, which no registry serves): no network, sound or video.
package org.doubango.ngn.media;

import org.doubango.tinyWRAP.twrap_media_type_t;

public enum NgnMediaType {
    Audio,
    Video,
    AudioVideo;

    public static NgnMediaType ConvertFromNative(twrap_media_type_t type) {
        switch (type) {
            case twrap_media_audio:
                return Audio;
            case twrap_media_video:
                return Video;
            default:
                return AudioVideo;
        }
    }
}
