/*
 * Shared base of the SDK's controller interfaces, giving each one cleanup().
 */
package com.belrazo.sdk.common;

public interface BaseController {

    /**
     * Releases the listeners and registrations the controller holds.
     */
    void cleanup();
}
