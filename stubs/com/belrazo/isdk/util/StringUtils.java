// Stand-in for the maker's client SDK and its server (which cannot be had): string helper.
package com.belrazo.isdk.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
