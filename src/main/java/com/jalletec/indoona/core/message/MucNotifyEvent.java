/*
 * Represents a group chat notification carried in an x extension in the urn:xmpp:custom_muc_notify
 * namespace whose Java class is MucNotifyExtension. BaseStanza.fromStanza tries this factory
 * before every other type. The event keeps no fields of its own: each accessor re-reads the
 * extension from the packet and forwards one of its values. getEventType maps the extension's
 * event string onto MucEventType, and getDescription uses that type together with display names
 * for the target and requester users to choose a localized sentence.
 */
package com.jalletec.indoona.core.message;

import android.content.Context;
import android.text.TextUtils;

import com.jalletec.indoona.R;
import com.jalletec.indoona.app.activity.BaseActivity;
import com.jalletec.indoona.core.e.extensions.MucNotifyExtension;
import com.jalletec.indoona.core.model.XmppUser;
import com.jalletec.indoona.core.util.XmppUtils;

public class MucNotifyEvent extends BaseStanza {

    /**
     * getEventType recognises ERROR, but getDescription has no case for it, so error events
     * produce an empty string.
     */
    public enum MucEventType {
        JOIN, LEAVE, AVATAR, SUBJECT, POLICY, KICK, ERROR
    }

    private MucNotifyEvent(org.jivesoftware.smack.packet.Message stanza) {
        super(stanza);
    }

    public static MucNotifyEvent getTimestampFromStanza(org.jivesoftware.smack.packet.Message stanza) {
        // Returns a new event, or null when the packet has no MucNotifyExtension under this
        // element and namespace. The packet must not be null.
        org.jivesoftware.smack.packet.PacketExtension extension = stanza.getExtension("x", "urn:xmpp:custom_muc_notify");
        if (extension != null && extension instanceof MucNotifyExtension) {
            return new MucNotifyEvent(stanza);
        }

        return null;
    }

    public MucEventType getEventType() {
        // The comparison against the seven strings is exact and case-sensitive; an unknown or null
        // event string returns null.
        MucNotifyExtension extension = getNotifyExtension();
        if ("join".equals(extension.getEventType())) {
            return MucEventType.JOIN;
        } else if ("leave".equals(extension.getEventType())) {
            return MucEventType.LEAVE;
        } else if ("subject".equals(extension.getEventType())) {
            return MucEventType.SUBJECT;
        } else if ("avatar".equals(extension.getEventType())) {
            return MucEventType.AVATAR;
        } else if ("policy".equals(extension.getEventType())) {
            return MucEventType.POLICY;
        } else if ("kick".equals(extension.getEventType())) {
            return MucEventType.KICK;
        } else if ("error".equals(extension.getEventType())) {
            return MucEventType.ERROR;
        }

        return null;
    }

    public String getSender() {
        return (getStanza() != null) ? getStanza().getFrom() : null;
    }

    /**
     * These accessors do not check for a missing extension; they rely on the factory having found
     * it.
     */
    public String getRoomId() {
        return getNotifyExtension().getRoomId();
    }

    public XmppUser getTargetUser() {
        return getNotifyExtension().getTargetUser();
    }

    public String getTargetNick() {
        return getNotifyExtension().getTargetNick();
    }

    public XmppUser getRequesterUser() {
        return getNotifyExtension().getRequesterUser();
    }

    public String getSubject() {
        return getNotifyExtension().getSubject();
    }

    public String getAvatarHash() {
        return getNotifyExtension().getAvatarHash();
    }

    public String getPolicy() {
        return getNotifyExtension().getPolicy();
    }

    public String getAdminJid() {
        return getNotifyExtension().getAdminJid();
    }

    /**
     * Only "open" and "close" map to text. Any other value, including null, gives an empty string,
     * which the POLICY sentence then embeds as it is.
     */
    public String describePolicy(Context context) {
        String description = "";
        if ("open".equals(getPolicy())) {
            description = context.getString(R.string.group_policy_open);
        } else if ("close".equals(getPolicy())) {
            description = context.getString(R.string.group_policy_close);
        }

        return description;
    }

    private MucNotifyExtension getNotifyExtension() {
        // The cast holds because construction goes through the factory, which checked the class.
        return (MucNotifyExtension) getStanza().getExtension("x", "urn:xmpp:custom_muc_notify");
    }

    public String getDescription(BaseActivity activity) {
        String description = "";
        // Nothing is described when activity is null or the room id is empty.
        if (activity != null && !TextUtils.isEmpty(getNotifyExtension().getRoomId())) {
            // Each display name comes from activity.loadContactData, which receives the user's
            // display id and the user's own display name. getTargetUser and getRequesterUser must
            // not return null here.
            String targetDisplayName = activity.loadContactData(getTargetUser().getDisplayId(), getTargetUser().getDisplayName()).getDisplayName();
            String requesterDisplayName = activity.loadContactData(getRequesterUser().getDisplayId(), getRequesterUser().getDisplayName()).getDisplayName();

            String bareJid = XmppUtils.getBareJid(true);
            boolean isSelf = false;
            boolean isMySelfTarget = false;
            boolean isMySelfAdmin = false;
            // isSelf compares the own bare JID to the room id, isMySelfTarget compares it to the
            // target nick, and isMySelfAdmin compares it to the admin JID after
            // org.jivesoftware.smack.util.StringUtils.parseName. All three stay false when the own JID is empty.
            if (!TextUtils.isEmpty(bareJid)) {
                isSelf = bareJid.equals(getNotifyExtension().getRoomId());
                isMySelfTarget = bareJid.equals(getNotifyExtension().getTargetNick());
                isMySelfAdmin = org.jivesoftware.smack.util.StringUtils.parseName(bareJid).equals(getAdminJid());
            }

            // A null event type, which includes any unrecognised string, and the ERROR type both
            // leave the description empty.
            if (getEventType() != null) switch (getEventType()) {
                case JOIN:
                    // JOIN: a room id match gives the self text naming the requester, a target
                    // nick match gives the invited_by_myself text naming the target, and otherwise
                    // the text names both target and requester.
                    description = isSelf ? activity.getString(R.string.group_event_join_myself, requesterDisplayName) : isMySelfTarget ? activity.getString(R.string.group_event_join_invited_by_myself, targetDisplayName) : activity.getString(R.string.group_event_join, targetDisplayName, requesterDisplayName);
                    break;
                case LEAVE:
                    // LEAVE uses the admin match rather than the target nick match, so an admin
                    // match chooses the admin text naming the target.
                    description = isSelf ? activity.getString(R.string.group_event_leave_myself) : isMySelfAdmin ? activity.getString(R.string.group_event_leave_admin, targetDisplayName) : activity.getString(R.string.group_event_leave, targetDisplayName);
                    break;
                case AVATAR:
                    description = isSelf ? activity.getString(R.string.group_event_change_avatar_myself) : activity.getString(R.string.group_event_change_avatar, targetDisplayName);
                    break;
                case SUBJECT:
                    // SUBJECT and POLICY pass the new value as the last format argument, after the
                    // target name in the form that is not self.
                    description = isSelf ? activity.getString(R.string.group_event_change_subject_myself, getSubject()) : activity.getString(R.string.group_event_change_subject, targetDisplayName, getSubject());
                    break;
                case POLICY:
                    description = isSelf ? activity.getString(R.string.group_event_change_policy_myself, describePolicy(activity)) : activity.getString(R.string.group_event_change_policy, targetDisplayName, describePolicy(activity));
                    break;
                case KICK:
                    // KICK has four outcomes: self, a target nick match, an empty requester name
                    // (a shorter text naming only the target), or the full text naming both.
                    description = isSelf ? activity.getString(R.string.group_event_kick_myself) : isMySelfTarget ? activity.getString(R.string.group_event_kick_requestor_myself, targetDisplayName) : (TextUtils.isEmpty(requesterDisplayName)) ? activity.getString(R.string.group_event_kick, targetDisplayName) : activity.getString(R.string.group_event_kick_requestor, targetDisplayName, requesterDisplayName);
                    break;
            }
        }

        return description;
    }

}
