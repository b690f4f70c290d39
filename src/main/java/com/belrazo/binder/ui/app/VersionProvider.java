/*
 * Interface that supplies the app's version name and numeric version code.
 */
package com.belrazo.binder.ui.app;

/**
 * The version shown in the settings and sent with support requests.
 */
public interface VersionProvider {
    String getVersionName();

    int getVersionCode();
}
