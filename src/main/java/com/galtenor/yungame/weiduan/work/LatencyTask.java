/*
 * Measures UDP round-trip time to one host, count times in a row. Each probe sends ten copies of a
 * two-byte packet and times how long the first reply takes. Results build up in the instance's
 * NetworkLatency, one entry per probe. A probe that fails or times out records Integer.MAX_VALUE.
 * The last resolved address is recorded alongside.
 */
package com.galtenor.yungame.weiduan.work;

import android.util.Log;

import com.galtenor.yungame.weiduan.beans.network.NetworkLatency;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class LatencyTask extends BackgroundExecutor<NetworkLatency> {


    /**
     * Shared across calls, so running call more than once appends further entries.
     */
    NetworkLatency result = new NetworkLatency();
    private String host;
    private final int port;
    private final int count;
    private final int timeout;
    private volatile String resolvedAddress;

    public LatencyTask(String host, int port, int count, int timeout) {
        this(host, port, count, timeout, true);
    }

    public LatencyTask(String ip, int port, int count, int timeout, boolean needChangeIpFormat) {
        Log.d("lbclda:UdpLatency", "ping:" + ip + " udpCount:" + count + " timeOut:" + timeout + "needChangeIpFormat : " + needChangeIpFormat);
        this.host = ip;
        this.port = port;
        this.count = count;
        this.timeout = timeout;
        if (needChangeIpFormat) {
            this.host = stripBrackets(ip);
        }
    }

    private String stripBrackets(String ipAddress) {
        if (ipAddress != null) {
            return ipAddress.substring(1, ipAddress.length() - 1);
        }
        return null;
    }

    private int sendUdpDataAndReceiver() {
        int spend = Integer.MAX_VALUE;
        DatagramSocket client = null;
        try {
            client = new DatagramSocket();
            // The timeout bounds only the receive; a value of 0 means wait without limit.
            client.setSoTimeout(timeout);
            byte[] bytes = "ok".getBytes();
            InetAddress address = InetAddress.getByName(host);
            resolvedAddress = address.getHostAddress();
            // The destination port is fixed at 1234; the port passed to the constructor is used
            // only as the region.
            DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, address, 1234);
            Log.e("lbclda:UdpLatency", "udp: " + host + " send: ok" + resolvedAddress);

            long sendDataTime = System.currentTimeMillis();
            client.send(sendPacket);
            client.send(sendPacket);
            client.send(sendPacket);
            client.send(sendPacket);
            client.send(sendPacket);
            client.send(sendPacket);
            client.send(sendPacket);
            client.send(sendPacket);
            client.send(sendPacket);
            client.send(sendPacket);
            // Reuses the two-byte send buffer, so a longer reply is cut to two bytes.
            DatagramPacket receiver = new DatagramPacket(bytes, bytes.length);
            client.receive(receiver);
            String result = new String(receiver.getData(), 0, receiver.getLength());
            Log.d("lbclda:UdpLatency", " receiver udp: " + host + " result: " + result);
            // Covers all ten sends plus the wait, e.g. sending starts at 1000 ms and the reply
            // arrives at 1035 ms, giving 35.
            spend = (int) (System.currentTimeMillis() - sendDataTime);
            client.close();
        } catch (Exception e) {
            Log.e("lbclda:UdpLatency", e.toString());
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return spend;
    }

    @Override
    public NetworkLatency call() {
        result.setIp(host);
        result.setPingCount(1);
        result.setRegion(port);
        for (int i = 0; i < count; i++) {
            int value = sendUdpDataAndReceiver();
            result.addPing(value);
        }
        result.setFastIp(resolvedAddress);
        return result;
    }
}
