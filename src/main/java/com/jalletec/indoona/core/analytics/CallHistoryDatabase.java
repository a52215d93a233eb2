/*
 * Stores call records in a SQLite table named callhistory inside the database "sip" at schema
 * version 7. getCallHistory pages records newest first before a timestamp, saveCallHistory inserts
 * or updates a batch in one transaction, and deleteCallHistory removes records matched by peer and
 * start time. start_time is UNIQUE, which is what lets a save fall back from insert to update for
 * a record already stored.
 */
package com.jalletec.indoona.core.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalletec.indoona.core.call.CallRecord;
import com.jalletec.indoona.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryDatabase extends SQLiteOpenHelper {


    public CallHistoryDatabase(Context context) {
        super(context, "sip", null, 7);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because of the UNIQUE constraint on start_time, two records with the same start time
        // cannot coexist; saving the second one overwrites the first through the update path in
        // saveCallHistory.
        String create_callhistory = "CREATE TABLE callhistory"
                + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "peer TEXT NOT NULL,"
                + "xid TEXT,"
                + "display_name TEXT NOT NULL,"
                + "start_time INTEGER,"
                + "end_time INTEGER,"
                + "call_type INTEGER,"
                + "is_indoona INTEGER,"
                + " UNIQUE (start_time))";

        db.execSQL(create_callhistory);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version upgrade drops the table and recreates it empty, so all stored call
        // history is discarded.
        dropTable(db);
        onCreate(db);
    }

    private void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + "callhistory");
    }


    public void clearCallHistory() {

        SQLiteDatabase database = getWritableDatabase();
        // A where clause of "1" matches every row and makes delete return the number of rows
        // removed, which is then logged.
        int rows = database.delete("callhistory", "1", null);
        Logger.log("sql", "Deleted TABLE_CALL_HISTORY rows: " + rows);

        database.close();
    }


    /**
     * Returns records with start_time strictly below timestamp, newest first, limited to count
     * when count is positive; with onlyMissed only rows whose call_type is the Missed ordinal
     * match. For example, count 20 limits the query to 20 rows, while count 0 returns every
     * matching row.
     */
    public List<CallRecord> getCallHistory(long timestamp, int count, boolean onlyMissed) {

        SQLiteDatabase database = getWritableDatabase();

        if (database == null) {
            return null;
        }

        String[] columns = {
                "peer",
                "xid",
                "display_name",
                "start_time",
                "end_time",
                "call_type",
                "is_indoona"};

        String selection;
        String[] selectionArgs;

        if (onlyMissed) {
            selection = "start_time<? AND call_type=?";
            // call_type stores the CallDirection ordinal, so reordering that enum changes which
            // rows match here and how stored rows are read back below.
            selectionArgs = new String[]{String.valueOf(timestamp), String.valueOf(CallRecord.CallDirection.Missed.ordinal())};
        } else {
            selection = "start_time<?";
            selectionArgs = new String[]{String.valueOf(timestamp)};
        }

        Cursor cursor = database.query(
                "callhistory",
                columns,
                selection,
                selectionArgs,
                null, null, "start_time DESC", count > 0 ? String.format(" %s", count) : null);

        if (cursor != null) {
            List<CallRecord> callsRecord = new ArrayList<>();

            int peerIndex = cursor.getColumnIndex("peer");
            int xindIndex = cursor.getColumnIndex("xid");
            int labelIndex = cursor.getColumnIndex("display_name");
            int startTimeIndex = cursor.getColumnIndex("start_time");
            int endTimeIndex = cursor.getColumnIndex("end_time");
            int typeIndex = cursor.getColumnIndex("call_type");
            int indoonaUserIndex = cursor.getColumnIndex("is_indoona");


            while (cursor.moveToNext()) {
                String peer = cursor.getString(peerIndex);
                String xid = cursor.getString(xindIndex);
                String label = cursor.getString(labelIndex);
                long startTime = cursor.getLong(startTimeIndex);
                long endTime = cursor.getLong(endTimeIndex);
                // Maps the stored ordinal back through values(); an ordinal outside the enum's
                // range would throw ArrayIndexOutOfBoundsException.
                CallRecord.CallDirection direction = CallRecord.CallDirection.values()[cursor.getInt(typeIndex)];
                // The is_indoona column, stored as 1 or 0 by toContentValues, becomes the record's
                // acknowledged flag.
                boolean acknowledged = cursor.getInt(indoonaUserIndex) > 0;

                CallRecord cr = new CallRecord(peer, xid, label, startTime, endTime, direction, acknowledged);
                callsRecord.add(cr);
            }

            cursor.close();
            database.close();
            return callsRecord;
        }

        return null;
    }


    /**
     * Each record is first inserted; if that fails, for example because its start_time already
     * exists, it is updated by start_time instead. The transaction is marked successful only if
     * every record ends with a positive result, so one failure rolls back the whole batch: with
     * three records where the second fails both ways, none are kept and false is returned. An
     * empty list commits nothing and returns true.
     */
    public boolean saveCallHistory(List<CallRecord> callsRecord) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();

        boolean success = true;

        for (CallRecord cr : callsRecord) {
            long rowId = insertCallHistory(database, cr);

            if (rowId == -1) {
                rowId = updateCallHistory(database, cr);
            }

            // Row ids from insert and row counts from update are both positive on success, so one
            // check covers both paths.
            success = rowId > 0 && success;
        }

        if (success) {
            database.setTransactionSuccessful();
        }

        database.endTransaction();
        database.close();
        return success;
    }


    /**
     * Records are deleted one at a time without a transaction, so earlier deletions persist even
     * when a later one matches no row and the result is false. Null or empty input returns false
     * without opening the database.
     */
    public boolean deleteCallHistory(List<CallRecord> callsRecord) {

        if ((callsRecord == null) || (callsRecord.size() == 0)) {
            return false;
        }

        SQLiteDatabase database = getWritableDatabase();
        if (database == null) {
            return false;
        }

        boolean success = true;

        for (CallRecord cr : callsRecord) {
            // A row is removed only when both peer and start time match, while saving matches on
            // start time alone.
            int result = database.delete("callhistory", "peer =? AND start_time =?", new String[]{cr.getName(), String.valueOf(cr.getStartTime())});
            success = result != 0 && success;
        }

        database.close();
        return success;
    }


    /**
     * Column mapping shared by insert and update: name to peer, number to xid, label to
     * display_name, direction ordinal to call_type and acknowledged to is_indoona as 1 or 0.
     */
    private ContentValues toContentValues(CallRecord cr) {
        ContentValues values = null;

        if (cr != null) {
            values = new ContentValues();
            values.put("peer", cr.getName());
            values.put("xid", cr.getNumber());
            values.put("display_name", cr.getLabel());
            values.put("start_time", cr.getStartTime());
            values.put("end_time", cr.getEndTime());
            values.put("call_type", cr.getDirection().ordinal());
            values.put("is_indoona", cr.isAcknowledged() ? 1 : 0);
        }

        return values;
    }


    private long updateCallHistory(SQLiteDatabase database, CallRecord cr) {

        if ((database == null) || (cr == null)) {
            return -1;
        }

        ContentValues values = toContentValues(cr);
        if (values == null) {
            return -1;
        }

        // Targets the row that shares this record's start time, the same column the UNIQUE
        // constraint covers.
        String whereClause = "start_time=?";
        String[] whereArgs = {String.valueOf(cr.getStartTime())};

        try {
            // This returns a row count, not a row id; the caller treats 0 and -1 as failure.
            return database.updateWithOnConflict("callhistory", values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_ABORT);
        } catch (Exception e) {
            return -1;
        }
    }


    private long insertCallHistory(SQLiteDatabase database, CallRecord cr) {

        if ((database == null) || (cr == null)) {
            return -1;
        }

        ContentValues values = toContentValues(cr);
        if (values == null) {
            return -1;
        }

        try {
            // With CONFLICT_ABORT a duplicate start_time makes the insert fail; any exception is
            // turned into -1, the value saveCallHistory takes as its cue to update.
            return database.insertWithOnConflict("callhistory", null, values, SQLiteDatabase.CONFLICT_ABORT);
        } catch (Exception e) {
            return -1;
        }
    }


}
