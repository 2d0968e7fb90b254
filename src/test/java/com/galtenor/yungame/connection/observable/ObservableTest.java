/*
 * Specifies how Observable, PromiseObservable and LocalMessageReceiver deliver values, using a
 * Recorder that keeps every value it is handed. Observable keeps a current value, hands it to an
 * observer as soon as it joins, and forgets it on reset. observeOnce fires on the current value or
 * the next one, and then stops. PromiseObservable queues values until a subscriber drains them in
 * order. LocalMessageReceiver holds a broadcast registration only while it has at least one
 * listener.
 */
package com.galtenor.yungame.connection.observable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galtenor.yungame.connection.CloudMessage;
import com.galtenor.yungame.connection.LocalMessageReceiver;
import com.galtenor.yungame.connection.ServerMessageSender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObservableTest {

    /**
     * Records values in arrival order, so the assertions check both which values came and in what
     * order.
     */
    private static class Recorder<T> implements Observer<T> {
        final List<T> values = new ArrayList<>();

        @Override
        public void onChanged(T t) {
            values.add(t);
        }
    }

    @Test
    public void lateObserverGetsCurrentValueUntilRemovedOrReset() {
        Observable<String> observable = new Observable<>();
        Recorder<String> late = new Recorder<>();
        observable.setValue("a");
        // Observing after "a" was set still delivers "a", so a late observer is given the current
        // value straight away.
        observable.observe(late);
        observable.setValue("b");
        observable.remove(late);
        observable.setValue("c");
        assertEquals(Arrays.asList("a", "b"), late.values);

        // reset drops the stored value, so the next observer gets nothing until a new value is
        // set.
        observable.reset();
        Recorder<String> afterReset = new Recorder<>();
        observable.observe(afterReset);
        assertTrue(afterReset.values.isEmpty());
    }

    @Test
    public void observeOnceFiresOnce() {
        Observable<String> observable = new Observable<>();
        Recorder<String> waiting = new Recorder<>();
        // With no value yet, observeOnce waits for the first setValue, here "a", and ignores "b"
        // after it.
        observable.observeOnce(waiting);
        observable.setValue("a");
        observable.setValue("b");
        Recorder<String> late = new Recorder<>();
        // "b" is already current, so this observer fires at once with "b" and then stops, missing
        // "c".
        observable.observeOnce(late);
        observable.setValue("c");
        assertEquals(Arrays.asList("a"), waiting.values);
        assertEquals(Arrays.asList("b"), late.values);
    }

    @Test
    public void promiseQueuesValuesInOrderUntilSubscribe() {
        PromiseObservable<String> queue = new PromiseObservable<>();
        queue.setValue("a");
        queue.setValue("x");
        queue.setValue("b");
        // remove takes one queued value out of the middle, so the queue becomes a then b.
        queue.remove("x");
        // getValue shows the head of the queue without taking it out.
        assertEquals("a", queue.getValue());

        Recorder<String> subscriber = new Recorder<>();
        // Subscribing drains a and b in order, and later values such as c go to the subscriber
        // directly.
        queue.subscribe(subscriber);
        queue.setValue("c");
        assertEquals(Arrays.asList("a", "b", "c"), subscriber.values);
        // After the drain the queue is empty, so getValue is null.
        assertNull(queue.getValue());

        // Once unsubscribed, d is queued again; the new subscriber gets only d, and the old one
        // sees nothing more.
        queue.unsubscribe();
        queue.setValue("d");
        Recorder<String> next = new Recorder<>();
        queue.subscribe(next);
        assertEquals(Arrays.asList("a", "b", "c"), subscriber.values);
        assertEquals(Arrays.asList("d"), next.values);
    }

    @Test
    public void receiverIsRegisteredOnFirstObserverAndUnregisteredOnLast() {
        Application app = RuntimeEnvironment.getApplication();
        LocalMessageReceiver receiver = LocalMessageReceiver.client(app);
        Recorder<CloudMessage> subscriber = new Recorder<>();
        Recorder<CloudMessage> observer = new Recorder<>();
        // A subscriber and an observer together still make a single broadcast registration.
        receiver.subscribe(subscriber);
        receiver.observe(observer);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());

        // The message text travels in this extra and comes out as CloudMessage.message() on the
        // receiving side.
        Intent intent = new Intent(ServerMessageSender.LOCAL_SERVER_TO_CLIENT).putExtra("_wd_msg", "m");
        app.sendBroadcast(intent);
        // Broadcast delivery is posted to the main looper, so it has to be idled before the
        // subscriber sees anything.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("m", subscriber.values.get(0).message());

        receiver.remove(subscriber);
        // The observer is still attached, so the registration stays after the subscriber is
        // removed; it goes only when the last listener leaves.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
        receiver.remove(observer);
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
