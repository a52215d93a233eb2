// Plain stand-in for the Doubango SIP/media stack (tinyWRAP, native code no registry serves): no network, sound or video.
package org.doubango.tinyWRAP;

/**
 * Receives the stack's events; the app overrides the ones it handles.
 */
public class SipCallback {

    public int OnDialogEvent(DialogEvent e) {
        return 0;
    }

    public int OnStackEvent(StackEvent e) {
        return 0;
    }

    public int OnInviteEvent(InviteEvent e) {
        return 0;
    }

    public int OnMessagingEvent(MessagingEvent e) {
        return 0;
    }

    public int OnSubscriptionEvent(SubscriptionEvent e) {
        return 0;
    }

    public int OnOptionsEvent(OptionsEvent e) {
        return 0;
    }
}
