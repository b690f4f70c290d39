/*
 * An immutable value holding the shape of one group in a grouped list: whether it has a header
 * row, whether it has a footer row, and how many child rows lie between them. A
 * GroupedRecyclerAdapter can use it to count rows and map positions.
 */
package com.belrazo.binder.ui.meet.participant.meetingroom;

/**
 * The shape of one group of a GroupedRecyclerAdapter: whether it has a header and a footer, and
 * how many child rows it has.
 */
class GroupSection {
    private final boolean header;
    private final boolean footer;
    private final int childCount;

    GroupSection(boolean hasHeader, boolean hasFooter, int childCount) {
        this.header = hasHeader;
        this.footer = hasFooter;
        this.childCount = childCount;
    }

    boolean hasHeader() {
        return header;
    }

    boolean hasFooter() {
        return footer;
    }

    int getChildCount() {
        return childCount;
    }
}
