/*
 * Adds automatic retries to an operation queue. When a RetryableOperation is enqueued, its error
 * callback is wrapped, so a failure re-enqueues it after a growing delay until shouldRetry says no
 * or getMaxRetries is reached. Only then does the caller's onError run, and other operations pass
 * through unchanged.
 */
package com.jalletec.indoona.core.operation;

import android.os.Handler;

import java.util.Map;

public abstract class RetryingOperation extends OperationQueue {


    protected RetryingOperation(final int poolSize) {

        super(poolSize);
    }

    @Override
    protected void enqueue(final Operation<?, ?> operation, final Handler replyTarget, final Runnable onSuccess, final Runnable onError, final long delay) {

        Runnable error = onError;

        if (operation instanceof RetryingOperation.RetryableOperation){

            final RetryingOperation.RetryableOperation retryable = (RetryingOperation.RetryableOperation)operation;
            // Reset on every outside enqueue, so a reused operation starts again with its full
            // number of retries.
            retryable.retryCount = 0;

            error = new Runnable(){
                @Override
                public void run() {

                    if (retryable.shouldRetry()) {

                        if (retryable.retryCount >= retryable.getMaxRetries()) {

                            if (onError != null) {
                                onError.run();
                            }
                        }
                        else{

                            retryable.retryCount++;

                            retryable.onRetry(retryable.retryCount);
                            // Re-enqueues through super so the count is not reset, and passes this
                            // same wrapper as the error callback so the next failure is handled
                            // the same way. With a maximum of 3, the caller's onError runs after
                            // the fourth failure.
                            RetryingOperation.super.enqueue(retryable, replyTarget, onSuccess, this, retryable.getRetryDelay(retryable.retryCount));
                        }
                    }
                    else if (onError != null) {
                        onError.run();
                    }
                }
            };
        }
        super.enqueue(operation, replyTarget, onSuccess, error, delay);
    }

    // exponential backoff: 2^(count-1) seconds, in milliseconds
    public static long createWorker(final int count) {
        // Count 1 gives 1000 and count 3 gives 4000; the int cast truncates, so count 0 gives 0.
        return (int) Math.pow(2f, (count-1)) * 1000;
    }


    protected static abstract class RetryableOperation<R, E> extends Operation<R, E> {

        private int retryCount;

        protected abstract long getRetryDelay(int retryCount);

        protected abstract boolean shouldRetry();

        protected abstract int getMaxRetries();

        protected RetryableOperation(final int type, final int expiryTime, final Map<String, Object> params) {

            super(type, expiryTime, params);
        }

        protected void onRetry(final int count) { }

        public int getRetryCount() {

            return retryCount;
        }
    }
}
