/*
 * Measures TCP latency to one host, count times. Each probe opens a new connection to port 1234,
 * writes two bytes and times how long the first read takes to return. Results build up in the
 * instance's NetworkLatency, one entry per probe. A probe that fails or times out records
 * Integer.MAX_VALUE.
 */
package com.galtenor.yungame.weiduan.work;

import android.util.Log;

import com.galtenor.yungame.weiduan.beans.network.NetworkLatency;
import com.galtenor.yungame.weiduan.flags.GlobalFlags;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class TcpLatencyTask extends BackgroundExecutor<NetworkLatency> {


    /**
     * Shared across calls, so running call more than once appends further entries.
     */
    NetworkLatency result = new NetworkLatency();
    private String ip;
    private final int region;
    private final int count;
    private final int timeout;

    public TcpLatencyTask(String ip, int region, int count, int timeout) {
        this(ip, region, count, timeout, true);
    }

    public TcpLatencyTask(String ip, int region, int count, int timeout, boolean needChangeIpFormat) {
        Log.d("lbclda:TcpLatency", "ping:" + ip + " udpCount:" + count + " timeOut:" + timeout + "needChangeIpFormat:" +
            needChangeIpFormat);
        this.ip = ip;
        this.region = region;
        this.count = count;
        this.timeout = timeout;
        if (needChangeIpFormat) {
            this.ip = stripBrackets(ip);
        }
    }

    /**
     * Removes the first and last characters, e.g. "[::1]" becomes "::1"; a non-null string shorter
     * than two characters throws.
     */
    private String stripBrackets(String ipAddress) {
        if (ipAddress != null) {
            return ipAddress.substring(1, ipAddress.length() - 1);
        }
        return null;
    }

    private int sendTcpDataAndReceiver() {
        int spend = Integer.MAX_VALUE;
        try {
            long startTime = System.currentTimeMillis();
            if (GlobalFlags.enabled) {
                Log.i("lbclda:TcpLatency", "================start build tcp connect : " + ip + " ==============");
            }
            byte[] bytes = "ok".getBytes();
            InetAddress address = InetAddress.getByName(ip);
            // The constructor connects before the read timeout is set, so timeout does not limit
            // the connect.
            Socket clientSocket = new Socket(address, 1234);
            clientSocket.setSoTimeout(timeout);
            if (GlobalFlags.enabled) {
                Log.i("lbclda:TcpLatency", "================build tcp connected " + ip + "  spend : "
                    + (System.currentTimeMillis() - startTime) + " ms ==============");
                Log.i("lbclda:TcpLatency", "================send tcp data==============");
            }
            // Timing starts after the connection is up, so connect time is left out of the result.
            long sendDataTime = System.currentTimeMillis();
            OutputStream outputStream = clientSocket.getOutputStream();
            outputStream.write(bytes);
            // Returns once any reply bytes arrive, or -1 on a closed connection, and both count as
            // a reply for timing. A read timeout throws and leaves Integer.MAX_VALUE.
            int receiver = clientSocket.getInputStream().read(new byte[1024]);
            if (GlobalFlags.enabled) {
                Log.d("lbclda:TcpLatency", "===================== receiver tcp: " + ip + " result length: " + receiver + " =========================");
            }
            spend = (int) (System.currentTimeMillis() - sendDataTime);
            clientSocket.close();
        } catch (Exception e) {
            Log.e("lbclda:TcpLatency", e.toString());
            e.printStackTrace();
        }
        if (GlobalFlags.enabled) {
            Log.i("lbclda:TcpLatency", "================receive " + ip + " tcp data spend : " + spend + " ms" +
                    "==============");
        } else {
            Log.i("lbclda:TcpLatency", "sendTcpDataAndReceiver : " + ip + " spend:" + spend);
        }
        return spend;
    }

    @Override
    public NetworkLatency call() {
        result.setIp(ip);
        result.setPingCount(2);
        result.setRegion(region);
        // Probes run one after another, so the total time can reach count times the per-probe
        // wait.
        for (int i = 0; i < count; i++) {
            int value = sendTcpDataAndReceiver();
            result.addPing(value);
        }
        Log.i("lbclda:TcpLatency", "call : " + result);
        return result;
    }
}
