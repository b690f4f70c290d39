/*
 * Decides whether another file follows in a list by asking the provider for the items after the
 * file's last page; with no provider, no file or a file without pages the answer is false.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.files.ItemListProvider;

import java.util.List;

/**
 * Moving between the files of a list.
 */
public class FileListUtils {

    private FileListUtils() {
    }

    /**
     * Whether the list has pages after the last page of the file
     */
    public static boolean hasNextFile(ItemListProvider provider, BinderFile file) {
        if (provider == null || file == null) {
            return false;
        }
        List<Page> pages = file.getPages();
        if (pages == null || pages.isEmpty()) {
            return false;
        }
        List<?> next = provider.listItems(pages.get(pages.size() - 1));
        return next != null && !next.isEmpty();
    }
}
