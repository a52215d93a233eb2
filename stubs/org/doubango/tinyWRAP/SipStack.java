// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the identity it is given and reports events to its callback on one thread of
 * its own, as the native stack does: start and stop report 951 and 953.
 */
public class SipStack {

    /** The time a request takes to be answered, for events the stand-in raises. */
    private static final long ROUND_TRIP_MILLIS = 100;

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
     * Hands the events to the callback one round trip from now, in the order they were reported.
     */
    public void report(final SipEvent... events) {
        eventThread.schedule(new Runnable() {
            @Override
            public void run() {
                for (SipEvent e : events) {
                    if (e instanceof StackEvent) {
                        callback.OnStackEvent((StackEvent) e);
                    } else if (e instanceof InviteEvent) {
                        callback.OnInviteEvent((InviteEvent) e);
                    } else {
                        callback.OnDialogEvent((DialogEvent) e);
                    }
                }
            }
        }, ROUND_TRIP_MILLIS, TimeUnit.MILLISECONDS);
    }
}
