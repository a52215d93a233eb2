/*
 * Keeps a launcher badge count up to date by adding counts to a pending total and letting
 * short-lived background threads write that total through Badge. Each increment worker checks
 * support again, takes and zeroes the pending total, then either saves a new Badge or adds the
 * total to the stored one. clear sets a stored badge to zero. Once a worker finds badging
 * unsupported, later increment and clear calls return at once.
 */
package com.jalletec.indoona.app.samsungbadger;

import android.content.Context;

import com.jalletec.indoona.Main;
import com.jalletec.indoona.app.Indoona;

public class BadgeManager {

    /**
     * The badge's class name is taken from Main's canonical name, not from this class.
     */
    private static final String TAG = Main.class.getCanonicalName();

    private static BadgeManager instance = null;

    public static BadgeManager getInstance() {
        if (instance == null) {
            instance = new BadgeManager();
        }
        return instance;
    }

    /**
     * Counts added but not yet written. The field is guarded by this instance's monitor, while
     * workerLock makes increment workers run one at a time.
     */
    private int pendingCount = 0;

    private final Object workerLock = new Object();


    private boolean badgeSupported = true;

    private final Context context = Indoona.getAppContext();

    public void increment(final int count) {

        if(badgeSupported) {
            synchronized (this) {
                pendingCount = pendingCount+count;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                  synchronized (workerLock) {
                    badgeSupported = Badge.isBadgingSupported(context);

                    if (badgeSupported) {
                        final int pending;
                        synchronized (BadgeManager.this) {
                            // Because the total is drained under the lock, a worker writes
                            // whatever has built up by then. For example, increment(2) then
                            // increment(3) leave 5 pending; the first worker writes 5, and the
                            // second finds 0 and adds nothing.
                            pending = pendingCount;
                            pendingCount = 0;
                        }
                        Badge b = Badge.getBadge(context);
                        // With no stored badge, a new one is created holding only the drained
                        // count; otherwise the count is added to the stored value.
                        if (b == null) {
                            b = new Badge();
                            b.packageName = context.getPackageName();
                            b.className = TAG;
                            b.badgeCount = pending;

                            try {
                                b.save(context);
                            } catch (UnsupportedOperationException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        } else {
                            b.badgeCount += pending;
                            try {
                                b.update(context);
                            } catch (UnsupportedOperationException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                        // The pending count was reset before the write, so a count whose write
                        // failed is not retried.
                    }
                  }
                }
            }, "samsungbadger-set").start();
        }
    }


    public void clear() {

        if(badgeSupported) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This worker does not take workerLock or touch pendingCount, and when no
                    // badge is stored it writes nothing.
                    badgeSupported = Badge.isBadgingSupported(context);

                    if (badgeSupported) {
                        Badge b = Badge.getBadge(context);
                        if (b != null) {
                            b.badgeCount = 0;
                            try {
                                b.update(context);
                            } catch (UnsupportedOperationException e) {
                                e.printStackTrace();
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, "samsungbadger-clear").start();
        }
    }

}
