// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

/**
 * Codec ids are bits, so a set of codecs is their sum.
 */
public enum tdav_codec_id_t {
    tdav_codec_id_none(0),
    tdav_codec_id_pcma(1),
    tdav_codec_id_opus(2),
    tdav_codec_id_vp8(4);

    private final int value;

    tdav_codec_id_t(int value) {
        this.value = value;
    }

    public int swigValue() {
        return value;
    }
}
