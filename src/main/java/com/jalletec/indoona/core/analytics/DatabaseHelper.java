/*
 * Caches XMPP chat data in a local SQLite database: message stanzas stored as XML with their
 * delivery status, local media attachments, remote file descriptors as JSON, link previews, and
 * roster entries with unread counts. Each public method that touches the database opens a writable
 * connection, does its work and closes it; helpers that receive a database parameter leave it
 * open. Most saves are upserts: an insert that hits a UNIQUE key fails and falls back to an update
 * keyed on message_id or user. Reads turn stored XML back into stanza objects and attach local
 * media rows to chat messages. Deleting messages first removes their rows from the three
 * per-message side tables.
 */
package com.jalletec.indoona.core.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.jalletec.indoona.core.parser.MediaParser;
import com.jalletec.indoona.core.model.cache.CacheEntry;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.XmppUtils;
import com.jalletec.indoona.core.message.BaseStanza;
import com.jalletec.indoona.core.message.ConferenceCallEvent;
import com.jalletec.indoona.core.message.ConferenceLifecycleEvent;
import com.jalletec.indoona.core.message.Message2;
import com.jalletec.indoona.core.message.MucNotifyEvent;
import com.jalletec.indoona.core.message.PaymentMessage;
import com.jalletec.indoona.core.message.UserEventMessage;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe helper per la gestione del database
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * This is the database file name passed to SQLiteOpenHelper; it is not a prefix of any table
     * name below.
     */
    private static final String DATABASE_TABLE_PREFIX = "xmpp";

    public DatabaseHelper(Context context) {
        // Schema version 205. SQLiteOpenHelper calls onUpgrade when an installed database has a
        // lower version, and onUpgrade drops every table, so raising this number erases all cached
        // messages, media and roster rows.
        super(context, DATABASE_TABLE_PREFIX, null, 205);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // message_id is UNIQUE here and in local_media, remote_file_descriptor and
        // open_graph_descriptor, and user is UNIQUE in roster. Under CONFLICT_ABORT these keys
        // make a second insert of the same id or user fail, and the save paths answer that failure
        // with an update. insertLocalMedia instead replaces the row under CONFLICT_REPLACE.
        // outgoing_status holds the ordinal of Message2.MessageStatus, and ack holds 1 or 0.
        db.execSQL(
                "CREATE TABLE messages(" +
                        "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "message_id TEXT NOT NULL," +
                        "bare_peer_jid TEXT NOT NULL," +
                        "outgoing_status INTEGER," +
                        "ack INTEGER," +
                        "time_unixepoch INTEGER," +
                        "message_xml TEXT," +
                        "media_file_info_json TEXT," +
                        " UNIQUE (message_id)" +
                        ")");

        // Holds at most one attachment row per message_id, with the attachment kind and its URIs.
        // getMessages joins it to messages, and insertLocalMedia replaces it on conflict.
        db.execSQL("CREATE TABLE local_media(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "message_id TEXT NOT NULL," +
                "bare_peer_jid TEXT NOT NULL," +
                "time_unixepoch INTEGER," +
                "media_type TEXT NOT NULL," +
                "media_uri TEXT NOT NULL," +
                "media_preview_uri TEXT," +
                " UNIQUE (message_id)" +
                ")");


        // Stores the raw JSON that getRemoteFileInfo later hands to
        // MediaParser.parseMessageAttachment.
        db.execSQL("CREATE TABLE remote_file_descriptor(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "message_id TEXT NOT NULL," +
                "media_file_info_json TEXT," +
                " UNIQUE (message_id)" +
                ")");

        // Holds link preview data. saveOpenGraph upserts rows by message_id, and getOpenGraph
        // reads the first row returned by queryOpenGraph.
        db.execSQL("CREATE TABLE open_graph_descriptor(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "message_id TEXT NOT NULL," +
                "og_time LONG," +
                "og_video_time LONG," +
                "og_type TEXT," +
                "og_host_site TEXT," +
                "og_title TEXT," +
                "og_url TEXT NOT NULL," +
                "og_description TEXT," +
                "og_image_url TEXT," +
                " UNIQUE (message_id)" +
                ")");

        // version records the roster version each row was saved under, and getRoster requires
        // every row to share one value. message_xml holds the last message stanza of the
        // conversation, and unread_message_num holds its unread count.
        db.execSQL("CREATE TABLE roster(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "version TEXT," +
                "user TEXT NOT NULL," +
                "name TEXT," +
                "unread_message_num INTEGER," +
                "message_xml TEXT," +
                "avatar_url TEXT," +
                "blocked INTEGER," +
                "system INTEGER," +
                "contact TEXT," +
                "policy TEXT," +
                "admin TEXT," +
                "call_counter INTEGER," +
                "status TEXT," +
                "type TEXT," +
                " UNIQUE (user)" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is kept between versions: the old tables are dropped and onCreate rebuilds
        // an empty schema.
        dropTables(db);
        onCreate(db);
    }

    /**
     * IF EXISTS lets this run even when a table was never created. No foreign keys link the
     * tables, so the drop order does not matter.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS local_media");
        db.execSQL("DROP TABLE IF EXISTS roster");
        db.execSQL("DROP TABLE IF EXISTS remote_file_descriptor");
        db.execSQL("DROP TABLE IF EXISTS open_graph_descriptor");
    }

    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A whereClause of "1" matches every row and makes SQLiteDatabase.delete return the number
        // of rows removed, which is the value logged. The tables themselves remain.
        int numm = db.delete("messages", "1", null);
        Logger.log("sql", "Deleted TABLE_MESSAGES rows: " + numm);
        numm = db.delete("local_media", "1", null);
        Logger.log("sql", "Deleted TABLE_LOCAL_MEDIA rows: " + numm);
        numm = db.delete("roster", "1", null);
        Logger.log("sql", "Deleted TABLE_ROSTER rows: " + numm);
        numm = db.delete("remote_file_descriptor", "1", null);
        Logger.log("sql", "Deleted TABLE_REMOTE_FILE_DESCRIPTOR rows: " + numm);
        numm = db.delete("open_graph_descriptor", "1", null);
        Logger.log("sql", "Deleted TABLE_OPEN_GRAPH_DESCRIPTOR rows: " + numm);
        db.close();
    }

/*
 * Mark: - Select
 */

    public List<BaseStanza> getMessages(String barePeerJid, long offset, int limit, Message2.MessageStatus status) {
        // Returns one page of cached stanzas for a peer, newest first. offset is a time bound:
        // only rows with time_unixepoch strictly below it are read, and limit caps the page, with
        // 0 or less meaning no cap. barePeerJid "*" reads every peer, and a non-null status keeps
        // only messages with that outgoing_status. Stanzas that fail to parse are left out of the
        // page.
        List<BaseStanza> messages = new ArrayList<>();
        final SQLiteDatabase db = getWritableDatabase();
        // Example: offset 5000 and limit 20 with a null status give the selection bare_peer_jid=?
        // AND time_unixepoch<? with LIMIT 20. The smallest timestamp on this page, used as the
        // next offset, reaches the older rows.
        final Cursor cursor = queryMessages(db, barePeerJid, "time_unixepoch DESC" + "," + "message_id ASC", offset, limit, status);
        // The media cursor is not paged, so it spans every local_media row of the peer, or of all
        // peers for "*". Rows outside this page surface only as RIGHT results.
        Cursor c2 = queryLocalMedia(db, barePeerJid, "time_unixepoch DESC" + "," + "message_id ASC");
        try {
            // Rows are paired on bare_peer_jid plus message_id. The joiner moves both cursors, so
            // readMessage and readMediaInfo read whichever rows the current result points at.
            CursorJoiner joiner = new CursorJoiner(
                    cursor,
                    new String[]{"bare_peer_jid", "message_id"},
                    c2,
                    new String[]{"bare_peer_jid", "message_id"});

            BaseStanza bs;
            for (final CursorJoiner.Result joinerResult : joiner) {
                // LEFT is a message the joiner did not pair, and its media row, if any, is looked
                // up by message_id. BOTH attaches the media row to the message, but only when the
                // message is a Message2. RIGHT is a media row with no matching message on this
                // page, and it is skipped.
                switch (joinerResult) {
                    case LEFT:
                        bs = readMessage(cursor);
                        if (bs instanceof Message2) {
                            // This lookup ignores bare_peer_jid and takes the first local_media
                            // row with this message_id, if any. Its cursor is closed right after
                            // reading.
                            Cursor c3 = queryLocalMediaById(db, bs.getPacketId(), null);
                            if (c3 != null) {
                                Message2.Attachment att = c3.moveToFirst() ? readMediaInfo(c3) : null;
                                if (att != null) {
                                    ((Message2) bs).setAttachment(att);
                                }
                                c3.close();
                            }
                        }
                        break;
                    case RIGHT:
                        bs = null;
                        break;
                    case BOTH:
                        bs = readMessage(cursor);
                        if (bs instanceof Message2) {
                            // c2 already sits on the matching media row here, so no extra query is
                            // needed.
                            Message2.Attachment att = readMediaInfo(c2);
                            if (att != null) {
                                ((Message2) bs).setAttachment(att);
                            }
                        }
                        break;
                    default:
                        bs = null;
                }
                if (bs != null) {
                    Logger.debug("sql select", String.format("Message read from db, id: %s, time stamp: %d", bs.getPacketId(), bs.getTimestamp()));
                    messages.add(bs);
                }
            }
        } catch (Exception e) {
            // the messages read so far are returned
        } finally {
            // The cursors are closed before the database they read from.
            if (cursor != null) cursor.close();
            if (c2 != null) c2.close();
            if (db != null) db.close();
        }
        return messages;
    }

    /**
     * Rebuilds a RosterPacket from every roster row and takes its version from the rows. All rows
     * must carry the same version string. Example: versions null, v2, v2 pass with version v2,
     * because a null first value is replaced by the next one. Versions v2, null fail: the roster
     * table is emptied and an empty packet is returned.
     */
    public RosterPacket getRoster() {
        RosterPacket r = new RosterPacket();
        String currentVersion = null;
        final SQLiteDatabase db = getWritableDatabase();
        final Cursor cursor = queryRoster(db);
        try {
            // With no rows the loop does nothing, and the packet gets a null version.
            if (db != null && cursor != null) {
                while (cursor.moveToNext()) {
                    String version = readRosterVersion(cursor);
                    if (currentVersion == null) {
                        currentVersion = version;
                    }
                    else {
                        if (!currentVersion.equals(version)) {
                            // invalid roster in db: items from different roster versions at same time
                            r = new RosterPacket();
                            deleteRows(db,
                                    "roster",
                                    null,
                                    null);
                            // The throw goes to the catch below, which only prints it. The caller
                            // therefore receives the empty packet created above rather than an
                            // exception, and the stored roster rows are already gone.
                            throw new Exception("Invalid roster in db: items from different roster versions at same time");
                        }
                    }
                    RosterPacket.Item item = readRosterItem(cursor);
                    r.addRosterItem(item);
                }
                r.setVersion(currentVersion);
            }
        } catch (Exception e) {
            // Any other failure, such as a missing column or an unknown item type in
            // readRosterItem, leaves r holding the items read so far and never reaches setVersion.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
        return r;
    }

/*
 * Mark: - Query
 */

    /**
     * Queries the messages of the given bare jid ("*" for all peers) older than
     * the given time, optionally only those with the given status.
     */
    private Cursor queryMessages(SQLiteDatabase db, String bareJid, String order, long offset, int limit, Message2.MessageStatus status) {
        // Returns null for a missing database or an empty jid, and callers must handle that.
        // Status is matched by ordinal, so the order of the Message2.MessageStatus constants must
        // match the order used when the rows were stored.
        if (db == null || TextUtils.isEmpty(bareJid)) return null;
        String[] projection = new String[]{
                "message_id",
                "outgoing_status",
                "ack",
                "time_unixepoch",
                "bare_peer_jid",
                "message_xml",
                "media_file_info_json"
        };
        String selection;
        String[] selectionArgs;
        // Four selections cover all peers versus one peer, each with or without a status. Example:
        // bareJid "*" and status SENT give time_unixepoch<? AND outgoing_status=? with the
        // arguments offset and the ordinal of SENT.
        if (status != null) {
            if (bareJid.equals("*")) {
                selection = "time_unixepoch" + "<? AND " + "outgoing_status" + "=?";
                selectionArgs = new String[]{String.valueOf(offset), String.valueOf(status.ordinal())};
            } else {
                selection = "bare_peer_jid" + "=? AND " + "time_unixepoch" + "<? AND " + "outgoing_status" + "=?";
                selectionArgs = new String[]{bareJid, String.valueOf(offset), String.valueOf(status.ordinal())};
            }
        } else if (bareJid.equals("*")) {
            selection = "time_unixepoch" + "<?";
            selectionArgs = new String[]{String.valueOf(offset)};
        } else {
            selection = "bare_peer_jid" + "=? AND " + "time_unixepoch" + "<?";
            selectionArgs = new String[]{bareJid, String.valueOf(offset)};
        }
        // The limit is passed as text: limit 20 becomes " 20", while 0 or a negative value passes
        // null, which returns every matching row.
        return db.query(
                "messages",
                projection,
                selection,
                selectionArgs,
                null, /*groupBy*/
                null, /*having*/
                order,
                limit > 0 ? String.format(" %s", limit) : null /*limit*/);
    }

    private BaseStanza readMessage(Cursor c) {
        // Turns the row under the cursor into a BaseStanza. The message_xml column is parsed by
        // XmppUtils.parseMessage, converted with BaseStanza.fromStanza and tagged with source
        // "cache". Returns null when the cursor is null, the column is absent or either conversion
        // fails. Only Message2 results get their status, notified flag and transfer info from the
        // other columns.
        if (c == null) return null;
        BaseStanza bs = null;
        String xml;
        int col = c.getColumnIndex("message_xml");
        if (col != -1) {
            xml = c.getString(col);
            Logger.debug("sql cursor", "xml message from db: " + xml);
            org.jivesoftware.smack.packet.Message s = XmppUtils.parseMessage(xml, true);
            if (s == null) return bs;
            bs = BaseStanza.fromStanza(s);
            if (bs == null) return bs;
            bs.setSource("cache");


            if (bs instanceof Message2) {
                Message2 msg = (Message2) bs;
                Message2.MessageStatus status = Message2.MessageStatus.NONE;
                col = c.getColumnIndex("outgoing_status");
                if (col != -1) {
                    // The stored integer indexes MessageStatus.values(), so it must lie between 0
                    // and the number of constants minus one. A value outside that range throws and
                    // ends the read.
                    status = Message2.MessageStatus.values()[c.getInt(col)];
                    msg.setStatus(status);
                }

                col = c.getColumnIndex("ack");
                if (col != -1) {
                    // messageValues and markAcked store ack as 1 or 0; any positive value reads as
                    // notified.
                    int importance = c.getInt(col);
                    msg.setNotified(importance > 0);
                }

                col = c.getColumnIndex("media_file_info_json");
                if (col != -1) {
                    // Malformed JSON is printed and ignored, so the message is kept without
                    // transfer info rather than dropped.
                    String mifJson = c.getString(col);
                    if (!TextUtils.isEmpty(mifJson)) {
                        try {
                            JSONObject obj = new JSONObject(mifJson);
                            Message2.TransferInfo ti = MediaParser.parseMessageAttachment(obj);
                            if (ti != null) {
                                msg.setTransfer(ti);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Logger.debug("sql cursor", "non-organic message: " + xml);
            }
        }
        return bs;
    }

    /**
     * Collects the message_id of every messages row for jid, in orderBy order. A positive time
     * keeps only rows with time_unixepoch at or below it, the same inclusive bound
     * deleteMessagesBefore deletes with; 0 or less takes all of the peer's rows. Returns null when
     * jid is empty, and it opens and closes its own connection.
     */
    private List<String> getMessageIds(String jid, long time, String orderBy) {
        List<String> ids = null;
        final SQLiteDatabase db = getWritableDatabase();
        if (db != null && !TextUtils.isEmpty(jid)) {
            ids = new ArrayList<>();
            String[] projection = new String[]{
                    "message_id",
            };
            String selection;
            String[] selectionArgs;
            if (time > 0) {
                selection = "bare_peer_jid" + "=? AND " + "time_unixepoch" + "<=?";
                selectionArgs = new String[]{jid, String.valueOf(time)};
            } else {
                selection = "bare_peer_jid" + "=?";
                selectionArgs = new String[]{jid};
            }
            final Cursor cursor = db.query(
                    "messages",
                    projection,
                    selection,
                    selectionArgs,
                    null, /*groupBy*/
                    null, /*having*/
                    orderBy,
                    null /*limit*/);
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int col = cursor.getColumnIndex("message_id");
                String xml = cursor.getString(col);
                ids.add(xml);
                cursor.moveToNext();
            }
            if (db != null) {
                cursor.close();
                db.close();
            }
        } else if (db != null) db.close();
        return ids;
    }

    private Cursor queryLocalMedia(SQLiteDatabase db, String bareJid, String order) {
        // Returns every local_media row for bareJid, or all rows for "*", in the given order.
        // Returns null for a missing database or an empty jid.
        if (db == null || TextUtils.isEmpty(bareJid)) return null;
        String[] projection = new String[]{
                "message_id",
                "time_unixepoch",
                "bare_peer_jid",
                "media_type",
                "media_uri",
                "media_preview_uri"
        };

        String selection = null;
        String[] selectionArgs = null;
        if (!bareJid.equals("*")) {
            selection = "bare_peer_jid" + "=?";
            selectionArgs = new String[]{bareJid};
        }
        return db.query(
                "local_media",
                projection,
                selection,
                selectionArgs,
                null, /*groupBy*/
                null, /*having*/
                order,
                null /*limit*/);
    }

    private Cursor queryLocalMediaById(SQLiteDatabase db, String msgId, String order) {
        // Matches on message_id alone, and the UNIQUE key allows at most one row. A null order
        // leaves the rows in SQLite's default order.
        if (db == null || TextUtils.isEmpty(msgId)) return null;
        String[] projection = new String[]{
                "message_id",
                "time_unixepoch",
                "bare_peer_jid",
                "media_type",
                "media_uri",
                "media_preview_uri"
        };
        String selection = "message_id" + "=?";
        String[] selectionArgs = new String[]{msgId};
        return db.query(
                "local_media",
                projection,
                selection,
                selectionArgs,
                null, /*groupBy*/
                null, /*having*/
                order,
                null /*limit*/);
    }

    private Cursor queryRemoteFileDescriptor(SQLiteDatabase db, String msgId, String order) {
        // Returns the descriptor row for msgId; there is at most one, because message_id is UNIQUE
        // in that table.
        if (db == null || TextUtils.isEmpty(msgId)) return null;
        String[] projection = new String[]{
                "message_id",
                "media_file_info_json"
        };
        String selection = "message_id" + "=?";
        String[] selectionArgs = new String[]{msgId};
        return db.query(
                "remote_file_descriptor",
                projection,
                selection,
                selectionArgs,
                null, /*groupBy*/
                null, /*having*/
                order,
                null /*limit*/);
    }

    private Cursor queryOpenGraph(SQLiteDatabase db, String url, String order) {
        // Matches rows whose og_url equals the argument. og_url is not unique, so several rows may
        // come back, and callers read only the first.
        if (db == null || TextUtils.isEmpty(url)) return null;
        String[] projection = new String[]{
                "message_id",
                "og_time",
                "og_video_time",
                "og_type",
                "og_host_site",
                "og_title",
                "og_description",
                "og_url",
                "og_image_url"
        };
        String selection = "og_url" + "=?";
        String[] selectionArgs = new String[]{url};
        return db.query(
                "open_graph_descriptor",
                projection,
                selection,
                selectionArgs,
                null, /*groupBy*/
                null, /*having*/
                order,
                null /*limit*/);
    }

    private Message2.Attachment readMediaInfo(Cursor c) {
        // Builds an Attachment from the row the cursor is positioned on. media_type and media_uri
        // must both be in the projection, or null is returned. media_preview_uri is optional and
        // stays null when the column is absent or NULL.
        if (c == null) return null;
        Message2.Attachment att = null;

        int col = c.getColumnIndex("media_type");
        if (col != -1) {
            String type = c.getString(col);

            col = c.getColumnIndex("media_uri");
            if (col != -1) {
                String main = c.getString(col);

                String thumb = null;
                col = c.getColumnIndex("media_preview_uri");
                if (col != -1) {
                    thumb = c.getString(col);
                }
                att = new Message2.Attachment(type, main, thumb);
            }
        }
        return att;
    }

    private Cursor queryRoster(SQLiteDatabase db) {
        // Selects every column of every roster row with no ORDER BY, so getRoster sees rows in
        // SQLite's default order.
        return db != null ? db.query(
                "roster",
                new String[]{"*"},
                null, /*selection*/
                null, /*selectionArgs*/
                null, /*groupBy*/
                null, /*having*/
                null, /*order*/
                null /*limit*/) : null;
    }

    private String readRosterVersion(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is missing, and
        // getRoster's catch absorbs it.
        if (cursor != null) {
            return cursor.getString(cursor.getColumnIndexOrThrow("version"));
        }
        return null;
    }

    private RosterPacket.Item readRosterItem(Cursor cursor) {
        // Maps one roster row onto a RosterPacket.Item. Flag columns written as 1 or 0 by
        // rosterValues read back as true when positive, and the stored last-message XML is
        // reattached with setLastMessage.
        if (cursor != null) {
            String jid = cursor.getString(cursor.getColumnIndexOrThrow("user"));
            String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            int count = cursor.getInt(cursor.getColumnIndexOrThrow("unread_message_num"));
            String url = cursor.getString(cursor.getColumnIndexOrThrow("avatar_url"));
            boolean isSystem = cursor.getInt(cursor.getColumnIndexOrThrow("system")) > 0;
            boolean isblocked = cursor.getInt(cursor.getColumnIndexOrThrow("blocked")) > 0;
            String contact = cursor.getString(cursor.getColumnIndexOrThrow("contact"));
            String policy = cursor.getString(cursor.getColumnIndexOrThrow("policy"));
            String admin = cursor.getString(cursor.getColumnIndexOrThrow("admin"));
            int counter = cursor.getInt(cursor.getColumnIndexOrThrow("call_counter"));
            RosterPacket.Item item = new RosterPacket.Item(jid, name, count, url, isblocked, isSystem, false, contact, policy, admin, counter);
            String xml = cursor.getString(cursor.getColumnIndexOrThrow("message_xml"));
            item.setLastMessage(xml, false);
            String typeStr = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            // Rows saved without a type read back as none. Any other stored name must match a
            // constant of RosterPacket.c exactly, or valueOf throws.
            if (typeStr == null) {
                typeStr = "none";
            }
            item.setItemType(RosterPacket.ItemType.valueOf(typeStr));
            // rosterValues writes the status text from getItemStatus().toString(), and fromString
            // turns it back into an enum value. A row without a status passes null to fromString.
            String statusStr = cursor.getString(cursor.getColumnIndexOrThrow("status"));
            RosterPacket.ItemStatus status = RosterPacket.ItemStatus.fromString(statusStr);
            item.setItemStatus(status);
            return item;
        }
        return null;
    }
/*
 * Mark: - Insert, delete and update
 */


    private void deleteMessagesForPeer(SQLiteDatabase db, String jid) {
        // Removes only the peer's rows whose outgoing_status is NONE or SENT. Rows with any other
        // status stay. Event and payment rows also stay, because their outgoing_status is NULL and
        // never equals either ordinal.
        if (db != null && !TextUtils.isEmpty(jid)) {
            int numm = db.delete(
                    "messages",
                    "bare_peer_jid" + "=? AND " + "(" + "outgoing_status" + "=? OR " +
                            "outgoing_status" + "=?" + ")",
                    new String[]{jid, String.valueOf(Message2.MessageStatus.NONE.ordinal()), String.valueOf(Message2.MessageStatus.SENT.ordinal())});
            Logger.debug("INDOONA3", "Deleted " + numm + " rows for peer: " + jid);
        }
    }

    /**
     * Salva in db un messaggio
     */
    public boolean saveMessage(String barePeerJid, BaseStanza bs, boolean deleteOld) {
        // Wraps the stanza in a one-item list, so a single save goes through the same transaction
        // and upsert path as saveMessages.
        List<BaseStanza> lst = new ArrayList<>();
        lst.add(bs);
        return saveMessages(barePeerJid, lst, deleteOld);
    }

    /**
     * Salva in db un oggetto lista di messaggi
     */
    public boolean saveMessages(String barePeerJid, List<BaseStanza> bss, boolean deleteOld) {
        // A null or empty list writes nothing and returns true. Otherwise the result is true when
        // at least one stanza was written.
        boolean saved = true;
        if (bss != null && !bss.isEmpty()) {
            SQLiteDatabase db = getWritableDatabase();
            // Everything below runs in one transaction, including the optional deletion of the
            // peer's old rows. If no stanza is written, the transaction is never marked
            // successful, so endTransaction rolls it back and the deleted rows return.
            db.beginTransaction();
            if (deleteOld) {
                // The jid is reduced to its bare address again, so a full jid with a resource
                // still matches the stored bare_peer_jid.
                deleteMessagesForPeer(db, StringUtils.parseBareAddress(barePeerJid));
            }
            saved = false;
            for (BaseStanza bs : bss) {
                long op_id = -1;
                if (bs instanceof Message2) {
                    Message2 msg = (Message2) bs;
                    // Upsert: a duplicate message_id makes the insert return -1, and the update
                    // then rewrites the existing row by message_id.
                    op_id = insertMessage(db, msg);
                    Logger.debug("sql", "writing message into db: " + msg.toString());
                    Logger.debug("sql", "- insert op with row id: " + op_id);
                    if (op_id == -1) {
                        // From here op_id is a count of updated rows, not a row id. A count of 0
                        // still differs from -1 and counts as written; only a failed update keeps
                        // -1.
                        op_id = updateMessage(db, msg);
                        Logger.debug("sql", "- update op with rows affected count: " + op_id);
                    }
                    // Local media is written only after the message row succeeded. Its result
                    // replaces op_id, so the attachment's outcome decides whether this stanza
                    // counts as saved.
                    if (op_id != -1 && msg.getAttachment() != null) {
                        op_id = insertLocalMedia(db, msg);
                    }
                } else if (bs instanceof MucNotifyEvent || bs instanceof UserEventMessage ||
                        bs instanceof ConferenceLifecycleEvent || bs instanceof ConferenceCallEvent) {
                    // eventValues stores events under the bare jid of their own sender, not under
                    // barePeerJid.
                    op_id = insertEvent(db, bs);
                    if (op_id == -1) {
                        op_id = updateEvent(db, bs);
                    }
                } else if (bs instanceof PaymentMessage) {
                    // Unlike events, payments are stored under the barePeerJid argument.
                    op_id = insertPayment(barePeerJid, db, bs);
                    if (op_id == -1) {
                        op_id = updatePayment(barePeerJid, db, bs);
                    }
                }
                // A stanza of any type not handled above leaves op_id at -1 and adds nothing. One
                // success among the list is enough to make saved true.
                saved |= op_id != -1;
            }
            if (saved) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            db.close();
        }
        return saved;
    }

    /**
     * Salva in db un oggetto {@link RosterPacket}
     */
    public boolean saveRoster(RosterPacket roster, boolean deleteOld) {
        // A null roster returns true without touching the database. Otherwise the result is true
        // only when at least one item was deleted or written.
        boolean saved = true;
        if (roster != null) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                // With deleteOld, the table is emptied inside the transaction. If every item
                // fails, the rollback keeps the previous rows.
                db.beginTransaction();
                if (deleteOld) {
                    deleteRows(db,
                            "roster",
                            null,
                            null);
                }
                String version = roster.getVersion();
                saved = false;
                for (RosterPacket.Item rosEntry : roster.getRosterItems()) {
                    // Entries typed remove delete the row with the same user. All other entries
                    // are upserted by user, and each row is stamped with the value of roster.getVersion().
                    if (RosterPacket.ItemType.remove.equals(rosEntry.getItemType())) {
                        // deleteRosterItem is true only if a row was actually removed, so removing
                        // an unknown user does not count as saved.
                        saved |= deleteRosterItem(db, rosEntry);
                    } else {
                        long op_id = insertRosterItem(db, version, rosEntry);
                        if (op_id == -1) {
                            op_id = updateRosterItem(db, version, rosEntry);
                        }
                        saved |= op_id != -1;
                    }
                }
                if (saved) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
                db.close();
            } else {
                saved = false;
            }
        }
        return saved;
    }

    private ContentValues rosterValues(String version, RosterPacket.Item rosEntry) {
        // Builds the column values for one roster row stamped with version. type, status and
        // message_xml are put only when present. An update therefore keeps whatever those columns
        // held before, while a fresh insert leaves them NULL, and readRosterItem reads a NULL type
        // as none.
        ContentValues values = null;
        if (rosEntry != null) {
            values = new ContentValues();
            values.put("version", version);
            values.put("user", rosEntry.getUser());
            values.put("name", rosEntry.getName());
            values.put("unread_message_num", rosEntry.getNotificationCount());

            values.put("avatar_url", rosEntry.getAvatarUrl());
            // The flags go into ContentValues as Boolean, and SQLite stores them as 1 or 0, which
            // readRosterItem compares with > 0.
            values.put("system", rosEntry.isSystem());
            values.put("blocked", rosEntry.isBlocked());

            values.put("contact", rosEntry.getContact());
            values.put("policy", rosEntry.getPolicy());
            values.put("admin", rosEntry.getAdmin());
            values.put("call_counter", rosEntry.getCallCounter());

            if (rosEntry.getItemType() != null) {
                values.put("type", rosEntry.getItemType().toString());
            }

            if (rosEntry.getItemStatus() != null) {
                values.put("status", rosEntry.getItemStatus().toString());
            }

            String xml = rosEntry.getLastMessageXml();
            if (!TextUtils.isEmpty(xml)) {
                values.put("message_xml", xml);
            }

        }
        return values;
    }

    private ContentValues messageValues(Message2 m) {
        // Returns null, which blocks the insert or update, when the stanza or its packet id is
        // missing. The row holds the stanza XML, the bare peer jid, the status ordinal, the
        // notified flag as ack and the timestamp. insertLocalMedia writes the attachment
        // separately.
        ContentValues values = null;
        if (m != null) {
            org.jivesoftware.smack.packet.Message s = m.getStanza();
            if (s != null && !TextUtils.isEmpty(m.getPacketId())) {
                values = new ContentValues();
                String jid = StringUtils.parseBareAddress(m.getPeerJid());
                values.put("message_id", m.getPacketId());
                values.put("message_xml", s.toXML());
                values.put("bare_peer_jid", jid);
                values.put("outgoing_status", m.getStatus().ordinal());
                values.put("ack", m.isNotified());
                values.put("time_unixepoch", m.getTimestamp());
            }
        }
        return values;
    }

    private ContentValues paymentValues(String barePeerJid, BaseStanza bs) {
        // Values are produced only for a PaymentMessage that has a stanza, a packet id and a
        // non-null barePeerJid. outgoing_status and ack are left out, so a fresh insert leaves
        // them NULL.
        ContentValues values = null;
        if (bs instanceof PaymentMessage) {
            org.jivesoftware.smack.packet.Message s = bs.getStanza();
            if (s != null && !TextUtils.isEmpty(bs.getPacketId())) {
                if (barePeerJid != null) {
                    values = new ContentValues();
                    String jid = StringUtils.parseBareAddress(barePeerJid);
                    values.put("message_id", bs.getPacketId());
                    values.put("message_xml", s.toXML());
                    values.put("bare_peer_jid", jid);
                    values.put("time_unixepoch", bs.getTimestamp());
                }
            }
        }
        return values;
    }

    private ContentValues eventValues(BaseStanza bs) {
        // The peer column comes from the event's own sender, read through the getter of each of
        // the four event types and reduced to a bare address. A null sender yields null values,
        // and the event is not saved.
        ContentValues values = null;
        if (bs instanceof MucNotifyEvent || bs instanceof UserEventMessage ||
                bs instanceof ConferenceLifecycleEvent || bs instanceof ConferenceCallEvent) {
            org.jivesoftware.smack.packet.Message s = bs.getStanza();
            if (s != null && !TextUtils.isEmpty(bs.getPacketId())) {
                String jid = null;
                if (bs instanceof MucNotifyEvent) {
                    jid = ((MucNotifyEvent) bs).getSender();
                } else if (bs instanceof UserEventMessage) {
                    jid = ((UserEventMessage) bs).getSenderJid();
                } else if (bs instanceof ConferenceLifecycleEvent) {
                    jid = ((ConferenceLifecycleEvent) bs).getSender();
                } else if (bs instanceof ConferenceCallEvent) {
                    jid = ((ConferenceCallEvent) bs).getSender();
                }
                if (jid != null) {
                    values = new ContentValues();
                    jid = StringUtils.parseBareAddress(jid);
                    values.put("message_id", bs.getPacketId());
                    values.put("message_xml", s.toXML());
                    values.put("bare_peer_jid", jid);
                    values.put("time_unixepoch", bs.getTimestamp());
                }
            }
        }
        return values;
    }

    private long insertMessage(SQLiteDatabase db, Message2 m) {
        // Returns the new row id, or -1 when values could not be built or the insert failed.
        // CONFLICT_ABORT with the UNIQUE message_id makes a repeated id fail, and the catch turns
        // any thrown error into -1.
        long op_id = -1;
        if (db != null && m != null) {
            ContentValues values = messageValues(m);
            if (values != null) {
                try {
                    op_id = db.insertWithOnConflict(
                            "messages",
                            null /*nullColumnHack*/,
                            values,
                            SQLiteDatabase.CONFLICT_ABORT);
                } catch (Exception e) {
                }
            }
        }
        return op_id;
    }

    private long updateMessage(SQLiteDatabase db, Message2 m) {
        // Returns the number of rows whose message_id matched, which is 0 when no such row exists.
        // Returns -1 when values are null or the update threw.
        long op_id = -1;
        if (db != null && m != null) {
            ContentValues values = messageValues(m);
            if (values != null) {
                String msgId = m.getPacketId();
                try {
                    op_id = db.updateWithOnConflict(
                            "messages",
                            values,
                            "message_id" + "=?",
                            new String[]{msgId},
                            SQLiteDatabase.CONFLICT_ABORT);
                } catch (Exception e) {
                }
            }
        }
        return op_id;
    }

    private long insertRosterItem(SQLiteDatabase db, String version, RosterPacket.Item rI) {
        // The insert is keyed by the UNIQUE user column, so an existing user makes it return -1.
        // saveRoster and saveRosterMessage take that as the signal to update instead.
        long op_id = -1;
        if (db != null && rI != null) {
            ContentValues values = rosterValues(version, rI);
            if (values != null) {
                try {
                    op_id = db.insertWithOnConflict(
                            "roster",
                            null /*nullColumnHack*/,
                            values,
                            SQLiteDatabase.CONFLICT_ABORT);
                } catch (Exception e) {
                }
            }
        }
        return op_id;
    }

    private long updateRosterItem(SQLiteDatabase db, String version, RosterPacket.Item rosEntry) {
        // Rewrites the row whose user equals rosEntry.getUser() and returns the row count, which
        // is 0 when the user is absent.
        long op_id = -1;
        if (db != null && rosEntry != null) {
            ContentValues values = rosterValues(version, rosEntry);
            if (values != null) {
                String jid = rosEntry.getUser();
                try {
                    op_id = db.updateWithOnConflict(
                            "roster",
                            values,
                            "user" + "=?",
                            new String[]{jid},
                            SQLiteDatabase.CONFLICT_ABORT);
                } catch (Exception e) {
                }
            }
        }
        return op_id;
    }

    private long insertEvent(SQLiteDatabase db, BaseStanza bs) {
        // Same insert as for chat messages, but built from event values. A duplicate message_id
        // returns -1, and saveMessages then calls updateEvent.
        long op_id = -1;
        if (db != null && bs != null) {
            ContentValues values = eventValues(bs);
            if (values != null) {
                try {
                    op_id = db.insertWithOnConflict(
                            "messages",
                            null /*nullColumnHack*/,
                            values,
                            SQLiteDatabase.CONFLICT_ABORT);
                } catch (Exception e) {
                }
            }
        }
        return op_id;
    }

    private long insertPayment(String barePeerJid, SQLiteDatabase db, BaseStanza payment) {
        // Payments share the messages table, and their peer column comes from barePeerJid rather
        // than from the stanza.
        long op_id = -1;
        if (db != null && payment != null) {
            ContentValues values = paymentValues(barePeerJid, payment);
            if (values != null) {
                try {
                    op_id = db.insertWithOnConflict(
                            "messages",
                            null /*nullColumnHack*/,
                            values,
                            SQLiteDatabase.CONFLICT_ABORT);
                } catch (Exception e) {
                }
            }
        }
        return op_id;
    }


    private long updateEvent(SQLiteDatabase db, BaseStanza bs) {
        // Returns a row count, as updateMessage does. The values also rewrite bare_peer_jid from
        // the event's current sender.
        long op_id = -1;
        if (db != null && bs != null) {
            ContentValues values = eventValues(bs);
            if (values != null) {
                String msgId = bs.getPacketId();
                try {
                    op_id = db.updateWithOnConflict(
                            "messages",
                            values,
                            "message_id" + "=?",
                            new String[]{msgId},
                            SQLiteDatabase.CONFLICT_ABORT);
                } catch (Exception e) {
                }
            }
        }
        return op_id;
    }


    private long updatePayment(String barePeerJid, SQLiteDatabase db, BaseStanza payment) {
        // Rewrites the payment row with the same message_id, including its peer column from
        // barePeerJid. Returns the row count, or -1.
        long op_id = -1;
        if (db != null && payment != null) {
            ContentValues values = paymentValues(barePeerJid, payment);
            if (values != null) {
                String msgId = payment.getPacketId();
                try {
                    op_id = db.updateWithOnConflict(
                            "messages",
                            values,
                            "message_id" + "=?",
                            new String[]{msgId},
                            SQLiteDatabase.CONFLICT_ABORT);
                } catch (Exception e) {
                }
            }
        }
        return op_id;
    }

    private long insertLocalMedia(SQLiteDatabase db, Message2 m) {
        // Writes the message's attachment with CONFLICT_REPLACE, so saving the same message_id
        // again replaces its row instead of failing. att.main and att.thumb must be non-null,
        // because their uri fields are read directly. The preview column is set only when the
        // thumb has a uri.
        long op_id = -1;
        if (m != null) {
            String msgId = m.getPacketId();
            String jid = StringUtils.parseBareAddress(m.getPeerJid());
            long time = m.getTimestamp();
            Message2.Attachment att = m.getAttachment();
            if (db != null && !TextUtils.isEmpty(msgId) && att != null) {
                ContentValues values = new ContentValues();
                values.put("message_id", msgId);
                values.put("bare_peer_jid", jid);
                values.put("media_type", att.kind);
                values.put("media_uri", att.main.uri.toString());
                if (att.thumb.uri != null) {
                    values.put("media_preview_uri", att.thumb.uri.toString());
                }
                values.put("time_unixepoch", time);
                op_id = db.insertWithOnConflict(
                        "local_media",
                        null /*nullColumnHack*/,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        }
        return op_id;
    }

    /**
     * Marca un messaggio con ack = true basandoci sull'id
     *
     * @param id un attributo di un messaggio
     */
    public boolean markAcked(String id) {
        // Sets ack to 1 and the status to SENT on the row with this message_id, whatever its
        // status was before. Returns true only if a row matched.
        boolean updateOperation = false;
        if (!TextUtils.isEmpty(id)) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                ContentValues cv = new ContentValues();
                cv.put("ack", 1);
                cv.put("outgoing_status", Message2.MessageStatus.SENT.ordinal());
                int rowsAffected = db.update(
                        "messages",
                        cv,
                        "message_id" + "=?",/*whereClause*/
                        new String[]{id}); /*whereArgs*/
                updateOperation = rowsAffected > 0;
                db.close();
            }
        }
        return updateOperation;
    }

    public boolean markAckedBefore(String id, long time) {
        // Sets ack to 1 on every messages row, of any peer, with time_unixepoch at or below time
        // and a status other than NONE or FAILED; their status is left unchanged. Rows with a NULL
        // status, such as events and payments, do not match either inequality.
        boolean updateOperation = false;
        if (time > 0) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                ContentValues cv = new ContentValues();
                cv.put("ack", 1);
                int rowsAffected = db.update(
                        "messages",
                        cv,
                        "time_unixepoch" + "<=? AND " +
                                "outgoing_status" + "<>? AND " +
                                "outgoing_status" + "<>?",/*whereClause*/
                        new String[]{String.valueOf(time), String.valueOf(Message2.MessageStatus.NONE.ordinal()),
                                String.valueOf(Message2.MessageStatus.FAILED.ordinal())}); /*whereArgs*/
                updateOperation = rowsAffected > 0;
                db.close();
            }
        }
        // markAcked is the left operand, so it always runs, even when time is 0 or less. The
        // result is true if either step changed a row. Example: time 0 with a known id skips the
        // bulk update and still acks that one message.
        return markAcked(id) || updateOperation;
    }

    public boolean saveRemoteFileInfo(String msgId, String jsonData) {
        // This is an upsert done by hand: the update by message_id runs first, and the insert runs
        // only when no row matched. An empty msgId or jsonData returns false without writing.
        boolean success = false;
        if (!TextUtils.isEmpty(msgId) && !TextUtils.isEmpty(jsonData)) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                ContentValues cv = new ContentValues();
                cv.put("media_file_info_json", jsonData);
                cv.put("message_id", msgId);
                boolean updateOperation = false;
                int rowsAffected = db.update(
                        "remote_file_descriptor",
                        cv,
                        "message_id" + "=?",/*whereClause*/
                        new String[]{msgId}); /*whereArgs*/
                updateOperation = rowsAffected > 0;

                if (!updateOperation) {
                    long id = db.insertWithOnConflict(
                            "remote_file_descriptor",
                            null /*nullColumnHack*/,
                            cv,
                            SQLiteDatabase.CONFLICT_ABORT);
                    // insertWithOnConflict returns -1 on failure, so a non-negative row id means
                    // the new descriptor was stored.
                    success = id >= 0;
                } else {
                    success = updateOperation;
                }
                db.close();
            }
        }
        return success;
    }

    public boolean saveOpenGraph(String msgId, String url, CacheEntry entry) {
        // Upserts one preview row by message_id, in the same update-then-insert order as
        // saveRemoteFileInfo. entry must be non-null, since its getters are called without a
        // check, and og_url is NOT NULL, so url must be set for the row to be written.
        boolean success = true;
        SQLiteDatabase db = getWritableDatabase();
        if (db != null) {
            ContentValues cv = new ContentValues();
            cv.put("og_type", entry.getFirstName());
            cv.put("og_title", entry.getLastName());
            cv.put("og_image_url", entry.getEmail());
            cv.put("og_time", entry.getCachedAt());
            cv.put("og_video_time", entry.getVersion());
            cv.put("og_host_site", entry.getPhotoUrl());
            cv.put("og_url", url);
            cv.put("og_description", entry.getPhone());
            cv.put("message_id", msgId);
            boolean updateOperation = false;
            int rowsAffected = db.update(
                    "open_graph_descriptor",
                    cv,
                    "message_id" + "=?",/*whereClause*/
                    new String[]{msgId}); /*whereArgs*/
            updateOperation = rowsAffected > 0;

            if (!updateOperation) {
                long id = db.insertWithOnConflict(
                        "open_graph_descriptor",
                        null /*nullColumnHack*/,
                        cv,
                        SQLiteDatabase.CONFLICT_ABORT);
                success = id >= 0;
            } else {
                success = updateOperation;
            }
            db.close();
        } else {
            success = false;
        }
        return success;
    }

    public boolean updateMessageStatus(String msgId, Message2.MessageStatus status) {
        // Stores status by its ordinal on the row with msgId and returns true only if a row
        // matched. status must be non-null, because its ordinal is read unconditionally.
        if (!TextUtils.isEmpty(msgId)) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                ContentValues cv = new ContentValues();
                cv.put("outgoing_status", status.ordinal());
                int rowsAffected = db.update(
                        "messages",
                        cv,
                        "message_id" + "=?",/*whereClause*/
                        new String[]{msgId}); /*whereArgs*/
                boolean updateOperation = rowsAffected > 0;
                db.close();
                return updateOperation;
            }
        }
        return false;
    }

    public boolean incrementUnreadCount(String jid, BaseStanza lastMsg, boolean increase) {
        // Adds 1 to unread_message_num when increase is true and 0 otherwise. In both cases it
        // replaces message_xml with the last stanza, or with an empty string when lastMsg is null.
        // Example: a count of 3 becomes 4 with increase true and stays 3 with false. The result is
        // true whenever jid is non-empty and a database was obtained, whether or not a row
        // matched.
        if (!TextUtils.isEmpty(jid)) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                // Only the increment, a fixed 0 or 1, is formatted into the SQL text; the XML and
                // the jid go in as bound arguments.
                String query = String.format("UPDATE %s SET %s = %s + %d, %s = ? WHERE %s = ?",
                        "roster",
                        "unread_message_num",
                        "unread_message_num",
                        increase ? 1 : 0,
                        "message_xml",
                        "user");
                try {
                    db.execSQL(query, new String[]{lastMsg != null ? lastMsg.getStanza().toXML() : "", jid});
                } catch (SQLException e) {
                    e.printStackTrace();
                    return true;
                } finally {
                    db.close();
                }
                return true;
            }
        }
        return false;
    }

    public boolean saveRosterMessage(String jid, String name, String contactName, BaseStanza lastMsg, boolean initialValue) {
        // Creates a roster row for a peer not yet in the roster: unread count 1 when initialValue
        // is true, else 0, plus the contact name, policy "open", a NULL version and lastMsg as the
        // last message. lastMsg must be non-null, since its stanza XML is read here. If the user
        // already exists, the insert returns -1 and incrementUnreadCount updates the existing row
        // instead.
        if (!TextUtils.isEmpty(jid)) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                RosterPacket.Item item = new RosterPacket.Item(jid, name, initialValue ? 1 : 0, null, false, false, false,
                        contactName, "open", null, 0);
                String xml = lastMsg.getStanza().toXML();
                item.setLastMessage(xml, false);
                long op_id = insertRosterItem(db, null, item);
                if (op_id == -1) {
                    return incrementUnreadCount(jid, lastMsg, initialValue);
                }
                return true;
            }
        }
        return false;
    }

    public boolean adjustUnreadCount(String jid, int count, boolean increase) {
        // With increase true, count is added to the current value; otherwise the value is set to
        // count. Example: a stored 2 and a count of 5 give 7 when increasing and 5 when not. count
        // is formatted into the SQL as an integer, and jid is bound as an argument.
        if (!TextUtils.isEmpty(jid)) {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                String query = increase ?
                        String.format("UPDATE %s SET %s = %s + %d WHERE %s = ?",
                                "roster",
                                "unread_message_num",
                                "unread_message_num",
                                count,
                                "user") :
                        String.format("UPDATE %s SET %s = %d WHERE %s = ?",
                                "roster",
                                "unread_message_num",
                                count,
                                "user");
                try {
                    db.execSQL(query, new String[]{jid});
                } catch (SQLException e) {
                    return true;
                } finally {
                    db.close();
                }
                return true;
            }
        }
        return false;
    }

    public boolean deleteMessagesBefore(String peer, long upperLimit) {
        // Deletes a peer's messages with time_unixepoch at or below upperLimit. It first removes
        // their descriptor, preview and local media rows by the collected ids, because those side
        // tables are keyed only by message_id. An empty peer or an upperLimit of 0 does nothing
        // and returns false; otherwise the result reports whether any message row was removed.
        boolean deleted = false;
        if (!TextUtils.isEmpty(peer) && upperLimit != 0) {
            String[] args = new String[]{
                    peer,
                    String.valueOf(upperLimit)
            };
            // The id list must be read before the message rows are deleted, because it comes from
            // those rows. peer was checked above, so the list is non-null.
            List<String> ids = getMessageIds(peer, upperLimit, "message_id" + " ASC");
            deleteRemoteFileDescriptors(ids);
            deleteOpenGraphs(ids);
            deleteLocalMedia(ids);

            final SQLiteDatabase db = getWritableDatabase();
            deleted = deleteRows(db, "messages",
                    "bare_peer_jid" + "=? AND " +
                            "time_unixepoch" + "<=?", args);
            if (db != null) {
                db.close();
            }
        }
        return deleted;
    }

    public boolean deletePeerMessages(String peer) {
        // Runs the same cascade as deleteMessagesBefore without a time bound: time 0 makes
        // getMessageIds return every id of the peer.
        boolean deleted = false;
        if (!TextUtils.isEmpty(peer)) {
            String[] args = new String[]{
                    peer
            };

            List<String> ids = getMessageIds(peer, 0, "message_id" + " ASC");
            deleteRemoteFileDescriptors(ids);
            deleteOpenGraphs(ids);
            deleteLocalMedia(ids);

            final SQLiteDatabase db = getWritableDatabase();
            deleted = deleteRows(db, "messages",
                    "bare_peer_jid" + " =?", args);
            if (db != null) {
                db.close();
            }
        }
        return deleted;
    }

    public void deleteRemoteFileDescriptors(List<String> ids) {
        // ids must be non-null. Each id gets its own connection, opened and closed around a single
        // delete, and ids with no row are simply skipped.
        SQLiteDatabase db;
        for (String id : ids) {
            db = getWritableDatabase();
            db.delete("remote_file_descriptor", "message_id" + " =?", new String[]{id});
            if (db != null) {
                db.close();
            }
        }
    }

    public void deleteOpenGraphs(List<String> ids) {
        // Deletes preview rows by message_id one id at a time, with one connection per id, in the
        // same way as deleteRemoteFileDescriptors.
        SQLiteDatabase db;
        for (String id : ids) {
            db = getWritableDatabase();
            db.delete("open_graph_descriptor", "message_id" + " =?", new String[]{id});
            if (db != null) {
                db.close();
            }
        }
    }

    public void deleteLocalMedia(List<String> ids) {
        // Removes the local_media row of each id. A missing row deletes nothing and raises no
        // error.
        SQLiteDatabase db;
        for (String id : ids) {
            db = getWritableDatabase();
            db.delete("local_media", "message_id" + " =?", new String[]{id});
            if (db != null) {
                db.close();
            }
        }
    }

    public boolean deleteMessagesByIds(List<String> ids) {
        // Cascades through the three side tables, then deletes each message row by id. The result
        // is true only if every id removed a row: for ids a, b and c with b absent, a and c are
        // still deleted but false is returned. A null or empty list returns false.
        boolean deleted = false;
        if (ids != null && !ids.isEmpty()) {
            deleteRemoteFileDescriptors(ids);
            deleteOpenGraphs(ids);
            deleteLocalMedia(ids);

            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                deleted = true;
                for (String id : ids) {
                    long rows = db.delete("messages", "message_id" + " =?", new String[]{id});
                    if (rows == 0) {
                        deleted = false;
                    }
                }
                db.close();
            }
        }
        return deleted;
    }

    private boolean deleteRosterItem(SQLiteDatabase db, RosterPacket.Item rosEntry) {
        // Deletes the row whose user matches the entry, returning true only when one was removed.
        // A null entry returns false.
        return rosEntry != null ? deleteRows(db, "roster",
                "user" + "=?", new String[]{rosEntry.getUser()}) : false;
    }

    private boolean deleteRows(SQLiteDatabase db, String tableName, String whereClause, String[] whereArgs) {
        // Returns true when at least one row was deleted. A null whereClause removes every row of
        // the table, which getRoster and saveRoster use to empty the roster.
        return db != null ?
                db.delete(tableName,
                        whereClause,
                        whereArgs) != 0 : false;
    }

    public Message2.TransferInfo getRemoteFileInfo(String msgId) {
        // Reads the first descriptor row for msgId and parses its JSON with
        // MediaParser.parseMessageAttachment. Returns null for an empty id, no row, a NULL column
        // or JSON that does not parse. The early return in the catch closes both the cursor and
        // the database itself.
        Message2.TransferInfo ti = null;
        if (!TextUtils.isEmpty(msgId)) {
            SQLiteDatabase db = getWritableDatabase();
            final Cursor cursor = queryRemoteFileDescriptor(db, msgId, "message_id" + " ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String jsonData = cursor.getString(cursor.getColumnIndex("media_file_info_json"));
                    if (jsonData != null) {
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(jsonData);
                            if (obj != null) {
                                ti = MediaParser.parseMessageAttachment(obj);
                            }
                        } catch (JSONException e) {
                            cursor.close();
                            db.close();
                            return ti;
                        }
                    }
                }
                cursor.close();
            }
            db.close();
        }
        return ti;
    }


    public CacheEntry getOpenGraph(String msgId) {
        // Builds a CacheEntry from the first row that queryOpenGraph returns for msgId, passing
        // the og columns to its constructor. Returns null for an empty id or no match, and each
        // path closes the cursor and the database before returning.
        if (!TextUtils.isEmpty(msgId)) {
            SQLiteDatabase db = getWritableDatabase();
            final Cursor cursor = queryOpenGraph(db, msgId, "message_id" + " ASC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String type = cursor.getString(cursor.getColumnIndex("og_type"));
                    String title = cursor.getString(cursor.getColumnIndex("og_title"));
                    String descr = cursor.getString(cursor.getColumnIndex("og_description"));
                    String image = cursor.getString(cursor.getColumnIndex("og_image_url"));
                    String site = cursor.getString(cursor.getColumnIndex("og_host_site"));
                    long time = cursor.getLong(cursor.getColumnIndex("og_time"));
                    long videoTime = cursor.getLong(cursor.getColumnIndex("og_video_time"));
                    CacheEntry ce = new CacheEntry(msgId, type, title, descr, image, site, videoTime, time);
                    cursor.close();
                    db.close();
                    return ce;
                }
                cursor.close();
            }
            db.close();
        }
        return null;
    }

    public Message2.Attachment getLocalMedia(String msgId) {
        // Returns the attachment that readMediaInfo builds from the first local_media row for
        // msgId. Returns null for an empty id or when no row exists.
        if (!TextUtils.isEmpty(msgId)) {
            SQLiteDatabase db = getWritableDatabase();
            final Cursor c = queryLocalMediaById(db, msgId, "message_id" + " ASC");
            if (c != null) {
                if (c.moveToFirst()) {
                    Message2.Attachment att = readMediaInfo(c);
                    c.close();
                    db.close();
                    return att;
                }
                c.close();
            }
            db.close();
        }
        return null;
    }

}
