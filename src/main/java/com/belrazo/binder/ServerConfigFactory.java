package com.belrazo.binder;

import com.belrazo.binder.ui.app.AppInfo;
import com.belrazo.binder.ui.app.ProviderHolder;

/**
 * Holds one provider per factory; BaseApplication makes a new factory in both init and reinit.
 */
public class ServerConfigFactory implements ProviderHolder {

    private ServerConfigProvider provider;

    /**
     * Every getter but getServerUrl returns a fixed literal that callers receive under these
     * member names; isForceUpgrade is always false. The server address is the system property
     * belrazo.server (read at each call), by default https://globex.initech.example.
     */
    private class ServerConfigProvider implements AppInfo {
        @Override
        public String getServerUrl() {
            return System.getProperty("belrazo.server", "https://globex.initech.example");
        }

        @Override
        public String getWssDomain() {
            return "wss://globex.initech.example";
        }

        @Override
        public String getName() {
            return "Acme Android";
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
            return "https://rscn.acme.example";
        }

        @Override
        public String getChangeLog() {
            return "https://rsc.acme.example";
        }

        @Override
        public String getApkFileName() {
            return "email.globex.example";
        }
    }

    @Override
    public AppInfo getProvider() {
        // Created once per factory, with the first creation locked on ServerConfigProvider.class.
        if (provider == null) {
            synchronized (ServerConfigProvider.class) {
                if (provider == null) {
                    provider = new ServerConfigProvider();
                }
            }
        }
        return provider;
    }
}
