/*
 * Callback handed each value that an observable publishes.
 */
package com.galtenor.yungame.connection.observable;

public interface Observer<T> {
    void onChanged(T t);
}
