/*
 * Immutable holder of proxy host, port and credentials: all four fields are final and set once in
 * the constructor.
 */
package com.lorlerix.jsdk.api.utils;

/**
 * Proxy settings for the API 2.0 client.
 */
public class WsProxy {

    private final String proxyHost;
    private final int proxyPort;
    private final String proxyUser;
    private final String proxyPass;

    /**
     * Nothing is checked, so a null host or user, or a port outside 1 to 65535, is stored as
     * given.
     */
    public WsProxy(String proxyHost, int proxyPort, String proxyUser, String proxyPass) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }
}
