/*
 * Declares what the chat and files tabs inside the conversation screen ask their host for:
 * permission requests answered by request code, the offer to jump to a binder something was copied
 * to, invites, to-do detail and annotations. Only showAnnotation has an empty default, so every
 * host must implement the rest.
 */
package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TodoItem2;

/**
 * The conversation screen, as the chat and files tabs inside it ask it for things.
 */
public interface ConversationDelegate {

    /**
     * Asks for the permissions on the tabs' behalf; the result comes back with the request code.
     */
    void requestPermissionsFor(String[] permissions, int requestCode);

    /**
     * After something was copied to targetBinder, offers to go there.
     */
    void askJumpToTargetBinder(Board targetBinder);

    void inviteToBinder(Board2 binder);

    void showTodoDetail(TodoItem2 todo);

    /**
     * Shows an annotation; a host without annotation view ignores it.
     */
    default void showAnnotation(EntityBase annotation, boolean show) {
    }
}
