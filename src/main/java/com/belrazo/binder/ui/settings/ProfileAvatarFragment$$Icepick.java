/*
 * Keeps ProfileAvatarFragment's photoTakenPath across instance-state saves under the key
 * "mPhotoTakenPath", so a path noted before the activity is re-created survives.
 */
package com.belrazo.binder.ui.settings;

import android.os.Bundle;

import icepick.Injector;

public class ProfileAvatarFragment$$Icepick<T extends ProfileAvatarFragment> extends Injector.Object<T> {
  private static final Injector.Helper H = new Injector.Helper("com.belrazo.binder.ui.settings.ProfileAvatarFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null bundle means nothing was saved, so the field keeps its current value.
    if (state == null) return;
    target.photoTakenPath = H.getString(state, "mPhotoTakenPath");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "mPhotoTakenPath", target.photoTakenPath);
  }
}
