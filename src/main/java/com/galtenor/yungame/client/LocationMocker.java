package com.galtenor.yungame.client;

import android.location.Location;
import android.os.SystemClock;

import java.util.Random;

/**
 * 模拟定位: 以种子位置为起点做小范围随机游走, 每次调用给出一个新的位置 (约每秒一次).
 * Each fix moves up to about 1.5 m from the previous one, drifts back toward the seed so it never
 * strays more than about 100 m, and carries the current wall-clock and elapsed-realtime stamps.
 */
public class LocationMocker {
    // 每步最大偏移, 单位为度 (纬度 1e-5 度约 1.1 m)
    private static final double STEP_DEGREES = 1.0e-5;
    private static final double MAX_OFFSET_DEGREES = 1.0e-3;

    private final Location seed;
    private final Random random = new Random();
    private double latitude;
    private double longitude;

    public LocationMocker(Location seed) {
        // Copied, so later changes to the caller's Location don't move the origin.
        this.seed = new Location(seed);
        this.latitude = seed.getLatitude();
        this.longitude = seed.getLongitude();
    }

    public Location nextLocation() {
        latitude = step(latitude, seed.getLatitude());
        longitude = step(longitude, seed.getLongitude());

        Location location = new Location(seed.getProvider() != null ? seed.getProvider() : "mock");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // 10 m accuracy when the seed carries none.
        location.setAccuracy(seed.hasAccuracy() ? seed.getAccuracy() : 10.0f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** One random step; past the limit the step points back toward the seed. */
    private double step(double value, double origin) {
        // Uniform in [-1e-5, 1e-5) degrees, drawn separately for latitude and longitude.
        double delta = (random.nextDouble() * 2 - 1) * STEP_DEGREES;
        // A step that would leave ±1e-3 degrees (about 110 m of latitude) keeps its size but turns
        // toward the seed, so the offset never grows past the limit.
        if (Math.abs(value + delta - origin) > MAX_OFFSET_DEGREES) {
            delta = Math.copySign(Math.abs(delta), origin - value);
        }
        return value + delta;
    }
}
