/*
 * Plain JUnit tests of the name helpers, with no Android runner. They cover initials from two name
 * parts, joining a first and last name, and spotting a leading Han character. Each case feeds edge
 * input such as null, empty, digits, punctuation or leading spaces, and compares exact strings or
 * booleans.
 */
package com.belrazo.binder.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Avatar initials of a chat row built from a contact card's first and last name
 * (FeedAdapter2, MeetRingActivity and the profile screens call the two-name form).
 */
public class NameUtilsTest {
    @Test
    public void initialsTakeOneLetterFromEachName() {
        // Lowercase parts come back uppercased, one letter per part.
        assertEquals("AB", NameUtils.getInitials("alice", "bob"));
        // A null first name is skipped without failing, which leaves only the last name's letter.
        assertEquals("Z", NameUtils.getInitials(null, "zed"));
        // A digit counts as an initial but a part of only punctuation gives none, so "7even" and
        // "!" yield just "7".
        assertEquals("7", NameUtils.getInitials("7even", "!"));
        // Empty and null together are expected to give the empty string, not an exception.
        assertEquals("", NameUtils.getInitials("", null));
    }

    /**
     * Title of a direct conversation and name of a contact row: first and last name joined, a
     * CJK last name first with no space, an empty part left out.
     */
    @Test
    public void joinedNamePutsACjkLastNameFirstAndDropsEmptyParts() {
        assertEquals("Ann Lee", NameUtils.joinName("Ann", "Lee"));
        // The last name is the second argument, yet the expected string starts with it and has no
        // space between the parts.
        assertEquals("\u738b\u660e", NameUtils.joinName("\u660e", "\u738b"));
        // An empty last name drops the joining space and leaves the first part unchanged.
        assertEquals("ann@example.com", NameUtils.joinName("ann@example.com", ""));
        assertEquals("", NameUtils.joinName(null, null));
    }

    /**
     * The contact list and the directory sort names starting with a Han character first; a name
     * of only spaces is sorted with the rest instead of crashing the list.
     */
    @Test
    public void aNameOfOnlySpacesDoesNotStartWithHan() {
        // A leading space is skipped before the first character is tested.
        assertTrue(NameUtils.startsWithHan(" \u738b\u660e"));
        // All spaces must give false rather than throwing.
        assertFalse(NameUtils.startsWithHan("   "));
    }
}
