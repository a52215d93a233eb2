/*
 * Handles one wakeful GCM intent per call on the IntentService worker thread. It reads the push
 * fields from the extras and resolves the peer JID from the stored authentication result. Call
 * invitations are then handed to CallService; content messages are stored in the local database,
 * and an ordered broadcast asks the chat screens whether to show a notification or route the
 * message. The wake lock taken by GcmBroadcastReceiver is released through completeWakefulIntent
 * on each exit, including the early returns. Only MESSAGE_TYPE_MESSAGE pushes are processed; send
 * errors and deletions go straight to the release.
 */
package com.jalletec.indoona.core.gcm;

import android.app.Activity;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.app.fragment.ChatFragment;
import com.jalletec.indoona.app.helpers.NotificationSoundUtils;
import com.jalletec.indoona.app.notification.ChatNotificationData;
import com.jalletec.indoona.app.notification.NotificationHelper;
import com.jalletec.indoona.app.samsungbadger.BadgeManager;
import com.jalletec.indoona.app.service.CallService;
import com.jalletec.indoona.core.analytics.DatabaseHelper;
import com.jalletec.indoona.core.messaging.MessageRouter;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.util.JsonUtil;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;

import org.json.JSONObject;

/**
 * This {@link IntentService} does the actual handling of the GCM message
 * delivered through {@link GcmBroadcastReceiver}.
 */
public class GcmIntentService extends IntentService {

    /**
     * Canonical class name, used as the tag for every Logger call in this class.
     */
    private static String logTag = GcmIntentService.class.getCanonicalName();

    /**
     * IntentService uses this name for its worker thread.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle skips all handling and is only logged; the intent is still completed at
        // the end.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type: only regular messages are handled.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Send errors are ignored.

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // Deleted messages are ignored.

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

                // Each field is optional, and a missing key gives null: a null gid makes the push
                // one-to-one, a null server_time falls back to local time, and a null badge gives
                // 0.
                String senderXid = extras.getString("xid");//"xid"
                String group = extras.getString("gid"); //"gid"
                String type = extras.getString("type"); //"type"
                String srcType = extras.getString("original_type"); //"original_type"
                String text = extras.getString("text"); //"text"
                String senderName = extras.getString("sender"); //"sender"
                String groupName = extras.getString("group"); //"group"
                String e164 = extras.getString("e164"); //"e164"
                String badge = extras.getString("badge");
                String serverTime = extras.getString("server_time"); //"server_time"

                String silentPushValue = extras.getString("silent_push"); //"silent_push"
                String msgId = extras.getString("msg_id"); //"msg_id"

                //Log everything for debugging purpose...
                String keyValues = "";
                // Only String values are appended, giving text such as "xid: abc, type: m_text, ".
                // Extras of other types are skipped.
                for (String key : extras.keySet()){
                    Object value = extras.get(key);
                    if (value instanceof String)
                        keyValues += key + ": " + (String) value + ", ";
                }
                Logger.debug(logTag, "Key-values from push server: " + keyValues);

                boolean isGroup = !TextUtils.isEmpty(group); //group flag determines if this is an individual or a group message.
                // Boolean.valueOf is true only for "true", ignoring case, so a missing or
                // different value means a normal push that may notify.
                boolean silentPush = Boolean.valueOf(silentPushValue);
                // Without server_time, the local clock is passed through XmppUtils.adjustTime. A
                // non-numeric value throws NumberFormatException and ends the handling.
                long timeMillis = !TextUtils.isEmpty(serverTime) ? Long.parseLong(serverTime) : XmppUtils.adjustTime(System.currentTimeMillis());
                // A missing badge gives 0, and a non-numeric one throws NumberFormatException.
                int count = !TextUtils.isEmpty(badge) ? Integer.parseInt(badge) : 0;

                //Getting domain from authenticate+myself+activate result.
                String peerJid = null;
                // The stored JSON from authentication, profile or activation holds the XMPP
                // messaging configuration that supplies both domains.
                String authResult = PreferenceManager.getDefaultSharedPreferences(this).getString("KEY_AUTHENTICATE_OR_MYSELF_OR_ACTIVATE_RESULT", null);

                if (authResult != null) {
                    JSONObject result = JsonUtil.parseObject(authResult);
                    if (result != null){
                        //Intercept and manage incoming call invitation event.
                        if (isCallEvent(type)) {
                            CallService.receiveIncomingCall(this, senderName, e164, senderXid);
                            GcmBroadcastReceiver.completeWakefulIntent(intent);
                            return;
                        }
                        JSONObject xmessagingObj = XmppUtils.getXmessagingConfig(result);
                        if (xmessagingObj != null){
                            // One-to-one pushes join the sender xid with the user domain, and
                            // group pushes join the group id with the group domain. An empty
                            // domain leaves peerJid null.
                            if (!isGroup) {
                                String domain = XmppUtils.getDomain(xmessagingObj);
                                if (!TextUtils.isEmpty(domain))
                                    peerJid = XmppUtils.joinJid(senderXid, domain);
                            } else {
                                String groupDomain = XmppUtils.getGroupDomain(xmessagingObj);
                                if (!TextUtils.isEmpty(groupDomain))
                                    peerJid = XmppUtils.joinJid(group, groupDomain);
                            }
                        }
                    } else {
                        Logger.error(logTag, "Stored authenticated result object is null! check for parsing errors");
                    }
                } else {
                    Logger.error(logTag, "Stored authenticated result string is null!");
                    peerJid = null;
                }
                Logger.info(logTag, "Computed peer jid: " + peerJid);

                // Every path that could not build a JID ends here, including a missing config or
                // an unparsable stored result, and the push is dropped.
                if (peerJid == null) {
                    Logger.error(logTag, "Computed peer jid is null!");
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }

                //Building text for message or for the notification.
                String filterType = "m_msg".equals(type) ? srcType : type;
                // A "m_msg" push wraps another kind, so its original_type decides the text and the
                // storage. For example, type "m_msg" with original_type "m_pic" is handled as a
                // picture.
                PushTextBuilder pushTextBuilder = new PushTextBuilder(getApplicationContext(), filterType, isGroup, senderName, text);

                Message2 msg = null;

                // Only the content types accepted by isMessageType create a stored message. Other
                // types, such as group events, go straight to the presence check with msg null.
                if (isMessageType(filterType)){
                    String organicText = pushTextBuilder.getText();
                    // For groups, "/" plus buildKey(senderName, senderXid) is appended to the
                    // group JID as the sender resource.
                    msg = Message2.createTextMessage(peerJid + (isGroup ? "/" + XmppUtils.buildKey(senderName, senderXid) : ""), organicText);
                    Logger.info(logTag, "Computed organic message: " + msg);
                    if(msg != null){
                        msg.setSource("push");
                        // The server message id becomes the packet ID and the server time becomes
                        // the timestamp, both set before the message is saved.
                        msg.getStanza().setPacketID(msgId);
                        msg.setTimestamp(timeMillis);
                        DatabaseHelper databaseHelper = new DatabaseHelper(Indoona.getAppContext());
                        // The roster entry and the badge are updated only when saveMessage reports
                        // success.
                        boolean ok = databaseHelper.saveMessage(peerJid, msg, false);
                        Logger.info(logTag, "Storing message from push result OK: " + ok);
                        if (ok){
                            //Save the content always.
                            databaseHelper.saveRosterMessage(peerJid, isGroup ? groupName : senderName, TextUtils.isEmpty(e164) ? null : "e164:" + e164, msg, true);
                            //If it is a message with content, we increment the application badge number.
                            Logger.info(logTag, "Incrementing Samsung badge due to push message");
                            BadgeManager.getInstance().increment(1);
                        }
                    }
                }

                //Force presence sensing.
                final String presenceXid = org.jivesoftware.smack.util.StringUtils.parseName(peerJid);
                final boolean enabled = NotificationSoundUtils.isNotSilenced(presenceXid);
                Logger.debug(logTag, String.format("Notifications are %s for %s", enabled ? "enabled" : "DISABLED", peerJid));
                Intent sensingPresenceIntent = new Intent(ChatFragment.ACTION_PRESENCE_SENSING);
                sensingPresenceIntent.putExtra(ChatFragment.EXTRA_PRESENCE_XID, presenceXid);

                final Message2 finalMsg = msg;
                final String finalPeerJid = peerJid;
                // Any receiver of the ordered broadcast, such as an open chat, can set
                // PRESENCE_STATUS_EXTRA to false in the result extras. This final receiver runs
                // after all of them, on the main thread because no scheduler is given, starting
                // from RESULT_OK with no extras.
                Indoona.getAppContext().sendOrderedBroadcast(sensingPresenceIntent, null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Bundle resultExtras = getResultExtras(true);
                        // The default true means no receiver reported the chat as open. A
                        // notification is then due unless the push is silent or the conversation
                        // is silenced.
                        boolean done = resultExtras.getBoolean(ChatFragment.PRESENCE_STATUS_EXTRA, true);
                        if(done){
                            if(!silentPush && enabled){
                                // For "m_msg" the notification data is built without type or text
                                // and with a trailing true; other types pass their type and text.
                                // The message count is set to 0 in both cases.
                                if("m_msg".equals(type)){
                                    ChatNotificationData chatNotificationData = new ChatNotificationData(Indoona.getAppContext(), senderName, groupName, finalPeerJid, isGroup, true);
                                    chatNotificationData.setMessageCount(0);
                                    NotificationHelper.getInstance().showNotification(Indoona.getAppContext(), chatNotificationData);
                                } else {
                                    ChatNotificationData chatNotificationData = new ChatNotificationData(Indoona.getAppContext(), type, text, senderName, groupName, finalPeerJid, isGroup);
                                    chatNotificationData.setMessageCount(0);
                                    NotificationHelper.getInstance().showNotification(Indoona.getAppContext(), chatNotificationData);
                                }
                            }
                        } else { //Push arrived to an open chat!
                            // While the chat is open no notification is shown. Only a stored
                            // content message is passed to the MessageRouter listeners, and other
                            // pushes end here.
                            if (finalMsg != null){ //We have a message with data! Let's spread the news.
                                Logger.debug(logTag, "Silencing a push notification because the chat is open");
                                MessageRouter.getInstance().notifyListeners(finalMsg);
                            }
                        }
                    }
                }, null, Activity.RESULT_OK, null, null);
            }

        } else Logger.error(logTag, "Received an Intent with empty extras bundle!");

        // Signal the receiver that the handling is complete.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * True for the three group event types "g_add", "g_adm" and "g_name".
     */
    public static boolean isGroupEvent(String type){
        return "g_add".equals(type) || "g_adm".equals(type) || "g_name".equals(type);
    }

    /**
     * Call invitation types, intercepted before any message handling.
     */
    public static boolean isCallEvent(String type){
        return "incall".equals(type) || "invcall".equals(type);
    }

    /**
     * Content types that become stored text messages. "m_msg" is not in the list, so
     * onHandleIntent resolves it to original_type first.
     */
    public static boolean isMessageType(String type){
        return "m_text".equals(type) || "m_pic".equals(type) || "m_mov".equals(type) ||
                "m_snd".equals(type) || "m_voc".equals(type) || "m_stk".equals(type) ||
                "m_cont".equals(type) || "m_file".equals(type) || "cf_bgn".equals(type) ||
                "cf_end".equals(type) || "m_loc".equals(type);

    }
}
