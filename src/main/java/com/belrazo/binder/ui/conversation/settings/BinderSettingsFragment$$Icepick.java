/*
 * Saves and restores the mCoverPath string of a BinderSettingsFragment in a Bundle, under a key
 * prefixed with this class's name.
 */
package com.belrazo.binder.ui.conversation.settings;

import android.os.Bundle;

import icepick.Injector;

public class BinderSettingsFragment$$Icepick<T extends BinderSettingsFragment> extends Injector.Object<T> {
  private static final Injector.Helper bundleHelper = new Injector.Helper("com.belrazo.binder.ui.conversation.settings.BinderSettingsFragment$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    // A null state returns before super.restore, so nothing is restored from the parent chain
    // either.
    if (state == null) {
      return;
    }
    target.mCoverPath = bundleHelper.getString(state, "mCoverPath");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    bundleHelper.putString(state, "mCoverPath", target.mCoverPath);
  }
}
