package com.belrazo.binder.feature;

/**
 * Callback for error processing.
 */
public interface ErrorHandler {
	/**
	 * Has a single abstract method, so a lambda can implement it.
	 */
	public void handleError(int errorCode, String errorMessage);
}
