/*
 * Represents the start or end of a conference call, read from an x extension in the
 * urn:xmpp:conf_call_event namespace whose Java class is ConferenceStateExtension.
 * ConferenceCallEvent uses the same element and namespace, and the two types are told apart only
 * by the extension's class; BaseStanza.fromStanza tries this type first. getState maps the
 * extension's action string to BEGIN or END, and getDescription turns that state into localized
 * chat text.
 */
package com.jalletec.indoona.core.message;

import android.text.TextUtils;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.core.e.extensions.ConferenceExtensions;
import com.jalletec.indoona.core.util.XmppUtils;

public class ConferenceLifecycleEvent extends BaseStanza {

    public enum LifecycleState {
        BEGIN, END
    }

    private ConferenceLifecycleEvent(org.jivesoftware.smack.packet.Message stanza) {
        super(stanza);
    }

    public static ConferenceLifecycleEvent getTimestampFromStanza(org.jivesoftware.smack.packet.Message stanza) {
        // Returns a new event only for a ConferenceStateExtension; a membership extension or no
        // extension gives null. It calls getExtension directly, so the packet must not be null.
        org.jivesoftware.smack.packet.PacketExtension extension = stanza.getExtension("x", "urn:xmpp:conf_call_event");
        if (extension != null && extension instanceof ConferenceExtensions.ConferenceStateExtension) {
            return new ConferenceLifecycleEvent(stanza);
        }

        return null;
    }

    public LifecycleState getState() {
        // The state comes from the extension's action field. Only the exact strings "begin" and
        // "end" map to a state, and anything else returns null.
        if ("begin".equals(getConferenceExtension().getAction())) {
            return LifecycleState.BEGIN;
        } else if ("end".equals(getConferenceExtension().getAction())) {
            return LifecycleState.END;
        }

        return null;
    }

    private ConferenceExtensions.ConferenceStateExtension getConferenceExtension() {
        // The cast holds because the factory checked the extension's class before construction.
        return (ConferenceExtensions.ConferenceStateExtension) getStanza().getExtension("x", "urn:xmpp:conf_call_event");
    }

    public String getSender() {
        return (getStanza() != null) ? getStanza().getFrom() : null;
    }

    public String getConferenceId() {
        return (getConferenceExtension() != null) ? getConferenceExtension().getConferenceId() : null;
    }

    /**
     * Returns "" when activity is null or the conference id is empty. The name lookup uses the id
     * passed through org.jivesoftware.smack.util.StringUtils.parseName.
     */
    public String getDescription(BaseActivity activity) {
        String description = "";
        String conferenceId = getConferenceExtension().getConferenceId();

        // An action other than begin or end also leaves the description empty, because getState
        // returns null.
        if (activity != null && !TextUtils.isEmpty(conferenceId) && getState() != null) {
            String bareJid = XmppUtils.getBareJid(true);
            boolean isSelf = false;
            if (!TextUtils.isEmpty(bareJid)) {
                // isSelf is true only when the JID from XmppUtils.getBareJid(true) equals the
                // conference id exactly.
                isSelf = bareJid.equals(conferenceId);
            }

            String conferenceName = activity.loadContactData(org.jivesoftware.smack.util.StringUtils.parseName(conferenceId), null).getDisplayName();
            switch (getState()) {
                case BEGIN:
                    // The self text comes first, then the text naming the conference when the
                    // lookup returned a non-empty display name, and otherwise the generic started
                    // text; END follows the same pattern.
                    description = isSelf ? activity.getString(R.string.group_event_conference_begin_myself) : !TextUtils.isEmpty(conferenceName) ? activity.getString(R.string.group_event_conference_begin, conferenceName) : activity.getString(R.string.chat_conference_started);
                    break;
                case END:
                    description = isSelf ? activity.getString(R.string.group_event_conference_end_myself) : !TextUtils.isEmpty(conferenceName) ? activity.getString(R.string.group_event_conference_end, conferenceName) : activity.getString(R.string.chat_conference_ended);
                    break;
            }
        }

        return description;
    }
}
