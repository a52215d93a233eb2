/*
 * Runs background operations on a fixed pool of worker threads that share one FIFO queue, an array
 * of running operations and a list of recent successful results reused as a cache. Callers go
 * through enqueueOn or enqueue, which may answer at once from PrefsCache, park the operation until
 * the network returns, or hold it in the pending list until its delay ends and then append it to
 * the queue and wake the designated worker. The worker whose number equals index polls the queue
 * and calls execute. execute consults the in-memory results, calls the subclass's perform, and
 * stores or discards the outcome. The worker then posts onSuccess or onFailure through each
 * operation's Handler for it and its dependents. A per-operation timer moves index to the next
 * worker when perform runs too long, and shutdown stops the loops after the designated worker
 * posts failure callbacks for whatever is still queued.
 */
package com.jalletec.indoona.core.operation;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.jalletec.indoona.app.Indoona;
import com.jalletec.indoona.core.analytics.NetworkMonitor;
import com.jalletec.indoona.core.util.Logger;
import com.jalletec.indoona.core.util.CurrencyUtils;
import com.jalletec.indoona.core.util.CurrencyUtils.TaggedTimer;
import com.jalletec.indoona.core.util.XmppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Base class for a processing queue of background operations.
 *
 * Operations are processed by a pool of worker threads; the callbacks of dependent operations
 * follow the success/failure of the operation they depend on.
 */
public abstract class OperationQueue {
    /**
    * Operation class. Implements data flow, event callbacks and dependency management.
    * @param <R> Result type, indicates the operation success
    * @param <E> Error type, indicates the operation failure     */
    public static abstract class Operation<R, E> {

        /**
         * Operation kind; equals compares it, and removeDependents drops cached results whose kind
         * appears in another operation's getDependencyIds.
         */
        private final int type;
        /**
         * Wall-clock millis after which a stored result stops being reused; set by updateExpiry
         * after a successful perform.
         */
        protected long expiresAt;
        /**
         * Seconds a successful result stays reusable; 0 makes isReady true at once, so the stored
         * result is never served as a cache hit.
         */
        private final int timeout;
        /**
         * When true, the worker drops this operation unless it has dependents; discardDependents
         * resets it to false on the dependents of a failed operation.
         */
        private boolean skipped;
        /**
         * Set by markDone; the worker drops the operation unless it has dependents, enqueueTask
         * leaves it out of the queue, and posted callbacks check it before running.
         */
        private boolean done;
        /**
         * Read by enqueue: a cacheable operation with no delay enqueued while offline is failed at
         * once and queued again after reconnection.
         */
        private boolean cacheable = false;

        protected R result;
        private Runnable onSuccess;

        protected E error;
        private Runnable onFailure;

        /**
         * Thread on which both callbacks are posted; with a null handler the worker posts nothing
         * for this operation.
         */
        private Handler handler;

        /**
         * Operations that share this one's outcome: on success they receive a copy of the result
         * and their callbacks are posted with this one's; on failure the list is cleared.
         */
        private final List<Operation<?, ?>> dependents;
        /**
         * Private copy of the caller's map, so later changes to that map do not alter equals,
         * which compares these entries to match cached results.
         */
        private final Map<String, Object> params;

        /**
         * Time the operation is due in the queue (call time plus delay), used in log output for
         * the elapsed wait.
         */
        private long enqueuedAt;
        private long delay;
        /**
         * Flag counted by hasPending; this class only reads it there.
         */
        private boolean pending = false;

        /**
         * Creates new operation of specified type.
         *
         * @param type Operation type, identifier for this operation used in dependency checks
         * @param timeout Lifetime in seconds of a cached result; 0 disables reuse of results
         * @param params Map of operation parameters; may be null
         */
        protected Operation(int type, int timeout, Map<String, Object> params) {
            this.type = type;
            this.timeout = timeout;
            
            // A null map becomes an empty one, so equals and getParams can use params without null
            // checks.
            if(params != null)
                this.params = new HashMap<>(params);
            else
                this.params = new HashMap<>();
            
            dependents = new ArrayList<Operation<?, ?>>();
            done = false;
            skipped = false;
        }        
        
        /**
         * Called by enqueue only after canEnqueue accepts the operation, so a refused operation
         * has no callbacks to post.
         */
        private void setCallbacks(Runnable onSuccess, Runnable onFailure, Handler handler) {
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
            this.handler = handler;
        }
        
        /**
         * @return Operation result, may be null; indicates a success completion 
         */
        public R getResult() {
            return result;
        }
        
        /**
         * Operation result setter.
         * 
         * @param result result object, cast from R 
         */
        public void setResult(R result) {
            this.result = result;
        }

        /**
         * @return Error object describing a failure, may be null
         */
        public E getError() {
            return error;
        }

        /**
         * Error setter.
         *
         * @param error error object, cast from E
         */
        public void setError(E error) {
            this.error = error;
        }
        
        
        /** Marks this operation to be postponed until the network is connected
         *  when it is enqueued while offline.
         */
        public void markCacheable() {
            cacheable = true;
        }
        
        /**
         * @return {@literal true} if the operation waits for connectivity when enqueued while offline
         */
        public boolean isCacheable() {
            return cacheable;
        }

        /**
         * The cast is unchecked under erasure, so no type check happens here; execute uses this to
         * hand a cached or fresh result to an equal operation or to dependents.
         */
        public void copyResultFrom(Operation<?, ?> other) {
            if(other.result == null)
                this.result = null;
            else
                this.result = (R)other.result;
        }

        /**
         * Same unchecked copy as copyResultFrom, applied to the error.
         */
        public void copyErrorFrom(Operation<?, ?> other) {
            if(other.error == null)
                this.error = null;
            else
                this.error = (E)other.error;
        }

        public int getType() {
            return type;
        }

        public Map<String, Object> getParams() {
            return params;
        }

        public boolean isDone() {
            return done;
        }
        
        /**
         * Marks this operation as done; it is not run anymore and its callbacks are skipped.
         */
        public void markDone() {
            // Takes effect after enqueue too: enqueueTask drops a done token, and a callback
            // already posted checks the flag again on the handler thread.
            this.done = true;
        }

        public boolean isSkipped() {
            return skipped;
        }
        
        /**
         * @return {@literal true} if this operation has associated dependent operations
         */
        public boolean hasDependents() {
            return (this.dependents.size() > 0);
        }

        public void setSkipped(boolean skipped) {
            this.skipped = skipped;
        }

        public Runnable getOnSuccess() {
            return onSuccess;
        }

        public Runnable getOnFailure() {
            return onFailure;
        }

        public Handler getHandler() {
            return handler;
        }

        /**
         * @return lifetime in seconds of a cached result
         */
        public int getTimeout() {
            return timeout;
        }
        
        /**
         * @return {@literal true} if a cached result of this operation is expired or caching is disabled
         */
        public boolean isReady() {
            // Example: timeout 30 and a success at time T give expiresAt T+30000, so a lookup at
            // T+10000 is a cache hit and one at T+31000 removes the stored result.
            return getTimeout() == 0 || this.expiresAt < System.currentTimeMillis();  // result expired
        }
        
        /**
         * Update cache expiry to {@code now + timeout * 1000}
         */
        public void updateExpiry() {
            this.expiresAt = System.currentTimeMillis() + this.timeout * 1000;
        }

        /**
         * @param value Scheduled enqueue timestamp in millis (current time plus delay)
         */
        private void setEnqueuedAt(long value) {
            this.enqueuedAt = value;
        }
        
        /**
         * @return scheduled enqueue timestamp in millis
         */
        public long getEnqueuedAt() {
            return enqueuedAt;
        }

        private void setDelay(long value) {
            this.delay = value;
        }
        
        /**
         * @return enqueue delay in millis
         */
        public long getDelay() {
            return delay;
        }

        /**
         * @return operations depending on this operation
         */
        public List<Operation<?, ?>> getDependents() {
            // Returns the live list, so operations added through it are the ones execute and the
            // worker act on.
            return dependents;
        }
        
        /**
         * Used by discardDependents after a failure so the worker posts no callbacks to former
         * dependents.
         */
        public void clearDependents() {
            this.dependents.clear();
        }

        /**
         * @return types of operations whose cached results are dropped when this operation succeeds; may be null
         */
        public List<Integer> getDependencyIds() {
            // An override returning types makes removeDependents drop cached results of those
            // types after each success.
            return null;
        }
        
        /**
         * Decides cache hits, since execute finds a stored result with results.indexOf. Operations
         * match when they share runtime class, type and parameter keys, with each value pair both
         * null or of one class and equal; e.g. {id=5} matches {id=5} but not {id=5L}, since
         * Integer and Long differ.
         */
        @Override
        public boolean equals(Object o) {
            
            // null
            if (o == null)
                return false;
            
            // same class
            if (o == this)
                return true;
            else if (!(o instanceof Operation))
                return false;
            else if (o.getClass() != this.getClass())
                return false;
            
            // check type
            Operation<?, ?> p = (Operation<?, ?>) o;
            if (this.type != p.getType())
                return false;
            
            // same number of parameters
            int n = this.params.size();
            int m = p.getParams().size();
            // Two empty maps match here without the key loop.
            if (n != m)
                return false;
            else if (n == 0 && m == 0)
                return true;
            
            // same parameter keys
            Set<String> keys = this.params.keySet();
            if (!keys.equals(p.getParams().keySet()))
                return false;
            
            // check parameter values
            for (String key : keys) {
                
                Object a = this.params.get(key);
                Object b = p.getParams().get(key);
                
                if (a == null && b == null)
                    continue;
                else if (a == null || b == null)
                    return false;
                else {
                    // same class
                    Class<?> c = a.getClass();
                    if (b.getClass() != c)
                        return false;
                    // equal values
                    else if (!c.cast(b).equals(c.cast(a)))
                        return false;
                }
            }
            
            return true;
        }
        
        /**
         * @return seconds after which a running operation is treated as hanging and the next worker
         *         takes over; 0 disables this
         */
        public abstract int getExpirySeconds();

        /**
         * Read by hasPending across the pending list, queue and active slots.
         */
        public boolean isPending() {
            return pending;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }
    }

    /**
     * Operation persistence API: persist results and set values from cache
     */
    public static interface CachedOperation {
        /**
         * Key under which persistResult stores result.toString() in PrefsCache and under which
         * enqueue looks it up.
         */
        public abstract String getCacheKey();
        /**
         * When true, enqueue skips the PrefsCache lookup; persistResult still stores results.
         */
        public abstract boolean isCacheDisabled();
        /**
         * Expiry handed to PrefsCache.putWithExpiry with each stored result.
         */
        public abstract int getCacheTtl();
        /**
         * Called by enqueue with a string read from PrefsCache and isTypeString true; after it the
         * operation is reported as successful without being queued.
         */
        public abstract void setCachedValue(String json, boolean isTypeString);
    }

    /* OperationQueue implementation */
    
    /**
     * Queue listener, invoked after each processed operation
     */
    public static interface QueueListener {
        /**
         * Called on the worker thread after each token the worker takes, whether or not it ran;
         * the posted callbacks may not have run yet.
         */
        public void onProcessed(OperationQueue queue);
    }

    /**
     * Set by shutdown; workers and delayed enqueue tasks read it, and once set the designated
     * worker drains the queue by failing each remaining token.
     */
    protected boolean stopped;
    /**
     * Number of the worker that takes from the queue, and the active slot execute fills; it moves
     * when a worker finds that slot busy or when an execution timer fires.
     */
    private int index;

    /**
     * Executions since the last trim; trimCompleted clears expired results when it reaches 50.
     */
    protected int operationCount;
    /**
     * Executions answered from results since the last trim; reset together with operationCount.
     */
    protected int cacheHits;

    private final int size;
    /**
     * Worker threads, each also the monitor its worker waits on and that enqueue, timers and
     * shutdown notify.
     */
    private final Thread[] threads;
    /**
     * Token each worker slot is executing, null when idle; a busy designated slot lets another
     * worker take over.
     */
    protected final Operation<?, ?>[] active;
    /**
     * Tokens ready to run, in arrival order; guarded by its own monitor.
     */
    protected final Queue<Operation<?, ?>> queue;
    /**
     * Successful operations kept for reuse; an equal operation found here before expiry copies the
     * result instead of running perform.
     */
    private final List<Operation<?, ?>> results;
    /**
     * Tokens accepted by enqueue but not yet in queue, such as those waiting out a delay.
     */
    protected final ArrayList<Operation<?,?>> pending;

    /**
     * Guards initialized and carries the notifyAll that releases enqueue calls made before the
     * workers exist.
     */
    private final Object lock = new Object();

    /**
     * Connectivity receivers waiting to re-enqueue offline operations; shutdown unregisters them.
     */
    private List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Delay and execution timers still scheduled, each removing itself when it fires, so shutdown
     * can cancel the rest.
     */
    private List<TaggedTimer> timers = new ArrayList<>();
    /**
     * False until the worker threads exist; enqueue defers work until it becomes true.
     */
    private boolean initialized;
    protected QueueListener listener;

    protected OperationQueue(int size) {

        // Used for thread names such as the class name followed by "-0".
        final String name = getClass().getSimpleName();

        this.size = size;
        index = 0;
        stopped = false;
        synchronized (lock) { initialized = false; }
        queue = new LinkedList<Operation<?, ?>>();
        results = new ArrayList<Operation<?, ?>>();
        operationCount = 0;
        cacheHits = 0;

        threads = new Thread[size];
        active = new Operation[size];
        pending = new ArrayList<>();

        // Threads are created through runOnMainThread, so the constructor may return before they
        // exist; enqueue calls arriving earlier wait on lock.
        CurrencyUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // start threads
                for (int i = OperationQueue.this.size - 1; i >= 0; i--) {
                    String threadName = name + "-" + i;
                    threads[i] = new Thread(createWorker(i), threadName);
                    threads[i].start();
                }
                // Setting the flag and notifying under lock pairs with the check-then-wait in
                // enqueue's helper thread, so no waiting enqueue misses the signal.
                synchronized (lock) {
                    initialized = true;
                    lock.notifyAll();        // notify enqueue if blocked
                }
            }
        });
    }

    public void setListener(QueueListener l) {
        listener = l;
    }

    /**
     * Creates a worker thread runnable to be used in processing
     *
     * @param i Thread index to be executed with {@code this}
     * @return Worker thread runnable
     */
    private Runnable createWorker(final int i) {
        // Each worker loops until stopped and, after a stop, the designated one keeps looping
        // while run says tokens remain.
        final OperationQueue ths = this;
        return new Runnable() {
            @Override
            public void run() {

                // Drain flag: true only for the designated worker after shutdown while the queue
                // is non-empty; then tokens are failed instead of executed.
                boolean run = false;
                while (!ths.stopped || run) {

                    Operation<?, ?> token;

                    // static index
                    if (i == index) {
                        token = takeNext();
                    // dynamic index
                    } else {
                        // The designated worker is busy in execute, so this worker becomes
                        // designated and takes the next token, letting two operations run at once;
                        // with size 3 and worker 0 inside perform, a woken worker 1 sets index to
                        // 1.
                        if (null != active[index]) {
                            index = i;
                            token = takeNext();
                        } else {
                            // Otherwise the designated worker is free, and this one goes back to
                            // waiting.
                            token = null;
                        }
                    }

                    if (null != token) {
                        // run operation
                        if (!token.isDone() && !token.isSkipped() || token.hasDependents()) {

                            boolean success;
                            // In drain mode the token is not performed: its error is cleared and
                            // it counts as failed.
                            if (run) {
                                token.setError(null);
                                success = false;
                            } else {
                                success = execute(token);
                            }

                            // dependency callback
                            List<Operation<?, ?>> jobs = new ArrayList<Operation<?, ?>>();
                            jobs.add(token);
                            if (token.hasDependents())
                                jobs.addAll(token.getDependents());

                            for (final Operation<?, ?> job : jobs) {
                                // Each callback runs on its job's handler, and the done check
                                // inside runs on that thread, so markDone between posting and
                                // running still cancels it.
                                if (success) {
                                    if (null != job.getHandler())
                                        job.getHandler().post(new Runnable() {

                                            @Override
                                            public void run() {
                                                // check force cancel
                                                if (!job.isDone() && null != job.getOnSuccess()) {
                                                    job.getOnSuccess().run();
                                                }
                                            }
                                        });
                                } else {
                                    if (null != job.getHandler())
                                        job.getHandler().post(new Runnable() {

                                            @Override
                                            public void run() {
                                                // check force cancel
                                                if (!job.isDone() && null != job.getOnFailure()) {
                                                    job.getOnFailure().run();
                                                }
                                            }
                                        });
                                }
                            }
                        }
                        // Runs for every taken token, including dropped and drained ones.
                        if (null != listener)
                            listener.onProcessed(ths);
                    } else {
                        // nothing to do
                        synchronized (threads[i]) {
                            try {
                                // Woken by enqueue, by an execution timer or by shutdown. A
                                // wake-up only sends the loop round again. An operation queued
                                // (or a shutdown) since takeNext is not waited on, as its wake-up
                                // came before this wait.
                                boolean idle;
                                synchronized (queue) {
                                    idle = queue.isEmpty();
                                }
                                // The designated worker waits only when the queue is empty; the
                                // others wait even if tokens remain, since they step in only when
                                // the designated slot is busy.
                                if (!stopped && (i != index || idle))
                                    threads[i].wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // run pending
                    if (stopped && i == index) {
                        synchronized (queue) {
                            run = !queue.isEmpty();
                        }
                    }
                }
                // On exit the designated worker empties the queue.
                if (i == index) {
                    synchronized (queue) {
                        queue.clear();
                    }
                }
            }
        };
    }

    /**
     * Removes the first timer whose tag matches without cancelling it; callers cancel it
     * separately.
     */
    private void removeTimer(String tag) {
        synchronized (timers) {
            TaggedTimer deleteMe = null;
            for (TaggedTimer timer : timers) {
                if (timer.getTag().equals(tag)) {
                    deleteMe = timer;
                    break;
                }
            }
            if (deleteMe != null) timers.remove(deleteMe);
        }
    }

    /**
     * Runs one token in the designated slot and returns whether it counts as a success, which the
     * worker uses to pick callbacks; a cache hit returns true without calling perform.
     */
    @SuppressLint("DefaultLocale")
    protected boolean execute(final Operation<?, ?> token) {

        boolean result = true;
        // The slot is captured once so the cleanup below empties this slot even if index has moved
        // to another worker meanwhile.
        final int slot = index;
        active[slot] = token;

        // How long perform may run before another worker is designated; a value of 0 or less, or a
        // stopped queue, schedules no timer.
        final int timeout = token.getExpirySeconds();
        TaggedTimer expiryTimer = null;
        if(!stopped && timeout > 0) {
            final String tag = XmppUtils.randomUuid();
            // The description shows the limit in milliseconds: 20 seconds appears as 20000.
            final String description = String.format(Locale.US, "%s (timeout: %d)", token.getClass().getCanonicalName(), (timeout * 1000));
            final TaggedTimer timer = new TaggedTimer(tag, description);
            expiryTimer = timer;
            synchronized (timers) {
                timers.add(timer);
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    removeTimer(tag);
                    timer.cancel();
                    // timeout deferred, designate next operation as running in case of hanging thread
                    if(index == slot && active[slot] == token) {
                        index = (index + 1) % size;
                        synchronized (threads[index]) {
                            threads[index].notify();
                        }
                    }
                }
            }, timeout * 1000);
        }

        boolean hit = false;
        // Lookup, removal of an expired match and the counter update happen under the lock that
        // also guards storing results from other workers.
        synchronized (results) {
            // indexOf relies on Operation.equals, so any stored operation with the same class,
            // type and parameters matches.
            int id = results.indexOf(token);
            if(id > -1) {
                Operation<?, ?> op = results.get(id);
                if(!op.isReady()) {     // result not expired
                    token.copyResultFrom(op);
                    cacheHits++;
                    hit = true;
                } else {
                    // An expired match is removed, so this run stores a fresh result if it
                    // succeeds.
                    results.remove(id);
                }
            }
            operationCount++;
        }

        if (hit) {
            Logger.d("QUEUES", String.format("Cache HIT on operation:" +
                "\n- %s (%s)" +
                "\n- enqueued %d ms ago%s",
                    token.getClass().getCanonicalName(),
                    token.getType(),
                    (System.currentTimeMillis() - token.getEnqueuedAt()),
                    (token.getDelay() == 0 ? "" : " (delayed: " + token.getDelay() +" ms)")
                )
            );
        } else {
            Logger.d("QUEUES", String.format("Actually performing operation:" +
                "\n- %s (%s)" +
                "\n- enqueued %d ms ago%s",
                    token.getClass().getCanonicalName(),
                    token.getType(),
                    (System.currentTimeMillis() - token.getEnqueuedAt()),
                    (token.getDelay() == 0 ? "" : " (delayed: " + token.getDelay() +" ms)")
                )
            );
            // Subclass work; the log shows getError when it returns false.
            result = perform(token);
            Logger.d("QUEUES",
                String.format("- operation %s performed with %s", token.getType(),
                    (result ? "success" : "ERROR (" + token.getError() + ")")
                )
            );

            // Success stores the token for reuse and in PrefsCache; failure detaches dependents,
            // clearing their skipped flag so they can run on their own.
            if (result) {
                // The expiry is set before storing so an equal operation arriving right after sees
                // a live result.
                token.updateExpiry();

                synchronized (results) {
                    results.add(token);
                }
                persistResult(token);
            } else {
                // detach dependents
                discardDependents(token);
            }
        }
        // Freed before the dependent and cache work below, so another worker no longer sees this
        // slot as busy.
        active[slot] = null;
        if (expiryTimer != null) {
            expiryTimer.cancel();
            removeTimer(expiryTimer.getTag());
        }

        // Dependents get the result on every success, including a cache hit, before the worker
        // posts their callbacks.
        if (result && token.hasDependents()) {
            // copy result to dependents
            for (Operation<?, ?> operation : token.getDependents()) {
                operation.copyResultFrom(token);
            }
        }
        // Done on cache hits too, so a reused result also invalidates the listed types.
        if (result) {
            // drop cached results of the listed operation types
            removeDependents(token);
        }
        
        trimCompleted();
        
        return result;
    }
    
    /**
     * Removes every stored result whose type appears in getDependencyIds; e.g. ids [3, 7] drop all
     * cached operations of types 3 and 7 whatever their parameters, including the token just
     * stored if its own type is listed.
     */
    private void removeDependents(Operation<?, ?> token) {
        List<Integer> ids = token.getDependencyIds();
        if (null != ids && ids.size() > 0) {
            synchronized (results) {
                List<Operation<?, ?>> remove = new ArrayList<Operation<?, ?>>();
                for (int id : ids) {
                    for (Operation<?, ?> operation : results) {
                        if (operation.getType() == id)
                            remove.add(operation);
                    }
                }
                results.removeAll(remove);
            }
        }
    }
    
    /**
     * Sweeps only when the count is exactly 50 after an execution, dropping results whose lifetime
     * has passed or was 0 and restarting both counters, so the next sweep comes 50 executions
     * later.
     */
    private void trimCompleted() {
        if (operationCount == 50) {
            synchronized (results) {
                List<Operation<?, ?>> remove = new ArrayList<Operation<?, ?>>();
                for (Operation<?, ?> operation : results) {
                    if (operation.isReady())
                        remove.add(operation);
                }
                results.removeAll(remove);
                operationCount = 0;
                cacheHits = 0;
            }
        }
    }

    /**
     * Returns null when the queue is empty, which sends the worker to wait.
     */
    protected Operation<?, ?> takeNext() {
        synchronized (queue) {
            return queue.poll();
        }
    }

    /**
     * Clears skipped on each dependent so that, if it is queued itself, the worker runs it, then
     * empties the list so no callbacks follow this failure.
     */
    private void discardDependents(Operation<?, ?> token) {
        if (token.hasDependents()) {
            for (Operation<?, ?> operation : token.getDependents()) {
                operation.setSkipped(false);
            }
            token.clearDependents();
        }
    }

    /**
     * Static entry point that ignores a null queue; delay is in milliseconds.
     */
    public static void enqueueOn(OperationQueue queue, Operation<?, ?> token, Handler handler, Runnable onSuccess,
                       Runnable onFailure, long delay) {
        if (null != queue)
            queue.enqueue(token, handler, onSuccess, onFailure, delay);
    }

    /**
     * Delivers a token by one of four paths: deferred until the workers exist, answered from
     * PrefsCache, parked until connectivity returns, or registered as pending and put on the queue
     * now or after delay.
     */
    protected void enqueue(final Operation<?, ?> token, final Handler handler, final Runnable onSuccess,
                         final Runnable onFailure, final long delay) {

        // Snapshot of initialized taken under lock.
        boolean params;
        synchronized (lock) {
            params = initialized;
        }
        // Recomputed on each call, including the retries below, so log timings start at the last
        // one.
        token.setEnqueuedAt(System.currentTimeMillis() + delay);
        token.setDelay(delay);
        // wait for initialization
        if (!params) {

            // A helper thread waits for the constructor's notifyAll and retries; checking
            // initialized again under lock keeps it from waiting after the signal already came,
            // and an interrupt drops the token without callbacks.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    boolean interrupted = false;
                    synchronized (lock) {
                        if (!initialized) {
                            try {
                                lock.wait();
                            } catch (InterruptedException e) {
                                interrupted = true;
                            }
                        }
                    }
                    if (!interrupted)
                        enqueue(token, handler, onSuccess, onFailure, delay);
                }
            }).start();
        } else {

            if(token instanceof CachedOperation) {
                CachedOperation cToken = ((CachedOperation)token);
                if(!cToken.isCacheDisabled()) {
                    // is in cache?
                    String cacheValue = PrefsCache.getString(cToken.getCacheKey(), null);
                    // A stored value short-circuits the queue: the token gets the string,
                    // onSuccess is posted when both handler and callback exist, and perform does
                    // not run.
                    if(cacheValue != null) {
                        ((CachedOperation)token).setCachedValue(cacheValue, true);
                        if (handler != null && onSuccess != null)
                            handler.post(onSuccess);
                        return;
                    }
                }
            }
            // Only undelayed cacheable operations wait for connectivity; a delayed one goes on the
            // queue while offline.
            if (token.isCacheable()
                    && !NetworkMonitor.getInstance().isConnected()
                    && delay == 0) {

                // not connected: report failure now, enqueue again once connected
                if(handler != null && onFailure != null) {
                    // The caller is told of failure at once with a null error; after reconnection
                    // the operation is enqueued again, so the same callbacks can run a second
                    // time.
                    token.setError(null);
                    handler.post(onFailure);
                }

                // Each offline operation gets its own receiver, which unregisters itself on the
                // first connected broadcast and enqueues with delay 0.
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if(NetworkMonitor.connectivityAction.equals(intent.getAction())) {
                            if (NetworkMonitor.getInstance().isConnected()) {
                                LocalBroadcastManager.getInstance(Indoona.getAppContext()).unregisterReceiver(this);
                                synchronized (receivers) {
                                    receivers.remove(this);
                                }
                                enqueue(token, handler, onSuccess, onFailure, 0);
                            }
                        }
                    }
                };
                synchronized (receivers) {
                    receivers.add(receiver);
                }
                LocalBroadcastManager.getInstance(Indoona.getAppContext()).registerReceiver(
                        receiver, new IntentFilter(NetworkMonitor.connectivityAction));

                return;
            }

            // register token
            synchronized (pending) {
                // Registered before canEnqueue, so hasPending can see it while it waits out a
                // delay.
                pending.add(token);
            }
            // enqueuing token
            if (canEnqueue(token, handler, onSuccess, onFailure)) {
                // Callbacks are attached only to operations canEnqueue accepts.
                token.setCallbacks(onSuccess, onFailure, handler);

                final Runnable enqueueTask = new Runnable() {
                    @Override
                    public void run() {
                        // enqueue operation
                        if (!stopped) {
                            // A token marked done while waiting is left out of the queue and only
                            // removed from pending.
                            if(!token.isDone()) {
                                synchronized (queue) {
                                    queue.add(token);
                                }
                                synchronized (pending) {
                                    pending.remove(token);
                                }
                                // Wakes whichever worker is designated at this moment; the other
                                // workers stay asleep.
                                synchronized (threads[index]) {
                                    threads[index].notify();
                                }
                            } else {
                                synchronized (pending) {
                                    pending.remove(token);
                                }
                            }
                        }
                    }
                };

                // A delay of zero or less queues on the calling thread right away; otherwise a
                // tagged Timer does it after delay ms, removing itself from timers first.
                if (delay <= 0) {
                    enqueueTask.run();
                } else {
                    final String tag = UUID.randomUUID().toString();
                    final String description = String.format(Locale.US, "%s (delay: %d)", token.getClass().getCanonicalName(), delay);
                    final TaggedTimer timer = new TaggedTimer(tag, description);
                    synchronized (timers) {
                        timers.add(timer);
                    }
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            removeTimer(tag);
                            timer.cancel();
                            enqueueTask.run();
                        }
                    }, delay);
                }
            }
        }
    }

    /**
     * Hook that decides whether a token proceeds after joining pending; this base version accepts
     * every token.
     */
    protected boolean canEnqueue(Operation<?, ?> token, Handler handler, Runnable onSuccess, Runnable onFailure) {

        return true;
    }

    /**
     * Marks the queue stopped, unregisters connectivity receivers and cancels outstanding delay
     * and execution timers so their tasks do not run, then wakes every worker so its loop sees the
     * flag.
     */
    public void shutdown(Handler handler) {

        // shutdown threads
        stopped = true;
        synchronized (receivers) {
            for(BroadcastReceiver receiver : receivers) {
                LocalBroadcastManager.getInstance(Indoona.getAppContext()).unregisterReceiver(receiver);
            }
            receivers.clear();
        }
        synchronized (timers) {
            for(Timer timer : timers) {
                timer.cancel();
            }
            timers.clear();
        }
        // Each worker is notified under its own monitor, matching the wait in the worker loop.
        for (int i = 0; i < size; i++) {
            synchronized (threads[i]) {
                threads[i].notify();
            }
        }
    }

    /**
     * Stores result.toString() under the cache key with the operation's TTL, and stores nothing
     * for a null result; enqueue later passes this text to setCachedValue with isTypeString true.
     */
    private void persistResult(Operation<?, ?> token) {
        if(token instanceof CachedOperation) {
            CachedOperation cToken = (CachedOperation)token;
            Object result = token.getResult();
            if(result != null) {
                PrefsCache.putWithExpiry(cToken.getCacheKey(), result.toString(), cToken.getCacheTtl());
            }
        }
    }

    /**
     * Returns true if any token flagged by setPending is waiting in pending, queued, or running in
     * a slot; each stage is checked under its own lock and the scan stops at the first match.
     */
    public boolean hasPending() {

        int count = 0;

        synchronized (pending) {
            for(Operation<?, ?> token : pending) {
                if(token.isPending()) {
                    count++;
                    break;
                }
            }
        }
        if (count > 0)
            return true;
        synchronized (queue) {
            for(Operation<?, ?> token : queue) {
                if(token.isPending()) {
                    count++;
                    break;
                }
            }
        }
        if (count > 0)
            return true;
        synchronized (active) {
            for(Operation<?, ?> token : active) {
                if(token != null && token.isPending()) {
                    count++;
                    break;
                }
            }
        }
        return count > 0;
    }

    /**
     * Does the work for one token on a worker thread; true means success, after which execute
     * caches the token, persists its result and copies it to dependents.
     */
    protected abstract boolean perform(Operation<?, ?> token);
}
