/*
 * Builds a SET IQ that registers the device's push token. The token, user and msisdn are fixed at
 * construction. The push switch and the three flags are plain fields that getChildElementXML reads
 * at serialisation, so callers set them before sending. Any of them left unset is written as
 * false.
 */
package com.jalletec.indoona.core.e.iq;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;

/**
 * Push registration IQ: hands the server the device's push token for a user, with whether pushes
 * are wanted and which kinds (alert, sound, badge), e.g.
 * <query xmlns="urn:xmpp:push_register"><token type="gcm">T</token><user>u1</user><msisdn>39333</msisdn>
 * <push enabled="true" alert="false" sound="false" badge="false"/></query>.
 */
public class PushRegisterIq extends IQ {

    private final String token;
    private final String user;
    private final String msisdn;
    /**
     * Defaults to false, so an IQ whose setters are never called registers with pushes disabled.
     */
    private boolean pushEnabled;
    private boolean pushAlert;
    private boolean pushSound;
    private boolean pushBadge;

    public PushRegisterIq(String token, String user, String msisdn) {
        this.token = token;
        this.user = user;
        this.msisdn = msisdn;
        setType(IQ.Type.SET);
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public void setPushFlags(boolean alert, boolean sound, boolean badge) {
        this.pushAlert = alert;
        this.pushSound = sound;
        this.pushBadge = badge;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<query xmlns=\"urn:xmpp:push_register\">");
        // String.valueOf writes a null token, user or msisdn as the text "null" rather than
        // passing null to htmlEncode. The token type is always written as gcm.
        sb.append("<token type=\"gcm\">").append(TextUtils.htmlEncode(String.valueOf(token))).append("</token>");
        sb.append("<user>").append(TextUtils.htmlEncode(String.valueOf(user))).append("</user>");
        sb.append("<msisdn>").append(TextUtils.htmlEncode(String.valueOf(msisdn))).append("</msisdn>");
        // The booleans are appended as the words true and false, e.g. enabled="true"
        // alert="false".
        sb.append("<push enabled=\"").append(pushEnabled).append("\" alert=\"").append(pushAlert)
                .append("\" sound=\"").append(pushSound).append("\" badge=\"").append(pushBadge).append("\"/>");
        sb.append("</query>");
        return sb.toString();
    }
}
