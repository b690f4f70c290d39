/*
 * Defines the contract for importing from a desktop agent. init binds the user and an optional
 * progress listener, and importFiles starts one import whose outcome goes to its callback while
 * progress goes to the listener.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Device;
import com.belrazo.binder.model.entity.FileEntry;

/**
 * Imports files from one of the user's desktop agents into a binder.
 */
public interface DesktopFileImporter extends Callbacks {

    /**
     * Progress of a running import, from the pending answers of the request.
     */
    interface ImportListener {
        void onImportProgress(long bytes, long totalBytes);
    }

    /**
     * The listener may be null.
     */
    void init(Contact user, ImportListener listener);

    /**
     * Asks the agent to upload the entry (a file, or the files of a folder) to the binder.
     */
    void importFiles(Device agent, FileEntry entry, String binderId, Callback<Void> callback);

    void release();
}
