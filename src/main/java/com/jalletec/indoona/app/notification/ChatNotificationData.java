package com.jalletec.indoona.app.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.jalletec.indoona.Main;
import com.jalletec.indoona.R;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.activity.ChatActivity;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.core.gcm.GcmIntentService;
import com.jalletec.indoona.core.gcm.PushTextBuilder;
import com.jalletec.indoona.core.message.ConferenceLifecycleEvent;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.message.PaymentMessage;
import com.jalletec.indoona.core.message.UserEventMessage;
import com.jalletec.indoona.core.model.DisplayContactDataHolder;
import com.jalletec.indoona.core.model.UserAddress;
import com.jalletec.indoona.core.operation.XmppGeneralManager;
import com.jalletec.indoona.core.service.ContactsService;
import com.jalletec.indoona.core.util.XmppUtils;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Holds everything showNotification needs for one notification, and each constructor fills it from
 * a different event source. Ids are shared per kind of event, so a new notification of the same
 * kind replaces the one already shown.
 */
public class ChatNotificationData{
    protected Intent intent;
    protected int notificationId;
    protected String title;
    protected String jid;
    protected String text;
    protected String ticker;
    protected int icon;
    protected int flags;
    protected Uri sound;
    protected boolean vibrate;
    protected boolean led;
    /**
     * Stays 0 unless setMessageCount is called.
     */
    protected int messageCount = 0;

    public ChatNotificationData(Context context, Message2 msg, String name ){
        String jid = StringUtils.parseName(msg.getPeerJid());
        boolean group = XmppUtils.isLocalDomain(msg.getPeerJid());
        String title = name;

        this.jid = jid;
        String text = msg.getStanza().getBody();
        String shortTitle = name;
        // This is the same id that channelFor gives message types and newusr, so every chat
        // message notification replaces the previous one.
        int id = 19833892;
        this.title = title;

        this.notificationId = id;

        // In groups the text is prefixed with the sender's display name through gm_text. Without a
        // service, the name comes from an empty DisplayContactDataHolder.
        if(group){
            ContactsService contactsService = ContactsService.getInstance();
            DisplayContactDataHolder holder;

            if(contactsService != null){
                String accountNumber = XmppUtils.getFirstField(StringUtils.parseResource(msg.getStanza().getFrom()));
                holder = contactsService.buildDisplayContact(msg.getPeerNumber(), accountNumber);
            }else{
                holder = new DisplayContactDataHolder(null);
            }

            shortTitle = holder.getDisplayName();

            text = Indoona.getAppContext().getString(R.string.gm_text,
                    shortTitle, text);

        }

        // This key feeds PushTextBuilder. Message types not listed keep m_text.
        String typeOfMessage = "m_text";
        switch (msg.getType()){
            case PICTURE: { typeOfMessage = "m_pic"; break;}
            case MOVIE: { typeOfMessage = "m_mov"; break;}
            case SOUND: { typeOfMessage = "m_snd"; break;}
            case VOICE: { typeOfMessage = "m_voc"; break;}
            case POSITION: { typeOfMessage = "m_loc"; break;}
            case STICKER: { typeOfMessage = "m_stk"; break;}
            case CONTACT: { typeOfMessage = "m_cont"; break;}
            case FILE: { typeOfMessage = "m_file"; break;}
        }

        prepareIntent(context, group, msg.getPeerJid(), name, false);

        setNotificationText(context, group, shortTitle, text, typeOfMessage);

        this.sound = NotificationSoundUtils.getMessageSoundUri(jid, group);
        this.vibrate = NotificationSoundUtils.isLedEnabled(false, group);
        this.led = NotificationSoundUtils.isVibrationEnabled(false, group);

        icon = R.drawable.ic_stat_notify_msg;
    }

    /**
     * Only MISSED_CALL and NEW_USER set an id, icon and text. Any other type leaves icon at 0, so
     * buildNotification returns null and nothing is shown.
     */
    public ChatNotificationData(Context context, UserEventMessage event, String jid ){
        String jidStripped = StringUtils.parseName(jid);

        String title;

        ContactsService contactsService = ContactsService.getInstance();
        UserAddress contact = null;

        if(contactsService != null){
            contact = contactsService.findContact(jidStripped);
        }

        if(contact != null){
            title = contact.getName();
        }else{
            title = context.getString(R.string.group_info_unknoun_user);
        }

        this.jid = jidStripped;

        if(UserEventMessage.UserEventType.MISSED_CALL.equals(event.getType())){
            notificationId = 834324892;
            icon = R.drawable.ic_stat_notify_call;
            text = context.getString(R.string.misscall_implicit);
        }else if(UserEventMessage.UserEventType.NEW_USER.equals(event.getType())){
            notificationId = 19833892;
            icon = R.drawable.ic_stat_notify_msg;
            text = context.getString(R.string.newusr_implicit);
        }

        this.title = title;

        // Gives "title text", joined by a single space.
        ticker = concatTitle(this.title, text);

        prepareIntent(context, false, jid, title, false);

        this.sound = NotificationSoundUtils.getMessageSoundUri(jidStripped, false);
        this.vibrate = NotificationSoundUtils.isLedEnabled(false, false);
        this.led = NotificationSoundUtils.isVibrationEnabled(false, false);
    }

    public ChatNotificationData(Context context, PaymentMessage msg, String jid ){
        String jidStripped = StringUtils.parseName(jid);
        // For one-to-one chats with no matching contact, the title stays "".
        String title = "";
        boolean group = XmppUtils.isLocalDomain(jid);

        if(group){
            title = XmppGeneralManager.trimCompleted().removeTimer(jidStripped);
        } else {
            ContactsService contactsService = ContactsService.getInstance();
            UserAddress contact = null;

            if (contactsService != null) {
                contact = contactsService.findContact(jidStripped);
            }

            if (contact != null) {
                title = contact.getName();
            }
        }

        // The field is left null; the looked-up title goes only into the intent extras.
        this.title = null;
        this.jid = jidStripped;
        this.notificationId = 98473278;

        String text = msg.getMessageText();

        Context appCtx = Indoona.getAppContext();
        // If pref_enable_notifiche is false or missing, the generic m_msg string replaces the
        // message text. If there are no preferences, the text is kept.
        SharedPreferences sh = ((appCtx != null) ? PreferenceManager.getDefaultSharedPreferences(appCtx) : null);
        if (sh != null) {
            boolean notificheAbbreviate = sh.getBoolean("pref_enable_notifiche", false);
            if (!notificheAbbreviate) {
                text = Indoona.getAppContext().getResources().getString(R.string.m_msg);
            }
        }

        this.text = text;
        ticker = text;

        prepareIntent(context, group, jid, title, false);

        this.sound = NotificationSoundUtils.getMessageSoundUri(jidStripped, group);
        this.vibrate = NotificationSoundUtils.isLedEnabled(false, group);
        this.led = NotificationSoundUtils.isVibrationEnabled(false, group);

        icon = R.drawable.ic_stat_notify_msg;
    }


    public ChatNotificationData(Context context, ConferenceLifecycleEvent msg){
        String jid = StringUtils.parseName(msg.getSender());
        String title = XmppGeneralManager.trimCompleted().removeTimer(jid);

        this.jid = jid;
        String text = null;
        this.title = title;
        int id = 98473272;
        this.notificationId = id;

        ContactsService contactsService = ContactsService.getInstance();

        String displayTitle = (contactsService != null ? contactsService.buildDisplayContact(StringUtils.parseName(msg.getConferenceId()), null) : new DisplayContactDataHolder(null)).getDisplayName();

        // For states other than BEGIN and END, text stays null unless the preference below
        // replaces it.
        if(msg.getState() == ConferenceLifecycleEvent.LifecycleState.BEGIN){
            text = Indoona.getAppContext().getString(R.string.cf_bgn, displayTitle);
        }else if(msg.getState() == ConferenceLifecycleEvent.LifecycleState.END){
            text = Indoona.getAppContext().getString(R.string.cf_end, displayTitle);
        }

        SharedPreferences sh = ((Indoona.getAppContext() != null) ? PreferenceManager.getDefaultSharedPreferences(Indoona.getAppContext()) : null);
        if(sh != null) {
            boolean notificheAbbreviate = sh.getBoolean("pref_enable_notifiche", false);

            if(!notificheAbbreviate) {
                text = Indoona.getAppContext().getResources().getString(R.string.m_msg);
            }
        }

        // The ticker uses the sender title, not displayTitle.
        this.ticker = title + ": "  + text;
        this.text = text;

        prepareIntent(context, true, msg.getSender(), title, false);

        this.sound = NotificationSoundUtils.getConfCallSoundUri();
        this.vibrate = NotificationSoundUtils.isLedEnabled(true, true);
        this.led = NotificationSoundUtils.isVibrationEnabled(true, true);

        icon = R.drawable.ic_stat_notify_call;
    }


    /**
     * The text shown is always the fixed app_name and m_msg strings. userText or groupText is used
     * only as the display name extra in the intent.
     */
    public ChatNotificationData(Context context, String userText, String groupText, String jid, boolean group, boolean isGcm ) {

        this.notificationId = 19833892;
        this.jid = StringUtils.parseName(jid);
        this.title = context.getString(R.string.app_name);
        this.text = context.getString(R.string.m_msg);
        // This reads the field set just above; the local text declared below shadows it only from
        // that declaration on.
        this.ticker = text;
        this.icon = R.drawable.ic_stat_notify_msg;

        String jidStripped = StringUtils.parseName(jid);
        String text = group ? groupText : userText;



        this.sound = NotificationSoundUtils.getMessageSoundUri(jidStripped, group);
        this.vibrate = NotificationSoundUtils.isLedEnabled(false, group);
        this.led = NotificationSoundUtils.isVibrationEnabled(false, group);


        prepareIntent(context, group, jid, text, isGcm);

    }

    /**
     * Builds the notification from push data. The id depends only on type, through channelFor.
     */
    public ChatNotificationData(Context context, String type, String evText, String subject, String name, String jid, boolean group){
        this.jid = StringUtils.parseName(jid);

        this.notificationId = channelFor(type);

        String title;
        title = group ? name : subject;

        this.title = title;

        final String titleE = title;

        String jidStripped = StringUtils.parseName(jid);

        // cf_end is posted silently, with no sound, vibration or led.
        if("cf_bgn".equals(type)){
            sound = NotificationSoundUtils.getConfCallSoundUri();
            vibrate = NotificationSoundUtils.isLedEnabled(true, true);
            led = NotificationSoundUtils.isVibrationEnabled(true, true);
            icon = R.drawable.ic_stat_notify_call;

            prepareIntent(context, group, jid, titleE, true);
            setNotificationText(context, group, subject, evText, type);
        }else if("cf_end".equals(type)){

            sound = null;
            vibrate = false;
            led = false;
            icon = R.drawable.ic_stat_notify_call;

            prepareIntent(context, group, jid, titleE, true);
            setNotificationText(context, group, subject, evText, type);
        }else{
            if(GcmIntentService.isMessageType(type)){

                sound = NotificationSoundUtils.getMessageSoundUri(jidStripped, group);
                vibrate = NotificationSoundUtils.isLedEnabled(false, group);
                led = NotificationSoundUtils.isVibrationEnabled(false, group);

                icon = R.drawable.ic_stat_notify_msg;

                // Group messages are prefixed with the subject through gm_text before
                // PushTextBuilder formats them.
                String msg = group ? Indoona.getAppContext().getString(R.string.gm_text, subject, evText) : evText;

                prepareIntent(context, group, jid, titleE, true);
                setNotificationText(context, group, subject, msg, type);

            }else if(GcmIntentService.isGroupEvent(type) || "newusr".equals(type)){

                prepareIntent(context, group, jid, titleE, true);
                setNotificationText(context, group, subject, evText, type);

                sound = NotificationSoundUtils.getMessageSoundUri(jidStripped, group);
                vibrate = NotificationSoundUtils.isLedEnabled(false, group);
                led = NotificationSoundUtils.isVibrationEnabled(false, group);

                icon = R.drawable.ic_stat_notify_msg;

            }else if("misscall".equals(type)){

                sound = NotificationSoundUtils.getMessageSoundUri(jidStripped, false);
                vibrate = NotificationSoundUtils.isLedEnabled(false, false);
                led = NotificationSoundUtils.isVibrationEnabled(false, false);

                icon = R.drawable.ic_stat_notify_msg;

                prepareIntent(context, group, jid, titleE, true);
                setNotificationText(context, group, subject, evText, type);
            }else if(GcmIntentService.isCallEvent(type)){

                sound = NotificationSoundUtils.getMessageSoundUri(jidStripped, false);
                vibrate = NotificationSoundUtils.isLedEnabled(false, false);
                led = NotificationSoundUtils.isVibrationEnabled(false, false);

                icon = R.drawable.ic_stat_notify_call;

                // These flags are merged in by showNotification on top of the builder's own.
                this.flags |= 6;

                prepareIntent(context, group, jid, titleE, true);
                setNotificationText(context, group, subject, evText, type);
            }else{
                // For unknown types, the icon stays 0, so buildNotification returns null and
                // nothing is posted.
                notificationId = -1;
                text = "";
                sound = null;
                ticker = "";
                intent = new Intent(context, Main.class);
            }
        }
    }

    public ChatNotificationData(Context context, String jid, int failedMsgCount ){
        String jidStripped = StringUtils.parseName(jid);

        String title = null;

        // The title may be null here. For one-to-one chats it is replaced by the contact's display
        // name.
        if(XmppGeneralManager.trimCompleted() != null) {
            title = XmppGeneralManager.trimCompleted().removeTimer(jidStripped);
        }

        boolean group = XmppUtils.isLocalDomain(jid);
        ContactsService contactsService = ContactsService.getInstance();
        if(!group && contactsService != null ){
            DisplayContactDataHolder holder = contactsService.buildDisplayContact(jidStripped, title);
            title = holder.getDisplayName();
        }

        String text = "";

        // A failedMsgCount of 0 or less leaves the text empty.
        if(failedMsgCount == 1){
            text = context.getString(R.string.chat_retry_policy_notification_single_failed_message, title);
        }else if(failedMsgCount > 1){
            text = context.getString(R.string.chat_retry_policy_notification_multiple_failed_messages, title);
        }

        // The shown title is always the app name; the chat title goes only into the intent.
        this.title = context.getString(R.string.app_name_indoona);
        this.text = text;
        this.ticker = this.title + ": "  + text;
        this.notificationId = 93710579;

        this.jid = jidStripped;

        prepareIntent(context, group, jid, title, false);

        this.sound = NotificationSoundUtils.getMessageSoundUri(jidStripped, group);
        this.vibrate = NotificationSoundUtils.isLedEnabled(false, group);
        this.led = NotificationSoundUtils.isVibrationEnabled(false, group);

        icon = R.drawable.ic_stat_notify_failed_msg;
    }

    /**
     * Builds the intent that opens ChatActivity. Its data URI differs per chat, and
     * Intent.filterEquals compares data, so pending intents for different chats stay distinct even
     * when they share a request code.
     */
    protected void prepareIntent(Context context, boolean group, String jid, String title, boolean isGcm){
        intent = new Intent(context, ChatActivity.class);
        intent.setAction(NotificationHelper.ACTION_CHAT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String jidStripped = StringUtils.parseName(jid);

        Bundle extras = new Bundle();
        extras.putString(ChatActivity.EXTRA_PEER_JID, jid);
        if (group){
            intent.setData(Uri.parse("indoona://xmpp/group/" + jidStripped));
        }else{
            intent.setData(Uri.parse("indoona://xmpp/user/" + jidStripped));
        }
        extras.putString(ChatActivity.EXTRA_PEER_DISPLAY_NAME, title);
        extras.putString(ChatActivity.EXTRA_PEER_JID, jid);
        extras.putBoolean(ChatActivity.EXTRA_FROM_PUSH_NOTIFICATION, isGcm);

        intent.putExtras(extras);
    }

    private String concatTitle(String title, String text){
        return title + " " + text;
    }
    /**
     * Reads this.title, so callers must set the title field first. Groups get "title text";
     * one-to-one chats use gm_text.
     */
    private void setNotificationText(Context context, boolean isGroup, String title, String txt, String messageType){
        this.text = new PushTextBuilder(context, messageType, isGroup, title, txt).getText();

        if(isGroup){
            // notification ticker (status bar)
            ticker = this.title + " " + this.text;
        }else{
            ticker = Indoona.getAppContext().getString(R.string.gm_text,
                    this.title, this.text);
        }
    }

    public int getId() { return notificationId; }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getJid() {
        return jid;
    }

    public String getTicker() {
        return ticker;
    }

    public Intent getIntent() {
        return intent;
    }

    public Uri getSound() {
        return sound;
    }

    public int getIcon() {
        return icon;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public boolean isLed() {
        return led;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public int getMessageCount() {
        return messageCount;
    }

    // Maps a push message type to the notification id used for it
    private int channelFor(String msgType){
        // Types not listed here, such as m_voc and m_cont, get the default id. incall and invcall
        // share the missed-call id.
        if("m_text".equals(msgType) ||
                "m_pic".equals(msgType) ||
                "m_mov".equals(msgType) ||
                "m_snd".equals(msgType) ||
                "m_stk".equals(msgType) ||
                "m_file".equals(msgType) ||
                "m_loc".equals(msgType) ||
                "newusr".equals(msgType)){
            return 19833892;
        }else if("cf_bgn".equals(msgType) || "cf_end".equals(msgType)){
            return 98473272;
        }else if("misscall".equals(msgType) ||
                "incall".equals(msgType) ||
                "invcall".equals(msgType)) {
            return 834324892;
        }else if("g_add".equals(msgType) || "g_name".equals(msgType) || "g_adm".equals(msgType)){
            return 6794623;
        }else{
            return 23091223;
        }
    }

}
