/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.NetworkConnection), written from the project's
 * callers; not the library's code.
 */
package org.dcm4che2.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * A TCP (optionally TLS) end point: the remote one that an association is requested from, or a
 * local one that listens when it has a port ({@link Device#startListening}). Timeouts are in
 * milliseconds, 0 = none.
 */
public class NetworkConnection {

    /** DICOM "TLS without encryption" profile. */
    static final String TLS_RSA_WITH_NULL_SHA = "SSL_RSA_WITH_NULL_SHA";
    /** DICOM Basic TLS Secure Transport Connection Profile. */
    static final String TLS_RSA_WITH_3DES_EDE_CBC_SHA = "SSL_RSA_WITH_3DES_EDE_CBC_SHA";
    /** DICOM AES TLS Secure Transport Connection Profile. */
    static final String TLS_RSA_WITH_AES_128_CBC_SHA = "TLS_RSA_WITH_AES_128_CBC_SHA";

    private static final String[] TLS_PROTOCOLS = { "TLSv1.2" };

    private String hostname;
    private int port = -1;
    private int requestTimeout = 5000;
    private int acceptTimeout = 5000;
    private int releaseTimeout = 5000;
    private int connectTimeout;
    private String[] tlsCipherSuites = {};
    private Device device;
    private ServerSocket server;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    /** A port on a device's own connection makes {@link Device#startListening} listen on it. */
    public void setPort(int port) {
        this.port = port;
    }

    /** Acceptor: how long to wait for the A-ASSOCIATE-RQ after the TCP connect. */
    public void setRequestTimeout(int requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    /** Requestor: how long to wait for the A-ASSOCIATE-AC/RJ. */
    public void setAcceptTimeout(int acceptTimeout) {
        this.acceptTimeout = acceptTimeout;
    }

    /** How long to wait for the A-RELEASE-RP before aborting. */
    public void setReleaseTimeout(int releaseTimeout) {
        this.releaseTimeout = releaseTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    int getRequestTimeout() {
        return requestTimeout;
    }

    int getAcceptTimeout() {
        return acceptTimeout;
    }

    int getReleaseTimeout() {
        return releaseTimeout;
    }

    /** TLS with the DICOM "without encryption" profile (RSA with NULL cipher, SHA). */
    public void setTlsWithoutEncyrption() {
        tlsCipherSuites = new String[] { TLS_RSA_WITH_NULL_SHA };
    }

    /** TLS with the DICOM AES profile, falling back to the Basic (3DES) profile. */
    public void setTlsAES_128_CBC() {
        tlsCipherSuites = new String[] { TLS_RSA_WITH_AES_128_CBC_SHA, TLS_RSA_WITH_3DES_EDE_CBC_SHA };
    }

    /** TLS with the DICOM Basic profile (RSA, 3DES EDE CBC, SHA). */
    public void setTls3DES_EDE_CBC() {
        tlsCipherSuites = new String[] { TLS_RSA_WITH_3DES_EDE_CBC_SHA };
    }

    public boolean isTLS() {
        return tlsCipherSuites.length > 0;
    }

    String[] getTlsCipherSuites() {
        return tlsCipherSuites.clone();
    }

    void setDevice(Device device) {
        this.device = device;
    }

    Device getDevice() {
        return device;
    }

    boolean isListening() {
        return server != null && !server.isClosed();
    }

    /** Opens a socket to this (remote) connection; TLS when this connection names cipher suites. */
    Socket connect(NetworkConnection local) throws IOException, ConfigurationException {
        if (hostname == null || port <= 0)
            throw new ConfigurationException("Remote connection without hostname/port: " + this);
        String[] suites = null;
        SSLContext ssl = null;
        if (isTLS()) {
            suites = tlsCipherSuites;
            if (local != null && local.isTLS()) {
                List<String> common = new ArrayList<String>(Arrays.asList(suites));
                common.retainAll(Arrays.asList(local.tlsCipherSuites));
                if (common.isEmpty())
                    throw new ConfigurationException("No TLS cipher suite common to " + local
                            + " and " + this);
                suites = common.toArray(new String[common.size()]);
            }
            Device d = local != null ? local.device : null;
            ssl = d != null ? d.getSSLContext() : null;
            if (ssl == null)
                throw new ConfigurationException("TLS requested but Device.initTLS was not called");
        }
        Socket s = ssl != null ? ssl.getSocketFactory().createSocket() : new Socket();
        try {
            if (ssl != null) {
                SSLSocket ss = (SSLSocket) s;
                ss.setEnabledProtocols(TLS_PROTOCOLS);
                ss.setEnabledCipherSuites(supported(suites, ss.getSupportedCipherSuites()));
            }
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(hostname, port), connectTimeout);
            if (ssl != null) {
                s.setSoTimeout(local != null ? local.acceptTimeout : acceptTimeout);
                ((SSLSocket) s).startHandshake();
                s.setSoTimeout(0);
            }
            return s;
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignore) {
            }
            throw e;
        }
    }

    /** Binds the server socket of this (local) connection. */
    ServerSocket bind() throws IOException, ConfigurationException {
        if (port <= 0)
            throw new ConfigurationException("Local connection without port: " + this);
        ServerSocket ss;
        if (isTLS()) {
            SSLContext ssl = device != null ? device.getSSLContext() : null;
            if (ssl == null)
                throw new ConfigurationException("TLS requested but Device.initTLS was not called");
            SSLServerSocket sss = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket();
            sss.setEnabledProtocols(TLS_PROTOCOLS);
            sss.setEnabledCipherSuites(supported(tlsCipherSuites, sss.getSupportedCipherSuites()));
            sss.setWantClientAuth(true);
            ss = sss;
        } else {
            ss = new ServerSocket();
        }
        ss.setReuseAddress(true);
        InetSocketAddress addr = hostname == null ? new InetSocketAddress(port)
                : new InetSocketAddress(InetAddress.getByName(hostname), port);
        try {
            ss.bind(addr);
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        server = ss;
        return ss;
    }

    void unbind() {
        ServerSocket ss = server;
        server = null;
        if (ss != null) {
            try {
                ss.close();
            } catch (IOException ignore) {
            }
        }
    }

    /**
     * The wanted suites under the names this JSSE supports (the 3DES and NULL suites are known
     * under both an SSL_ and a TLS_ prefix).
     */
    private static String[] supported(String[] wanted, String[] supported) throws SSLException {
        List<String> sup = Arrays.asList(supported);
        List<String> out = new ArrayList<String>();
        for (String w : wanted) {
            String alt = w.startsWith("SSL_") ? "TLS_" + w.substring(4)
                    : w.startsWith("TLS_") ? "SSL_" + w.substring(4) : w;
            if (sup.contains(w))
                out.add(w);
            else if (sup.contains(alt))
                out.add(alt);
        }
        if (out.isEmpty())
            throw new SSLException("None of the TLS cipher suites " + Arrays.toString(wanted)
                    + " is supported");
        return out.toArray(new String[out.size()]);
    }

    @Override
    public String toString() {
        return "NetworkConnection[" + (hostname != null ? hostname : "*") + ":" + port
                + (isTLS() ? ", TLS " + Arrays.toString(tlsCipherSuites) : "") + "]";
    }
}
