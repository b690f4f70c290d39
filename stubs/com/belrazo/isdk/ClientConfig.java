// Stand-in for the maker's client SDK and its server (which cannot be had): settings of the push-notification process's client.
package com.belrazo.isdk;

public class ClientConfig {
    public String userAgent;
    public String nativeLibDir;
    public String dataDir;
    public String serverUrl;
    public String serverConfig;
    public boolean autoStart;
}
