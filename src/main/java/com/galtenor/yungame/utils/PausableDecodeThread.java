/*
 * A thread base that calls processFrame in a loop, idles on its own monitor while paused, and
 * stops when destroy is requested or processFrame returns false. It starts paused, so after
 * start() nothing runs until resumeThread clears the flag and notifies. destroyThread sets the
 * request, wakes the loop and blocks until run marks the thread exited. It must therefore be
 * called from another thread, and only after this thread has been started.
 */
package com.galtenor.yungame.utils;

import android.util.Log;

/**
 * 可用于配合视频解码的线程模板, 封装线程的休眠和唤醒机制
 */
public class PausableDecodeThread extends Thread {

    /**
     * These flags are changed under this object's monitor; paused begins true.
     */
    protected boolean paused = true;
    protected boolean destroyRequested = false;
    protected boolean exited = false;

    private String threadName;

    private String getThreadName() {
        if(threadName == null) {
            threadName = getClass().getName();
        }
        return threadName;
    }

    public void destroyThread() {
        synchronized(this) {
            if(destroyRequested) {
                // A second call throws instead of waiting again.
                throw new IllegalStateException("call DecodeThread.destroyThread twice");
            }
            destroyRequested = true;
            this.notifyAll();
            // The call loops because wait can return on any notify or early; only exited ends the
            // wait.
            while (!exited) {
                try {
                    this.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    // 由子类实现, 返回false时线程结束
    public boolean processFrame() {
        throw null;
    }

    public void resumeThread() {
        synchronized (this) {
            paused = false;
            this.notifyAll();
        }
    }


    @Override
    public void run() {
        setName(getThreadName());
        while(!destroyRequested) {
            boolean ok = true;
            synchronized (this) {
                // A paused thread waits here until resumeThread or destroyThread notifies it.
                if (paused) {
                    Log.i("VideoDecodeThreadBase", getThreadName() + " stopped, waiting");
                    this.notifyAll();
                    try {
                        this.wait();
                    } catch (InterruptedException ignored) {
                    }
                    if (!paused) {
                        Log.i("VideoDecodeThreadBase", getThreadName() + " resumed");
                    }
                    this.notifyAll();
                    // Setting ok to false skips processFrame on this turn, so the loop checks
                    // destroyRequested and paused again first.
                    ok = false;
                }
            }
            if(!ok) {
                continue;
            }
            if(!processFrame()) {
                // Notify so that a destroyThread caller that is already waiting wakes on this path.
                synchronized (this) {
                    exited = true;
                    this.notifyAll();
                }
                return;
            }
        }
        Log.i("VideoDecodeThreadBase", getThreadName() + " destroy requested, exit");
        synchronized (this) {
            exited = true;
            this.notifyAll();
        }
    }

}
