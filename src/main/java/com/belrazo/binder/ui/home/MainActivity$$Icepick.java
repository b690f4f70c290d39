/*
 * Saves and restores MainActivity's mIsForceUpgrading flag in the state Bundle, under a key
 * prefixed with this helper's class name. restore ignores a null Bundle and sets the field before
 * calling the parent injector, while save calls the parent first.
 */
package com.belrazo.binder.ui.home;

import android.os.Bundle;

import icepick.Injector;

public class MainActivity$$Icepick<T extends MainActivity> extends Injector.Object<T> {
  private static final Injector.Helper stateKeys = new Injector.Helper("com.belrazo.binder.ui.home.MainActivity$$Icepick.");

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mIsForceUpgrading = stateKeys.getBoolean(state, "mIsForceUpgrading");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    stateKeys.putBoolean(state, "mIsForceUpgrading", target.mIsForceUpgrading);
  }
}
