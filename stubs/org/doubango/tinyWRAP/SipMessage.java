// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

import java.util.Map;

/**
 * A request (responseCode 0) or a response, with its headers and body; it never carries SDP.
 */
public class SipMessage {

    private final short responseCode;
    private final tsip_request_type_t requestType;
    private final Map<String, String> headers;
    private final byte[] content;

    public SipMessage(short responseCode, tsip_request_type_t requestType, Map<String, String> headers, byte[] content) {
        this.responseCode = responseCode;
        this.requestType = requestType;
        this.headers = headers;
        this.content = content;
    }

    public boolean isResponse() {
        return responseCode != 0;
    }

    public short getResponseCode() {
        return responseCode;
    }

    public tsip_request_type_t getRequestType() {
        return requestType;
    }

    public String getSipHeaderValue(String name) {
        return getSipHeaderValue(name, 0);
    }

    /**
     * Each header holds one value here, so only index 0 finds it.
     */
    public String getSipHeaderValue(String name, long index) {
        return index == 0 && headers != null ? headers.get(name) : null;
    }

    public byte[] getSipContent() {
        return content;
    }

    public SdpMessage getSdpMessage() {
        return null;
    }
}
