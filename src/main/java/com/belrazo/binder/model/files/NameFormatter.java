package com.belrazo.binder.model.files;

import org.apache.commons.lang3.StringUtils;

/**
 * format the name for displaying
 */
public class NameFormatter {

    /**
     * judge if the character is CJK character
     *
     * @param c character
     * @return true if the character is CJK character, false otherwise
     */
    public static boolean isCjkCharacter(char c) {
        // Besides ideographs, this also accepts general punctuation and halfwidth/fullwidth forms,
        // so some non-ideograph characters return true.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        return ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION;
    }

    /**
     * get the displaying name by logic:
     * if first + last, if last name is cjk character, then last name first, otherwise first name first;
     * or use name instead; if the result is empty, use email
     *
     * @param first first name
     * @param last  last name
     * @param email email, used when no name is available
     * @param name  name
     * @return the formatted displaying name
     */
    public static String buildDisplayName(String first, String last, String email, String name) {
        // Null parts become empty so they are never formatted as "null".
        if (first == null) {
            first = "";
        }

        if (last == null) {
            last = "";
        }

        boolean bLastNameCjkChar = false;
        if (!StringUtils.isEmpty(last)) {
            // Only the first character of the last name decides the order.
            bLastNameCjkChar = isCjkCharacter(last.charAt(0));
        }

        String dispName = name;
        if (StringUtils.isNotEmpty(first) || StringUtils.isNotEmpty(last)) {
            if (bLastNameCjkChar) {
                // CJK order puts the last name first and joins the parts with no space. The other
                // order joins them with one space, which trim later removes when one part is
                // empty.
                dispName = String.format("%s%s", last, first);
            } else {
                dispName = String.format("%s %s", first, last);
            }
        }

        // Falls back to email when no name results, and to "" when there is no email either.
        if (StringUtils.isEmpty(dispName)) {
            if (StringUtils.isNotEmpty(email)) {
                dispName = email;
            } else {
                dispName = "";
            }
        } else {
            dispName = dispName.trim();
        }

        return dispName;
    }
}
