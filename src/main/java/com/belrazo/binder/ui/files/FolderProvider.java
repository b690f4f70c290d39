/*
 * Single getter through which an implementer exposes its current Folder2.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.Folder2;

public interface FolderProvider {
    public Folder2 getFolder();
}
