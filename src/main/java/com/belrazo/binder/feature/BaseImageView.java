package com.belrazo.binder.feature;

import android.os.Bundle;

/**
 * Action callback with a tag and extras.
 */
public interface BaseImageView {
	/**
	 * Has one abstract method, so it is a functional interface.
	 */
	void onAction(String tag, Bundle data);
}
