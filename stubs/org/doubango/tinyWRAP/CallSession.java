// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): a network in memory, no sound or video.
package org.doubango.tinyWRAP;

/**
 * A call with a far end, under way on the stand-in network (SipStack) until it ends.
 */
public class CallSession extends InviteSession {

    /** How long the INVITE takes to make the far end's phone ring, and how long it rings before it is picked up. */
    private static final long RING_MILLIS = 300, ANSWER_MILLIS = 1000;

    /** The far end's SIP URI. */
    final String remote;
    /** Placed from here, not come in. */
    private boolean placed;

    public CallSession(SipStack stack, String remote) {
        super(stack);
        this.remote = remote;
        SipStack.calls.add(this);
    }

    /**
     * Places the call: connecting one round trip from now, then the far end rings and picks up,
     * unless the call has ended by then. The network's listener hears of it.
     */
    public boolean call() {
        addHeader("t", remote);
        placed = true;
        SipStack.tell(headers, true);
        stack.report(new DialogEvent((short) 900, "Call Connecting", this, null));
        stack.report(RING_MILLIS, new InviteEvent(tsip_invite_event_type_t.tsip_ao_request, (short) 180, "Ringing",
                this, new SipMessage((short) 180, null, null, null), null));
        stack.report(RING_MILLIS + ANSWER_MILLIS, new DialogEvent((short) 901, "Call Connected", this, null));
        return true;
    }

    /** The call has ended: the network's listener hears of it if it was placed here. */
    void ended() {
        if (placed) {
            SipStack.tell(headers, false);
        }
    }
}
