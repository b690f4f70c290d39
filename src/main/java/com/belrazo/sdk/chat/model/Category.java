/*
 * A named chat category identified by getId, with isDefault marking the built-in one.
 */
package com.belrazo.sdk.chat.model;

public interface Category {

    String getId();

    String getName();

    /**
     * True for the built-in category that holds chats not moved anywhere else.
     */
    boolean isDefault();
}
