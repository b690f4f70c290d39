/*
 * Static helpers that compare the start of a value with an index keyword, with both upper-cased in
 * one fixed locale.
 */
package com.belrazo.binder.ui.widget.indexFastScrollView.util;

import java.util.Locale;

/**
 * Matching list items against the letters of a fast-scroll index.
 */
public class LetterMatcher {

    private LetterMatcher() {
    }

    /**
     * Whether value starts with keyword, ignoring case; e.g. "anna" matches "A".
     */
    public static boolean matches(String value, String keyword) {
        // Locale.ENGLISH gives the same case folding on every device, whatever its default locale.
        // A null on either side gives false.
        return value != null && keyword != null
                && value.toUpperCase(Locale.ENGLISH).startsWith(keyword.toUpperCase(Locale.ENGLISH));
    }

    public static boolean match(String value, String keyword) {
        return matches(value, keyword);
    }
}
