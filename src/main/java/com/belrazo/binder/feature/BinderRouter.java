/*
 * Lets any screen ask the registered home screen to open a binder by id or object, handle a binder
 * invite or join, open a file, or act on a chosen contact.
 */
package com.belrazo.binder.feature;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Contact;

/**
 * Opens binders, files and contacts on behalf of screens that do not host them. The home screen
 * registers itself through AppSession.setRouter.
 */
public interface BinderRouter {

    /**
     * Takes only an id, for callers that hold no Board.
     */
    void onBinderOpenRequest(String binderId, Bundle args);

    void openBinder(Board binder, Bundle args);

    void onBinderInvite(Board binder);

    void onBinderJoin(Board binder);

    void onBinderFileOpen(Board2 binder, BinderFile file);

    void onUserContactSelected(Contact contact);
}
