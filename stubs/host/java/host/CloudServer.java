/*
 * Runs an HTTPS listener on the loopback address whose one context hands every request to serve,
 * which either saves a multipart upload to disk or parses the URL-encoded form and builds a JSON
 * reply through answer. Alongside it, UDP and TCP echo loops run on daemon threads. Nothing
 * answers until start has run, and the system property it sets makes any later call return at
 * once. The two atomic counters give each successful login and each granted port a fresh number
 * for the life of the process.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the game's cloud API servers (https://sdk.cloudplay.example/ and
 * https://api.cloudplay.example/, mapped to 127.0.0.1 by -Djdk.net.hosts.file=stubs/hosts), plus
 * the UDP and TCP echo on port 1234 that the latency probes time. It serves HTTPS on
 * 127.0.0.1:443 with the key store that the build makes (the trust store of -Djavax.net.ssl.trustStore)
 * and answers each path in the {"code","msg","data"} envelope, computed from the request's form
 * fields and these settings (system properties):
 * cloud.game (package on the cloud device; default the request's package_name),
 * cloud.regions (number of regions, all on 127.0.0.1; default 2), cloud.stream.port (default 12345),
 * cloud.ab (branches to assign, e.g. B1,S1; default one of the requested abList picked by uuid),
 * cloud.orientation (default 0), cloud.fps (default 30), cloud.stuck (rtt,rtt2,loss thresholds;
 * default 200,500,500), cloud.download.delay (minutes before download; default 60), cloud.benefits
 * (gift codes in package/code; default 0).
 * Failing codes: 404 for an unknown path, 2001 for a login without uuid, 3001 for no regions,
 * 3003 for a ping report without results, 3002 for get-port outside a known region.
 */
public class CloudServer {

    public static final int ECHO_PORT = 1234;

    private static final AtomicInteger accounts = new AtomicInteger();
    private static final AtomicInteger devices = new AtomicInteger();

    /** Starts the servers once per process; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("cloud.server.started") != null) {
            return;
        }
        System.setProperty("cloud.server.started", "true");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
        keys.load(in, password);
        in.close();
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "CloudServer");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.start();
        startEcho();
        System.out.println("CloudServer: https on 127.0.0.1:443, echo on udp/tcp " + ECHO_PORT);
    }

    private static String setting(String key, String def) {
        return System.getProperty("cloud." + key, def);
    }

    private static void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body = read(exchange.getRequestBody());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            String reply;
            if (type.startsWith("multipart/form-data")) {
                reply = upload(path, type, body);
            } else {
                Map<String, String> form = parseForm(new String(body, "UTF-8"));
                System.out.println("CloudServer: " + exchange.getRequestHeaders().getFirst("Host") + " " + path + " " + form);
                reply = answer(path, form).toString();
            }
            byte[] bytes = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        } catch (Exception e) {
            System.out.println("CloudServer: " + e);
            exchange.close();
        }
    }

    static Map<String, String> parseForm(String body) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static JSONObject envelope(int code, String msg, Object data) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }

    private static JSONObject ok(Object data) throws Exception {
        return envelope(0, "ok", data);
    }

    static JSONObject answer(String path, Map<String, String> form) throws Exception {
        String uuid = form.containsKey("uuid") ? form.get("uuid") : "";
        String game = setting("game", form.containsKey("package_name") ? form.get("package_name") : "");
        int regions = Integer.parseInt(setting("regions", "2"));
        switch (path) {
            case "api/login":
                if (uuid.isEmpty()) {
                    return envelope(2001, "uuid missing", JSONObject.NULL);
                }
                return ok(new JSONObject().put("rid", accounts.incrementAndGet()).put("uuid", uuid)
                        .put("region_id", 1 + Math.abs(uuid.hashCode()) % Math.max(1, regions)).put("is_speed_limit", 0));
            case "api/ab-list":
                return ok(new JSONArray().put(new JSONObject().put("ab", abGroup(uuid, form.get("abList")))
                        .put("time_before_download", Long.parseLong(setting("download.delay", "60")))));
            case "api/get-all-ip":
            case "api/get-tmp-ip":
                if (regions <= 0) {
                    return envelope(3001, "no region", JSONObject.NULL);
                }
                JSONArray list = new JSONArray();
                for (int id = 1; id <= regions; id++) {
                    list.put(new JSONObject().put("regid", id).put("ip", "[\"127.0.0.1\"]")
                            .put("pingTimes", 3).put("pingTimeout", 400));
                }
                return ok(list);
            case "api/firstset-region":
                return fastestRegion(form.get("calcu_ping"));
            case "api/get-port":
                int region = parseInt(form.get("pingregid"));
                String ip = form.get("pingip");
                if (region < 1 || region > regions || ip == null || !ip.equals("127.0.0.1")) {
                    return envelope(3002, "no device in region " + region + " at " + ip, JSONObject.NULL);
                }
                int device = devices.incrementAndGet();
                return ok(new JSONObject().put("ip", ip).put("port", Integer.parseInt(setting("stream.port", "12345")))
                        .put("dir", "r" + region + "-d" + device).put("wanIp", ip)
                        .put("newToken", UUID.randomUUID().toString().replace("-", "")).put("dirid", device)
                        .put("height", parseInt(form.get("height"))).put("width", parseInt(form.get("width")))
                        .put("dpi", parseInt(form.get("dpi"))).put("pre_time", 0).put("port_status_new", 1)
                        .put("cloud_model", "stand-in").put("bitrate_offset", 0).put("token_id", "t" + device));
            case "api/get-game-conf":
                int fps = Integer.parseInt(setting("fps", "30"));
                return ok(new JSONObject().put("apkfrom", 1).put("orientation", Integer.parseInt(setting("orientation", "0")))
                        .put("real_package_name", game).put("config", new JSONObject().put("remoteIme", 1)
                                .put("transportTypeUdp", 1).put("enableLowDelayMode", 1).put("videoFps", fps)
                                .put("bitrate", fps * 70000).put("maxBitrate", fps * 100000).put("idrInterval", 2)));
            case "api/net-stuck":
                String[] stuck = setting("stuck", "200,500,500").split(",");
                return ok(new JSONObject().put("rttstuck", parseInt(stuck[0])).put("rtt2stuck", parseInt(stuck[1]))
                        .put("lossstuck", parseInt(stuck[2])));
            case "package/code":
                // gift codes: N unique codes at rising download progress, each from the user and its progress
                JSONArray codes = new JSONArray();
                int benefits = Integer.parseInt(setting("benefits", "0"));
                for (int i = 1; i <= benefits; i++) {
                    codes.put(new JSONObject().put("type", 2).put("progress", 100 * i / benefits)
                            .put("code", UUID.nameUUIDFromBytes((uuid + "/" + i).getBytes()).toString().substring(0, 13).toUpperCase()));
                }
                return ok(new JSONObject().put("done", false).put("data", codes));
            default:
                if (path.startsWith("api/")) {
                    // reports: the reply only acknowledges what arrived
                    return ok(new JSONObject().put("received", form.size()));
                }
                return envelope(404, "no such api: " + path, JSONObject.NULL);
        }
    }

    /** The setting's branches, or the one of the requested branches that the uuid falls on. */
    private static String abGroup(String uuid, String requested) {
        String[] names = setting("ab", requested == null ? "" : requested).split(",");
        if (System.getProperty("cloud.ab") == null && names.length > 0) {
            names = new String[]{names[Math.abs(uuid.hashCode()) % names.length]};
        }
        JSONArray group = new JSONArray();
        for (String name : names) {
            if (!name.trim().isEmpty()) {
                group.put(name.trim());
            }
        }
        return group.toString();
    }

    /** The region with the lowest mean ping; pingip is its fastest address. */
    private static JSONObject fastestRegion(String calcuPing) throws Exception {
        JSONArray report = calcuPing == null ? new JSONArray() : new JSONArray(calcuPing);
        JSONObject best = null;
        double bestMean = Double.MAX_VALUE;
        for (int i = 0; i < report.length(); i++) {
            JSONObject region = report.getJSONObject(i);
            JSONArray ips = region.optJSONArray("ips");
            for (int j = 0; ips != null && j < ips.length(); j++) {
                JSONArray pings = ips.getJSONObject(j).getJSONArray("ping");
                double sum = 0;
                for (int k = 0; k < pings.length(); k++) {
                    sum += pings.getLong(k);
                }
                double mean = pings.length() == 0 ? Double.MAX_VALUE : sum / pings.length();
                if (best == null || mean < bestMean) {
                    bestMean = mean;
                    String ip = ips.getJSONObject(j).getString("ip").replace("\"", "");
                    best = new JSONObject().put("regid", region.getInt("regid")).put("pingip", ip)
                            .put("ip", new JSONArray().put(ip));
                }
            }
        }
        return best == null ? envelope(3003, "no ping result", JSONObject.NULL) : ok(best);
    }

    /** Keeps the uploaded file under target/uploads and answers with the name it got. */
    private static String upload(String path, String type, byte[] body) throws Exception {
        String text = new String(body, "ISO-8859-1");
        int start = text.indexOf("filename=\"") + 10;
        String name = text.substring(start, text.indexOf('"', start));
        int data = text.indexOf("\r\n\r\n") + 4;
        int end = text.lastIndexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9));
        File dir = new File("target/uploads");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(body, data, end - data);
        out.close();
        System.out.println("CloudServer: " + path + " " + name + " " + (end - data) + " bytes");
        return new JSONObject().put("data", new JSONObject().put("newName", name)).toString();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Sends every datagram back to its sender, and every TCP byte back on its connection. */
    private static void startEcho() throws Exception {
        final DatagramSocket udp = new DatagramSocket(ECHO_PORT, InetAddress.getLoopbackAddress());
        final ServerSocket tcp = new ServerSocket(ECHO_PORT, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1500];
                while (true) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        udp.receive(packet);
                        udp.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        });
        daemon(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = tcp.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    InputStream in = socket.getInputStream();
                                    byte[] buffer = new byte[1500];
                                    int n;
                                    while ((n = in.read(buffer)) > 0) {
                                        socket.getOutputStream().write(buffer, 0, n);
                                    }
                                    socket.close();
                                } catch (Exception e) {
                                    // peer gone
                                }
                            }
                        });
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        });
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "CloudServer");
        thread.setDaemon(true);
        thread.start();
    }
}
