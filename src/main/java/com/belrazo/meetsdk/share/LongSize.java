/*
 * Mutable pair of long width and height, zero unless given, printed as "(width:height)", for
 * example "(800:600)".
 */
package com.belrazo.meetsdk.share;

public class LongSize {

	public LongSize() {

		this.width = 0;
		this.height = 0;
	}

	public LongSize(long width, long height) {

		this.width = width;
		this.height = height;
	}

	public long width = 0;
	public long height = 0;

	@Override
	public String toString() {
		return "(" + width + ":" + height +")";
	}
}
