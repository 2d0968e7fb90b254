package com.galtenor.yungame.connection.observable;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class ReceiverObservable extends Observable<Intent> {
    private final Context context;
    private final IntentFilter filter;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setValue(intent);
        }
    };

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
        context.registerReceiver(receiver, filter);
    }

    protected void onInactive() {
        context.unregisterReceiver(receiver);
        reset();
    }
}
