/*
 * Turns latency measurements keyed by region id into a JSON array string, one object per region
 * holding its regid and an ips array, and wraps that string in a one-entry map for upload.
 * buildPingResult picks the layout. toPingJson writes each measurement as its ip, rip and ping
 * list. toGroupedPingJson first merges measurements that share an ip through groupByIp, then
 * writes each group's two ping lists as tcpPing and udpPing. The flat form is stored under
 * calcu_ping and the grouped form under ping_result.
 */
package com.galtenor.yungame.weiduan.beans.request;

import android.util.Log;

import com.galtenor.yungame.weiduan.beans.network.NetworkLatency;
import com.galtenor.yungame.weiduan.beans.network.SplitLatency;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于发送ping测试结果
 * 一个分区中可能包含多个服务器，每个服务器进行多次ping。
 */
public class PingResult {
    private List<Object> resultRegions;

    /**
     * 以分区为单位构造ping结果json
     *
     * @param pingResult 服务器分区id <-> ip延迟对象
     * @return json格式的形式返回测速结果
     */
    public static String toPingJson(Map<Integer, List<NetworkLatency>> pingResult) {
        // Regions appear in the map's iteration order, and an empty map yields the string [].
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<Integer, List<NetworkLatency>> regionLatency : pingResult.entrySet()) {
                JSONObject region = new JSONObject();

                //服务器分区id
                region.put("regid", regionLatency.getKey());

                //具体服务器节点ping结果
                List<NetworkLatency> ips = regionLatency.getValue();
                // A region whose list is null is still written, but with regid only and no ips
                // key.
                if (ips != null) {
                    JSONArray array1 = new JSONArray();
                    for (NetworkLatency latency : ips) {
                        JSONObject object = new JSONObject();
                        object.put("ip", latency.getIp());
                        object.put("rip", latency.getFastIp());

                        JSONArray array2 = new JSONArray();
                        // getPings() is iterated without a null check and each Integer is unboxed,
                        // so a null element throws NullPointerException, which the JSONException
                        // handler below does not catch.
                        List<Integer> pings = latency.getPings();
                        for (Integer ping : pings) {
                            array2.put(ping.intValue());
                        }
                        object.put("ping", array2);
                        array1.put(object);
                    }
                    region.put("ips", array1);
                }

                array.put(region);
            }
        } catch (JSONException e) {
            // The error is only printed. Regions already added stay in the array and the region
            // being built is dropped, so the returned JSON can be shorter than the input map.
            e.printStackTrace();
        }

        return array.toString();
    }

    /**
     * 构造不分组的ping结果
     */
    public static Map<String, String> getCalcuPing(Map<Integer, List<NetworkLatency>> pingResult) {
        return buildPingResult(pingResult, false);
    }

    /**
     * 以切割后的对象组的方式构造成json
     */
    public static String toGroupedPingJson(Map<Integer, List<NetworkLatency>> pingResult) {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<Integer, List<NetworkLatency>> regionLatency : pingResult.entrySet()) {
                JSONObject region = new JSONObject();

                //服务器分区id
                region.put("regid", regionLatency.getKey());

                //具体服务器节点ping结果
                List<NetworkLatency> ips = regionLatency.getValue();
                if (ips != null) {
                    // After merging, the ips array holds one object per distinct ip rather than
                    // one per measurement.
                    List<SplitLatency> groupLatency = groupByIp(ips);
                    JSONArray array1 = new JSONArray();
                    for (SplitLatency latency : groupLatency) {
                        JSONObject object = new JSONObject();
                        object.put("ip", latency.getIp());

                        List<Integer> ipPings = latency.getIpPings();
                        // A null list leaves its key out entirely instead of writing an empty
                        // array.
                        if (ipPings != null) {
                            JSONArray array2 = new JSONArray();
                            for (Integer ping : ipPings) {
                                array2.put(ping.intValue());
                            }
                            object.put("tcpPing", array2);
                        }

                        List<Integer> regionPings = latency.getRegionPings();
                        if (regionPings != null) {
                            JSONArray array2 = new JSONArray();
                            for (Integer ping : regionPings) {
                                array2.put(ping.intValue());
                            }
                            object.put("udpPing", array2);
                        }

                        array1.put(object);
                    }
                    region.put("ips", array1);
                }

                array.put(region);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return array.toString();
    }

    /**
     * 将延迟对象按照ip分组，并以ipPings、regionPings的方式来表示其延迟
     */
    private static List<SplitLatency> groupByIp(List<NetworkLatency> ips) {
        Map<String, SplitLatency> group = new HashMap<>();
        for (NetworkLatency in : ips) {
            // The ip string is the HashMap key, so all measurements with an equal ip reach the
            // same SplitLatency, which receives copyFrom once per measurement; SplitLatency
            // decides how repeated calls combine.
            SplitLatency latency = group.get(in.getIp());
            if (latency == null) {
                latency = new SplitLatency();
            }

            latency.copyFrom(in);
            group.put(in.getIp(), latency);
        }

        // The result follows HashMap key order, not the order of the input list.
        List<SplitLatency> groupLatency = new ArrayList<>();
        Set<String> strings = group.keySet();
        for (String temp : strings) {
            groupLatency.add(group.get(temp));
        }
        return groupLatency;
    }

    /**
     * 构建上传服务器的的ping结果
     *
     * @param grouped    是否需要分组
     */
    public static Map<String, String> buildPingResult(Map<Integer, List<NetworkLatency>> pingResult, boolean grouped) {
        Map<String, String> out = new HashMap<>();
        String pingJson = grouped ? toGroupedPingJson(pingResult) : toPingJson(pingResult);
        // Removes every backslash-quote pair from the serialized text, so a quote that org.json
        // escaped inside a value disappears instead of staying escaped.
        pingJson = pingJson.replace("\\\"", "");
        if (GlobalFlags.enabled) {
            Log.d("lbcldaPingRes", "pingJson : " + pingJson);
        }

        String key = grouped ? "ping_result" : "calcu_ping";
        out.put(key, pingJson);
        return out;
    }

    @Override
    public String toString() {
        return "PingResult{" +
                "mResultRegions=" + resultRegions +
                '}';
    }
}
