package com.jalletec.indoona.core.call;

import com.jalletec.indoona.core.operation.OperationQueue;
import com.jalletec.indoona.core.operation.SqliteOperationHandler;

/**
 * A call-log entry. Each publishUpdate queues an insert of the record as it is at that moment.
 */
public class CallRecord {

    private String name;
    private String label;
    private String number;
    private final long startTime;
    private long endTime;
    private CallDirection direction;
    private boolean acknowledged;

    /**
     * Constructor
     *
     * @param remoteName The name of the record.
     * @param remoteNumber The number of the record.
     * @param displayName The label of the record.
     * @param missed True to record the call as missed, false as outgoing.
     * @param acknowledged Whether the record is already acknowledged.
     */

    public CallRecord(String remoteName, String remoteNumber, String displayName, boolean missed, boolean acknowledged) {
        name = remoteName;
        label = displayName;
        number = remoteNumber;
        // Incoming is never set here; it is only reached through setDirection.
        direction = missed ? CallRecord.CallDirection.Missed : CallRecord.CallDirection.Outgoing;
        this.acknowledged = acknowledged;
        // endTime starts equal to startTime, so the duration is 0 until setEndTime is called.
        endTime = startTime = System.currentTimeMillis();
    }

    /**
     * Constructor
     *
     * @param remoteName The name of the record.
     * @param remoteNumber The number of the record.
     * @param displayName The label of the record.
     * @param startTime The timestamp of the begin of the call.
     * @param endTime The timestamp of the end of the call.
     * @param direction The direction of the call.
     * @param acknowledged Whether the record is already acknowledged.
     */

    public CallRecord(String remoteName, String remoteNumber, String displayName, long startTime, long endTime, CallRecord.CallDirection direction, boolean acknowledged) {
        name = remoteName;
        label = displayName;
        number = remoteNumber;
        this.startTime = startTime;
        this.endTime = endTime;
        this.direction = direction;
        this.acknowledged = acknowledged;
    }

    protected void publishUpdate() {
        OperationQueue.enqueueOn(SqliteOperationHandler.trimCompleted(), new SqliteOperationHandler.InsertCallRecordsOp(this), null, null, null, 0L);
    }

    /**
     * Unlike setDirection and setEndTime, this does not publish. The caller must call
     * publishUpdate.
     */
    public void setName(String remoteName) {
        name = remoteName;
    }

    public void setDirection(CallDirection direction) {
        this.direction = direction;
        publishUpdate();
    }

    /**
     * Sets the end time of the call.
     *
     * @param endTime The end time of the call in milliseconds since epoch.
     */

    public void setEndTime(long endTime) {
        this.endTime = endTime;
        publishUpdate();
    }

    /**
     * Gets the start time of the call.
     *
     * @return The start time of the call in milliseconds since epoch.
     */

    public long getStartTime() {
        return startTime;
    }

    /**
     * This does not publish either. It is stored only with the next publishUpdate.
     */
    public void setLabel(String displayName) {
        label = displayName;
    }

    /**
     * Gets the name of the record.
     *
     * @return The name of the record.
     */
    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Gets the end time of the call.
     *
     * @return The end time of the call in milliseconds since epoch.
     */

    public long getEndTime() {
        return endTime;
    }

    /**
     * Gets the direction of the call.
     *
     * @return Outgoing, Incoming or Missed
     */

    public CallRecord.CallDirection getDirection() {
        return direction;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * This is not published. It is stored only if a later update inserts the record.
     */
    public void acknowledge() {
        acknowledged = true;
    }

    public String getNumber() {
        return number;
    }

    public enum CallDirection {
        Outgoing,
        Incoming,
        Missed
    }
}
