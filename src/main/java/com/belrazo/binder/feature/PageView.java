/*
 * Page load, progress and change callbacks; AppSession stores one through setPageView, and
 * PrefsUtil extends it with timed callbacks.
 */
package com.belrazo.binder.feature;

/**
 * Page view callbacks.
 */
public interface PageView {
	public void onLoaded();

	public void onProgress(String data, long bitmap, long periodic);

	public void onEmpty();
	
	public void onPageChanged(long what);
    public void onNamedPageChanged(String what, long when);
    public void onPageRemoved(long what);
    public void onNamedPageRemoved(String what, long when);
}
