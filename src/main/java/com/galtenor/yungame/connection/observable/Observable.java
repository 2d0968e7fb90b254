package com.galtenor.yungame.connection.observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Holds one value and hands every new value to its observers on the calling thread. An observer
 * that joins late gets the current value at once. onActive runs when the first observer joins,
 * onInActive when the last one leaves.
 */
public class Observable<T> {
    final List<Observer<T>> observers = new ArrayList<>();
    private volatile T value;

    public void setValue(T value) {
        // Dispatch uses a copy of the observer list, so an observer may add or remove observers,
        // including itself, while being called.
        this.value = value;
        dispatch(value, snapshot());
    }

    public T getValue() {
        return value;
    }

    public void reset() {
        // Observers are not notified of a reset.
        value = null;
    }

    public void observe(Observer<T> observer) {
        // The observer is added before the current value is read, so a setValue racing with this
        // can deliver the same value twice.
        add(observer);
        T current = getValue();
        // A null value is never replayed on join, though setValue(null) does dispatch null.
        if (current != null) {
            observer.onChanged(current);
        }
    }

    /**
     * The observer is removed before it is called, so it sees one value only.
     */
    public void observeOnce(final Observer<T> observer) {
        observe(new Observer<T>() {
            @Override
            public void onChanged(T t) {
                remove(this);
                observer.onChanged(t);
            }
        });
    }

    public void remove(Observer<T> observer) {
        boolean last;
        synchronized (observers) {
            // onInActive runs only when this removal empties the list; removing an absent observer
            // does nothing.
            last = observers.remove(observer) && observers.isEmpty();
        }
        if (last) {
            onInActive();
        }
    }

    /**
     * getValue() of the returned future waits until this observable has a value.
     */
    public Future<T> getFuture() {
        Future<T> future = new Future<>();
        observeOnce(future);
        return future;
    }

    protected void onActive() {
    }

    protected void onInActive() {
    }

    void add(Observer<T> observer) {
        boolean first;
        synchronized (observers) {
            first = observers.isEmpty();
            observers.add(observer);
        }
        // onActive and onInActive run outside the lock.
        if (first) {
            onActive();
        }
    }

    List<Observer<T>> snapshot() {
        synchronized (observers) {
            return new ArrayList<>(observers);
        }
    }

    static <T> void dispatch(T value, List<Observer<T>> targets) {
        for (Observer<T> observer : targets) {
            observer.onChanged(value);
        }
    }

    public static class Future<T> implements Observer<T> {
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile T value;

        @Override
        public void onChanged(T t) {
            value = t;
            latch.countDown();
        }

        public T getValue() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // If interrupted, returns whatever value is set, possibly null, with the interrupt
                // status restored.
                Thread.currentThread().interrupt();
            }
            return value;
        }
    }
}
