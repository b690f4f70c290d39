/*
 * Receives errors in two forms: a numeric code with a message, or separate type, error and detail
 * strings.
 */
package com.belrazo.binder.model.api;

public interface ErrorReporter
{
    void report(int code, String message);
    void reportDetail(String type, String error, String detail);
}
