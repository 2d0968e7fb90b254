/*
 * Tracks which activities are currently started and treats an empty list as the app being in the
 * background. Each activity is added on its start and removed on its stop. startMonitor registers
 * the lifecycle callbacks on the Application of the given activity, and stopMonitor unregisters
 * them through that same activity's Application, so it has effect only after startMonitor. The
 * single listener gets onAppFront on every activity start and onAppBack when the last started
 * activity stops.
 */
package com.galtenor.yungame.weiduan.model;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

/**
 * @Description
 *  Activity监视器, 通过获取进出Activity栈两种状态来判断app前后台.
 **/

public class ActivityMonitor{
    /**
     * Holds each activity between its start and stop callbacks; its emptiness is the background
     * test for both onActivityStopped and isApplicationBack.
     */
    private ArrayList<Activity> activities = new ArrayList<>();
    private AppStatusListener statusListener;
    private Activity monitoredActivity;
    private Activity topActivity;

    private Application.ActivityLifecycleCallbacks  lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // During a switch, B usually starts before A stops, so the list briefly holds both.
            // A's stop then leaves one entry and no onAppBack fires.
            activities.add(activity);
            if (statusListener != null) {
                statusListener.onAppFront();
            }
            // Set on every start and never cleared here, so it can still name an activity that has
            // since stopped.
            topActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            activities.remove(activity);
            if (activities.isEmpty() && statusListener != null) {
                statusListener.onAppBack();
            }
            Log.d("lbclda:ActivityMonitor", "mActivities size:" + activities.size());
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public void addAppStatusListener(AppStatusListener listener){
        // Replaces any earlier listener; only one is kept.
        this.statusListener = listener;
    }

    public Activity getTopActivity(){
        return topActivity;
    }

    public boolean isApplicationBack(){
        return activities.isEmpty();
    }

    public void startMonitor(Activity activity) {
        if(activity != null){
            // Kept so stopMonitor can reach the same Application to unregister the callbacks.
            monitoredActivity = activity;
            activity.getApplication()
                    .registerActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    public void stopMonitor(){
        if(monitoredActivity != null){
            monitoredActivity.getApplication()
                    .unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
    }
}
