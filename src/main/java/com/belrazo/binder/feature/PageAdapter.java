/*
 * Single-event callback taking two strings and a Bundle, held by AppSession.
 */
package com.belrazo.binder.feature;

import android.os.Bundle;

/**
 * Page adapter callback.
 */
public interface PageAdapter {
	void onEvent(String data, String immersive, Bundle eventId);
}
