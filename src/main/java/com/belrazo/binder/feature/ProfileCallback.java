package com.belrazo.binder.feature;

import android.os.Bundle;

/**
 * Profile callback with extras.
 */
public interface ProfileCallback {
	/**
	 * Has one abstract method, so it is a functional interface.
	 */
	void onProfile(String uniqueId, Bundle extra);
}
