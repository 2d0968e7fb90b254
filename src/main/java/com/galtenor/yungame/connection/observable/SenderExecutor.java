/*
 * Queues tasks and runs at most mTaskCount of them at once on AsyncTask.THREAD_POOL_EXECUTOR.
 * Nothing starts until prepared is called. reset pauses further starts until prepared is called
 * again, and destroy drops queued tasks and stops scheduling for good. Each finished task frees
 * its slot and pulls the next one from the queue.
 */
package com.galtenor.yungame.connection.observable;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class SenderExecutor implements Executor {
    final ArrayDeque<Runnable> mTasks = new ArrayDeque<Runnable>();
    AtomicInteger mActiveCount = new AtomicInteger();
    final int mTaskCount;
    Runnable mActive;
    volatile boolean destroy;
    private boolean init;

    public SenderExecutor(int count) {
        mTaskCount = count;
    }

    public SenderExecutor() {
        this(1);
    }

    public synchronized void destroy() {
        mTasks.clear();
        destroy = true;
    }

    @Override
    public synchronized void execute(final Runnable runnable) {
        mTasks.offer(new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } finally {
                    mActiveCount.decrementAndGet();
                    scheduleNext();
                }
            }
        });
        // mActive stays non-null when the last scheduling pass stopped at the limit; in that case
        // the running tasks start the new one as they finish.
        if (mActive == null && init) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if (destroy || !init) return;
        while (mActiveCount.get() < mTaskCount && (mActive = mTasks.poll()) != null) {
            mActiveCount.addAndGet(1);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(mActive);
        }
    }

    public synchronized void prepared() {
        if (!init) {
            init = true;
            scheduleNext();
        }
    }

    public synchronized void reset() {
        if (init)
            init = false;
    }
}
