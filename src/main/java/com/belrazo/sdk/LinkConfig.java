package com.belrazo.sdk;

/**
 * Certificate settings for self-signed servers. Fields default to null and false, and are copied
 * into the internal SDK config during core init.
 */
public class LinkConfig {
    private String certOrganization;
    private String certCommonName;
    private boolean ignoreBadCert;

    /**
     * Gets the organization of the certificate, used for self-signed certificates.
     *
     * @return The organization of the certificate.
     */
    public String getCertOrganization() {
        return certOrganization;
    }

    public void setCertOrganization(String certOrganization) {
        this.certOrganization = certOrganization;
    }

    /**
     * Gets the common name of the certificate, used for self-signed certificates.
     *
     * @return The common name of the certificate.
     */
    public String getCertCommonName() {
        return certCommonName;
    }

    public void setCertCommonName(String certCommonName) {
        this.certCommonName = certCommonName;
    }

    /**
     * Whether a bad certificate is ignored; meant for self-signed certificates only.
     * @return Whether ignoring bad cert.
     */
    public boolean isIgnoreBadCert() {
        return ignoreBadCert;
    }

    public void setIgnoreBadCert(boolean ignoreBadCert) {
        this.ignoreBadCert = ignoreBadCert;
    }
}
