/*
 * Republishes each broadcast Intent that matches any of the constructor's actions as the
 * observable's value. The receiver is registered in onActive and unregistered, with the value
 * reset, in onInActive, so the two hooks must alternate.
 */
package com.galtenor.yungame.connection.observable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class ReceiverObservable extends Observable<Intent> {
    private final Context context;
    private final IntentFilter filter;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setValue(intent);
        }
    };

    /**
     * With no actions, the filter matches no broadcast.
     */
    public ReceiverObservable(Context context, String... actions) {
        this.context = context;
        this.filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
    }

    public Context getContext() {
        return context;
    }

    public IntentFilter getIntentFilter() {
        return filter;
    }

    @Override
    protected void onActive() {
        // From Android 14 on, an app receiver of non-system broadcasts must say whether it is
        // exported; the peer's messages come from another package.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onInActive() {
        // Must follow a matching registration, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(receiver);
        reset();
    }
}
