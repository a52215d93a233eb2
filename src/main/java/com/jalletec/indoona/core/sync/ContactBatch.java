/*
 * Collects ContentProviderOperations in call order and applies them all to one authority through a
 * ContentResolver in a single applyBatch call. Builders read getOperationCount before adding, so
 * later operations can refer back by index to earlier results, and the list order must match the
 * indices they took.
 */
package com.jalletec.indoona.core.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteException;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Define batch operations on contact directory
 *
 */
public class ContactBatch {
    private final ContentResolver resolver;
    private final Context context;
    private final String authority;

    private final ArrayList<ContentProviderOperation> operations;

    public ContactBatch(Context context, ContentResolver resolver, String authority) {
        this.resolver = resolver;
        this.context = context;
        this.authority = authority;
        operations = new ArrayList<ContentProviderOperation>();
    }

    public void addOperation(ContentProviderOperation operation) {
        operations.add(operation);
    }

    public int getOperationCount() {
        return operations.size();
    }

    /**
     * Requires context, resolver and authority all non-null, even when nothing is queued;
     * otherwise it throws IllegalStateException naming all three values.
     */
    public void apply() {
        if (resolver != null && context != null && authority != null) {
            if (getOperationCount() != 0) {
                try {
                    if (resolver != null) {
                        resolver.applyBatch(authority, operations);
                    }
                } catch ( RemoteException e ) {
                    e.printStackTrace();
                } catch ( OperationApplicationException e ) {
                    e.printStackTrace();
                } catch ( SQLiteException e ) {
                    e.printStackTrace();
                }
                // The queue is emptied after each attempt, whether it succeeded or raised one of
                // the three caught exceptions, so failed operations are dropped rather than
                // retried and indices restart at 0 for the next round.
                operations.clear();
            }
        } else {
            StringBuilder b = new StringBuilder();
            b.append("Some parameter is missing: ");
            b.append(" context=").append(context);
            b.append(" resolver=").append(resolver);
            b.append(" authority=").append(authority);

            throw new IllegalStateException(b.toString());
        }
    }
}
