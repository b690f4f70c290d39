// Stand-in for the maker's client SDK and its server (which cannot be had): certificate settings.
package com.belrazo.isdk;

public class IsdkConfig {
    public String certCommonName;
    public String certOrganization;
    public boolean ignoreBadCert;
}
