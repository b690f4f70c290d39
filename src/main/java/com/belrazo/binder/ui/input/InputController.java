/*
 * One call shows or hides the message input the implementer owns.
 */
package com.belrazo.binder.ui.input;

/**
 * Something that owns a screen's message input and shows or hides it.
 */
public interface InputController {

    void setInputVisible(boolean visible);
}
