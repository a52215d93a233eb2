/*
 * Represents a join or leave in a conference call, carried in an x extension in the
 * urn:xmpp:conf_call_event namespace whose Java class is ConferenceMembershipExtension. Instances
 * come only from the static factory, which BaseStanza.fromStanza calls after the lifecycle check.
 * The accessors can therefore assume the extension is present. getAction maps the extension's
 * action string onto CallAction, and getDescription combines that action with a contact display
 * name to build localized chat text.
 */
package com.jalletec.indoona.core.message;

import android.text.TextUtils;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.core.e.extensions.ConferenceExtensions;
import com.jalletec.indoona.core.util.XmppUtils;

public class ConferenceCallEvent extends BaseStanza{

    public enum CallAction {
        JOIN, LEAVE
    }
    /**
     * Private, so every instance has passed the factory's extension check.
     */
    private ConferenceCallEvent(org.jivesoftware.smack.packet.Message stanza) {
        super(stanza);
    }

    public static ConferenceCallEvent getTimestampFromStanza(org.jivesoftware.smack.packet.Message stanza) {
        // Returns a new event, or null when the packet has no membership extension; a
        // ConferenceStateExtension under the same element and namespace also gives null. The
        // packet must not be null.
        org.jivesoftware.smack.packet.PacketExtension extension = stanza.getExtension("x", "urn:xmpp:conf_call_event");
        if (extension != null && extension instanceof ConferenceExtensions.ConferenceMembershipExtension) {
            return new ConferenceCallEvent(stanza);
        }
        return null;
    }

    private ConferenceExtensions.ConferenceMembershipExtension getConferenceExtension() {
        return (ConferenceExtensions.ConferenceMembershipExtension) getStanza().getExtension("x", "urn:xmpp:conf_call_event");
    }

    public CallAction getAction() {
        ConferenceExtensions.ConferenceMembershipExtension extension = (ConferenceExtensions.ConferenceMembershipExtension) getStanza().getExtension("x", "urn:xmpp:conf_call_event");
        // The match is exact and case-sensitive: any other action string, or null, returns null.
        if ("join".equals(extension.getAction())) {
            return CallAction.JOIN;
        } else if ("leave".equals(extension.getAction())) {
            return CallAction.LEAVE;
        }

        return null;
    }

    public String getSender() {
        return (getStanza() != null) ? getStanza().getFrom() : null;
    }

    public String getConferenceId() {
        return (getConferenceExtension() != null) ? getConferenceExtension().getConferenceId() : null;
    }

    public String getDescription(BaseActivity activity) {
        String description = "";
        String conferenceId = getConferenceExtension().getConferenceId();

        // A null action skips the switch, so the description stays empty.
        if (activity != null && !TextUtils.isEmpty(conferenceId) && getAction() != null) {
            String bareJid = XmppUtils.getBareJid(true);
            boolean isSelf = false;
            if (!TextUtils.isEmpty(bareJid)) {
                // isSelf compares the JID from XmppUtils.getBareJid(true) with the conference id,
                // not with the sender.
                isSelf = bareJid.equals(getConferenceExtension().getConferenceId());
            }

            // The contact lookup receives only the part of the conference id before the @, as
            // returned by parseName, with null as the second argument.
            String conferenceJoin = activity.loadContactData(org.jivesoftware.smack.util.StringUtils.parseName(conferenceId), null).getDisplayName();
            switch (getAction()) {
                case JOIN:
                    // This is a three-way choice: the self text first, then the text naming the
                    // conference when the display name is non-empty, and otherwise the generic
                    // joined text.
                    description = isSelf ? activity.getString(R.string.group_event_conference_join_myself) : !TextUtils.isEmpty(conferenceJoin) ? activity.getString(R.string.group_event_conference_join, conferenceJoin) : activity.getString(R.string.chat_conference_joined);
                    break;
                case LEAVE:
                    description = isSelf ? activity.getString(R.string.group_event_conference_leave_myself) : !TextUtils.isEmpty(conferenceJoin) ? activity.getString(R.string.group_event_conference_leave, conferenceJoin) : activity.getString(R.string.chat_conference_left);
                    break;
            }
        }

        return description;
    }
}
