/*
 * A process-wide singleton whose synchronized methods share the domain URL, the chosen proxy and
 * the credentials. setDomainUrl must be called before load, or load finds no proxy. setCredentials
 * may come before or after load, because applyCredentials copies the stored name and password onto
 * whichever NetworkProxy is current. Readers such as the video join take getNetworkProxy at the
 * moment they connect.
 */
package com.belrazo.meetsdk.network;

import android.text.TextUtils;

import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.util.Log;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/**
 * The network proxy the meet media use to reach the server at the domain URL. load() asks the
 * system which proxy serves that URL; credentials given for a proxy are kept while the same proxy
 * stays in use.
 */
public class ProxyConfig {
    private static final String TAG = ProxyConfig.class.getSimpleName();
    private static final ProxyConfig instance = new ProxyConfig();

    private String domainUrl;
    /**
     * A fresh object is built on every load; it is null for a direct connection.
     */
    private NetworkProxy networkProxy;
    private String userName;
    private String password;

    public static ProxyConfig getInstance() {
        return instance;
    }

    public synchronized void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    /**
     * Reads the system proxy for the domain URL. Without a domain URL, or when the connection is
     * direct, there is no proxy.
     */
    public synchronized void load() {
        NetworkProxy loaded = null;
        if (!TextUtils.isEmpty(domainUrl)) {
            try {
                ProxySelector selector = ProxySelector.getDefault();
                // getDefault may return null, and new URI throws on a malformed URL; in both cases
                // no proxy is chosen, and the exception is logged below.
                List<Proxy> proxies = selector != null ? selector.select(new URI(domainUrl)) : null;
                if (proxies != null) {
                    for (Proxy p : proxies) {
                        // The first entry that is neither DIRECT nor missing a socket address
                        // wins. For example, with [DIRECT, HTTP on port 8080], DIRECT is skipped
                        // and the HTTP entry gives port 8080 with httpEnabled and httpsEnabled
                        // true and socket5Enabled false.
                        if (p.type() != Proxy.Type.DIRECT && p.address() instanceof InetSocketAddress) {
                            InetSocketAddress address = (InetSocketAddress) p.address();
                            loaded = new NetworkProxy();
                            // getHostString returns the host as configured, without a reverse name
                            // lookup.
                            loaded.proxy = address.getHostString();
                            loaded.port = address.getPort();
                            loaded.httpEnabled = p.type() == Proxy.Type.HTTP;
                            loaded.httpsEnabled = p.type() == Proxy.Type.HTTP;
                            loaded.socket5Enabled = p.type() == Proxy.Type.SOCKS;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "load: cannot select a proxy for {}: {}", domainUrl, e.toString());
            }
        }
        // Credentials belong to a proxy: they are dropped when the proxy changes.
        if (loaded == null || networkProxy == null || !TextUtils.equals(loaded.proxy, networkProxy.proxy)
                || loaded.port != networkProxy.port) {
            userName = null;
            password = null;
        }
        networkProxy = loaded;
        // Copies the surviving credentials onto the new object; without this step a reloaded proxy
        // would carry no name or pass.
        applyCredentials();
    }

    /**
     * The proxy in use, or null for a direct connection.
     */
    public synchronized NetworkProxy getNetworkProxy() {
        return networkProxy;
    }

    public synchronized void setCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
        applyCredentials();
    }

    /**
     * Forgets the proxy and its credentials, as after a logout.
     */
    public synchronized void reset() {
        // domainUrl is kept, so a later load can find the proxy again, but the credentials must be
        // given anew.
        networkProxy = null;
        userName = null;
        password = null;
    }

    /**
     * Runs only from synchronized methods, which hold the lock it needs. It does nothing while
     * there is no proxy.
     */
    private void applyCredentials() {
        if (networkProxy != null) {
            networkProxy.name = userName;
            networkProxy.pass = password;
            // authorization depends only on the user name; an empty password still counts as
            // authorized.
            networkProxy.authorization = !TextUtils.isEmpty(userName);
        }
    }
}
