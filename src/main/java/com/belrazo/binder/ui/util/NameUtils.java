package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.files.NameFormatter;
import com.belrazo.util.Log;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.commons.lang3.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that derive display names and initials from contacts, members, rosters and feeds.
 * Every name getter returns "" rather than null when the object passed in is null.
 */
public class NameUtils {
    private static final String TAG = NameUtils.class.getSimpleName();

    /**
     * The range U+4E00 to U+9FA5 covers the basic CJK ideograph block. Characters outside it are
     * not treated as Han anywhere in this class.
     */
    private static Pattern hanPattern = Pattern.compile("[\u4E00-\u9FA5]+"); // Match Chinese
    private static Pattern upperCasePattern = Pattern.compile("[A-Z]"); // Match the English uppercase letters
    private static final Pattern digitPattern = Pattern.compile("[0-9]");
    private static HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();
    static {
        pinyinFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private NameUtils() {
    }

    /**
     * Get actor name from User instance, including member and contact.
     * For an editor member the team name is returned, otherwise the first available
     * of first name, last name, display name and email.
     * @param user The User instance
     * @return actor name
     */
    public static String getActorName(Contact user) {
        String name;
        if (user == null)
            name = "";
        else {
            // An editor's team name is returned as it is. It does not go through the fallback
            // chain or the final replacement with "".
            if (user instanceof Member && ((Member) user).isEditor()) {
                name = ((Member) user).getTeamName();
                return name;
            }

            name = user.getFirstName();
            if (StringUtils.isEmpty(name)) {
                name = user.getLastName();
            }
            if (StringUtils.isEmpty(name)) {
                name = user.getDisplayName();
            }
            if (StringUtils.isEmpty(name)) {
                name = user.getEmail();
            }
            if (StringUtils.isEmpty(name)) {
                name = "";
            }
        }
        return name;
    }

    /**
     * Get full name of the user.
     *
     * @param user the user.
     * @return user display name.
     */
    public static String getFullName(Contact user) {
        String fullName;
        if (user == null)
            fullName = "";
        else {
            // Display name comes first here, while getActorName and getFirstAvailableName try
            // first name first.
            fullName = user.getDisplayName();
            if (StringUtils.isEmpty(fullName)) {
                fullName = user.getFirstName();
            }
            if (StringUtils.isEmpty(fullName)) {
                fullName = user.getLastName();
            }
            if (StringUtils.isEmpty(fullName)) {
                fullName = user.getEmail();
            }
            // Only null is replaced at this step, so the email value is returned whenever it is
            // not null.
            if (null == fullName) {
                fullName = "";
            }
        }
        return fullName;
    }

    /**
     * Returns "#" for a null user. When StringUtils.isEmpty is true for both first and last name, only the first
     * character of the display name (or email) is used, so "John Smith" yields "J" rather than
     * "JS".
     */
    public static String getInitials(Contact user) {
        String initials;
        if (user == null) {
            initials = "#";
        } else {
            String firstName = user.getFirstName();
            String lastName = user.getLastName();
            if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
                String displayName = user.getDisplayName();
                if (!StringUtils.isEmpty(displayName)) {
                    initials = getInitials(displayName, null);
                } else {
                    initials = getInitials(user.getEmail(), null);
                }
            } else {
                initials = getInitials(firstName, lastName);
            }
        }
        return initials;
    }

    /**
     * Returns the initials of the roster.
     *
     */
    public static String getRosterInitials(SessionRoster user) {
        String initials;
        if (user == null) {
            initials = "#";
        } else {
            String firstName = user.getFirstName();
            String lastName = user.getLastName();
            if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
                initials = getInitials(user.getEmail(), null);
            } else {
                initials = getInitials(firstName, lastName);
            }
        }
        return initials;
    }

    /**
     * Takes at most one character from each name. Lowercase Latin letters count because of the
     * uppercasing before matching. Han characters are replaced by their pinyin initial, and digits
     * are kept. Anything else, such as "É" or punctuation, adds nothing, so the result can be "".
     * For example, ("alice", "李") gives "A" followed by the pinyin initial of 李.
     */
    public static String getInitials(String firstName, String lastName) {
        StringBuilder sb = new StringBuilder();
        String firstInitial;

        if (!StringUtils.isEmpty(firstName)) {
            firstInitial = firstName.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(firstInitial).find())
                sb.append(firstInitial);
            else if (hanPattern.matcher(firstInitial).find())
                sb.append(getPinyinInitial(firstInitial));
            else if (digitPattern.matcher(firstInitial).find())
                sb.append(firstInitial);
        }

        if (!StringUtils.isEmpty(lastName)) {
            firstInitial = lastName.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(firstInitial).find()) {
                sb.append(firstInitial);
            } else if (hanPattern.matcher(firstInitial).find()) {
                sb.append(getPinyinInitial(firstInitial));
            } else if (digitPattern.matcher(firstInitial).find()) {
                sb.append(firstInitial);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the uppercased first letter of the first reading of the first Han character that has
     * one. A reading starting with "zh" gives "Z". Returns "#" when no character yields a reading
     * or when the format combination is rejected.
     */
    public static String getPinyinInitial(String inputString) {
        String pinyin = "#"; // default labeled as #
        if (StringUtils.isEmpty(inputString))
            return pinyin;
        // Leading and trailing whitespace is trimmed before scanning, so those characters are
        // never examined.
        char[] input = inputString.trim().toCharArray();
        try {
            for (int i = 0; i < input.length; i++) {
                // Return the initial of the first Chinese character that has a pinyin reading.
                if (hanPattern.matcher(Character.toString(input[i])).find()) {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(input[i], pinyinFormat);

                    if (temp != null && temp.length != 0) {
                        return String.valueOf(Character.toUpperCase(temp[0].charAt(0)));
                    }
                }
            }

        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return pinyin;
    }

    /**
     * Convert string with Chinese characters to pinyin. (Pinyin is The most common system of phonetic notation for Mandarin Chinese)
     *
     * @param name original string
     * @return a string that Chinese characters had converted to corresponding pinyin
     */
    public static String convertHanToPinyin(String name) {

        // name must not be null. Non-Han characters are copied unchanged. For characters with
        // several readings, only the first is used. If the format is rejected, the text converted
        // so far is returned.
        char[] input = name.trim().toCharArray();
        StringBuilder sb = new StringBuilder();
        try {
            for (char c : input) {
                if (Character.toString(c).matches("[\\u4E00-\\u9FA5]+")) {
                    String[] temp = PinyinHelper.toHanyuPinyinStringArray(c, pinyinFormat);
                    sb.append(temp[0]);
                } else {
                    sb.append(c);
                }
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Joins first and last name as NameFormatter does: a last name starting with a CJK character
     * goes first with no space, otherwise "first last"; an empty part is left out and two empty
     * parts give "".
     */
    public static String joinName(String firstName, String lastName) {
        return NameFormatter.buildDisplayName(firstName, lastName, null, null);
    }

    /**
     * Determines if a String starts with hanzi.
     *
     * @param name the string to check
     * @return if name starts with hanzi
     */
    public static boolean startsWithHan(String name) {
        // Only the first character after trimming is tested.
        return !StringUtils.isBlank(name)
                && name.trim().substring(0, 1).matches("[\\u4E00-\\u9FA5]+");

    }

    /**
     * Get member name: team name if member is viewer or editor, otherwise get its display name or email.
     *
     * @param user Member instance
     * @return team name or member name
     */
    public static String getMemberName(Member user) {
        String name;
        if (user == null) {
            name = "";
        } else if (user.isEditor() || user.isViewer()) {
            name = user.getTeamName();
        } else {
            name = user.getDisplayName();
            if (StringUtils.isEmpty(name)) {
                name = user.getEmail();
            }
            if (StringUtils.isEmpty(name)) {
                name = "";
            }
        }
        return name;
    }

    /**
     * Get user roster name, if present its first name, otherwise its last name, if present its last name,
     * otherwise its display name, if present its display name,otherwise return empty string.
     *
     * @param roster SessionRoster instance
     * @return first name, last name or display name
     */
    public static String getRosterName(SessionRoster roster) {
        String name;
        if (roster == null) {
            name = "";
        } else {
            name = roster.getFirstName();
            if (StringUtils.isEmpty(name)) {
                name = roster.getLastName();
            }
            if (StringUtils.isEmpty(name)) {
                name = roster.getDisplayName();
            }
            if (StringUtils.isEmpty(name)) {
                name = "";
            }
        }
        return name;
    }

    /**
     * Get the first non-empty name of the contact, giving preference to first name, then last name, then display name.
     *
     * @param user Contact instance
     * @return name string
     */
    public static String getFirstName(Contact user) {
        String name;
        if (user == null) {
            name = "";
        } else {
            name = user.getFirstName();
            if (StringUtils.isEmpty(name)) {
                name = user.getLastName();
            }
            if (StringUtils.isEmpty(name)) {
                name = user.getDisplayName();
            }
            if (StringUtils.isEmpty(name)) {
                name = "";
            }
        }
        return name;
    }

    /**
     * Get contact name, if it is Member instance, call getMemberName, otherwise get its display name,
     * if display name is empty, get its email.
     *
     * @param user Contact instance
     * @return team name or member name
     */
    public static String getDisplayName(Contact user) {
        String name;
        if (user == null) {
            name = "";
        } else if (user instanceof Member) {
            // Members go through getMemberName, so their first and last names are never used here.
            name = getMemberName((Member) user);
        } else {
            name = user.getDisplayName();
            if (StringUtils.isEmpty(name)) {
                name = user.getEmail();
            }
            if (StringUtils.isEmpty(name)) {
                name = "";
            }
        }
        return name;
    }

    /**
     * If the member is an editor, get its team name, else return its full name.
     *
     * @param user Member instance
     * @return title string
     */
    public static String getMemberTitle(Member user) {
        String title;
        if (user == null) {
            title = "";
        } else if (user.isEditor()) {
            title = user.getTeamName();
        } else {
            title = NameUtils.getFullName(user);
        }
        return title;
    }

    /**
     * Determine if a string contains Chinese characters
     *
     * @param str the string to check
     * @return boolean
     */
    public static boolean containsHan(String str) {
        // str must not be null. A Han character anywhere in the string is enough for a match.
        Matcher matcher = hanPattern.matcher(str);
        return matcher.find();
    }

    public static String getFeedActorName(Feed feed) {
        String name;
        if (feed == null) {
            Log.w(TAG, "getActorFullNameFromFeed: no feed object!");
            name = "";
        } else {
            // The full-name order is used here, so display name is preferred over first name.
            Contact actor = feed.getActor();
            if (actor != null) {
                name = getFullName(actor);
            } else {
                Log.w(TAG, "getActorFullNameFromFeed: no feed actor! feed={}", feed);
                name = "";
            }
        }
        return name;
    }

    public static String getAssigneeName(Feed feed) {
        String name = "";

        if (feed != null) {
            // No warning is logged here when the feed or its first effected user is absent.
            Contact firstUser = feed.getFirstEffectedUser();
            if (firstUser != null)
                name = getFullName(firstUser);
        }

        return name;
    }
}
