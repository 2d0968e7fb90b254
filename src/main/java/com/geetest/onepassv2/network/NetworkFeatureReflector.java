/*
 * Calls three ConnectivityManager methods through reflection, looking each one up by name and
 * parameter types on every call. Lookup, access and invocation failures are swallowed, so callers
 * get a fallback value instead of an exception: nothing for start, false for the route request,
 * and -1 for stop.
 */
package com.geetest.onepassv2.network;

import android.net.ConnectivityManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * net反射构造类
 */
public class NetworkFeatureReflector {
    public static void startNetworkFeature(ConnectivityManager cm,int networkType,String feature){
        try {
            Method mtUNF = ConnectivityManager.class.getDeclaredMethod("startUsingNetworkFeature",int.class, String.class);
            // The result of startUsingNetworkFeature is discarded, so callers cannot tell whether
            // the feature started.
            mtUNF.invoke(cm,networkType,feature);
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
    }
    public static boolean  requestRouteToHost(ConnectivityManager cm,int networkType,int hostAddress){
        // False stays the answer when the method cannot be found, accessed or run.
        boolean  flag=false;
        try {
            Method mtUNF = ConnectivityManager.class.getDeclaredMethod("requestRouteToHost",int.class, int.class);
            flag= (Boolean) mtUNF.invoke(cm,networkType,hostAddress);
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }

        return flag;
    }
    public static int stopNetworkFeature(ConnectivityManager cm,int networkType,String feature){
        int flag=-1;
        try {
            Method mtUNF = ConnectivityManager.class.getDeclaredMethod("stopUsingNetworkFeature",int.class, String.class);
            // The returned Integer is unboxed here; -1 is left when lookup or invocation fails, so
            // it also marks failure.
            flag= (Integer) mtUNF.invoke(cm,networkType,feature);
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }

        return flag;
    }
}
