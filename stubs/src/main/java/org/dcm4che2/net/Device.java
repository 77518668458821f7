/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.Device), written from the project's callers; not
 * the library's code.
 */
package org.dcm4che2.net;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;


/**
 * A device with its application entity and its network connection. As requestor the device
 * only supplies the TLS context; as acceptor {@link #startListening} listens on the
 * connection's port and hands each accepted association to the AE whose title it calls.
 */
public class Device {

    private static final Log LOG = Log.get(Device.class);

    private final String deviceName;
    private NetworkApplicationEntity ae;
    private NetworkConnection conn;
    private SSLContext sslContext;

    public Device(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setNetworkApplicationEntity(NetworkApplicationEntity ae) {
        this.ae = ae;
        ae.setDevice(this);
    }

    public void setNetworkConnection(NetworkConnection conn) {
        this.conn = conn;
        conn.setDevice(this);
    }

    /**
     * Sets up the TLS context of this device: the key store (with its password) holds this
     * side's key and certificate (may be null: no own certificate), the trust store the
     * certificates the peer's certificate is checked against (null: the JVM's default).
     */
    public void initTLS(KeyStore keyStore, char[] password, KeyStore trustStore)
            throws GeneralSecurityException {
        KeyManager[] km = null;
        if (keyStore != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            km = kmf.getKeyManagers();
        }
        TrustManager[] tm = null;
        if (trustStore != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            tm = tmf.getTrustManagers();
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(km, tm, null);
        sslContext = ctx;
    }

    SSLContext getSSLContext() {
        return sslContext;
    }

    /**
     * Listens on the port of this device's network connection (bound to its hostname, or all
     * addresses when it has none). Each accepted socket is negotiated and served on a thread
     * of the executor, by this device's AE (which must be an association acceptor).
     * @throws IOException when the port cannot be bound, or the connection has no port, or it
     *         asks for TLS and {@link #initTLS} was not called
     */
    public synchronized void startListening(final Executor executor) throws IOException {
        if (conn == null || ae == null)
            throw new IOException("Device " + deviceName + " has no network connection or AE");
        if (conn.isListening())
            return;
        final ServerSocket ss;
        try {
            ss = conn.bind();
        } catch (ConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
        LOG.info("{}: listening on {}", deviceName, ss.getLocalSocketAddress());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (!ss.isClosed()) {
                    final Socket s;
                    try {
                        s = ss.accept();
                    } catch (IOException e) {
                        if (!ss.isClosed())
                            LOG.warn("{}: accept failed: {}", deviceName, e.toString());
                        continue;
                    }
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Association.accept(s, ae, conn);
                        }
                    });
                }
                LOG.info("{}: stopped listening", deviceName);
            }
        });
    }

    /** Closes the listening socket; associations already accepted go on. */
    public synchronized void stopListening() {
        if (conn != null)
            conn.unbind();
    }

    @Override
    public String toString() {
        return "Device[" + deviceName + "]";
    }
}
