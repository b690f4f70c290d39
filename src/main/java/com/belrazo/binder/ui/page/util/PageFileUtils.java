/*
 * Static helpers for page data: a check on element type codes, a PNG file extension appender, and
 * a lookup of a feed's signature file name with a fallback.
 */
package com.belrazo.binder.ui.page.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.SignatureFile;

public class PageFileUtils {

    /**
     * Returns true only for the codes 60, 70, 80, 90 and 100. Any other value returns false.
     */
    public static boolean isSpecialElementType(int iElementType) {
        boolean ret = false;
        switch (iElementType) {
            case 60:
            case 70:
            case 80:
            case 90:
            case 100:
                ret = true;
        }

        return ret;
    }

    /**
     * The check ignores case, so "a.PNG" stays as it is while "a" becomes "a.png". Null or empty
     * input comes back unchanged.
     */
    public static String appendPngExtension(String fileName) {
        if (!TextUtils.isEmpty(fileName) && !fileName.toLowerCase().endsWith(".png")) {
            fileName = fileName + ".png";
        }
        return fileName;
    }

    /**
     * Returns an empty string, never null, for a null feed, for a null signature file, or when
     * neither the file name nor the original file's first page name gives a value.
     */
    public static String getSignatureFileName(Feed feed) {
        if (feed == null) {
            return "";
        }

        SignatureFile file = feed.getFeedSignatureFile();
        if (file == null) {
            return "";
        }

        String name = file.getFileName();
        if (TextUtils.isEmpty(name)) {
            // To get the origin one
            file = feed.getFeedOriginalSignatureFile();
            if (file != null && file.getFirstPage() != null) {
                name = file.getFirstPage().getName();
            }
        }

        return name != null ? name : "";
    }
}
