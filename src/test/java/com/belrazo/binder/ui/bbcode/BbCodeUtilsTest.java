/*
 * normalizeLists rewrites each [list] body into [li] items and leaves the text around the block
 * alone. Lines starting with "*" become one item each, while a body without markers becomes a
 * single item.
 */
package com.belrazo.binder.ui.bbcode;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BbCodeUtilsTest {
    @Test
    public void listBodyBecomesItems() {
        // Trace: the body "\n*a\n*b" is split at the markers into a and b, and the newlines and
        // asterisks are dropped.
        assertEquals("x[list][li]a[/li][li]b[/li][/list]y",
                BbCodeUtils.normalizeLists("x[list]\n*a\n*b[/list]y"));
        assertEquals("[list][li]one[/li][/list]", BbCodeUtils.normalizeLists("[list]one[/list]"));
    }
}
