/*
 * Returns a new anonymous VersionProvider on each call, with a fixed version name and the same
 * version code that ServerConfigFactory reports as its client version.
 */
package com.belrazo.binder;

import com.belrazo.binder.ui.app.HasVersionProvider;
import com.belrazo.binder.ui.app.VersionProvider;

public class VersionProviderFactory implements HasVersionProvider {

    @Override
    public VersionProvider getVersionProvider() {
        return new VersionProvider() {
            @Override
            public String getVersionName() {
                return "5.0";
            }

            @Override
            public int getVersionCode() {
                return 181031;
            }
        };
    }
}
