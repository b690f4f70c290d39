package com.belrazo.binder.ui.files2;

import android.os.Bundle;

import icepick.Injector;

public class FilesFragment$$Icepick<T extends FilesFragment> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.files2.FilesFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so the fields keep whatever values they already hold.
    if (state == null) return;
    // The key strings must match those written in save exactly; renaming a key drops that value
    // from older saved state.
    target.viewMode = H.b(state, "mLastViewMode");
    target.savedFolderParcel = H.d(state, "mParcelable");
    target.sortType = (FilesAdapter.SortType) H.e(state, "mSortType");
    target.sortOrder = (FilesAdapter.SortOrder) H.e(state, "mOrdering");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // The superclass state is written first here and restored last in restore.
    super.save(target, state);
    H.a(state, "mLastViewMode", target.viewMode);
    H.a(state, "mParcelable", target.savedFolderParcel);
    H.a(state, "mSortType", target.sortType);
    H.a(state, "mOrdering", target.sortOrder);
  }
}
