/*
 * Wraps the platform default SSL factory, and only the layered createSocket overload behaves
 * differently. That overload takes its server name from the connection's Host header and
 * handshakes at once. It rejects the socket unless the default hostname verifier accepts that
 * name. The other overloads pass straight through.
 */
package com.galtenor.yungame.weiduan.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS for a connection whose URL host was replaced by an IP (HTTPDNS): the handshake names the
 * connection's Host header through SNI, and the certificate is checked against that name.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    private final HttpsURLConnection connection;
    /**
     * Captured once per instance from the process-wide default, so a later change of that default
     * does not reach this factory.
     */
    private final SSLSocketFactory base = HttpsURLConnection.getDefaultSSLSocketFactory();

    public TlsSocketFactory(HttpsURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // An IP-based URL leaves host as the IP; the Host header carries the real name, and
        // without that header the passed host is used as is.
        String peerHost = connection.getRequestProperty("Host");
        if (peerHost == null) {
            peerHost = host;
        }
        SSLSocket ssl = (SSLSocket) base.createSocket(socket, peerHost, port, autoClose);
        SSLParameters parameters = ssl.getSSLParameters();
        // Sets SNI to exactly that name, so the server picks its certificate by it.
        parameters.setServerNames(Collections.singletonList(new SNIHostName(peerHost)));
        ssl.setSSLParameters(parameters);
        // Handshaking here gives a session to verify before the socket is returned; a handshake
        // failure throws straight to the caller.
        ssl.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(peerHost, ssl.getSession())) {
            // Closed before throwing, so no unverified socket reaches the connection.
            ssl.close();
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + peerHost);
        }
        return ssl;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return base.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return base.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return base.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return base.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return base.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return base.createSocket(address, port, localAddress, localPort);
    }
}
