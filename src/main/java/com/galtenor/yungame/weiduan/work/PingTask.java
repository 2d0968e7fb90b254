/*
 * Measures ICMP latency by running the system ping binary with a fixed count and parsing the time
 * of each reply from its output. call runs the ping in a nested RunnableTask and polls it every
 * 500 ms. It gives up after the timeout once the ping has begun. If the nested task has not begun
 * within waitLimit, it starts it again. The returned NetworkLatency is padded with
 * Integer.MAX_VALUE up to count entries.
 */
package com.galtenor.yungame.weiduan.work;

import android.os.SystemClock;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.network.NetworkLatency;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class PingTask extends BackgroundExecutor<NetworkLatency> {

    private final int count;
    private final String host;
    private final int index;
    private NetworkLatency result;
    private final int timeout;
    /**
     * Written by the nested runnable and read by the polling loop, hence volatile.
     */
    private volatile long startTime = -1;
    private volatile boolean started = false;
    private final int waitLimit;//如果阻塞就重新必检

    public PingTask(String ip, int region, int count, int timeout) {
        if (GlobalFlags.enabled) {
            Log.d("lbclda:LateTask", "ping:" + ip + " count:" + count + " time out:" + timeout);
        } else {
            Log.d("lbclda:LateTask", "ping count:" + count + " time out:" + timeout);
        }
        host = ip;
        this.count = count;
        index = region;
        this.timeout = timeout;
        // For example, timeout 3000 gives 3000, and timeout 20000 is capped at 10000.
        waitLimit = Math.min(timeout, 10000);
    }

    private NetworkLatency runPing() {
        NetworkLatency networkLatency = new NetworkLatency();
        networkLatency.setIp(host);
        networkLatency.setRegion(index);
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", String.valueOf(count), host});
            InputStream inputStream = process.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            // isCancelled here is this PingTask's flag, so cancelling only the nested task does
            // not end the read loop.
            while ((line = bufferedReader.readLine()) != null && !isCancelled()) {
                if (line.contains("ttl")) {
                    // A line like "64 bytes from h: icmp_seq=1 ttl=57 time=12.3 ms" yields
                    // "time=12.3", then 12.3, stored truncated as 12.
                    int index = line.indexOf("time");
                    int end = line.indexOf("ms");
                    if (end > index) {
                        String temp = line.substring(index, end).trim();
                        String[] split = temp.split("=");
                        if (split.length > 1) {
                            double value = Double.parseDouble(split[1]);
                            networkLatency.addPing((int) value);
                        }
                    }
                }
            }
            inputStream.close();
            inputStreamReader.close();
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return networkLatency;
    }

    @Override
    public NetworkLatency call() {
        startTime = SystemClock.elapsedRealtime();
        // The nested task runs on the shared pool while this thread only polls; the result field
        // is the handoff between them.
        RunnableTask runnableTask = execute(new Runnable() {
            @Override
            public void run() {
                if (isCancelled()) {
                    return;
                }
                started = true;
                Log.d("lbclda:LateTask", "start ping : " + host);
                startTime = SystemClock.elapsedRealtime();
                result = runPing();
            }
        });
        while (result == null) {
            try {
                Thread.sleep(500);
                // Applies only once the ping has begun; partial readings are dropped in favour of
                // an empty result.
                if ((started && SystemClock.elapsedRealtime() - startTime > timeout)) {
                    Log.d("lbclda:LateTask", "ping time out:" + host);
                    runnableTask.cancel(true);
                    result = new NetworkLatency();
                    result.setIp(host);
                    result.setRegion(index);
                    break;
                }
                // Covers a nested task that never got a thread. After waitLimit ms the first task
                // is cancelled and a second ping starts. Setting started and a fresh startTime
                // then puts the timeout check in force.
                if (!started && SystemClock.elapsedRealtime() - startTime > waitLimit) {
                    startTime = SystemClock.elapsedRealtime();
                    started = true;
                    Log.d("lbclda:LateTask", "try ping : " + host);
                    runnableTask.cancel(true);
                    execute(new Runnable() {
                        @Override
                        public void run() {
                            if (isCancelled()) {
                                Log.d("lbclda:LateTask", "task cancel");
                                return;
                            }
                            result = runPing();
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        List<Integer> pings = result.getPings();
        // For example, count 4 with 3 parsed replies adds one Integer.MAX_VALUE; more replies than
        // count make this negative, so nothing is added.
        int noDataSize = count - pings.size();
        for (int i = 0; i < noDataSize; i++) {
            result.addPing(Integer.MAX_VALUE);
        }
        return result;
    }

    /**
     * Replaces result with count Integer.MAX_VALUE entries, the same shape a total failure
     * produces.
     */
    public NetworkLatency getFakeResult() {
        Log.d("lbclda:LateTask", "getFakeResult");
        result = new NetworkLatency();
        result.getPings().clear();
        result.setIp(host);
        result.setRegion(index);
        for (int i = 0; i < count; i++) {
            result.addPing(Integer.MAX_VALUE);
        }
        return result;
    }
}
