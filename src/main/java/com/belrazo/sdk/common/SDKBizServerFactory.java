/*
 * Supplies the server endpoints and app metadata for the SDK through one lazily created AppInfo
 * object. The factory is configured once in a constructor, either with a single base domain or
 * with separate https and wss domains. The inner provider reads those final fields each time a URL
 * is asked for. A non-empty base domain always wins: a scheme is prepended to it, while the
 * separate domains are returned exactly as given.
 */
package com.belrazo.sdk.common;

import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.ui.app.AppInfo;
import com.belrazo.binder.ui.app.ProviderHolder;

import org.apache.commons.lang3.StringUtils;

/**
 * Biz server related provider factory
 */
public class SDKBizServerFactory implements ProviderHolder {
    private final String baseDomain;
    private final String httpsDomain;   // Https domain
    private final String wssDomain;     // Wss domain

    /**
     * Created on the first getProvider call and reused afterwards.
     */
    private ServerUrlProvider provider;

    /**
     * Custom the server domains based on the base domain. The http and wss domains are the prefix variations.
     *
     * @param baseDomain domain used for both the https and the wss urls
     */
    public SDKBizServerFactory(String baseDomain) {
        this.baseDomain = baseDomain;
        this.httpsDomain = null;
        this.wssDomain = null;
    }

    /**
     * With this constructor baseDomain is null, so every URL getter falls back to these values
     * unchanged, with no scheme added.
     */
    public SDKBizServerFactory(String httpsDomain, String wssDomain) {
        this.baseDomain = null;
        this.httpsDomain = httpsDomain;
        this.wssDomain = wssDomain;
    }

    @Override
    public AppInfo getProvider() {
        if (provider == null) {
            synchronized (ServerUrlProvider.class) {
                // Checked again under the lock so that two racing callers do not both construct a
                // provider.
                if (provider == null) {
                    provider = new ServerUrlProvider();
                }
            }
        }
        return provider;
    }

    private class ServerUrlProvider implements AppInfo {

        @Override
        public String getServerUrl() {
            return !StringUtils.isEmpty(baseDomain) ? "https://" + baseDomain : httpsDomain;
        }

        @Override
        public String getWssDomain() {
            // Same rule as getServerUrl, with the wss scheme and wssDomain as the fallback.
            return !StringUtils.isEmpty(baseDomain) ? "wss://" + baseDomain : wssDomain;
        }

        @Override
        public String getName() {
            return "Example SDK";
        }

        @Override
        public int getClientVersion() {
            return 181031;
        }

        @Override
        public boolean isForceUpgrade() {
            return false;
        }

        @Override
        public String getDownloadUrl() {
            // Chooses the partner host when either the base domain or the https domain ends with
            // the partner suffix; the wss domain is not consulted.
            if ((!StringUtils.isEmpty(baseDomain) && baseDomain.endsWith("partner.example"))||
                    (!StringUtils.isEmpty(httpsDomain) && httpsDomain.endsWith("partner.example"))) {
                return "https://rscn.partner.example";
            } else {
                return "https://rscn.vendor.example";
            }
        }

        @Override
        public String getApkFileName() {
            if ((!StringUtils.isEmpty(baseDomain) && baseDomain.endsWith("partner.example"))||
                    (!StringUtils.isEmpty(httpsDomain) && httpsDomain.endsWith("partner.example"))) {
                return "https://rsc.partner.example";
            } else {
                return "https://rsc.vendor.example";
            }
        }

        @Override
        public String getChangeLog() {
            return SDKConstant.BINDER_EMAIL_DOMAIN;
        }
    }
}
