// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SipSession {

    private static final AtomicLong lastId = new AtomicLong();

    private final long id = lastId.incrementAndGet();
    protected final SipStack stack;
    /** The headers of its requests: f (From), t (To) and those added. */
    final Map<String, String> headers = new HashMap<String, String>();

    public SipSession(SipStack stack) {
        this.stack = stack;
    }

    public long getId() {
        return id;
    }

    public boolean addHeader(String name, String value) {
        headers.put(name, value);
        return true;
    }

    public boolean setFromUri(String fromUri) {
        return addHeader("f", fromUri);
    }
}
