/*
 * Hands out a fixed version name and code; the code equals the client version reported by
 * SDKBizServerFactory.
 */
package com.belrazo.sdk.common;

import com.belrazo.binder.ui.app.HasVersionProvider;
import com.belrazo.binder.ui.app.VersionProvider;

public class SDKVersionFactoryImpl implements HasVersionProvider {
    @Override
    public VersionProvider getVersionProvider() {
        // A new provider object is made on each call, and it holds no state.
        return new VersionProvider() {

            @Override
            public String getVersionName() {
                return "5.0.28";
            }

            @Override
            public int getVersionCode() {
                return 181031;
            }
        };
    }
}
