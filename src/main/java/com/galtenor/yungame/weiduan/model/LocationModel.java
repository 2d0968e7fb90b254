/*
 * Forwards device location fixes to the remote session, either the real fixes from the fused
 * provider or a simulated stream seeded from a real or default position. updateLocationRequest is
 * the main entry: it turns the platform listener and, in mock mode, a self-reposting runnable on
 * the presenter's handler on or off. Whether mock mode is used is read once from shared
 * preferences at construction. Both paths end in dispatchLocation, which sends the fix only while
 * a session exists.
 */
package com.galtenor.yungame.weiduan.model;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galtenor.yungame.client.LocationMocker;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.presenter.GamePresenter;
import com.galtenor.yungame.weiduan.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 云端LocationManager服务代理类
 */
public class LocationModel {
    private static final boolean DEBUG = GlobalFlags.enabled;

    private final GamePresenter presenter;
    private final LocationManager locationManager;
    /**
     * This flag is read only in the constructor, so changing the preference takes effect only for
     * a newly built LocationModel.
     */
    private final boolean mockLocationEnabled;

    /**
     * A non-null mocker means a simulated stream is seeded. Setting it back to null makes the
     * runnable stop at its next run.
     */
    private LocationMocker mockLocation = null;

    public LocationModel(GamePresenter presenter) {
        this.presenter = presenter;
        this.mockLocationEnabled = PreferenceManager.getDefaultSharedPreferences(
                presenter.getContext()).getBoolean("pref_mock_location", false);
        this.locationManager = (LocationManager)presenter.getContext().getSystemService(Context.LOCATION_SERVICE);

        if (DEBUG)
            Log.i("lbclda:YunLocation", "mMockLocation=" + mockLocationEnabled);
    }

    /** 定位结果监听器 */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Log.i("lbclda:YunLocation", "onLocationChanged:" + location.toString());
            // In mock mode only the first real fix is used, to seed the mocker when none exists
            // yet. Later real fixes are ignored and are not sent.
            if (mockLocationEnabled) {
                if (mockLocation == null) {
                    mockLocation = new LocationMocker(location);
                    // Removing pending runs before posting keeps a single chain of the runnable,
                    // instead of two chains each reposting every second.
                    presenter.getHandler().removeCallbacks(mMockLocationR);
                    presenter.getHandler().post(mMockLocationR);
                }
            } else {
                dispatchLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /** 模拟生成定位结果定时任务 */
    private final Runnable mMockLocationR = new Runnable() {
        @Override
        public void run() {
            // The runnable keeps rescheduling itself every 1000 ms only while both conditions
            // hold. Once mockLocation is set to null, the next run logs and does not repost, which
            // ends the loop.
            if (mockLocationEnabled && mockLocation != null) {
                Log.i("lbclda:YunLocation", "mMockLocationR run");
                Location location = mockLocation.nextLocation();
                dispatchLocation(location);

                // 每秒触发一次
                presenter.getHandler().postDelayed(this, 1000);
            } else {
                Log.d("lbclda:YunLocation", "mMockLocationR not enable");
            }
        }
    };

    /** 处理定位管理器的定位结果，并回传客户端 */
    private void dispatchLocation(Location location) {
        // Fixes that arrive while there is no session are dropped, not queued.
        if (presenter.getStreamController().getSession() == null)
            return;

        presenter.getStreamController().getSession().sendLocationEvent(location.getProvider(),
                location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                location.getTime(), location.getElapsedRealtimeNanos());
    }

    /**
     * Only the platform listener is removed here. The mock runnable is controlled separately
     * through stopMockLocation or updateLocationRequest(true, …).
     */
    public void removeLocationUpdates() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * 定位参数
     * @param disable 删除定位监听器
     * @param interval 定位刷新间隔
     */
    public void updateLocationRequest(boolean disable, long interval) {
        if (disable) {
            if (DEBUG)
                Log.i("lbclda:YunLocation", "disable location listener");

            // Clearing the mocker and the pending runs ends the simulated stream, so the next
            // enable seeds a fresh mocker.
            if (mockLocationEnabled) {
                mockLocation = null;
                presenter.getHandler().removeCallbacks(mMockLocationR);
            }
            locationManager.removeUpdates(locationListener);
        } else {
            if (DEBUG)
                Log.i("lbclda:YunLocation", "request location update, interval=" + interval + "ms");

            // The permission request does not wait for the user's answer. The calls below may
            // therefore hit SecurityException, which is caught and logged.
            if (presenter.getActivity() != null &&
                    !PermissionUtils.hasPermission(presenter.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                List<String> permissions = new ArrayList<>();
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                PermissionUtils.requestPermissions(presenter.getActivity(), permissions);
            }

            // The mocker is seeded only once per enable cycle. A second enable while it exists
            // leaves the running stream alone.
            if (mockLocationEnabled && mockLocation == null) {
                Location lastLocation = null;
                try {
                    lastLocation = locationManager.getLastKnownLocation(LocationManager.FUSED_PROVIDER);
                } catch (SecurityException ex) {
                    Log.w("lbclda:YunLocation", "failed to requestLocationUpdates:" + ex.toString());
                }

                if (DEBUG)
                    Log.i("lbclda:YunLocation", "last location=" + ((lastLocation == null) ? "null" : lastLocation.toString()));

                // Without a last known fused location, for example because permission is missing
                // or there is no fix yet, the mocker is seeded from these fixed coordinates.
                if (lastLocation == null) {
                    // Use default location - Shanghai.
                    lastLocation = new Location(LocationManager.GPS_PROVIDER);
                    lastLocation.setLatitude(31.239688873291016);
                    lastLocation.setLongitude(121.49756622314453);
                }

                mockLocation = new LocationMocker(lastLocation);
                presenter.getHandler().removeCallbacks(mMockLocationR);
                presenter.getHandler().post(mMockLocationR);
            }

            try {
                // A minimum distance of 0 makes updates depend on the interval alone. Callbacks
                // run on the main looper, whichever thread calls this method.
                locationManager.requestLocationUpdates(LocationManager.FUSED_PROVIDER, interval, 0, locationListener, Looper.getMainLooper());
            } catch (SecurityException ex) {
                Log.w("lbclda:YunLocation", "failed to requestLocationUpdates:" + ex.toString());
            }
        }
    }

    /**
     * The mocker is kept, so a later startMockLocation resumes the same simulated stream.
     */
    public void stopMockLocation() {
        presenter.getHandler().removeCallbacks(mMockLocationR);
    }

    /**
     * The posted run only continues when mock mode is on and a mocker exists; otherwise it logs
     * once and stops.
     */
    public void startMockLocation() {
        presenter.getHandler().post(mMockLocationR);
    }
}
