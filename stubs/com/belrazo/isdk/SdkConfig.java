// Stand-in for the maker's client SDK and its server (which cannot be had): start-up settings of the client.
package com.belrazo.isdk;

public class SdkConfig {
    public String userAgent;
    public String appFolder;
    public String serverUrl;
    public String domain;
    public String httpsDomain;
    public String wssDomain;
    public String clientId;
    public String appId;
    public boolean enabled;
    public String nativeLibraryDir;
    public IsdkConfig certConfig;
    public boolean proxyEnabled;
    public IsdkProxyConfig proxyConfig;
}
