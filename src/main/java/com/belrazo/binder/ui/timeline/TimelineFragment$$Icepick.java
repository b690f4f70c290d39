/*
 * Writes TimelineFragment's selectedBoardId into the saved-state bundle and reads it back on
 * re-creation, together with the superclass's own saved fields.
 */
package com.belrazo.binder.ui.timeline;

import android.os.Bundle;

/**
 * Saves and restores selectedBoardId under the key "mSelectedBinderId"; save and restore must use
 * the same key.
 */
public class TimelineFragment$$Icepick<T extends com.belrazo.binder.ui.timeline.TimelineFragment> extends icepick.Injector.Object<T> {
    private static final icepick.Injector.Helper STATE_HELPER = new icepick.Injector.Helper("com.belrazo.binder.ui.timeline.TimelineListFragment$$Icepick.");

    @Override public void restore(T target, Bundle state) {
    	// No saved bundle on a fresh start, so selectedBoardId keeps its current value.
    	if (state == null) {
    		return;
    	}
    	target.selectedBoardId = STATE_HELPER.getString(state, "mSelectedBinderId");
        // The superclass restores its fields after this one; each value is looked up by its own
        // key, so the order does not change the result.
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        STATE_HELPER.putString(state, "mSelectedBinderId", target.selectedBoardId);
    }
}
