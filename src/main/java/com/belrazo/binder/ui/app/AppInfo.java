package com.belrazo.binder.ui.app;

/**
 * versioning related data interface
 *
 */
public interface AppInfo {

    String getAppName();

    String getPackageName();

    String getVersionName();

    int getVersionCode();

    boolean isForceUpgrade();

    String getDownloadUrl();

    String getApkFileName();

    String getChangeLog();
}
