/*
 * Stand-in for dcm4che 2.x (org.dcm4che2.net.ConfigurationException), written from the
 * project's callers; not the library's code.
 */
package org.dcm4che2.net;

/**
 * The local or remote network configuration cannot serve the request (no connection, no
 * host/port, AE not an initiator/acceptor, TLS not set up, no common cipher suite).
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
