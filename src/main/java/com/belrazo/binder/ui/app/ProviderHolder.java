package com.belrazo.binder.ui.app;

/**
 * Holder for app info provider
 *
 */
public interface ProviderHolder {

    AppInfo getProvider();
}
