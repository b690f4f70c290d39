/*
 * Holds endpoint strings as pairs of an HTTPS address and a WSS address on port 443 for the
 * sandbox, default, MX and GH board domains. It also holds resource server addresses, an email
 * domain, a suffix, a keyword string and a cross-DC flag. Only the two GH_RSC constants are final;
 * every other field is a plain static that code may reassign at run time.
 */
package com.belrazo.binder;

public class SDKConstant {

    public static final String GH_RSC_SERVER_CN = "https://rscn.meetly.example";
    public static final String GH_RSC_SERVER_US = "https://rsc.meetly.example";

    public static String SANDBOX_BOARD_DOMAIN_URL = "https://sandbox.acme.example";
    public static String SANDBOX_BOARD_DOMAIN_WSS = "wss://sandbox.acme.example:443";

    public static String BOARD_DOMAIN_URL = "https://www.acme.example";
    public static String BOARD_DOMAIN_WSS = "wss://wss.acme.example:443";

    public static String MX_BOARD_DOMAIN_URL = "https://www.acme.example";
    public static String MX_BOARD_DOMAIN_WSS = "wss://wss.acme.example:443";

    public static String GH_BOARD_DOMAIN_URL = "https://www.meetly.example";
    public static String GH_BOARD_DOMAIN_WSS = "wss://wss.meetly.example:443";

    public static String RSC_SERVER_CN = "https://rscn.acme.example";
    public static String RSC_SERVER_US = "https://rsc.acme.example";

    public static String BINDER_EMAIL_DOMAIN = "acme.example";

    public static String GROUP_BOARD_UNREAD_SUFFIX = "Board_";

    public static String KEYWORD_BELRAZO = "belrazo";

    public static boolean CROSSDC_ENABLED = false;
}
