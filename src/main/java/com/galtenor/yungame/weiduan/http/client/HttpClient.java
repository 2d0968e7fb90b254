/*
 * Sends form-encoded POST requests and multipart file uploads over HttpURLConnection and returns
 * each outcome as a Response. Form posts go through postForm, which opens a direct connection. If
 * the host name cannot be resolved, it retries the same request through httpDnsPost. That method
 * gets an IP from the Alibaba Cloud HTTPDNS service, connects to it, and keeps the original host
 * name for the Host header and certificate checks. Uploads go through uploadFile, which builds the
 * multipart body by hand. Each request opens its own connection and disconnects it in finally, so
 * calls share no connection state.
 */
package com.galtenor.yungame.weiduan.http.client;

import android.content.Context;
import android.os.ConditionVariable;
import android.util.Log;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.galtenor.yungame.weiduan.http.Response;
import com.galtenor.yungame.weiduan.http.TlsSocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class HttpClient {

    public HttpClient() {
        new ConditionVariable();
    }

    /**
     * Applies the settings used by postForm: 10-second (10 * 1000 ms) connect and read timeouts,
     * no response cache, input enabled, and redirect following copied from the process-wide
     * HttpURLConnection default. Callers still set the method, output and headers.
     */
    private static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        urlConnection.setConnectTimeout(10 * 1000);
        urlConnection.setReadTimeout(10 * 1000);
        urlConnection.setUseCaches(false);
        urlConnection.setDoInput(true);
        return urlConnection;
    }

    /**
     * 以multipart/form-data方式上传文件。
     */
    private Response<String> uploadZipFile(String urlStr, File file) {
        Log.d("lbclda:HttpClient", "uploadZipFile : " + urlStr + " file:" + file);
        HttpURLConnection connection = null;
        // A random UUID boundary is unlikely to appear inside the file bytes, which lets the
        // server find where the part ends.
        String BOUNDARY = UUID.randomUUID().toString();
        String PREFIX = "--";
        String LINE_END = "\r\n";
        DataOutputStream outStream = null;
        DataInputStream fis = null;
        try {
            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Charsert", "UTF-8");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
            outStream = new DataOutputStream(connection.getOutputStream());
            //上传文件参数部分
            outStream.writeBytes(PREFIX + BOUNDARY + LINE_END);
            // The part is named "logcat" and carries the file's own name as filename, so the
            // server must read that field name.
            outStream.writeBytes("Content-Disposition: form-data; name=\"" + "logcat" + "\"; filename=\"" + file.getName() + "\"");
            outStream.writeBytes(LINE_END);
            outStream.writeBytes("Content-Type: multipart/form-data");
            outStream.writeBytes(LINE_END);
            outStream.writeBytes("Content-Length: " + file.length());
            outStream.writeBytes(LINE_END);
            outStream.writeBytes(LINE_END);
            outStream.flush();
            // The file is streamed in 4 KiB chunks rather than loaded whole, so memory use stays
            // flat for large files. An empty file writes no bytes between the part header and the
            // closing boundary.
            byte[] b = new byte[1024 * 4];

            fis = new DataInputStream(new FileInputStream(file));
            int s;
            while ((s = fis.read(b)) != -1) {
                outStream.write(b, 0, s);
            }
            // The CRLF ends the file data, and the closing delimiter is the boundary wrapped in
            // "--" on both sides, e.g. "--<uuid>--".
            outStream.writeBytes(LINE_END + PREFIX + BOUNDARY + PREFIX + LINE_END);
            outStream.flush();

            //回执
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder res = new StringBuilder();
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                res.append(line);
            }
            Log.d("lbclda:HttpClient", "result : " + res);
            // The status code and the joined body are wrapped through Response.error on this path
            // as well.
            return Response.error(connection.getResponseCode(), res.toString());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("lbclda:HttpClient", "error " + e.toString());
            return Response.error(e);
        } finally {
            // Streams are closed before disconnecting, and each close failure is only printed so
            // the remaining cleanup still runs.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }


    /**
     * Logs the URL and the whole parameter map, then delegates to postForm. The Context is used
     * only if that falls back to HTTPDNS.
     */
    public Response<String> post(Context context, String urlStr, Map<String, String> params) {
        Log.d("lbclda:HttpClient", "  url: " + urlStr + ", param: " + params);
        return postForm(context, urlStr, params);
    }

    public Response<String> uploadFile(String urlStr, File file) {
        return uploadZipFile(urlStr, file);
    }

    /**
     * Reached from postForm when normal DNS lookup throws UnknownHostException. It resolves the
     * host through HTTPDNS, sends the same form body to the IP address, and returns the status,
     * reason phrase and, on 200, the body.
     */
    public Response<String> httpDnsPost(Context mContext, String urlStr, Map<String, String> params) {
        Log.i("lbclda:HttpClient", "httpDnsPost :" + urlStr);

        HttpsURLConnection connection = null;
        try {
            HttpDnsService httpdns = HttpDns.getService(mContext.getApplicationContext(), "YOUR_HTTPDNS_ACCOUNT_ID");// 阿里云后台的Aid
            URL url = new URL(urlStr);
            String originalHost = url.getHost();
            Log.i("lbclda:HttpClient", "httpDnsPost :" + originalHost);
            // The lookup can return null, which is answered with status 406 without any network
            // request.
            String ip = httpdns.getIpByHostAsync(originalHost); // 通过HTTPDNS获取IP，成功后进行URL替换和HOST头设置。
            Log.i("lbclda:HttpClient", "ip : " + ip);
            Log.i("lbclda:HttpClient", "realUrl :" + url);
            if (ip == null) {
                return Response.error(HttpURLConnection.HTTP_NOT_ACCEPTABLE, "httpDns get ip is null");
            }
            Log.d("lbclda:HttpClient", "Get IP: " + ip + " for host: " + url.getHost() + " from HTTPDNS successfully!");
            String newUrl = urlStr.replaceFirst(url.getHost(), ip);
            // The cast to HttpsURLConnection means the URL must use https.
            connection = (HttpsURLConnection) new URL(newUrl).openConnection();
            connection.setRequestProperty("Host", url.getHost());

            connection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The Host header keeps the original name so the server handles the request as if that
            // name had been dialled. It repeats the value already set right after opening.
            connection.setRequestProperty("Host", originalHost);
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            TlsSocketFactory factory = new TlsSocketFactory(connection);
            connection.setSSLSocketFactory(factory);
            final HttpsURLConnection hostConnection = connection;
            // The URL now holds an IP, which a certificate issued for the host name would not
            // match. Verification therefore checks the Host header, using the URL host only if the
            // header is missing, and delegates to the default verifier.
            connection.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    String host = hostConnection.getRequestProperty("Host");
                    if (null == host) {
                        host = hostConnection.getURL().getHost();
                    }
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
                }
            });
            // Writes the same key=value&key=value body as postForm.
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            String encode = Charset.defaultCharset().name();
            int index = 0;
            for (String key : params.keySet()) {
                if (index > 0) {
                    dos.writeByte('&');
                }
                dos.writeBytes(URLEncoder.encode(key, encode));
                dos.writeByte('=');
                dos.writeBytes(URLEncoder.encode(params.get(key), encode));
                index++;
            }
            // Asking for the status code sends the written body. Only a 200 response has its body
            // read; other codes return just the code and reason phrase.
            int responseCode = connection.getResponseCode();
            if (responseCode == 200) {
                InputStream is = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
                String line;
                StringBuilder body = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    body.append(line);
                }
                return Response.error(responseCode, connection.getResponseMessage(), body.toString());
            } else {
                return Response.error(responseCode, connection.getResponseMessage());
            }
        } catch (IOException e) {
            e.printStackTrace();
            return Response.error(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts params as a URL-encoded form to urlStr over a direct connection. On 200 it reads the
     * body; for other codes it keeps only the code and message. If DNS fails, it hands the request
     * to httpDnsPost.
     */
    public Response<String> postForm(Context mContext, String urlStr, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            connection = createConnection(new URL(urlStr));
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            // The platform default charset names the encoding for URLEncoder. Its output is ASCII,
            // so writeBytes loses nothing. For example, {a="1 2", b="x"} is sent as "a=1+2&b=x" in
            // keySet order, with index deciding when a '&' is needed. A null key or value makes
            // URLEncoder throw.
            String encode = Charset.defaultCharset().name();
            int index = 0;
            for (String key : params.keySet()) {
                if (index > 0) {
                    dos.writeByte('&');
                }
                dos.writeBytes(URLEncoder.encode(key, encode));
                dos.writeByte('=');
                dos.writeBytes(URLEncoder.encode(params.get(key), encode));
                index++;
            }
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new BufferedInputStream(is)));
                String line;
                StringBuilder body = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    body.append(line);
                }
                return Response.error(responseCode, connection.getResponseMessage(), body.toString());
            } else {
                return Response.error(responseCode, connection.getResponseMessage());
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return httpDnsPost(mContext, urlStr, params);
        } catch (IOException e) {
            e.printStackTrace();
            return Response.error(e);
        } finally {
            // Because this is a finally block, the direct connection is disconnected after the
            // fallback call has returned too.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
