/*
 * Appends contact-provider operations to a ContactBatch for one raw contact under the
 * com.jalletec.indoona.account account type. newRawContact immediately queues an insert of the raw
 * contact and remembers its position in the batch, so later data rows link to it by back
 * reference; editRawContact queues nothing and links data rows to an existing raw contact id. The
 * add, update and delete methods each queue at most one operation and return the builder for
 * chaining; nothing runs until the batch is applied.
 */
package com.jalletec.indoona.core.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Builds contact insert, update and delete operations.
 *
 */
public class RawContactBuilder {
    private ContentProviderOperation.Builder builder;
    private Context context;
    /**
     * One ContentValues reused by every method, which is why each one clears it first; without
     * that, keys from the previous row would carry into the next operation.
     */
    private ContentValues values;

    /**
     * backReferenceIndex is the batch position of the raw-contact insert; rawContactId is -1 for a
     * new contact and the real id when editing, and setRawContactId chooses between them on that
     * value.
     */
    private int backReferenceIndex;
    private long rawContactId;
    /**
     * On an edit builder only the first queued updateName marks a yield point; on a new-contact
     * builder it stays false.
     */
    private boolean yieldAllowed;
    private ContactBatch batch;

    public static RawContactBuilder newRawContact(Context context, long contactId, String accountName, ContactBatch batch) {
        return new RawContactBuilder(context, contactId, accountName, batch);
    }

    public static RawContactBuilder editRawContact(Context context, long rawContactId, ContactBatch batch) {
        return new RawContactBuilder(context, rawContactId, batch);
    }

    private RawContactBuilder(Context context, ContactBatch batch) {
        this.context = context;
        this.values = new ContentValues();
        this.batch = batch;
    }

    private RawContactBuilder(Context context, long contactId, String accountName, ContactBatch batch) {
        this(context, batch);

        // Read before adding the insert, so it equals the insert's index: with 3 operations
        // already queued the insert lands at index 3 and each later data row takes RAW_CONTACT_ID
        // from result 3.
        backReferenceIndex = batch.getOperationCount();
        rawContactId = -1;
        values.put(ContactsContract.RawContacts.SOURCE_ID, contactId);
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.jalletec.indoona.account");
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, accountName);
        Uri rawContactUri = getContentUri(true);
        // The insert marks a yield point and its data rows do not, so a yield can only occur
        // before a contact's group of operations.
        builder = ContentProviderOperation.newInsert(rawContactUri)
                .withYieldAllowed(true)
                .withValues(values);

        batch.addOperation(builder.build());
    }

    private RawContactBuilder(Context context, long rawContactId, ContactBatch batch) {
        this(context, batch);
        this.rawContactId = rawContactId;
        backReferenceIndex = (int) rawContactId;
        yieldAllowed = true;
    }

    public RawContactBuilder addName(String name) {
        values.clear();
        // A null or empty name queues nothing, so no name row is written for the contact.
        if (!TextUtils.isEmpty(name)) {
            values.put(ContactsContract.Data.DATA1, name);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            Uri dataUri = getContentUri(false);
            builder = ContentProviderOperation.newInsert(dataUri)
                    .withYieldAllowed(false)
                    .withValues(values);
            setRawContactId(builder);
            batch.addOperation(builder.build());
        }
        return this;
    }

    public RawContactBuilder addChatNumber(long contactId, String indoonaNumber, String indoonaName){
        values.clear();
        values.put(ContactsContract.Data.DATA1,indoonaNumber);
        // The label joins name and number, e.g. name Team and number 555 give Team (555); a null
        // name becomes the text null.
        values.put(ContactsContract.Data.DATA3,indoonaName+" ("+indoonaNumber+")");
        values.put(ContactsContract.Data.DATA5,contactId);
        // DATA4 tags the row kind: 0 here for chat, 1 in addCallNumber and 2 in addOutCallNumber,
        // each paired with its own MIME type.
        values.put(ContactsContract.Data.DATA4,0);
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.indoona.number_chat");
        values.put(ContactsContract.Data.DATA2, "Indoona");
        Uri dataUri = getContentUri(false);
        builder = ContentProviderOperation.newInsert(dataUri)
                .withYieldAllowed(false)
                .withValues(values);
        setRawContactId(builder);
        batch.addOperation(builder.build());
        return this;
    }

    public RawContactBuilder addCallNumber(long contactId, String indoonaNumber, String indoonaName){
        values.clear();
        values.put(ContactsContract.Data.DATA1,indoonaNumber);
        values.put(ContactsContract.Data.DATA3,indoonaName+" ("+indoonaNumber+")");
        values.put(ContactsContract.Data.DATA5,contactId);
        values.put(ContactsContract.Data.DATA4,1);
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.indoona.number_call");
        values.put(ContactsContract.Data.DATA2, "Indoona");
        Uri dataUri = getContentUri(false);
        builder = ContentProviderOperation.newInsert(dataUri)
                .withYieldAllowed(false)
                .withValues(values);
        setRawContactId(builder);
        batch.addOperation(builder.build());
        return this;
    }

    public RawContactBuilder addOutCallNumber(long contactId, String indoonaNumber, String indoonaName){
        values.clear();
        values.put(ContactsContract.Data.DATA1,indoonaNumber);
        values.put(ContactsContract.Data.DATA3,indoonaName+" ("+indoonaNumber+")");
        values.put(ContactsContract.Data.DATA5,contactId);
        values.put(ContactsContract.Data.DATA4,2);
        values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.indoona.number_out_call");
        values.put(ContactsContract.Data.DATA2, "Indoona");
        Uri dataUri = getContentUri(false);
        builder = ContentProviderOperation.newInsert(dataUri)
                .withYieldAllowed(false)
                .withValues(values);
        setRawContactId(builder);
        batch.addOperation(builder.build());
        return this;
    }

    public RawContactBuilder updateName(Uri dataUri,String mFirstName,String mLastNAme) {
        values.clear();
        // Updates only if at least one name part is non-empty; a null part is left out, so that
        // column keeps its value.
        if (!TextUtils.isEmpty(mFirstName) || !TextUtils.isEmpty(mLastNAme)) {
            if (mFirstName != null)
                values.put(ContactsContract.Data.DATA2, mFirstName);
            if (mLastNAme != null)
                values.put(ContactsContract.Data.DATA3, mLastNAme);
        }

        // An update is queued only when at least one name column was set, so passing two empty or
        // null names queues nothing and leaves yieldAllowed unchanged.
        if (values.size() > 0) {
            builder = ContentProviderOperation.newUpdate(asSyncAdapter(dataUri))
                    .withYieldAllowed(yieldAllowed)
                    .withValues(values);
            batch.addOperation(builder.build());
            yieldAllowed = false;
        }
        return this;
    }

    public RawContactBuilder deleteRawContact(long contacId) {
        // Deletes the raw contact with the id passed in, not the builder's own rawContactId, and
        // does not clear yieldAllowed.
        Uri rawContactUri = asSyncAdapter(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, contacId));
        builder = ContentProviderOperation
                .newDelete(rawContactUri)
                .withYieldAllowed(yieldAllowed);
        batch.addOperation(builder.build());
        return this;
    }

    private Uri getContentUri(boolean rawContacts) {
        Uri contactUri = rawContacts ? ContactsContract.RawContacts.CONTENT_URI : ContactsContract.Data.CONTENT_URI;
        // The caller_is_syncadapter flag tells the contacts provider the write comes from a sync
        // adapter.
        contactUri = contactUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        return contactUri;
    }

    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    private void setRawContactId(ContentProviderOperation.Builder b) {
        // A -1 id means the raw contact is being inserted in this same batch, so its id is taken
        // from that insert's result by back reference.
        if (rawContactId == -1) {
            b.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backReferenceIndex);
        } else {
            b.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        }
    }

}
