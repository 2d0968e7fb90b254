package host;

import android.util.Log;

import com.octiplex.android.rtmp.RtmpChunkStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in for the RTMP ingest server that the shared camera preview is published to (in the
 * product a LAN server; here 127.0.0.1, reached through pref_custom_rtmp_server_addr). It answers
 * connect, createStream and publish as an RTMP server does, and counts the video messages each
 * published stream ("app/stream") receives, noting its AVC sequence header.
 */
public class RtmpServer {
    private static final String TAG = "RtmpServer";

    private final ServerSocket serverSocket;
    private final Map<String, Integer> videoMessages = new HashMap<String, Integer>();
    private final Map<String, Boolean> sequenceHeaders = new HashMap<String, Boolean>();

    private RtmpServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
    }

    /** Listens on 127.0.0.1:port (0 picks a free port). */
    public static RtmpServer start(int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        final RtmpServer server = new RtmpServer(socket);
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, TAG);
        accept.setDaemon(true);
        accept.start();
        System.out.println("rtmp end listening on 127.0.0.1:" + socket.getLocalPort());
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Video messages received so far on the stream "app/stream". */
    public synchronized int getVideoMessages(String path) {
        Integer count = videoMessages.get(path);
        return count == null ? 0 : count;
    }

    public synchronized boolean hasSequenceHeader(String path) {
        return Boolean.TRUE.equals(sequenceHeaders.get(path));
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread connection = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, TAG + "-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        RtmpChunkStream stream = null;
        String app = null;
        Map<Integer, String> published = new HashMap<Integer, String>();
        int nextStreamId = 1;
        try {
            stream = new RtmpChunkStream(socket);
            stream.handshake(false);
            stream.setOutChunkSize(4096);
            while (true) {
                RtmpChunkStream.Message message = stream.readMessage();
                if (message.type == RtmpChunkStream.TYPE_VIDEO) {
                    String path = published.get(message.streamId);
                    if (path != null) {
                        countVideo(path, message.payload);
                    }
                    continue;
                }
                if (message.type != RtmpChunkStream.TYPE_COMMAND_AMF0) {
                    continue;
                }
                List<Object> command = RtmpChunkStream.readCommand(message.payload);
                String name = String.valueOf(command.get(0));
                Object txn = command.size() > 1 ? command.get(1) : 0.0;
                if ("connect".equals(name)) {
                    app = String.valueOf(((Map<?, ?>) command.get(2)).get("app"));
                    Log.i(TAG, "connect app=" + app + " from " + socket.getRemoteSocketAddress());
                    // Connect gets only a _result here; a server following the RTMP specification
                    // first sends Window Acknowledgement Size and Set Peer Bandwidth.
                    stream.writeCommand(3, 0, "_result", txn, null,
                            status("status", "NetConnection.Connect.Success", "connected to " + app));
                } else if ("createStream".equals(name)) {
                    stream.writeCommand(3, 0, "_result", txn, null, nextStreamId++);
                } else if ("publish".equals(name)) {
                    String path = app + "/" + command.get(3);
                    published.put(message.streamId, path);
                    Log.i(TAG, "publish " + path + " on stream " + message.streamId);
                    stream.writeCommand(5, message.streamId, "onStatus", 0, null,
                            status("status", "NetStream.Publish.Start", path + " is now published"));
                } else if ("deleteStream".equals(name)) {
                    int id = ((Double) command.get(3)).intValue();
                    String path = published.remove(id);
                    Log.i(TAG, "deleteStream " + path + " after " + getVideoMessages(path) + " video messages");
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "connection closed: " + e);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    private synchronized void countVideo(String path, byte[] payload) {
        int count = getVideoMessages(path) + 1;
        videoMessages.put(path, count);
        // FLV video tag: 0x17 keyframe/AVC, then 0 for the sequence header
        if (payload.length > 1 && payload[1] == 0) {
            sequenceHeaders.put(path, true);
            Log.i(TAG, path + ": AVC sequence header, profile " + (payload[6] & 0xFF) + " level " + (payload[8] & 0xFF));
        } else if (count == 2 || count % 100 == 0) {
            Log.i(TAG, path + ": " + count + " video messages");
        }
    }

    private static Map<String, Object> status(String level, String code, String description) {
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("level", level);
        info.put("code", code);
        info.put("description", description);
        return info;
    }
}
