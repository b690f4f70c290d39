package com.belrazo.binder.ui.actions;

/**
 * Handles the actions offered on a chat (ChatFragment keeps one).
 */
public interface ActionController {
}
