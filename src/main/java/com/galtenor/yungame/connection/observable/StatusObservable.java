/*
 * Observable with a status of 0 for idle, 1 for fetching or 2 for finished, plus a version that
 * keeps stale fetch results from being published.
 */
package com.galtenor.yungame.connection.observable;

public class StatusObservable<T> extends Observable<T> {
    private volatile int status = 0;
    private int version;

    @Override
    public synchronized void setValue(T value) {
        status = 2;
        super.setValue(value);
    }

    /**
     * Example: fetching returns 3, and a second fetching returns 4; a late setValueSafe(3, v) then
     * returns false and publishes nothing.
     */
    public synchronized boolean setValueSafe(int version, T value) {
        if (version != this.version) return false;
        setValue(value);
        return true;
    }

    public synchronized int fetching() {
        status = 1;
        return ++version;
    }

    public int getFetchingVersion() {
        return version;
    }

    public boolean isFetching() {
        return status == 1;
    }

    public boolean isFinished() {
        return status == 2;
    }
}
