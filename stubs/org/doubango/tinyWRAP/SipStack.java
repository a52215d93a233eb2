// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): a network in memory, no sound or video.
package org.doubango.tinyWRAP;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

/**
 * Keeps the identity it is given and reports events to its callback on one thread of
 * its own, as the native stack does: start and stop report 951 and 953.
 * <p>
 * The stacks share a stand-in network, in memory: it knows the identities registered and the
 * calls under way. Whoever plays another party reaches it through {@link #call} and
 * {@link #hangUp}, as a device emulator takes a call; a server behind the network (a conference)
 * hears of the calls placed through {@link #listener}.
 */
public class SipStack {

    /** The time a request takes to be answered, for events the stand-in raises. */
    private static final long ROUND_TRIP_MILLIS = 100;

    /** The stacks whose identity is registered on the network, by that identity (IMPU). */
    private static final Map<String, SipStack> registered = new ConcurrentHashMap<String, SipStack>();
    /** The calls under way on the network, until they end. */
    static final List<CallSession> calls = new CopyOnWriteArrayList<CallSession>();
    /**
     * Hears of each call placed on the network: its INVITE's headers (f: the caller, t: the callee,
     * and those the caller added) when it is placed (true), and again when it ends (false).
     */
    public static volatile BiConsumer<Map<String, String>, Boolean> listener;

    private static final ScheduledExecutorService eventThread = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "tinyWRAP");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static int codecs;

    private final SipCallback callback;
    private String realm, impi, impu;

    public SipStack(SipCallback callback, String realm, String impi, String impu) {
        this.callback = callback;
        setRealm(realm);
        setIMPI(impi);
        setIMPU(impu);
    }

    public static boolean initialize() {
        return true;
    }

    public static boolean setCodecs_2(int codecs) {
        SipStack.codecs = codecs;
        return true;
    }

    public static boolean setCodecPriority_2(int codec, int priority) {
        return (codecs & codec) != 0;
    }

    public boolean setRealm(String realm) {
        this.realm = realm;
        return true;
    }

    public boolean setIMPI(String impi) {
        this.impi = impi;
        return true;
    }

    public boolean setIMPU(String impu) {
        this.impu = impu;
        return true;
    }

    public boolean setPassword(String password) {
        return true;
    }

    public boolean setDebugCallback(DDebugCallback debugCallback) {
        return true;
    }

    public boolean setSTUNServer(String host, int port) {
        return host != null;
    }

    public boolean setProxyCSCF(String host, int port, String transport, String ipVersion) {
        return host != null && port > 0;
    }

    public boolean setLocalIP(String ip) {
        return true;
    }

    public boolean isValid() {
        return callback != null && realm != null && impi != null && impu != null;
    }

    public boolean start() {
        report(new StackEvent((short) 951, "Stack started"));
        return true;
    }

    public boolean stop() {
        report(new StackEvent((short) 953, "Stack stopped"));
        return true;
    }

    /**
     * Puts this stack's identity on the network, where calls to it are delivered, or takes it off.
     */
    public void setRegistered(boolean on) {
        if (on) {
            registered.put(impu, this);
        } else {
            registered.remove(impu, this);
        }
    }

    /**
     * The caller (a SIP URI) calls the registered identity callee: the INVITE, from the caller,
     * reaches the callee's stack one round trip later as a new audio call. False when no stack is
     * registered with that identity.
     */
    public static boolean call(String callee, String caller) {
        SipStack stack = registered.get(callee);
        if (stack == null) {
            return false;
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("f", caller);
        headers.put("t", callee);
        stack.report(new InviteEvent(new SipMessage((short) 0, tsip_request_type_t.tsip_INVITE, headers, null),
                twrap_media_type_t.twrap_media_audio, new CallSession(stack, caller)));
        return true;
    }

    /**
     * The party (a SIP URI) hangs up each of its calls, ringing or answered. False when it has
     * none.
     */
    public static boolean hangUp(String party) {
        boolean found = false;
        for (CallSession call : calls) {
            if (call.remote.equals(party)) {
                call.hangup();
                found = true;
            }
        }
        return found;
    }

    /** Tells the listener, if any, of a call placed or ended. */
    static void tell(Map<String, String> headers, boolean placed) {
        BiConsumer<Map<String, String>, Boolean> heard = listener;
        if (heard != null) {
            heard.accept(headers, placed);
        }
    }

    /**
     * Hands the events to the callback one round trip from now, in the order they were reported.
     */
    public void report(SipEvent... events) {
        report(ROUND_TRIP_MILLIS, events);
    }

    /**
     * Hands the events to the callback delayMillis from now, in order. A call that has ended
     * raises nothing more: its events after the 903 that ended it are dropped.
     */
    void report(long delayMillis, final SipEvent... events) {
        eventThread.schedule(new Runnable() {
            @Override
            public void run() {
                for (SipEvent e : events) {
                    SipSession session = e.getBaseSession();
                    if (session instanceof CallSession && !calls.contains(session)) {
                        continue;
                    }
                    if (e.getCode() == 903 && calls.remove(session)) {
                        ((CallSession) session).ended();
                    }
                    if (e instanceof StackEvent) {
                        callback.OnStackEvent((StackEvent) e);
                    } else if (e instanceof InviteEvent) {
                        callback.OnInviteEvent((InviteEvent) e);
                    } else {
                        callback.OnDialogEvent((DialogEvent) e);
                    }
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
