/*
 * MXNativeLogTracer compares these by ordinal, so the order of the constants sets which lines a
 * level keeps.
 */
package com.belrazo.mxtracer;

/**
 * Levels of the native engines' logs, from the most to the least detailed.
 */
public enum MXLogLevel {
    Info,
    Warn,
    Error
}
