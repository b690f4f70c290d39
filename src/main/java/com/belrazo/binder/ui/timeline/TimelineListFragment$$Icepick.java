package com.belrazo.binder.ui.timeline;

import android.os.Bundle;

/**
 * Saves and restores selectedBoardId under the key "mSelectedBinderId"; save and restore must use
 * the same key.
 */
public class TimelineListFragment$$Icepick<T extends com.belrazo.binder.ui.timeline.TimelineFragment> extends b.b_2.b_3<T> {
    private static final b.b_2.a_2 STATE_HELPER = new b.b_2.a_2("com.belrazo.binder.ui.timeline.TimelineListFragment$$Icepick.");

    @Override public void restore(T target, Bundle state) {
    	// No saved bundle on a fresh start, so selectedBoardId keeps its current value.
    	if (state == null) {
    		return;
    	}
    	target.selectedBoardId = STATE_HELPER.c(state, "mSelectedBinderId");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        STATE_HELPER.a(state, "mSelectedBinderId", target.selectedBoardId);
    }
}
