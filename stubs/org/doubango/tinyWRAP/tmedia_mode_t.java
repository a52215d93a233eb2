// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

public enum tmedia_mode_t {
    tmedia_mode_mandatory
}
