/*
 * Runs YunMainActivity.initOnce a single time per process: the lazily built singleton calls it
 * from its constructor, and later getInstance calls return that instance, ignore their argument
 * and never call initOnce again.
 */
package com.galtenor.yunmain.localdebug;

import android.util.Log;

import com.galtenor.yunmain.YunMainActivity;

public class FakeApplication {
    private static final String TAG = "FakeApplication";
    private static FakeApplication instance;

    private FakeApplication(YunMainActivity mainActivity) {
        Log.d(TAG, "FakeApplication Instance");
        mainActivity.initOnce();
    }

    public static FakeApplication getInstance(YunMainActivity mainActivity) {
        if (instance == null) {
            synchronized (FakeApplication.class) {
                if (instance == null) {
                    instance = new FakeApplication(mainActivity);
                }
            }
        }
        return instance;
    }
}
