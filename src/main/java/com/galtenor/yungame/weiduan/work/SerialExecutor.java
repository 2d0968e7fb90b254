/*
 * Limits how many submitted Runnables run at once on the shared BackgroundExecutor pool, one by
 * default. Queued ones start in FIFO order as running ones end.
 */
package com.galtenor.yungame.weiduan.work;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public class SerialExecutor implements Executor {

    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    Runnable active;
    AtomicInteger activeCount = new AtomicInteger();
    final int maxActive;

    public SerialExecutor() {
        this(1);
    }

    public SerialExecutor(int maxActive) {
        this.maxActive = maxActive;
    }

    protected synchronized void scheduleNext() {
        // With maxActive 1, active stays set while a task runs, so execute only queues. The
        // finishing wrapper then calls scheduleNext to start the next task.
        while (activeCount.get() < maxActive && (active = tasks.poll()) != null) {
            activeCount.addAndGet(1);
            BackgroundExecutor.THREAD_POOL_EXECUTOR.execute(active);
        }
    }

    @Override
    public synchronized void execute(final Runnable runnable) {
        tasks.offer(new Runnable() {
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // Decrementing before scheduling frees the slot even when the runnable threw.
                    activeCount.decrementAndGet();
                    scheduleNext();
                }
            }
        });
        if (active == null) {
            scheduleNext();
        }
    }

}
