// Stand-in for the maker's client SDK and its server (which cannot be had): network proxy settings.
package com.belrazo.isdk;

public class IsdkProxyConfig {
    public String proxy;
    public int port;
    public String name;
    public String pass;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;
    public boolean authorization;
}
