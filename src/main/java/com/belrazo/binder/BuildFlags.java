/*
 * Holds one constant flag; DEBUG is fixed at false here.
 */
package com.belrazo.binder;

public final class BuildFlags {

	public static final boolean DEBUG = false;

}
