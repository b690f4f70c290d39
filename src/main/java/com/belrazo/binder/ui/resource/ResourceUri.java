/*
 * Builds URI strings for local images by putting a fixed scheme in front of a path.
 */
package com.belrazo.binder.ui.resource;

/**
 * URI schemes of local images: an app resource ("package/resId") or a file path.
 */
public enum ResourceUri {
    ANDROID_RESOURCE("android.resource://"),
    FILE("file://");

    private final String scheme;

    ResourceUri(String scheme) {
        this.scheme = scheme;
    }

    /**
     * The path prefixed with this scheme, e.g. FILE.toUri("/a/b.png") is "file:///a/b.png".
     */
    public String toUri(String path) {
        // This is plain concatenation: no slash is added or checked, so the path must bring its
        // own, as in the FILE example.
        return scheme + path;
    }
}
