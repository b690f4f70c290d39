/*
 * Copies four FilesFragment fields (view mode, saved folder parcelable, sort type and sort order)
 * into a Bundle and back, each under a key built from the helper's prefix and a fixed name. The
 * enums go in as Serializable values and are cast back on restore. A null bundle leaves the
 * fragment unchanged. Restore assigns these fields before calling super, while save calls super
 * first.
 */
package com.belrazo.binder.ui.files2;

import android.os.Bundle;

import icepick.Injector;

public class FilesFragment$$Icepick<T extends FilesFragment> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.files2.FilesFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    if (state == null) return;
    target.viewMode = H.getInt(state, "mLastViewMode");
    target.savedFolderParcel = H.getParcelable(state, "mParcelable");
    target.sortType = (FilesAdapter.SortType) H.getSerializable(state, "mSortType");
    target.sortOrder = (FilesAdapter.SortOrder) H.getSerializable(state, "mOrdering");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "mLastViewMode", target.viewMode);
    H.putParcelable(state, "mParcelable", target.savedFolderParcel);
    H.putSerializable(state, "mSortType", target.sortType);
    H.putSerializable(state, "mOrdering", target.sortOrder);
  }
}
