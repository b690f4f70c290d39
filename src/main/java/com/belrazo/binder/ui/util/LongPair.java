/*
 * Mutable pair of longs, both starting at zero, printed as "(first:second)".
 */
package com.belrazo.binder.ui.util;

public class LongPair {
    public long first = 0;
    public long second = 0;

    public LongPair() {
        this.first = 0;
        this.second = 0;
    }

    @Override
    public String toString() {
        return "(" + first + ":" + second + ")";
    }
}
