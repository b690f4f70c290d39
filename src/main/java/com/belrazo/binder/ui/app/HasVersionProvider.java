package com.belrazo.binder.ui.app;

/**
 * Holder for app version provider
 *
 */
public interface HasVersionProvider {

    VersionProvider getVersionProvider();
}
