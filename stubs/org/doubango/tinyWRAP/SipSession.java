// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

import java.util.concurrent.atomic.AtomicLong;

public class SipSession {

    private static final AtomicLong lastId = new AtomicLong();

    private final long id = lastId.incrementAndGet();
    protected final SipStack stack;

    public SipSession(SipStack stack) {
        this.stack = stack;
    }

    public long getId() {
        return id;
    }
}
