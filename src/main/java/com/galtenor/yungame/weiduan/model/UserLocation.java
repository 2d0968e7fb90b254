/*
 * Per-activity singleton that reads the device location from LocationManager. It prefers the
 * network provider's last known fix and falls back to GPS when that fix is missing or has a zero
 * coordinate. getInstance builds the instance for the first activity and registers lifecycle
 * callbacks on its Application. When that activity is destroyed, the callback removes location
 * updates, unregisters itself and clears the static field, so the next getInstance builds a new
 * instance. Reading a fix and registering for updates both require fine and coarse location
 * permissions.
 */
package com.galtenor.yungame.weiduan.model;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import com.galtenor.yungame.weiduan.utils.PermissionUtils;

/**
 * @Description
 *  获取用户当前的地理位置工具类;
 *  使用network provider 或者 gps provider获取;
 *  优先使用network获取结果,网络异常时使用gps获取;
 **/

public class UserLocation{
    private static UserLocation instance;
    /**
     * Only logs; fixes are read through getLastKnownLocation, not taken from these callbacks.
     */
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            Log.d("lbclda:UserLocation", "onLocationChanged : " + location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.d("lbclda:UserLocation", "onStatusChanged : " + status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("lbclda:UserLocation", "onProviderEnabled : " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("lbclda:UserLocation", "onProviderDisabled : " + provider);
        }
    };
    private final Activity activity;
    private final LocationManager locationManager;
    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity a, Bundle savedInstanceState) {}
        @Override
        public void onActivityStarted(Activity a) {}
        @Override
        public void onActivityResumed(Activity a) {}
        @Override
        public void onActivityPaused(Activity a) {}
        @Override
        public void onActivityStopped(Activity a) {}
        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
        @Override
        public void onActivityDestroyed(Activity a) {
            // Every activity of the Application reaches this callback, so only the activity
            // captured by the constructor triggers cleanup.
            if (a != activity) {
                return;
            }
            locationManager.removeUpdates(locationListener);
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            synchronized (UserLocation.class) {
                // The static field is cleared only while it still points at this object, so this
                // callback never resets a different instance.
                if (instance == UserLocation.this) {
                    instance = null;
                }
            }
        }
    };

    private UserLocation(Activity activity){
        this.activity = activity;
        locationManager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private Location getBestLocation(Activity activity){
        Location location = getNetworkLocation(activity);
        Log.d("lbclda:UserLocation", "NetworkLocation : " + location);
        // A network fix at latitude 0.0 and longitude 35.2 counts as invalid, so the GPS last fix
        // is used instead, even if that is null.
        if(!isLocationValid(location)){
            location = getGpsLocation(activity);
            Log.d("lbclda:UserLocation", "GpsLocation : " + location);
        }
        return location;
    }

    private boolean isLocationValid(Location location){
        // Both coordinates must be nonzero, so a fix lying exactly on the equator or the prime
        // meridian counts as missing.
        if(location != null
                && location.getLongitude() != 0
                && location.getLatitude() != 0){
            return true;
        }
        return false;
    }

    /**
     * 通过gps获取最近一次的地理位置
     */
    private Location getGpsLocation(Activity activity){
        Location location = null;
        if (isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            location = getLastKnownLocation(activity, LocationManager.GPS_PROVIDER);
        }
        return location;
    }

    /**
     * The first caller's activity is kept until it is destroyed; later calls ignore their argument.
     */
    public static UserLocation getInstance(Activity activity){
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each building one.
        if(instance == null){
            synchronized (UserLocation.class) {
                if(instance == null){
                    // Assigns and returns in one expression, so the new instance is returned from
                    // inside the lock.
                    return instance = new UserLocation(activity);
                }
            }
        }
        return instance;
    }

    private Location getNetworkLocation(Activity activity){
        Location location = null;
        if (isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            location = getLastKnownLocation(activity, LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    public Location getLastKnownLocation(Activity activity, String provider){
        Location location = null;
        try {
            // Both permissions are required; if either is missing, null is returned without a
            // query. Any exception from the query, such as a SecurityException, also yields null.
            if (PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                location = locationManager.getLastKnownLocation(provider);
            }
        }catch (Exception e) {
            Log.w("lbclda:UserLocation","getLastKnownLocation fail");
        }
        return location;
    }

    /**
     * 获取当前的地理位置
     * @return 带用户经纬度的类
     */
    public com.galtenor.yungame.weiduan.beans.game.UserLocation getCurrentUserLocation(){
        Location location = getBestLocation(activity);
        // With no fix, the location is returned with its coordinates unset, never null.
        com.galtenor.yungame.weiduan.beans.game.UserLocation userLocation = new com.galtenor.yungame.weiduan.beans.game.UserLocation();
        // The GPS fallback is not validated, so a non-null GPS fix is copied even when its
        // coordinates are zero.
        if(location != null){
            userLocation.setLatitude(location.getLatitude());
            userLocation.setLongitude(location.getLongitude());
        }
        Log.d("lbclda:UserLocation", "getCurrentUserLocation : " + userLocation);
        return userLocation;
    }

    public boolean isProviderEnabled(String provider){
        boolean flag = false;
        // getProviders(true) lists only enabled providers, so a disabled provider fails the
        // contains check.
        List<String> providers = locationManager.getProviders(true);
        if (providers != null && providers.contains(provider)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Registers one provider only, network first, then GPS; updates are removed when the activity is destroyed.
     */
    public void requestLocationUpdates(){
        // Without both permissions nothing is registered and nothing is logged.
        if(PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
           && PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)){
            if(isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                // Requests updates at most every 2000 ms and after at least 2 m of movement. With
                // no Looper argument, callbacks arrive on the calling thread's Looper.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        2000,
                        2, locationListener);
            }else if(isProviderEnabled(LocationManager.GPS_PROVIDER)){
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        2000,
                        2, locationListener);
            }else{
                Log.w("lbclda:UserLocation", "no location provider available");
            }
        }
    }
}
