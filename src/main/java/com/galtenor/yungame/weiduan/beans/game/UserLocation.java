/*
 * Mutable longitude and latitude pair stored as doubles; both read 0.0 until their setters run,
 * and toString prints longitude before latitude.
 */
package com.galtenor.yungame.weiduan.beans.game;

public class UserLocation {

    /**
     * No range checks, so any double, including NaN, is kept as given.
     */
    private double longitude;
    private double latitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "UserLocation{" +
                "longitude=" + longitude +
                ", latitude=" + latitude +
                '}';
    }
}
