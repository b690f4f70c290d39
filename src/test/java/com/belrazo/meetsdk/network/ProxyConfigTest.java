/*
 * Installs a ProxySelector whose answer is the mutable field current, so each step can change the
 * system proxy and call load again. ProxyConfig is a singleton and the default selector is
 * process-wide, so restore puts both back after every test. The test walks from no proxy, to an
 * HTTP proxy with credentials, to a SOCKS proxy on the same host.
 */
package com.belrazo.meetsdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrazo.mxtp.NetworkProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** The media proxy follows the system proxy of the server URL and keeps credentials per proxy. */
@RunWith(RobolectricTestRunner.class)
public class ProxyConfigTest {
    /**
     * Captured at construction so that restore can reinstate it.
     */
    private final ProxySelector original = ProxySelector.getDefault();
    private Proxy current = Proxy.NO_PROXY;

    private final ProxySelector selector = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            // The URI is ignored: every lookup gets whatever proxy current holds at that moment.
            return Collections.singletonList(current);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    };

    @After
    public void restore() {
        ProxySelector.setDefault(original);
        ProxyConfig.getInstance().reset();
    }

    @Test
    public void proxyAndCredentialsFollowTheSystemProxy() {
        ProxySelector.setDefault(selector);
        ProxyConfig config = ProxyConfig.getInstance();
        config.setDomainUrl("https://meet.example.com");

        config.load();
        // With NO_PROXY selected, no NetworkProxy is expected at all.
        assertNull(config.getNetworkProxy());

        current = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.local", 3128));
        config.load();
        config.setCredentials("ann", "pw");
        // load runs again after the credentials are set, before the proxy is read.
        config.load();
        NetworkProxy proxy = config.getNetworkProxy();
        assertEquals("proxy.local", proxy.proxy);
        assertEquals(3128, proxy.port);
        assertTrue(proxy.httpEnabled && !proxy.socket5Enabled);
        assertTrue(proxy.authorization);
        assertEquals("ann", proxy.name);

        // Switching to a different proxy (SOCKS on port 1080) is expected to drop the credentials
        // stored for the HTTP one, because they are kept per proxy.
        current = new Proxy(Proxy.Type.SOCKS, InetSocketAddress.createUnresolved("proxy.local", 1080));
        config.load();
        proxy = config.getNetworkProxy();
        assertTrue(proxy.socket5Enabled);
        assertFalse(proxy.authorization);
        assertNull(proxy.pass);
    }
}
