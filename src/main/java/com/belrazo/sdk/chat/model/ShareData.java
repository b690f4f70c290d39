/*
 * Holds a share link and a download link as two final strings that the constructor sets and
 * getters read back.
 */
package com.belrazo.sdk.chat.model;

public class ShareData {
    private final String shareLink;
    private final String downloadLink;

    public ShareData(String shareLink, String downloadLink) {
        this.shareLink = shareLink;
        this.downloadLink = downloadLink;
    }

    public String getShareLink() {
        return shareLink;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

}
