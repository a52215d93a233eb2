/*
 * Serializes SQLite work for messages, the roster, link previews, file transfer info and call
 * history through one operation queue. A caller builds one of the nested Operation subclasses; its
 * constructor packs the arguments into a string-keyed map along with a numeric type code. The
 * queue later hands the operation to perform, which picks a branch by its class, reads back the
 * same keys, calls DatabaseHelper or CallHistoryDatabase and stores any result on the operation
 * with setResult. A lazily created static instance owns both DAOs, and release shuts it down and
 * drops it. Some write operations list the type codes of fetch operations in getDependencyIds.
 */
package com.jalletec.indoona.core.operation;

import android.os.Handler;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.analytics.CallHistoryDatabase;
import com.jalletec.indoona.core.analytics.DatabaseHelper;
import com.jalletec.indoona.core.call.CallRecord;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.model.cache.CacheEntry;
import com.jalletec.indoona.core.util.LinkUtils;
import com.jalletec.indoona.core.util.Logger;

import org.jivesoftware.smack.packet.RosterPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SqliteOperationHandler extends OperationQueue
{
    /**
     * Backs every message, roster, open-graph, remote-file and local-media branch of perform. It
     * is created once in the constructor and lives as long as this queue instance.
     */
    private DatabaseHelper messageDao;
    /**
     * Used only by the three call-record branches and by ClearAllOp.
     */
    private CallHistoryDatabase callRecordDao;

    /**
     * Set only by getInstance and cleared only by release.
     */
    private static SqliteOperationHandler instance;

    /**
     * Lets a caller reach the queue only if one already exists; unlike getInstance it never builds
     * the queue or its DAOs.
     */
    public static SqliteOperationHandler peekInstance()
    {
        return instance;
    }

    /**
     * Returns the current instance without creating one, so it is null before the first
     * getInstance and after release.
     */
    public static SqliteOperationHandler trimCompleted()
    {
        return instance;
    }

    /**
     * The first call builds the queue and both DAOs. Later calls return that same object until
     * release clears it.
     */
    public static SqliteOperationHandler getInstance()
    {
        if ( instance==null )
            instance = new SqliteOperationHandler();
        return  instance;
    }

    /**
     * Shuts the queue down with the given handler and then forgets it, so the next getInstance
     * builds a new queue with new DAOs. It does nothing when no instance exists.
     */
    public static void release( Handler handlerToCancel )
    {
        if ( instance!=null ) {
            instance.shutdown(handlerToCancel);
            instance = null;
        }
    }

    /**
     * Both DAOs are bound to the application context from Indoona, not to any caller's context.
     */
    protected SqliteOperationHandler()
    {
        super( 1 );
        messageDao = new DatabaseHelper(Indoona.getAppContext());
        callRecordDao = new CallHistoryDatabase(Indoona.getAppContext());
    }

    /**
     * Wipes both the message store and the call history. It carries no parameters, so perform
     * recognizes it by its class alone.
     */
    public static class ClearAllOp extends Operation<Void,Void>
    {
        public ClearAllOp() {
            // 719 is this op's type code, the same kind of code that other ops name in
            // getDependencyIds.
            super(719, 0, null);
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    /**
     * Only queues a ClearAllOp. The wipe happens when the queue runs perform, not during this
     * call.
     */
    public void clearAll()
    {
        enqueue( new ClearAllOp(), null, null, null, 0 );
    }

    /**
     * Each branch matches one nested op class with instanceof, reads the keys that class's
     * constructor stored and calls one DAO. A branch that ends without returning, such as a fetch
     * that got null, falls through to the final return false. A caller therefore sees false both
     * for "nothing found" and for a failed write. No nested op class extends another, so the order
     * of the checks does not change which branch runs.
     */
    @Override
    protected boolean perform(Operation<?, ?> operation) {

        // Used only by the delete and roster-sync branches, which reach their outcome in more than
        // one step.
        boolean result = false;

        if (operation instanceof FetchHistoryOp) {

            final String peerJid = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_PEER_JID");
            // FetchHistoryOp's constructor always puts the before-time and the count, so these
            // unboxing casts find a value for ops built through it.
            final long beforeTime = (Long) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_BEFORE_TIME");
            final int count = (int) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_COUNT");
            // Passes null as the status argument. FetchOutgoingMessagesOp passes the caller's
            // status here, and FetchMessagesOp passes PENDING or FAILED.
            List<BaseStanza> list = messageDao.getMessages(peerJid, beforeTime, count, null);

            // The null check in the loop condition lets a null list skip enrichment and reach the
            // false return below.
            for (int i = 0; list != null && i < list.size(); i++) {
                BaseStanza msg = list.get(i);
                if (msg instanceof Message2) {
                    Message2 m2 = (Message2) msg;
                    // A single-participant message gets a link preview, looked up by the first URL
                    // in its body. Any other message gets transfer info only if hasMedia is true.
                    // Because of the else, a single-participant message with media never gets
                    // transfer info here.
                    if (m2.isSingleParticipant()) {
                        String siteUrl = LinkUtils.firstUrlWithScheme(msg.getStanza().getBody());
                        CacheEntry ogInfo = messageDao.getOpenGraph(siteUrl);
                        // Only a cached entry is attached. A miss leaves the message unchanged and
                        // does not fail the fetch.
                        if (ogInfo != null)
                            ((Message2) list.get(i)).setConversation(ogInfo);
                    }
                    else if (m2.hasMedia()) {
                        // Looked up by the stanza's packet id. As with previews, a miss leaves the
                        // message as it is.
                        Message2.TransferInfo transferInfo = messageDao.getRemoteFileInfo(msg.getPacketId());
                        if (transferInfo != null)
                            ((Message2) list.get(i)).setTransfer(transferInfo);
                    }
                }
            }

            if (list != null) {
                // Sorts in place by BaseStanza's natural order, after enrichment. setResult
                // receives the same list object the DAO returned.
                Collections.sort(list);
                ((FetchHistoryOp) operation).setResult(list);
                return true;
            }
        }
        else if ( operation instanceof FetchOutgoingMessagesOp ) {

            final String peerJid = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_PEER_JID");
            final Message2.MessageStatus status = (Message2.MessageStatus) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_OUTGOING_STATUS");
            final long beforeTime = (Long) operation.getParams().get( "OP_PARAM_KEY__SQLITE__XMPP_BEFORE_TIME" );
            final int count = (int) operation.getParams().get( "OP_PARAM_KEY__SQLITE__XMPP_COUNT" );

            // Unlike the history branch, this list is returned in DAO order, with no sorting and
            // no preview or transfer enrichment.
            List<BaseStanza> list = messageDao.getMessages( peerJid, beforeTime, count,  status );
            if ( list!=null ) {
                ((FetchOutgoingMessagesOp) operation).setResult(list);
                return true;
            }
        }
        else if ( operation instanceof FetchMessagesOp ) {

            FetchMessagesOp fetchOp = (FetchMessagesOp)operation;

            final String peerJid = (String) fetchOp.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_PEER_JID");
            final long beforeTime = (Long) fetchOp.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_BEFORE_TIME");
            final int count = (int) fetchOp.getParams().get( "OP_PARAM_KEY__SQLITE__XMPP_COUNT" );

            // Pending and failed messages are concatenated into a fresh, unsorted list, so every
            // pending entry comes before every failed one. The count is passed to each query
            // separately. For example, with a count of 20, each of the two queries is asked for 20
            // messages.
            List<BaseStanza> list = new ArrayList<BaseStanza>();
            List<BaseStanza> pending = messageDao.getMessages( peerJid, beforeTime, count, Message2.MessageStatus.PENDING );
            List<BaseStanza> failed = messageDao.getMessages( peerJid, beforeTime, count,  Message2.MessageStatus.FAILED);
            // If either query returns null the whole op fails, and neither partial list is kept as
            // the result.
            if ( pending==null || failed==null )
                return false;
            list.addAll( pending );
            list.addAll( failed );

            fetchOp.setResult(list);
            return true;
        }
        else if ( operation instanceof WriteMessagesOp ) {

            final String peerJid = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_PEER_JID");
            final List<BaseStanza> list = (List<BaseStanza>) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_MESSAGES");
            // Both WriteMessagesOp constructors store this flag; the single-stanza one stores
            // false.
            final boolean clearAll = (boolean) operation.getParams().get("OP_PARAM_KEY__SQLITE__CLEAR_ALL");

            // When saveMessages reports failure there is no log, and the branch falls through to
            // the final false.
            if ( messageDao.saveMessages( peerJid, list, clearAll ) ) {
                Logger.log("INDOONA3", "Succesfully wrote msg list of " + list.size() + " items");
                return true;
            }
        }
        else if ( operation instanceof DeleteMessagesOp ) {

            // Only ops built by forMessage or forMessageId carry this key, so containsKey alone
            // chooses deletion by ids over deletion by peer and time.
            if (operation.getParams().containsKey("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID_LIST")) {

                final List<String> list = (List<String>) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID_LIST");
                // A null id list leaves result false.
                if (list != null) {
                    Logger.log("INDOONA3", "Deleting msg list of " + list.size() + " items");
                    result = messageDao.deleteMessagesByIds(list);
                }

            } else {

                final String peerJid = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_PEER_JID");
                final long beforeTime = (Long) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_BEFORE_TIME");
                // A beforeTime of 0 deletes every message of the peer through deletePeerMessages.
                // Any other value, such as a timestamp, goes to deleteMessagesBefore for that
                // peer.
                if (beforeTime != 0)
                    result = messageDao.deleteMessagesBefore(peerJid, beforeTime);
                else
                    result = messageDao.deletePeerMessages(peerJid);
            }

            Logger.log("INDOONA3", "...result on message deletion is OK: " + result);
            return result;
        }
        else if ( operation instanceof PurgeMessageOp ) {

            final String messageId = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID");
            final long beforeTime = (Long) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_BEFORE_TIME");

            // Passes the id and the time to markAckedBefore and returns its outcome directly.
            return messageDao.markAckedBefore( messageId, beforeTime );
        }
        else if ( operation instanceof SaveFileInfoOp ) {

            final String messageId = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID");
            // This key is a plain string, unlike the prefixed keys, and must match the one in
            // SaveFileInfoOp's constructor exactly.
            final String json = (String) operation.getParams().get("file_info_json_str");

            return messageDao.saveRemoteFileInfo(messageId, json);
        }
        else if ( operation instanceof SaveOpenGraphOp ) {

            final String siteUrl = (String) operation.getParams().get("open_graph_site_url");
            final String totalMessageId = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID");
            final CacheEntry ogInfo = (CacheEntry) operation.getParams().get("open_graph");

            // The DAO takes the message id first, while the SaveOpenGraphOp constructor takes the
            // URL first. The map keys keep the two values apart.
            return messageDao.saveOpenGraph( totalMessageId, siteUrl, ogInfo );
        }
        else if ( operation instanceof FetchMessageOp ) {

            final String messageId = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID");
            // The same lookup the history branch uses for media messages, but here the transfer
            // info itself is the result.
            Message2.TransferInfo remoteFile = messageDao.getRemoteFileInfo(messageId);

            if ( remoteFile!=null ) {
                ((FetchMessageOp)operation).setResult(remoteFile);
                return true;
            }
        }
        else if ( operation instanceof FetchOpenGraphOp ) {

            final String siteUrl = (String) operation.getParams().get("open_graph_site_url");
            CacheEntry ogInfo = messageDao.getOpenGraph( siteUrl );

            if ( ogInfo!=null ) {
                ((FetchOpenGraphOp)operation).setResult(ogInfo);
                return true;
            }
        }
        else if ( operation instanceof FetchMessageStatusOp ) {

            final String messageId = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID");
            // The result stored for FetchMessageStatusOp is the local media Attachment that
            // getLocalMedia returns.
            Message2.Attachment localMedia = messageDao.getLocalMedia( messageId );
            if ( localMedia!=null ) {
                ((FetchMessageStatusOp)operation).setResult(localMedia);
                return true;
            }
        }
        else if ( operation instanceof LegacyNoOp ) {

            final String messageId = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID");
            final Message2.MessageStatus status = (Message2.MessageStatus) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_OUTGOING_STATUS");
            return  messageDao.updateMessageStatus(messageId, status);
        }
        else if ( operation instanceof UpdateRosterItemOp ) {

            final String userId = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_USER");
            final BaseStanza lastMessage = (BaseStanza) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_LAST_MESSAGE_XML");
            // The flag is passed to incrementUnreadCount along with the last stanza. A missing flag
            // throws NullPointerException on unboxing.
            final boolean incrementUnread = (boolean) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_INCREMENT_UNREAD_NUM");
            return messageDao.incrementUnreadCount( userId, lastMessage, incrementUnread );
        }
        else if ( operation instanceof UpdateUnreadCountOp ) {

            final String userId = (String) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_USER");
            // The value and the flag go unchanged to adjustUnreadCount, which decides how they
            // combine.
            final int unreadNum = (int) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_UNREAD_NUM_VALUE");
            final boolean incrementUnread = (boolean) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_INCREMENT_UNREAD_NUM");
            return messageDao.adjustUnreadCount( userId, unreadNum, incrementUnread );
        }
        else if ( operation instanceof QueryCallRecordsOp ) {

            // The constructor boxes this value as a Long, and this cast unboxes it. A missing key
            // throws NullPointerException, as do the two casts below.
            final long beforeTime = (long) operation.getParams().get("OP_PARAM_KEY__SQLITE__SIP_CALL_BEFORE_TIME");
            final int count = (int) operation.getParams().get("OP_PARAM_KEY__SQLITE__SIP_CALL_COUNT");
            final boolean missedOnly = (boolean) operation.getParams().get("OP_PARAM_KEY__SQLITE__SIP_CALL_MISSED_ONLY");

            // missedOnly is passed through as stored, and the DAO does the filtering.
            List<CallRecord> records = callRecordDao.getCallHistory( beforeTime,  count, missedOnly);

            if ( records!=null ) {
                ((QueryCallRecordsOp) operation).setResult(records);
                return true;
            }
        }
        else if ( operation instanceof InsertCallRecordsOp ) {

            final List<CallRecord> records = (List<CallRecord>) operation.getParams().get("OP_PARAM_KEY__SQLITE__SIP_CALL_RECORDS");

            // Returns the DAO's outcome. The single-record InsertCallRecordsOp constructor arrives
            // here as a one-element list.
            return callRecordDao.saveCallHistory( records );
        }
        else if ( operation instanceof DeleteCallRecordsOp ) {

            final List<CallRecord> records = (List<CallRecord>) operation.getParams().get("OP_PARAM_KEY__SQLITE__SIP_CALL_RECORDS");

            return callRecordDao.deleteCallHistory( records );
        }
        else if ( operation instanceof FetchRosterOp ) {

            // FetchRosterOp carries an empty map, so this branch reads no parameters.
            final RosterPacket roster = messageDao.getRoster();
            if ( roster!=null ) {
                ((FetchRosterOp)operation).setResult(roster);
                return true;
            }
        }
        else if ( operation instanceof RosterSyncOp ) {

            final RosterPacket roster = (RosterPacket) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_ROSTER");
            final boolean clearAll = (boolean) operation.getParams().get("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_CLEAR_ALL");

            // A null roster skips the save and ends at the final false.
            if ( roster!=null ) {

                result = messageDao.saveRoster( roster, clearAll );
                // When saveRoster reports failure, the op still succeeds if roster.getRosterItemCount() returns 0,
                // so only a failed sync with a non-zero getRosterItemCount() is reported as false.
                if ( !result && roster!=null && roster.getRosterItemCount()!=0 ) {
                    return false; // couldn't sync a non-empty roster to DB
                }
                return true;
            }
        }
        else if ( operation instanceof ClearAllOp ) {

            // The message store is cleared before the call history. Neither call's outcome is
            // checked, so this branch reports success whenever both calls return without throwing.
            messageDao.clearAll();
            this.callRecordDao.clearCallHistory();
            return true;
        }

        // Reached by any class not matched above and by every fetch or write branch that did not
        // return.
        return false;
    }

    /**
     * Loads a page of a peer's history, which perform then enriches with previews and transfer
     * info and sorts. Its type code 701 is the one WriteMessagesOp and DeleteMessagesOp name in
     * getDependencyIds.
     */
    public static class FetchHistoryOp extends Operation<List<BaseStanza>,Void>
    {
        /**
         * The messageId argument is stored under the peer JID key, and perform reads it as the
         * peer.
         */
        public FetchHistoryOp(String messageId, long beforeTime, int limitCount) {
            super(
                    701,
                    10,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_PEER_JID", messageId );
                            put("OP_PARAM_KEY__SQLITE__XMPP_BEFORE_TIME", beforeTime );
                            put("OP_PARAM_KEY__SQLITE__XMPP_COUNT", limitCount );
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }


    /**
     * Pages a peer's messages filtered by a status the caller chooses. Its branch neither sorts
     * nor enriches the result.
     */
    public static class FetchOutgoingMessagesOp extends Operation<List<BaseStanza>,Void>
    {
        /**
         * The status is stored as given. A null status reaches getMessages as null, just as in the
         * history branch.
         */
        public FetchOutgoingMessagesOp(String messageId, long beforeTime, int limitCount, Message2.MessageStatus status) {
            super(
                    711,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_PEER_JID", messageId );
                            put("OP_PARAM_KEY__SQLITE__XMPP_OUTGOING_STATUS", status );
                            put("OP_PARAM_KEY__SQLITE__XMPP_BEFORE_TIME", beforeTime);
                            put( "OP_PARAM_KEY__SQLITE__XMPP_COUNT", limitCount );
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    /**
     * Fetches the pending and failed messages of a peer.
     */
    public static class FetchMessagesOp extends Operation<List<BaseStanza>,Void>
    {
        /**
         * As in FetchHistoryOp, messageId is stored under the peer JID key.
         */
        public FetchMessagesOp(String messageId, long beforeTime, int limitCount) {
            super(
                    712,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_PEER_JID", messageId );
                            put("OP_PARAM_KEY__SQLITE__XMPP_BEFORE_TIME", beforeTime);
                            put( "OP_PARAM_KEY__SQLITE__XMPP_COUNT", limitCount );
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    /**
     * Saves a list of stanzas for a peer, and perform passes clearAll as the third argument to
     * saveMessages.
     */
    public static class WriteMessagesOp extends Operation<Void,Void>
    {
        public WriteMessagesOp(String messageId, List<BaseStanza> messages, boolean clearAll) {
            super(
                    702,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_PEER_JID", messageId );
                            put("OP_PARAM_KEY__SQLITE__XMPP_MESSAGES", messages );
                            put("OP_PARAM_KEY__SQLITE__CLEAR_ALL", clearAll );
                        }
                    }
            );
            setPending(true);
        }

        public WriteMessagesOp(String messageId, final BaseStanza message )
        {
            // Wraps the single stanza in a one-element list and passes clearAll as false, so
            // writing one stanza never asks the DAO to clear anything.
            this(messageId, new ArrayList<BaseStanza>() {{ add(message); }}, false);
            setPending(true);
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        /**
         * Names 701, FetchHistoryOp's type code, as a dependency. A new list is built on each
         * call.
         */
        @Override
        public List<Integer> getDependencyIds() {
            List<Integer> types = new ArrayList<Integer>();
            types.add( 701 );
            return types;
        }
    }

    public static class DeleteMessagesOp extends Operation<Void,Void>
    {
        /**
         * Deletes by the stanza's packet id through the id-list form. A null stanza throws
         * NullPointerException here.
         */
        public static DeleteMessagesOp forMessage(BaseStanza bs)
        {
            List<String> optList = new ArrayList<String>();
            optList.add(bs.getPacketId());
            return new DeleteMessagesOp(optList);
        }
        
        /**
         * Does the same as forMessage but takes the id directly. A null id is still stored, as a
         * one-element list.
         */
        public static DeleteMessagesOp forMessageId( final String messageId )
        {
            List<String> optList = new ArrayList<String>();
            optList.add(messageId);
            return new DeleteMessagesOp(optList);
        }

        /**
         * Private, so id-list ops come only from the two factories, and each of them passes a
         * one-element list.
         */
        private DeleteMessagesOp(final List<String> messageIds)
        {
            super(
                    703,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID_LIST", messageIds );
                        }
                    }
            );
        }

        /**
         * Omits the id-list key, so perform takes the peer-and-time path. A beforeTime of 0
         * deletes all of that peer's messages.
         */
        public DeleteMessagesOp(final String peerId, final long beforeTime)
        {
            super(
                    703,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_PEER_JID", peerId );
                            put("OP_PARAM_KEY__SQLITE__XMPP_BEFORE_TIME", beforeTime );
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

        @Override
        public List<Integer> getDependencyIds() {
            // The same dependency on FetchHistoryOp's 701 as WriteMessagesOp declares.
            List<Integer> types = new ArrayList<Integer>();
            types.add( 701 );
            return types;
        }
    }

    /*
    =================================================================================================================
    Purge operations
    =================================================================================================================
     */

    public static class PurgeMessageOp extends Operation<Void,Void>
    {
        /**
         * Type code 704. perform hands both stored values to markAckedBefore.
         */
        public PurgeMessageOp(String messageId, long beforeTime) {
            super(
                    704,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID", messageId );
                            put("OP_PARAM_KEY__SQLITE__XMPP_BEFORE_TIME", beforeTime);
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    /*
    =================================================================================================================
    Remote file persistence
    =================================================================================================================
     */

    public static class SaveFileInfoOp extends Operation<Void,Void>
    {
        /**
         * Type code 713. perform passes the id and the JSON string unchanged to
         * saveRemoteFileInfo.
         */
        public SaveFileInfoOp(String messageId, String json) {
            super(
                    713,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID", messageId);
                            put("file_info_json_str", json);
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }


    }

    public static class SaveOpenGraphOp extends Operation<Void,Void>
    {
        /**
         * The arguments come in the order URL, message id, entry. perform reads each one back by
         * key, not by position.
         */
        public SaveOpenGraphOp( final String url, String messageId, final CacheEntry openGraph) {
            super(
                    714,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put( "open_graph_site_url", url);
                            put("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID", messageId);
                            put( "open_graph", openGraph);
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    /**
     * Fetches the remote file info of a message from the DAO
     */
    public static class FetchMessageOp extends Operation<Message2.TransferInfo,Void>
    {
        public FetchMessageOp(String messageId) {
            super(
                    705,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID", messageId);
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }

    }

    /**
     * Note: we try to fetch OG info by using the DAO
     */
    public static class FetchOpenGraphOp extends Operation<CacheEntry,Void>
    {
        /**
         * perform sets the result only when getOpenGraph returns an entry; otherwise the op
         * reports false.
         */
        public FetchOpenGraphOp(final String url) {
            super(
                    715,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put( "open_graph_site_url", url);
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class FetchMessageStatusOp extends Operation<Message2.Attachment,Void>
    {
        /**
         * Type code 706. The result is set only when getLocalMedia finds an Attachment for the id.
         */
        public FetchMessageStatusOp( final String messageId) {
            super(
                    706,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put( "OP_PARAM_KEY__SQLITE__XMPP_MESSAGE_ID", messageId);
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    @Deprecated
    public static class LegacyNoOp extends Operation<Void,Void>
    {
        @Override
        public int getExpirySeconds() {
            return 0;
        }

        /**
         * Protected, so only code in this package or a subclass can create one. It passes type
         * code 0 and a null map.
         */
        protected LegacyNoOp() {
            super(0, 0, null);
        }
    }

    public static class UpdateRosterItemOp extends Operation<Void,Void>
    {
        /**
         * Type code 709. perform gives the user, the last stanza and the flag to
         * incrementUnreadCount.
         */
        public UpdateRosterItemOp( final String user, BaseStanza lastMessageXml, boolean incrementUnread) {
            super(
                    709,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_USER", user);
                            put("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_LAST_MESSAGE_XML", lastMessageXml);
                            put("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_INCREMENT_UNREAD_NUM", incrementUnread);
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class UpdateUnreadCountOp extends Operation<Void,Void>
    {
        /**
         * Type code 710. The count and the flag go to adjustUnreadCount as they are stored here.
         */
        public UpdateUnreadCountOp( final String user, int unreadCount, boolean incrementUnread) {
            super(
                    710,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_USER", user);
                            put("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_UNREAD_NUM_VALUE", unreadCount);
                            put("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_ITEM_INCREMENT_UNREAD_NUM", incrementUnread);
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    /*
    =================================================================================================================
    Call history
    =================================================================================================================
     */
    public static class QueryCallRecordsOp extends Operation<List<CallRecord>,Void>
    {
        /**
         * retrieveMissed is stored under the missed-only key and reaches getCallHistory as its
         * third argument.
         */
        public QueryCallRecordsOp( long beforeTime, int count, boolean retrieveMissed) {
            super(
                    716,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__SIP_CALL_BEFORE_TIME", beforeTime);
                            put("OP_PARAM_KEY__SQLITE__SIP_CALL_COUNT", count);
                            put("OP_PARAM_KEY__SQLITE__SIP_CALL_MISSED_ONLY", retrieveMissed);
                        }
                    }
            );
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class InsertCallRecordsOp extends Operation<Void,Void>
    {
        /**
         * The list is stored in the map as passed, so changes a caller makes to it before perform
         * runs reach saveCallHistory.
         */
        public InsertCallRecordsOp( List<CallRecord> callRecords ) {
            super(
                    717,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__SIP_CALL_RECORDS", callRecords);
                        }
                    }
            );
        }

        public InsertCallRecordsOp( final CallRecord callRecord)
        {
            // Wraps one record in a one-element list and reuses the list constructor.
            this(new ArrayList<CallRecord>(){{
                add(callRecord);
            }});
        }

        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class DeleteCallRecordsOp extends Operation<Void,Void>
    {
        /**
         * Type code 718. perform passes the stored list to deleteCallHistory.
         */
        public DeleteCallRecordsOp( List<CallRecord> callRecords ) {
            super(
                    718,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__SIP_CALL_RECORDS", callRecords);
                        }
                    }
            );
        }
        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    /*
    =================================================================================================================
    Roster operations
    =================================================================================================================
     */

    public static class FetchRosterOp extends Operation<RosterPacket,Void>
    {
        /**
         * Type code 707, which RosterSyncOp names as its dependency. The empty map holds no
         * parameters, because getRoster takes none.
         */
        public FetchRosterOp() {
            super(
                    707,
                    10,
                    new HashMap<String, Object>() { }
            );
        }
        @Override
        public int getExpirySeconds() {
            return 0;
        }
    }

    public static class RosterSyncOp extends Operation<Void,Void>
    {
        /**
         * A null roster is accepted here, and perform then reports false without saving.
         */
        public RosterSyncOp( final RosterPacket roster, final boolean clearAll) {
            super(
                    708,
                    0,
                    new HashMap<String, Object>() {
                        {
                            put("OP_PARAM_KEY__SQLITE__XMPP_ROSTER", roster);
                            put("OP_PARAM_KEY__SQLITE__XMPP_ROSTER_CLEAR_ALL", clearAll);
                        }
                    }
            );
        }
        @Override
        public int getExpirySeconds() {
            return 0;
        }

        @Override
        public List<Integer> getDependencyIds() {
            // Names 707, FetchRosterOp's type code, as this op's dependency.
            List<Integer> types = new ArrayList<Integer>();
            types.add( 707 );
            return types;
        }
    }

}
