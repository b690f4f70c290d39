/*
 * Scopes a page viewer to one binder: init binds it and the event listener, later calls load or
 * subscribe within that binder, and release ends it.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TodoItem2;

import java.util.List;

/**
 * The content of one binder that a page viewer shows: the files and pages of a folder, the pages
 * of a signature file, and to-dos made from a page. Implemented by BinderInteractorImpl; init
 * comes first.
 */
public interface BinderInteractor extends Callbacks {

    /**
     * File and page changes of the loaded folder and signature file go to the listener.
     */
    void init(Board2 binder, SignatureService.SignatureItemListener listener);

    /**
     * The callback gets the pages of the folder's files; a file without pages stands for itself.
     */
    void loadFolder(Folder2 folder, AsyncCallback<List<EntityBase>> callback);

    /**
     * A new call replaces the previous pages subscription; the callback gets the first list, and
     * later changes go to init's listener.
     */
    void subscribePages(SignatureFile signatureFile, Callback<List<Page>> callback);

    void createTodo(String title, List<String> mentionedUserIds, Callback<TodoItem2> callback);

    /**
     * In local mode the requests of this interactor are flagged local, so the client answers them
     * from what it holds on the device.
     */
    void setLocalMode(boolean local, Callback<Void> callback);

    /**
     * Ends the pages subscription and drops the listener.
     */
    void release();
}
