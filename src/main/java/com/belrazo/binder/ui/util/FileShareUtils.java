/*
 * Decides whether a file's original may be shared, combining a null check with two FileUtils3
 * checks, one on the file and one through the provider on its pages; all three must pass.
 */
package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.ui.files.ItemListProvider;

/**
 * Which form of a file can be shared.
 */
public class FileShareUtils {

    private FileShareUtils() {
    }

    /**
     * The original can be shared when its type is supported and no page carries annotations,
     * which only the pages would show.
     */
    public static boolean isOriginalSharable(ItemListProvider provider, BinderFile file) {
        return file != null && FileUtils3.hasSupportedOriginal(file) && !FileUtils3.hasPageItems(provider, file);
    }
}
