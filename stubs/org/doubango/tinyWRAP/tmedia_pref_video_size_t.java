// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

public enum tmedia_pref_video_size_t {
    tmedia_pref_video_size_cif
}
