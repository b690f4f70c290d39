/*
 * Splits a SIP address into display name, user part and host with one regular expression, and
 * falls back to the whole trimmed text as the user part when the pattern does not match.
 * SipAddressParts carries the result, and toSipUri and formatNumber build a URI or a readable
 * number from it. isSipAddress is a separate, cheaper test on the raw text that never runs the
 * pattern.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads SIP addresses such as "Ann Lee" &lt;sip:1002@pbx.example.com&gt;, sip:1002@pbx or a plain
 * number.
 */
public class SipAddressParser {
    /**
     * Group 1 is an optional display name before '<', with surrounding quotes dropped. An optional
     * sip: or sips: scheme is skipped. Group 2 is the user part up to '@', '>', ';' or a space,
     * and group 3 is the host up to '>', ';' or a space. Parameters and a closing '>' are matched
     * but thrown away.
     */
    private static final Pattern ADDRESS = Pattern.compile(
            "^\\s*(?:\"?([^\"<]*?)\"?\\s*<)?\\s*(?:sips?:)?([^@>;\\s]*)(?:@([^>;\\s]*))?[^>]*>?\\s*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * The parts of an address; a missing part is ""
     */
    public static class SipAddressParts {
        /**
         * Name shown with the address
         */
        public String displayName = "";
        /**
         * User part: the number or name before '@'
         */
        public String number = "";
        /**
         * The user part, the part to dial first
         */
        public String primary = "";
        /**
         * The host after '@'
         */
        public String secondary = "";

        /**
         * "sip:user@host", or "sip:user" without a host
         */
        public String toSipUri() {
            return "sip:" + number + (TextUtils.isEmpty(secondary) ? "" : "@" + secondary);
        }
    }

    private SipAddressParser() {
    }

    /**
     * Whether the text is a SIP address rather than a plain number: it has a "sip:" scheme or
     * a host.
     */
    public static boolean isSipAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        String lower = address.toLowerCase();
        // Lower-casing lets "SIP:" and "SIPS:" count too; the '@' test needs no case change.
        return lower.contains("sip:") || lower.contains("sips:") || address.contains("@");
    }

    public static SipAddressParts parse(String address) {
        SipAddressParts parts = new SipAddressParts();
        // Null input gives parts that are all "".
        if (address == null) {
            return parts;
        }
        Matcher m = ADDRESS.matcher(address);
        if (m.matches()) {
            parts.displayName = m.group(1) == null ? "" : m.group(1).trim();
            parts.number = m.group(2) == null ? "" : m.group(2);
            parts.secondary = m.group(3) == null ? "" : m.group(3);
        } else {
            parts.number = address.trim();
        }
        // After parse, primary always equals number.
        parts.primary = parts.number;
        return parts;
    }

    /**
     * The number laid out for reading, e.g. "123456789" gives "123 456 789"
     */
    public static String formatNumber(SipAddressParts parts) {
        // Null parts give "" without calling the formatter.
        return parts == null ? "" : BinderUtils.formatPhoneNumber(parts.number);
    }
}
