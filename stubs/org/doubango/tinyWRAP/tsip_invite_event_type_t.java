// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

public enum tsip_invite_event_type_t {
    tsip_i_newcall,
    tsip_i_request,
    tsip_ao_request,
    tsip_m_early_media,
    tsip_m_updating,
    tsip_m_updated,
    tsip_m_local_hold_ok
}
