/*
 * Drives BinderAppDelegate with a system ProxySelector that always returns one HTTP proxy, and
 * with connection-state callbacks that report proxy errors. It then checks ProxyConfig, the
 * client's proxy config and the dialogs shown. Each test starts from a CONNECTED state followed by
 * a proxy-settings change. restore puts back the saved selector and resets the ProxyConfig
 * singleton, so no proxy state carries over between tests. proxyFailure reports a DISCONNECTED
 * proxy error and runs pending main-looper work, so any dialog is visible when it returns.
 */
package com.belrazo.binder.ui.app;

import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.ui.common.AppLifecycleRegistry;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.IsdkProxyConfig;
import com.belrazo.meetsdk.network.ProxyConfig;
import com.belrazo.mxtp.NetworkProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * The app behind a network proxy: it follows the system proxy, asks for the proxy's user and
 * password when the client is refused for them, and warns when the proxy keeps failing.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyAuthTest {
    private final ProxySelector original = ProxySelector.getDefault();

    @Before
    public void systemProxy() {
        // Overlay drawing is allowed by default; one test withdraws it for a single failure.
        ShadowSettings.setCanDrawOverlays(true);
        // the client starts connected, which clears any earlier run of proxy failures
        BinderAppDelegate.getInstance().onConnectionStateChanged(IsdkClient.ConnectionState.CONNECTED,
                IsdkClient.ErrorReason.NONE, IsdkClient.ErrorType.NONE);
        // Every URI is routed through the same HTTP proxy on port 3128. The host stays unresolved,
        // so nothing is looked up.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.local", 3128)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        // the system's proxy-change broadcast, as the app's receiver passes it on
        BinderAppDelegate.getInstance().onProxySettingsChanged();
    }

    @After
    public void restore() {
        ProxySelector.setDefault(original);
        // ProxyConfig is a process-wide singleton, so the credentials set by one test would leak
        // into the next without this reset.
        ProxyConfig.getInstance().reset();
    }

    static void proxyFailure(IsdkClient.ErrorReason reason) {
        BinderAppDelegate.getInstance().onConnectionStateChanged(IsdkClient.ConnectionState.DISCONNECTED,
                reason, IsdkClient.ErrorType.ERROR_TYPE_PROXY);
        // Runs work queued on the main looper, so any dialog or warning caused by the failure is
        // visible on return.
        idle(0);
    }

    @Test
    public void aRefusedPasswordAsksForTheProxyCredentials() {
        // After the settings change, host and port are taken from the selector's proxy.
        NetworkProxy proxy = ProxyConfig.getInstance().getNetworkProxy();
        assertEquals("proxy.local", proxy.proxy);
        assertEquals(3128, proxy.port);

        // without leave to draw over other apps the dialog cannot show; it is asked again later
        ShadowSettings.setCanDrawOverlays(false);
        proxyFailure(IsdkClient.ErrorReason.PROXY_PASSWD);
        assertNull(ShadowDialog.getLatestDialog());
        ShadowSettings.setCanDrawOverlays(true);
        // The same failure, now with overlays allowed, shows the dialog: the request denied
        // earlier is made again.
        proxyFailure(IsdkClient.ErrorReason.PROXY_PASSWD);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog names the proxy as host:port.
        assertEquals("proxy.local:3128", ((TextView) dialog.findViewById(R.id.tv_comment)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edt_user_name)).setText("ann");
        ((EditText) dialog.findViewById(R.id.edt_password)).setText("s3cret");
        // The positive button submits the fields; idle lets the credentials reach both configs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        proxy = ProxyConfig.getInstance().getNetworkProxy();
        // The credentials land in ProxyConfig with authorization switched on, and also in the
        // client's IsdkProxyConfig.
        assertTrue(proxy.authorization);
        assertEquals("ann", proxy.name);
        assertEquals("s3cret", proxy.pass);
        IsdkProxyConfig client = ClientProvider.getInstance().getProxyConfig();
        assertEquals("ann", client.name);
        assertEquals("s3cret", client.pass);
    }

    @Test
    public void theSixthProxyFailureInARowWarnsOnce() throws Exception {
        // the registry follows the process's first application; each test here builds a new one
        Field first = AppLifecycleRegistry.class.getDeclaredField("instance");
        first.setAccessible(true);
        // Clearing the static field lets init bind the registry to this test's application.
        first.set(null, null);
        AppLifecycleRegistry.init(RuntimeEnvironment.getApplication());
        // A started app gives the warning an activity to appear over.
        startApp();
        // Whatever dialog already exists is the baseline; the checks compare identities, not
        // contents.
        Dialog before = ShadowDialog.getLatestDialog();
        // Five proxy failures in a row show no new dialog.
        for (int i = 0; i < 5; i++) {
            proxyFailure(IsdkClient.ErrorReason.NONE);
        }
        assertSame(before, ShadowDialog.getLatestDialog());
        // The sixth consecutive failure shows the warning.
        proxyFailure(IsdkClient.ErrorReason.NONE);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotSame(before, warning);
        assertNotNull(warning);
        // Six more failures, with no CONNECTED state in between, show nothing further, so the
        // warning appears once per run.
        for (int i = 0; i < 6; i++) {
            proxyFailure(IsdkClient.ErrorReason.NONE);
        }
        assertSame(warning, ShadowDialog.getLatestDialog());
    }
}
