// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

public enum tsip_request_type_t {
    tsip_INVITE,
    tsip_INFO
}
