/*
 * Holds one static setting; defaultValue is null until assigned, and any code may change it.
 */
package com.belrazo.binder.model.api;

/**
 * Request filter settings shared by the model layer. BaseApplication sets defaultValue at start-up.
 */
public class ApiFilter {

    /**
     * The value a filter takes when none is given.
     */
    public static String defaultValue;

    private ApiFilter() {
    }
}
