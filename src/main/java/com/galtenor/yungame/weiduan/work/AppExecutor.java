/*
 * Hands out shared Executor instances that choose a thread for a Runnable. One runs it on the main
 * thread, one runs it in place, one moves it off the main thread, one always posts it to the main
 * queue, and one always hands it to the pool. Every one of them silently drops a null command.
 * Main-thread work goes through a single Handler on the main Looper, built on first use. Off-main
 * work goes to the shared pool in the work package's BackgroundExecutor.
 */
package com.galtenor.yungame.weiduan.work;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * 应用中通用执行器
 */
public class AppExecutor {

    private static Executor mainExecutor = new MainExecutor();

    private static Executor contextExecutor = new DirectExecutor();

    private static Executor backgroundExecutor = new BackgroundExecutor();

    private static Executor postMainExecutor = new PostMainExecutor();
    private static Executor asyncMainExecutor = new AsyncExecutor();
    private static MainHandler mainHandler;

    private AppExecutor(){

    }

    public static Executor getAsyncMainExecutor() {
        return asyncMainExecutor;
    }

    public static Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    public static Executor getContextExecutor() {
        return contextExecutor;
    }

    public static Executor getMainExecutor() {
        return mainExecutor;
    }

    /**
     * The Handler is built on first use under the class lock, so concurrent first callers all get
     * the same instance.
     */
    public static Handler getMainHandler() {
        synchronized (AppExecutor.class) {
            if (mainHandler == null) {
                mainHandler = new MainHandler(Looper.getMainLooper());
            }
            return mainHandler;
        }
    }

    public static Executor getPostMainExecutor() {
        return postMainExecutor;
    }

    /**
     * Compares the current thread with the main Looper's thread, so this is true only on the app's
     * main thread.
     */
    public static boolean isMainThread(){
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
    private static class MainHandler extends Handler {
        public MainHandler(Looper looper) {
            super(looper);
        }
    }

    public static class MainExecutor implements Executor {

        @Override
        public void execute(Runnable command) {
            if (command != null) {
                // On the main thread the command runs synchronously before execute returns; from
                // any other thread it runs later from the main queue.
                if (isMainThread()) {
                    command.run();
                } else {
                    getMainHandler().post(command);
                }
            }

        }
    }

    public static class DirectExecutor implements Executor{

        @Override
        public void execute(Runnable command) {
            if (command != null) {
                command.run();
            }
        }
    }

    /**
     * 后台执行器，是在主线程上，放到其他线程执行，其他线程上直接执行
     */
    public static class BackgroundExecutor implements Executor {
        @Override
        public void execute(Runnable command) {
            if (command != null) {
                if (!isMainThread()) {
                    command.run();
                } else {
                    // The fully qualified name is needed because this nested class shadows the
                    // work package's BackgroundExecutor; that call wraps the command in a
                    // RunnableTask on the shared pool.
                    com.galtenor.yungame.weiduan.work.BackgroundExecutor.execute(command);
                }
            }
        }
    }

    public static class PostMainExecutor implements Executor {

        @Override
        public void execute(Runnable command) {
            if (command != null) {
                // Posts even when the caller is already on the main thread, so the command runs
                // only after the current message finishes.
                getMainHandler().post(command);
            }
        }
    }

    public static class AsyncExecutor implements Executor {

        @Override
        public void execute(Runnable command) {
            if (command != null) {
                // Unlike the nested BackgroundExecutor, this hands off to the pool even when
                // called from a worker thread.
                com.galtenor.yungame.weiduan.work.BackgroundExecutor.execute(command);
            }
        }
    }

}
