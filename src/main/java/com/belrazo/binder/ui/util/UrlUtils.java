/*
 * String helpers for emptiness, equality and e-mail checks, plus isUrl, which adds exclusion
 * checks on top of a general address pattern. The exclusion patterns are built on every call from
 * the host that getDomain takes out of the app's server URL.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;
import android.util.Patterns;

import com.belrazo.binder.ui.app.BinderAppDelegate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtils {

    /**
     * Case-insensitive, and the whole string must match: an optional http or https scheme, then
     * either four dot-separated groups of 1 to 3 digits or domain labels ending in a top level of
     * 2 to 6 letters, then an optional port of 1 to 4 digits and an optional path. A bare single
     * word such as localhost has no top level and fails.
     */
    private static final Pattern URL_PATTERN =
            Pattern.compile(
                    "^((https|http)?://)?"
                            + "(([0-9]{1,3}\\.){3}[0-9]{1,3}"
                            + "|"
                            + "([0-9a-z_!~*'()-]+\\.)*"
                            + "([0-9a-z][0-9a-z-]{0,61})?[0-9a-z]\\."
                            + "[a-z]{2,6})"
                            + "(:[0-9]{1,4})?"
                            + "((/?)|(/[0-9a-z_!~*'().;?:@&=+$,%#-]+)+/?)$",
                    Pattern.CASE_INSENSITIVE);

    public static boolean isEmpty(String str) {
        // Whitespace-only text counts as empty here, unlike with TextUtils.isEmpty, so nullToEmpty
        // turns "  " into "".
        return (str == null) || (str.trim().length() == 0);
    }

    public static String nullToEmpty(String s) {
        return (isEmpty(s)) ? "" : s;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isEqual(CharSequence one, CharSequence two) {
        // Two nulls are equal. Otherwise equals() decides, so a String and a StringBuilder holding
        // the same characters are not equal.
        return ((one == null) ? two == null : one.equals(two));
    }

    @SuppressWarnings("unused")
    public static boolean isUrl(String url) {
        // E-mails and the server's own view, meet and room links are not treated as web URLs.
        Matcher m = URL_PATTERN.matcher(url);
        return m.matches() && !isValidEmail(url) && !isViewLink(url) && !isMeetOrRoomLink(url);
    }

    private static boolean isViewLink(String url) {
        final String host = getDomain();
        // After the host, the link may have one optional path segment, then needs /#view, /#/view
        // or /v, then 50 to 60 letters or digits; matching is case-sensitive.
        String viewLinkPattern = "^((https|http)://)?" + host +
                "(/[a-zA-Z0-9]*)?" + "(/#view|/#/view|/v)/[a-zA-Z0-9]{50,60}$";

        Pattern pattern = Pattern.compile(viewLinkPattern);
        Matcher matcher = pattern.matcher(url);
        return matcher.matches();
    }

    private static boolean isMeetOrRoomLink(String url) {
        final String host = getDomain();
        // Three forms are tried in turn and the first match returns true: 9 to 15 digits directly
        // after the host, a meet code of 23 to 40 letters or digits, or any text after a room
        // path.
        String roomLinkPattern = "^((https|http)://)?" + host + "/\\d{9,15}$";
        String meetLinkPattern = "^((https|http)://)?" + host +
                "(/[a-zA-Z0-9]*)?" + "(/#meet|/#/meet)/[a-zA-Z0-9]{23,40}$";
        String newRoomLinkPattern = "^((https|http)://)?" + host +
                "(/[a-zA-Z0-9]*)?" + "(/#room|/#/room|/room)/.*";

        Pattern pattern = Pattern.compile(roomLinkPattern);
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            return true;
        }

        pattern = Pattern.compile(meetLinkPattern);
        matcher = pattern.matcher(url);
        if (matcher.matches()) {
            return true;
        }

        pattern = Pattern.compile(newRoomLinkPattern);
        matcher = pattern.matcher(url);
        if (matcher.matches()) {
            return true;
        }

        return false;
    }

    private static String getDomain() {
        String host = BinderAppDelegate.getInstance().getServerUrl();
        int begin = host.indexOf("://");
        if (begin >= 0) {
            host = host.substring(begin + 3);
        }

        return host;
    }
}
