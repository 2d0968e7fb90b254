/*
 * Parses a top-level JSON array into a list of Region objects, delegating each element to
 * Region.fromJson.
 */
package com.galtenor.yungame.weiduan.beans.network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class IpRegions {

    private List<Region> regions;

    public List<Region> getRegions() {
        return regions;
    }

    public void setRegions(List<Region> regions) {
        this.regions = regions;
    }

    public static IpRegions fromJson(String jsonObject) {
        IpRegions ips = new IpRegions();
        try {
            JSONArray array = new JSONArray(jsonObject);
            List<Region> rgs = new ArrayList<>();
            for(int i = 0; i < array.length(); i++) {
                // An element that is not an object throws here, and the catch leaves regions null,
                // not partial. Errors inside a region's own fields are caught by Region.fromJson,
                // so that region is still added.
                Region region = Region.fromJson(array.getJSONObject(i));
                rgs.add(region);
            }
            ips.setRegions(rgs);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ips;

    }

    @Override
    public String toString() {
        return "Ips{" +
                "mRegions=" + regions +
                '}';
    }
}
