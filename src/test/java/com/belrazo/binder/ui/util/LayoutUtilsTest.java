/*
 * Checks that the voice bubble stops widening past some length: a five-minute recording is
 * expected to get exactly the width of a two-minute one.
 */
package com.belrazo.binder.ui.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Width of a voice comment's bubble (CommentViewHolder) by the length of the recording.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutUtilsTest {
    @Test
    public void aFiveMinuteRecordingIsNoWiderThanATwoMinuteOne() {
        // Durations are in milliseconds, so this compares 120000 with 300000.
        assertEquals(LayoutUtils.getMediaBubbleWidth(2 * 60 * 1000),
                LayoutUtils.getMediaBubbleWidth(5 * 60 * 1000));
    }
}
