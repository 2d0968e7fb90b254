package com.galtenor.yungame.connection.observable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A queue of values. While no subscriber is set, every value is kept; subscribe hands the kept
 * values to the new subscriber in order, and later values go to it directly. Plain observers see
 * every value, and the head of the queue as the current one.
 */
public class PromiseObservable<T> extends Observable<T> {
    private final LinkedList<T> queue = new LinkedList<>();
    private Observer<T> subscriber;

    @Override
    public void setValue(T value) {
        List<Observer<T>> targets;
        synchronized (observers) {
            // Values are kept only while no subscriber is set.
            if (subscriber == null) {
                queue.add(value);
            }
            // The subscriber is among the observers, so it receives live values through dispatch.
            targets = new ArrayList<>(observers);
        }
        dispatch(value, targets);
    }

    @Override
    public T getValue() {
        synchronized (observers) {
            // The oldest kept value; null when nothing is kept, e.g. while a subscriber is set.
            return queue.peek();
        }
    }

    public boolean contains(T value) {
        synchronized (observers) {
            return queue.contains(value);
        }
    }

    public void remove(T value) {
        synchronized (observers) {
            queue.remove(value);
        }
    }

    /**
     * Replaces any earlier subscriber.
     */
    public void subscribe(Observer<T> observer) {
        unsubscribe();
        List<T> pending;
        synchronized (observers) {
            pending = new ArrayList<>(queue);
            queue.clear();
            subscriber = observer;
            // add runs while the lock is held, so onActive runs under it too.
            add(observer);
        }
        // Kept values are delivered outside the lock; a setValue in between can reach the
        // subscriber before them.
        deliver(observer, pending);
    }

    public void unsubscribe() {
        remove(subscriber);
    }

    @Override
    public void remove(Observer<T> observer) {
        synchronized (observers) {
            // Clearing the subscriber makes setValue queue values again.
            if (subscriber == observer) {
                subscriber = null;
            }
        }
        super.remove(observer);
    }

    private static <T> void deliver(Observer<T> observer, List<T> values) {
        for (T value : values) {
            observer.onChanged(value);
        }
    }
}
