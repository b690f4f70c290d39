/*
 * A plain holder that ProxyConfig.load fills with host, port and type flags and applyCredentials
 * fills with name and pass. toString prints the host, port and flags but never name or pass.
 */
package com.belrazo.mxtp;

/**
 * The proxy the media engines connect through. Handed to the native join calls, which read these
 * fields by name.
 */
public class NetworkProxy {
    public String proxy;
    public int port;
    /**
     * True when the proxy needs the name and pass below.
     */
    public boolean authorization;
    public String name;
    public String pass;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;

    @Override
    public String toString() {
        return "NetworkProxy{" + proxy + ":" + port + ", authorization=" + authorization
                + ", http=" + httpEnabled + ", https=" + httpsEnabled + ", socks5=" + socket5Enabled + '}';
    }
}
