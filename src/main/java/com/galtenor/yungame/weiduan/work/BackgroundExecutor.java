/*
 * Runs one unit of work, the subclass's call(), at most once on an Executor and turns its outcome
 * into a Response. A FutureTask wraps an inner callable that runs the work, catches every
 * throwable and calls finish. finish stores the response, moves the state to finished, passes the
 * response to the callback and releases getResult waiters. If the future is cancelled before its
 * callable starts, the future's done hook calls finish instead. The static helpers wrap plain
 * Runnables in RunnableTask and send them to a shared thread pool.
 */
package com.galtenor.yungame.weiduan.work;

import android.os.Binder;
import android.os.ConditionVariable;
import android.util.Log;

import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.http.Response;
import com.galtenor.yungame.weiduan.http.exception.RequestException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundExecutor<Result> implements Callable<Result> {

    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Both sizes scale with the processor count: with 4 processors the core size is 80 and the
     * maximum is 4*50+1 = 201.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, CPU_COUNT * 20);
    private static final int MAX_POOL_SIZE = CPU_COUNT * 50 + 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "Task#" + threadNumber.getAndIncrement());
        }

    };

    /**
     * A SynchronousQueue holds no tasks. Each submission therefore goes to an idle thread or a new
     * thread. Once MAX_POOL_SIZE threads are busy, the pool's default abort policy rejects it with
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE = new SynchronousQueue<Runnable>();

    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR;

    static {
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 30L, TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);
        Log.d("lbclda:Task", "ThreadPool core:" + CORE_POOL_SIZE + " max:" + MAX_POOL_SIZE);
        // Lets even core threads exit after 30 idle seconds, so the large core size keeps no idle
        // threads alive.
        tpe.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = tpe;
    }

    /**
     * Each call makes a new RunnableTask; the returned task can be cancelled or waited on through
     * getResult.
     */
    public static RunnableTask execute(Runnable run) {
        return execute(THREAD_POOL_EXECUTOR, run);
    }

    public static RunnableTask submit(Runnable run) {
        return execute(run);
    }

    public static RunnableTask runAsync(Runnable run) {
        return execute(run);
    }

    public static RunnableTask execute(Executor executor, Runnable run) {
        RunnableTask task = new RunnableTask(run);
        task.executeOn(executor);
        return task;
    }

    private final FutureTask<Response<Result>> future;
    private final ConditionVariable finishedSignal = new ConditionVariable();
    private final AtomicBoolean cancelRequested = new AtomicBoolean();
    private volatile Response<Result> response;
    /**
     * 0 new, 1 enqueued, 2 running, 3 finished; written by executeOn, the worker callable and
     * finish.
     */
    private volatile int state;
    /**
     * Set first thing by the worker; postResult reads it to tell whether the worker has already
     * taken on the call to finish.
     */
    private final AtomicBoolean workStarted;
    private final Callable<Response<Result>> worker;

    private ResultCallback<Result> callback;

    public BackgroundExecutor() {
        workStarted = new AtomicBoolean();
        worker = new WorkerCallable();
        state = 0;
        future = new FutureTask<Response<Result>>(worker) {

            @Override
            protected void done() {
                try {
                    // On normal completion the worker has already called finish, so postResult
                    // does nothing here.
                    postResult((Response<Result>) get());
                } catch (InterruptedException e) {
                    Log.w("lbclda:Task", e.toString());
                } catch (ExecutionException e) {

                } catch (CancellationException e) {
                    // Reaches finish only when the worker never started, for example when cancel
                    // comes before a pool thread picks up the task.
                    postResult(null);
                }
            }
        };
    }

    /**
     * When cancel was requested, the response is rebuilt from the future. A cancelled future gives
     * Response.cancel carrying any data already produced, so a worker interrupted after partial
     * results keeps them. An interrupt gives null, and a failed future gives an error.
     */
    private void finish(Response<Result> result) {
        if (GlobalFlags.enabled) Log.d("lbclda:Task", "task finish : " + result);
        if (isCancelled()) {
            try {
                future.get();
                result = null;
            } catch (InterruptedException e) {
                result = null;
            } catch (CancellationException e) {
                Result data = result == null ? null : result.data();
                result = Response.cancel(data);
            } catch (ExecutionException e) {
                Throwable throwable = e.getCause();
                result = Response.error(throwable);
            }
        }
        response = result;
        state = 3;
        onPostExecute(response);
        // Opened only after the callback has returned, so getResult waiters see the stored
        // response only after the callback has run.
        finishedSignal.open();
    }

    private void postResult(Response<Result> result) {
        if (!workStarted.get()) {
            finish(result);
        }
    }

    public final BackgroundExecutor<Result> executeOnDefault() {
        return executeOn(THREAD_POOL_EXECUTOR);
    }

    public final BackgroundExecutor<Result> execute() {
        return executeOnDefault();
    }

    public final BackgroundExecutor<Result> start() {
        return executeOnDefault();
    }

    /**
     * Runs the work on the calling thread and returns its response; no callback is called.
     */
    public final Response<Result> executeDirect() {
        // Leaves the state and the finish signal untouched, so the task can still be executed
        // later.
        return runWorker();
    }

    public BackgroundExecutor<Result> callback(ResultCallback<Result> callback) {
        return setCallback(callback);
    }

    public BackgroundExecutor<Result> setCallback(ResultCallback<Result> callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Only a task in state 0 starts. The future is what runs, so the done hook and the worker
     * deliver the result. Any state value outside 0 to 3 is handled like 0 by the lines after the
     * switch.
     */
    public final BackgroundExecutor<Result> executeOn(Executor executor) {
        switch (state) {
            case 0:
                state = 1;
                executor.execute(future);
                return this;
            case 1:
                throw new IllegalStateException("Cannot execute task: the task is already enqueued.");
            case 2:
                throw new IllegalStateException("Cannot execute task: the task is already running.");
            case 3:
                throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
        }
        state = 1;
        executor.execute(future);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        // The flag is set before cancelling the future so that finish, even on the worker thread,
        // sees the cancellation. With mayInterruptIfRunning true, the running pool thread is
        // interrupted.
        cancelRequested.set(true);
        return future.cancel(mayInterruptIfRunning);
    }

    public final Response<Result> getResult() {
        // Blocks until finish opens the signal; executeDirect never opens it.
        finishedSignal.block();
        return response;
    }

    /**
     * Runs on whichever thread calls finish: the pool thread, or the cancelling thread through the
     * done hook. Callback exceptions are logged and swallowed, so the signal is still opened.
     */
    protected void onPostExecute(Response<Result> response) {
        if (callback != null) {
            try {
                callback.onFinish(response);
            } catch (Exception e) {
                Log.e("lbclda:Task", "onFinish error:" + e.toString());
            }
        }
    }

    public final boolean isCancelled() {
        return cancelRequested.get();
    }

    @Override
    public Result call()  {
        throw null;
    }

    /**
     * Wraps call's value in a success response. Any Exception becomes an error response, logged as
     * a warning for RequestException and as an error otherwise.
     */
    public Response<Result> runWorker() {
        Response<Result> result;
        try {
            result = Response.success(call());
        } catch (Exception e) {
            result = Response.error(e);
            if (e instanceof RequestException) {
                Log.w("lbclda:Task", "task waring :" + e.toString());
            } else {
                Log.e("lbclda:Task", "task error:" + e.toString());
            }
        }
        return result;
    }


    private class WorkerCallable implements Callable<Response<Result>> {

        public Response<Result> call()  {
            Response<Result> response = null;
            // Marking the start first stops the done hook from calling finish a second time.
            workStarted.set(true);
            state = 2;
            try {
                response = runWorker();
                Binder.flushPendingCommands();
            } catch (Throwable t) {
                // A throwable that is not an Exception becomes an error response.
                response = Response.error(t);
                Log.e("lbclda:Task", "call error:" + t.toString());
            } finally {
                // The finally block makes sure finish, the callback and the signal run even when
                // an Error escapes.
                finish(response);
            }
            return response;
        }

    }

}
