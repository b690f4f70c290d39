// Stand-in for the platform's hidden Predicate, which ACRA 4.9.2 (CrashReporter) still uses and newer platforms no longer ship.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
