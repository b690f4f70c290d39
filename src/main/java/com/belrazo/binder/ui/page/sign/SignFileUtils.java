/*
 * Works out the display name of a feed's signature file.
 */
package com.belrazo.binder.ui.page.sign;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.util.FileUtils3;

/**
 * Names shown for signature files.
 */
public class SignFileUtils {

    /**
     * Static helpers only; there are no instances.
     */
    private SignFileUtils() {
    }

    /**
     * Name of the signature file the feed is about, or "" when it has none
     */
    public static String getFileName(Feed feed) {
        // A null feed or a feed without a signature file gives "".
        SignatureFile file = feed != null ? feed.getFeedSignatureFile() : null;
        return file != null ? FileUtils3.getFileName(file) : "";
    }
}
