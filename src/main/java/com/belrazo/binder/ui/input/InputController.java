package com.belrazo.binder.ui.input;

/**
 * Something that owns a screen's message input: shows or hides it and tells whether the user is
 * typing into it.
 */
public interface InputController {

    void setInputVisible(boolean visible);

    boolean isInputVisible();
}
