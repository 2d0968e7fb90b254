/*
 * Sends client telemetry to report endpoints: one-shot messages, ping diagnostics and recorded
 * connection timings. Every send goes through reportToServer or a YunGameApi call, with parameters
 * built by Report.Builder or YunGameApi.buildParams. The ping methods start one latency task per
 * target, count finished callbacks on a shared AtomicInteger under its monitor, and send a single
 * report once that count reaches the number of tasks started. Timings stored by reportDuration are
 * sent only when reportTime is called, so durations must be recorded first.
 */
package com.galtenor.yungame.weiduan.report;

import android.content.Context;
import android.util.Log;

import com.galtenor.yungame.weiduan.beans.ConnectTimings;
import com.galtenor.yungame.weiduan.beans.network.IpRegions;
import com.galtenor.yungame.weiduan.beans.network.NetworkLatency;
import com.galtenor.yungame.weiduan.beans.network.Region;
import com.galtenor.yungame.weiduan.beans.request.PingResult;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;
import com.galtenor.yungame.weiduan.http.ApiRequest;
import com.galtenor.yungame.weiduan.http.Response;
import com.galtenor.yungame.weiduan.utils.YunGameApi;
import com.galtenor.yungame.weiduan.utils.YunGameUtils;
import com.galtenor.yungame.weiduan.work.BackgroundExecutor;
import com.galtenor.yungame.weiduan.work.LatencyTask;
import com.galtenor.yungame.weiduan.work.ResultCallback;
import com.galtenor.yungame.weiduan.work.TcpLatencyTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ReportManager {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile ReportManager instance;
    /**
     * Filled by reportDuration and read back as a map by reportTime; shared by every caller of the
     * singleton.
     */
    private final ConnectTimings timings;
    private final Context context;

    private ReportManager(Context context) {
        // Prefers the application context so the long-lived singleton does not keep the caller's
        // context; falls back to the given context when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.timings = new ConnectTimings();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument. The second null check inside the lock stops two threads that both saw null
     * from creating two instances.
     */
    public static ReportManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Sends params to url asynchronously; the response is only logged, so a failure is neither
     * retried nor returned. Full params are logged only when GlobalFlags.enabled is set.
     */
    private void reportToServer(String url, Map<String, String> params) {
        Log.d("lbclda:report", GlobalFlags.enabled ? "reportToServer data :" + params.toString() : "reportToServer");
        new ApiRequest(context, url, params){}.callback(
                new ResultCallback<String>() {
                    @Override
                    public void onFinish(Response<String> response) {
                        Log.d("lbclda:report", "reportToServer : "+url+" response : "+response);
                    }
                }).execute();
    }

    /**
     * Runs on whichever thread delivers the last ping callback; the Response returned by
     * YunGameApi.reportTmpPing is only logged.
     */
    private void reportIdcPingResult(Map<Integer, List<NetworkLatency>> list) {
        Log.d("lbclda:report", GlobalFlags.enabled ? "reportTmpPingResult："+list : "reportTmpPingResult");
        // The true argument is passed through to PingResult.buildPingResult unchanged. The device id is
        // added after the conversion, so it overwrites any "uuid" key the conversion produced.
        Map<String, String> map = PingResult.buildPingResult(list, true);
        map.put("uuid", YunGameUtils.getAndroidId(context));
        if (GlobalFlags.enabled) {
            Log.d("lbclda:report", "map : "+map);
        }
        Response<String> reported = YunGameApi.reportTmpPing(context, map);
        Log.d("lbclda:report", "reportIDCPingResult result:" + reported);
    }

    /**
     * Only records the value; nothing is sent until reportTime.
     */
    public void reportDuration(int type, long timing) {
        this.timings.setTiming(type, timing);
    }

    public void reportYunMessage(int code, String message) {
        Log.d("lbclda:report", "reportYunMessage code:" + code + " message:" + message);
        // Code 1000 goes to api/suc-port and any other code to api/err-port; e.g. code 1003 with
        // message "timeout" becomes an err-port report carrying the code, the message, the current
        // time in milliseconds and the common parameters.
        Report reportRequest = (code == 1000 ? new Report.Builder("api/suc-port") :
                new Report.Builder("api/err-port")).withCode(code).withMessage(message)
                .withParam("time", String.valueOf(System.currentTimeMillis()))
                .withParams(YunGameApi.buildParams(context)).build();
        reportToServer(reportRequest.getUrl(), reportRequest.getData());
    }

    public void reportPingResult(int type, String message, String tag) {
        Log.d("lbclda:report", "reportPingResult : "+tag);
        // Always posts to api/err-detail, with the ping text in "ping_result" and type as the
        // code, e.g. 4000 from reportTcpPingResult and 7000 from reportTcpUdpPing.
        Report reportRequest = new Report.Builder("api/err-detail").withCode(type).withMessage(message)
                .withParam("time", String.valueOf(System.currentTimeMillis()))
                .withParam("ping_result", tag).withParams(YunGameApi.buildParams(context)).build();
        reportToServer(reportRequest.getUrl(), reportRequest.getData());
    }

    /**
     * Measures TCP latency to every IP of every region and sends one combined report with code
     * 4000. Successful results are concatenated via describe() with no separator; failed ones add
     * nothing but still count. If the regions hold no IPs, no task starts and nothing is reported.
     */
    public void reportTcpPingResult(IpRegions ipRegions, String message, Response<String> pingResponse) {
        Log.d("lbclda:report", "reportTcpPingResult : "+message);
        List<Region> regions = ipRegions.getRegions();
        final List<BackgroundExecutor<NetworkLatency>> tasks = new ArrayList<>();
        final AtomicInteger comparable = new AtomicInteger();
        // Built once and reused as the report message; pingResponse must be non-null because
        // message() is called on it here.
        final String head = message + " uuid:"+YunGameUtils.getAndroidId(context) + " pingResponse:"+pingResponse.message();
        StringBuffer result = new StringBuffer();
        for (Region region : regions) {
            for (final String ip : region.getIps()) {
                BackgroundExecutor<NetworkLatency> tcpLatencyTask =
                        new TcpLatencyTask(ip, region.getRegion(), region.getPingTimes(), region.getPingTimeout());
                tasks.add(tcpLatencyTask);
                tcpLatencyTask.callback(new ResultCallback<NetworkLatency>() {
                    @Override
                    public void onFinish(Response<NetworkLatency> response) {
                        Log.d("lbclda:report", GlobalFlags.enabled ? "tcpLatencyTask onFinish : "+response :
                                "tcpLatencyTask onFinish code: "+response.code()+" msg:"+response.message());
                        // The lock makes append, increment and comparison one step, so only the
                        // callback that raises the count to the task total sends the report.
                        synchronized (comparable) {
                            if (response.isSuccessful() && response.data() != null) {
                                NetworkLatency latency = response.data();
                                result.append(latency.describe());
                            }

                            // report once every started task has finished
                            comparable.incrementAndGet();
                            // Tasks start only after the loop has added all of them, so the list
                            // size is final here.
                            if (comparable.get() == tasks.size()) {
                                reportPingResult(4000, head, result.toString());
                            }
                        }
                    }
                });
            }
        }
        // Executing only after every task is in the list and has its callback keeps tasks.size()
        // fixed while callbacks compare against it.
        for (BackgroundExecutor<NetworkLatency> task : tasks) {
            task.execute();
        }
    }

    /**
     * Runs one TCP and one UDP latency check against message and reports both with code 7000,
     * passing url as the report's message. The fixed target of 2 matches the two tasks; whichever
     * finishes second sends the report, e.g. UDP first gives " udp ping res:... tcp ping res:...".
     */
    public void reportTcpUdpPing(String url, String message) {
        final AtomicInteger comparable = new AtomicInteger();
        // message sits where the other ping methods pass an IP; the remaining arguments are fixed
        // values.
        BackgroundExecutor<NetworkLatency> backgroundExecutor = new TcpLatencyTask(
                message, -1, 3,400, false);
        final StringBuffer result = new StringBuffer();
        backgroundExecutor.callback(new ResultCallback<NetworkLatency>() {
            @Override
            public void onFinish(Response<NetworkLatency> response) {
                synchronized (comparable) {
                    if (response.isSuccessful() && response.data() != null) {
                        NetworkLatency latency = response.data();
                        result.append(" tcp ping res:").append(latency.describe());
                    }

                    comparable.incrementAndGet();
                    if (comparable.get() == 2) {
                        reportPingResult(7000, url, result.toString());
                    }
                }
            }
        }).execute();

        // Started right after the TCP task; both callbacks lock the same counter, and their order
        // of completion is not fixed.
        new LatencyTask(message, -1, 3,400, false).callback(new ResultCallback<NetworkLatency>() {
            @Override
            public void onFinish(Response<NetworkLatency> response) {
                synchronized (comparable) {
                    if (response.isSuccessful() && response.data() != null) {
                        NetworkLatency latency = response.data();
                        result.append(" udp ping res:").append(latency.describe());
                    }

                    comparable.incrementAndGet();
                    if (comparable.get() == 2) {
                        reportPingResult(7000, url, result.toString());
                    }
                }
            }
        }).execute();
    }

    /**
     * Runs on a background thread: fetches the IP list and, only if that request succeeds, starts
     * a UDP and a TCP task per IP; on failure nothing is measured or sent. The context argument is
     * used for fetching, while the final report uses the stored context.
     */
    public void reportIdcPing(final Context context) {
        BackgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Response<String> response = YunGameApi.getTmpIp(context);
                if (response.isSuccessful()) {
                    IpRegions ipRegions = IpRegions.fromJson(response.data());
                    Log.i("lbclda:report", "reportIDCPingRes Ips : "+ipRegions);
                    List<Region> regions = ipRegions.getRegions();
                    final List<BackgroundExecutor<NetworkLatency>> tasks = new ArrayList<>();
                    final List<BackgroundExecutor> udpTasks = new ArrayList<>();
                    // Counts callbacks of both task kinds; e.g. regions with 3 and 2 IPs start 10
                    // tasks, and the report goes out after the 10th callback.
                    final AtomicInteger comparable = new AtomicInteger();
                    // latencies grouped by region
                    final Map<Integer, List<NetworkLatency>> counting = new HashMap<>();
                    for (Region region : regions) {
                        for (final String ip : region.getIps()) {
                            BackgroundExecutor<NetworkLatency> udpLatency = new LatencyTask(ip, region.getRegion(),
                                            region.getPingTimes(), region.getPingTimeout());
                            udpTasks.add(udpLatency);
                            udpLatency.callback(new ResultCallback<NetworkLatency>() {
                                @Override
                                public void onFinish(Response<NetworkLatency> response) {
                                    Log.d("lbclda:report", GlobalFlags.enabled ? "udpLatencyTask onFinish : " + response :
                                            "udpLatencyTask onFinish code: " + response.code() + " msg:" + response.message());
                                    synchronized (comparable) {
                                        if (response.isSuccessful() && response.data() != null) {
                                            NetworkLatency latency = response.data();
                                            // Get-or-create the list for the region the result
                                            // reports, not the loop's region; putting an existing
                                            // list back just replaces it with itself. Failed
                                            // results count but add nothing, so a region whose
                                            // tasks all fail is absent from the map.
                                            List<NetworkLatency> latencies = counting.get(latency.getRegion()) != null ? counting.get(latency.getRegion()) : new ArrayList<NetworkLatency>();
                                            latencies.add(latency);
                                            counting.put(latency.getRegion(), latencies);
                                        }

                                        comparable.incrementAndGet();
                                        // The target is the sum of both task lists, which are
                                        // complete before any task starts.
                                        if (comparable.get() == tasks.size() + udpTasks.size()) {
                                            reportIdcPingResult(counting);
                                        }
                                    }
                                }
                            });

                            BackgroundExecutor<NetworkLatency> tcpLatencyTask =
                                    new TcpLatencyTask(ip, region.getRegion(), region.getPingTimes(), region.getPingTimeout());
                            tasks.add(tcpLatencyTask);
                            tcpLatencyTask.callback(new ResultCallback<NetworkLatency>() {
                                @Override
                                public void onFinish(Response<NetworkLatency> response) {
                                    Log.d("lbclda:report", GlobalFlags.enabled ? "tcpLatencyTask onFinish : "+response :
                                            "tcpLatencyTask onFinish code: "+response.code()+" msg:"+response.message());
                                    synchronized (comparable) {
                                        if (response.isSuccessful() && response.data() != null) {
                                            NetworkLatency latency = response.data();
                                            List<NetworkLatency> latencies = counting.get(latency.getRegion()) != null ?
                                                    counting.get(latency.getRegion()) : new ArrayList<NetworkLatency>();
                                            latencies.add(latency);
                                            counting.put(latency.getRegion(), latencies);
                                        }

                                        // Compares against the same combined total as the UDP
                                        // callback, so whichever task finishes last triggers the
                                        // single report.
                                        comparable.incrementAndGet();
                                        if (comparable.get() == tasks.size() + udpTasks.size()) {
                                            reportIdcPingResult(counting);
                                        }
                                    }
                                }
                            });
                        }
                    }
                    // All UDP tasks start before any TCP task; both lists are complete here, so
                    // the totals compared in callbacks no longer change.
                    for (BackgroundExecutor udpTask : udpTasks) {
                        udpTask.execute();
                    }
                    for (BackgroundExecutor<NetworkLatency> task : tasks) {
                        task.execute();
                    }
                }
            }
        });
    }

    /**
     * Sends everything recorded through reportDuration; buildParams uses the context argument,
     * while the request itself uses the stored context.
     */
    public void reportTime(Context context) {
        String url = "api/time-report";
        Map<String, String> time = timings.toMap();
        Map<String, String> params = YunGameApi.buildParams(context, time);
        reportToServer(url, params);
    }
}
