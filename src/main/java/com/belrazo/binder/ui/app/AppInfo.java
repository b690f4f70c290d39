/*
 * Read-only source of server and socket endpoints, the app name and version, and upgrade details:
 * whether it is forced, download link, file name and change log.
 */
package com.belrazo.binder.ui.app;

/**
 * versioning related data interface
 *
 */
public interface AppInfo {

    String getServerUrl();

    String getWssDomain();

    String getName();

    int getClientVersion();

    boolean isForceUpgrade();

    String getDownloadUrl();

    String getApkFileName();

    String getChangeLog();
}
