/*
 * Feeds a RecyclerView with one flat, sorted list of FileItem rows: an optional signature folder,
 * the Files header, folders, then files. updateItems rebuilds that list and sorts it with the
 * shared comparator, whose rule comes from sortType and ordering set by setSort. getItemViewType
 * maps each row plus the list or grid view mode to a numeric type, and createHolder inflates the
 * layout for that same number, so the two switches must stay in step. Selection state lives in one
 * MultiSelector shared with every holder and is read back by position. The add and remove helpers
 * do not notify the RecyclerView; sortItems, setViewMode and the selection methods do.
 */
package com.belrazo.binder.ui.files2;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.files.FileListAdapter;
import com.belrazo.binder.ui.files.FileViewHolder;
import com.belrazo.binder.ui.files.MultiSelector;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FilesAdapter extends RecyclerView.Adapter {
    /**
     * Static and shared by every adapter instance: updateItems sets its sign-required flag and
     * timestamp in place, and its label is resolved once, when the class loads.
     */
    private static FileItem signatureFolder = FileItem.createSignatureFolder(BinderAppDelegate.getBrandedString(R.string.Signature_Files));
    /**
     * One shared instance, so addItem's contains check and items.remove in setFilesHeaderVisible
     * find it by equality with itself.
     */
    public static FileItem filesFolder = FileItem.createFileHeader(BinderAppDelegate.getBrandedString(R.string.Files));

    private final FileListAdapter.ItemClickListener listener;
    private final View.OnCreateContextMenuListener contextMenuListener;
    private boolean canWrite;
    /**
     * Read by updateItems on each rebuild, so hiding the header survives later updates.
     */
    private boolean filesHeaderVisible = true;

    /**
     * Passed unchanged to each holder bind.
     */
    private MemberPrivileges folderVo;

    private List<FileItem> items = new ArrayList<>();

    private FileListAdapter.ViewMode viewMode = FileListAdapter.ViewMode.LIST;
    /**
     * The same selector goes to every holder, and the select methods address it by adapter
     * position, so positions must match the current items order.
     */
    private MultiSelector selection = new MultiSelector();

    /**
     * Starts null; the comparator's final else branch then sorts by date, the same as
     * SortType.DATE or AUTHOR.
     */
    private SortType sortType;
    private SortOrder ordering = SortOrder.ASC;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Safe to cast because createHolder builds only FileViewHolder instances.
        bindHolder((FileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public FilesAdapter(FileListAdapter.ItemClickListener listener, View.OnCreateContextMenuListener contextMenuListener, boolean canWrite) {
        this.listener = listener;
        this.contextMenuListener = contextMenuListener;
        this.canWrite = canWrite;
        // getItemId is not overridden, so with stable ids off the ids handed to the selector are
        // RecyclerView.NO_ID.
        super.setHasStableIds(false);
    }

    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    public FileViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Each case number must equal a value returned by getItemViewType; cases 3 to 7 are the
        // grid layouts and get a fixed height.
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_header, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_list_view, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_media_file, parent, false);
                setItemHeight(parent.getContext(), view);
                break;
            case 4:
                // the image view
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_image_file, parent, false);
                setItemHeight(parent.getContext(), view);
                break;
            case 5:
                // the web view
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_web_file, parent, false);
                setItemHeight(parent.getContext(), view);
                break;
            case 6:
                // the whiteboard view
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_whiteboard_file, parent, false);
                setItemHeight(parent.getContext(), view);
                break;
            case 7:
                // the multi page view
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_multi_pages_file, parent, false);
                setItemHeight(parent.getContext(), view);
                break;
            case 9:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_list_view, parent, false);
                break;
            case 10:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_new_folder_view, parent, false);
                // The layout's root is used directly as a TextView, showing "+ " before the
                // branded New Folder text in the branding color.
                TextView tvName = (TextView) view;
                tvName.setText("+ " + BinderAppDelegate.getBrandedString(R.string.New_Folder));
                tvName.setTextColor(BrandingManager.getInstance().getBrandingColor());
                break;
            case 11:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_folder_header, parent, false);
                break;
            case 12:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_file_section, parent, false);
                break;
            case 13:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_sign_file_list_view, parent, false);
                break;
            default:
                break;
        }
        FileViewHolder holder = new FileViewHolder(view, selection, listener, contextMenuListener);
        return holder;
    }

    public void bindHolder(FileViewHolder holder, int position) {
        if (items != null) {
            FileItem file = items.get(position);
            // A null entry is skipped, so the recycled holder keeps whatever it showed before.
            if (file != null)
                holder.bind(file, position, canWrite, viewMode, folderVo);
        }
    }

    @Override
    public int getItemViewType(int position) {
        FileItem item = items.get(position);
        int viewType;
        // Order matters: a file header is checked before section, new-folder and folder flags, so
        // an item with several flags takes the first match.
        if (item.isFileHeader())
            viewType = 1;
        else if (item.isSection())
            viewType = 12;
        else if (item.isNewFolder())
            viewType = 10;
        else if (item.isFolder()) {
            viewType = 2;
        } else {
            // List mode picks a row layout by the sign-file flag only; grid mode picks it by the
            // content of a page.
            if (viewMode == FileListAdapter.ViewMode.LIST)
                viewType = item.isSignFile() ? 13 : 9;
            else {
                Page page = null;
                // A BinderFile is shown by its first page; a Page entity stands for itself;
                // anything else, or a file with no first page, gets the image tile.
                EntityBase source = item.getEntity();
                if (source instanceof BinderFile) {
                    page = ((BinderFile) source).getFirstPage();
                } else if (source instanceof Page) {
                    page = (Page) source;
                }
                if (page == null) {
                    viewType = 4; // return the image view by default.
                } else {
                    viewType = getPageViewType(page);
                }
            }
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public FileItem findFileItem(BinderFile file) {
        // Returns the first match by matchesEntity, or null when no row wraps the file.
        for (FileItem item : items) {
            if (item.matchesEntity((EntityBase) file)) {
                return item;
            }
        }
        return null;
    }

    public void setViewMode(FileListAdapter.ViewMode mode) {
        // A mode change alters every file row's view type, so the whole list is rebound; setting
        // the same mode again does nothing.
        if (this.viewMode != mode) {
            this.viewMode = mode;
            super.notifyDataSetChanged();
        }
    }

    public boolean isSelectionMode() {
        return this.selection != null && selection.getSelectable();
    }

    public void setSelectionMode(boolean newValue) {
        if (this.selection == null || this.selection.getSelectable() == newValue)
            return;
        // Leaving selection mode drops all picks first, so re-entering starts with nothing
        // selected.
        if (!newValue) {
            selection.clearSelections();
        }
        selection.setSelectable(newValue);
        super.notifyDataSetChanged();
    }

    public void selectAll() {
        int total = getItemCount();
        for (int i = 0; i < total; i++) {
            FileItem item = getItem(i);
            // Non-selectable rows such as headers are skipped, so they never show as selected.
            if (!item.isSelectable())
                continue;
            if (this.selection != null)
                selection.setSelected(i, getItemId(i), true);
        }
        super.notifyDataSetChanged();
    }

    public void deselectAll() {
        int total = getItemCount();
        for (int i = 0; i < total; i++) {
            FileItem item = getItem(i);
            if (!item.isSelectable()) {
                continue;
            }
            if (this.selection != null) {
                selection.setSelected(i, getItemId(i), false);
            }
        }
        super.notifyDataSetChanged();
    }

    public boolean isAllSelected() {
        boolean isSelectAll = true;
        int total = getItemCount();
        for (int i = 0; i < total; i++) {
            FileItem item = getItem(i);
            // With no counted rows, for example only headers, the loop finds nothing unselected
            // and the method returns true.
            if (item != null && item.isSelectable() && !item.isFolder() && !item.isFileHeader()) {
                // folders and headers are not counted when checking whether all items are selected
                if (this.selection != null && !selection.isSelected(i, getItemId(i))) {
                    isSelectAll = false;
                }
            }
        }

        return isSelectAll;
    }

    public List<BinderFile> getSelectedFiles() {
        List<BinderFile> files = new ArrayList<>();
        if (this.selection != null) {
            List<Integer> positions = selection.getSelectedPositions();
            if (positions != null) {
                for (int pos : positions) {
                    // Positions index the current list, so selection must be cleared or refreshed
                    // whenever items is rebuilt.
                    FileItem file = items.get(pos);
                    if (file.isFolder() || file.isFileHeader() || file.isSection()) {
                        // Continue to get the next selected item
                        continue;
                    }
                    // Every selected row not skipped above is assumed to wrap a BinderFile.
                    files.add((BinderFile) file.getEntity());
                }
            }
        }
        return files;
    }

    public boolean isHeaderAt(int position) {
        boolean result = false;

        // A position at or past the end returns false instead of throwing.
        if (position < items.size()) {
            FileItem item = items.get(position);
            if (item.isFolderHeader() || item.isFileHeader() || item.isSection()) {
                result = true;
            }
        }

        return result;
    }

    public void updateItems(List<Folder2> folders, List<BinderFile> files, boolean hasSignFile, boolean signRequired, long lastSignModifiedTime) {

        // Only the clear runs under the lock on items; the adds below run outside it.
        synchronized (items) {
            if (items != null) {
                items.clear();
            }
        }
        // The shared signature row is updated in place before it is added, so its sign state
        // reflects this call's arguments.
        if (hasSignFile) {
            FileItem signFolder = signatureFolder;
            signFolder.setSignRequired(signRequired);
            signFolder.setLastSignModifiedTime(lastSignModifiedTime);
            addItem(signFolder);
        }
        // The Files folder is added unless setFilesHeaderVisible hid it, so the list is then
        // never empty after an update.
        if (filesHeaderVisible) {
            addItem(filesFolder);
        }

        if (folders != null) {
            for (Folder2 folder : folders) {
                addFolder(folder);
            }
        }

        if (files != null) {
            for (BinderFile file : files) {
                addFile(file);
            }
        }

        // Sorting also notifies the RecyclerView, so callers need no separate refresh after
        // updateItems.
        sortItems();
    }

    /**
     * Shows or hides the Files header row at once; later updates keep to the last value set.
     */
    public void setFilesHeaderVisible(boolean visible) {
        if (filesHeaderVisible == visible) {
            return;
        }
        filesHeaderVisible = visible;
        if (visible) {
            addItem(filesFolder);
            sortItems();
        } else if (items.remove(filesFolder)) {
            super.notifyDataSetChanged();
        }
    }

    public FileItem getItem(int position) {
        // Out-of-range positions, negative ones included, return null.
        return (items == null || position < 0 || position >= items.size()) ? null : items.get(position);
    }

    public void addItem(FileItem item) {
        // Only this path removes duplicates; addFolder and addFile always append a new wrapper.
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    public void addFolder(Folder2 folder) {
        items.add(FileItem.createFolderItem(folder));
    }

    public FileItem addFile(BinderFile file) {
        FileItem wrapper = FileItem.createFileItem(file);
        items.add(wrapper);
        return wrapper;
    }

    public void removeFolder(Folder2 folder) {
        Iterator<FileItem> itor = items.iterator();
        while (itor.hasNext()) {
            FileItem item = itor.next();
            // Only the first matching row is removed, and nothing is notified; call sortItems or
            // notifyDataSetChanged afterwards.
            if (item != null && item.matchesEntity((EntityBase) folder)) {
                itor.remove();
                break;
            }
        }
    }

    public void removeFile(BinderFile file) {
        synchronized (items) {
            Iterator<FileItem> itor = items.iterator();
            while (itor.hasNext()) {
                FileItem item = itor.next();
                if (item != null && item.matchesEntity((EntityBase) file)) {
                    itor.remove();
                    break;
                }
            }
        }
    }

    public void notifyEntityChanged(EntityBase entity) {

        // The entity is not used; every row is rebound.
        super.notifyDataSetChanged();
    }

    public void sortItems() {
        // Collections.sort is stable, so rows the comparator calls equal (result 0) keep their
        // insertion order.
        Collections.sort(items, comparator);
        super.notifyDataSetChanged();
    }

    public Comparator<FileItem> comparator = new Comparator<FileItem>() {

        @Override
        public int compare(FileItem f1, FileItem f2) {
            // SortType.NAME and TYPE get their own rule; DATE, AUTHOR and a null sortType all fall
            // through to the date rule.
            if (sortType == SortType.NAME) {
                return compareByName(f1, f2);
            } else if (sortType == SortType.TYPE) {
                return compareByType(f1, f2);
            } else {
                return compareByDate(f1, f2);
            }
        }
    };

    private int getPageViewType(Page page) {
        int type = page.getPageType();
        int viewType;
        // Page types not listed here fall back to the image tile, view type 4.
        switch (type) {
            case 0:
                // the whiteboard view
                viewType = 6;
                break;
            case 20:
            case 60:
                // the web page
                viewType = 5;
                break;
            case 30:
            case 40:
            case 70:
                // the media page
                viewType = 3;
                break;
            default:
                // the image view
                viewType = 4;
                break;
        }
        return viewType;
    }

    private void setItemHeight(Context context, View itemView) {
        int height;
        if (KeyboardUtils.isTablet(context)) {
            // Height is in dp scaled by screen density: a phone at density 2.0 gets 200 × 2.0 =
            // 400 px; a tablet at 1.5 gets 240 × 1.5 = 360 px.
            height = (int) (240 * ActivityUtils.getDensity(context));
        } else {
            height = (int) (200 * ActivityUtils.getDensity(context));
        }
        itemView.setLayoutParams(new GridLayoutManager.LayoutParams(GridLayoutManager.LayoutParams.MATCH_PARENT, height));
    }

    public void setLoadingVisible(boolean show) {
    }

    public boolean containsOnlyHeaders() {
        for (FileItem file : items) {
            // An empty list also returns true, since no row breaks the check.
            if (!file.isFolderHeader() && !file.isFileHeader() && !file.isNewFolder() && !file.isSection()) {
                return false;
            }
        }
        return true;
    }

    public int indexOfFile(BinderFile file) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                EntityBase entityBase = items.get(i).getEntity();
                if (entityBase instanceof BinderFile) {
                    // Matches by reference, not matchesEntity, so an equal BinderFile held in
                    // another object gives -1.
                    if (file == entityBase) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }


    public enum SortType {
        NAME(0),
        DATE(1),
        TYPE(2),
        AUTHOR(3);

        private int value;

        SortType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * An unknown value falls back to DATE; fromValue(7) returns DATE.
         */
        public static SortType fromValue(int value) {
            for (SortType t : values()) {
                if (t.value == value) {
                    return t;
                }
            }
            return DATE;
        }
    }

    public enum SortOrder {
        ASC(0),
        DESC(1);

        private int value;

        SortOrder(int value) {
            this.value = value;
        }
    }

    /**
     * Only stores the rule; the list is re-ordered on the next sortItems or updateItems.
     */
    public void setSort(SortType sortType, SortOrder ordering) {
        this.sortType = sortType;
        this.ordering = ordering;
    }

    /**
     * Folder header rows come first, then new-folder rows, then pinned rows, with top-pinned ahead
     * of pinned. Pinned rows always lead folders, but in DESC they follow files. Folders and files
     * form two blocks whose order flips with ordering, with the Files header at the start of the
     * file block in ASC and at its end in DESC.
     */
    private int compareByDate(FileItem f1, FileItem f2) {
        int ret = -1;
        if (f1.isFolderHeader()) {
            ret = -1;
        } else if (f2.isFolderHeader()) {
            ret = 1;
        } else if (f1.isNewFolder()) {
            ret = -1;
        } else if (f2.isNewFolder()) {
            ret = 1;
        } else if (f1.isPinned()) {
            if (f2.isTopPinned()) {
                ret = 1;
            } else if (f2.isPinned()) {
                ret = 0;
            } else if (f2.isFolder() || ordering == SortOrder.ASC) {
                ret = -1;
            } else if (!f2.isFolder()) {
                ret = 1;
            }
        } else if (f1.isTopPinned()) {
            if (f2.isPinned()) {
                ret = -1;
            } else if (f2.isTopPinned()) {
                ret = 0;
            } else if (f2.isFolder() || ordering == SortOrder.ASC) {
                ret = -1;
            } else if (!f2.isFolder()) {
                ret = 1;
            }
        } else if (f1.isFolder()) {
            if (f2.isTopPinned()) {
                ret = 1;
            } else if (f2.isPinned()) {
                ret = 1;
            } else if (f2.isFolder()) {
                // For two folders stamped 100 and 200, ASC returns -1 (older first) and DESC
                // returns 1.
                long ts1 = f1.getTimestamp();
                long ts2 = f2.getTimestamp();
                if (ts1 < ts2) {
                    ret = ordering == SortOrder.ASC ? -1 : 1;
                } else if (ts1 > ts2) {
                    ret = ordering == SortOrder.ASC ? 1 : -1;
                } else {
                    ret = 0;
                }
            } else if (ordering == SortOrder.ASC) {
                ret = -1;
            } else if (!f2.isFolder()) {
                ret = 1;
            }
        } else if (f2.isFolder()) {
            // Reached only when f1 is a plain file, so files follow folders in ASC and lead them
            // in DESC.
            ret = ordering == SortOrder.ASC ? 1 : -1;
        } else if (f1.isFileHeader()) {
            ret = ordering == SortOrder.ASC ? -1 : 1;
        } else if (f2.isFileHeader()) {
            ret = ordering == SortOrder.ASC ? 1 : -1;
        } else {
            long ts1 = f1.getTimestamp();
            long ts2 = f2.getTimestamp();
            if (ts1 < ts2) {
                ret = ordering == SortOrder.ASC ? -1 : 1;
            } else if (ts1 > ts2) {
                ret = ordering == SortOrder.ASC ? 1 : -1;
            } else {
                ret = 0;
            }
        }

        return ret;
    }

    private int compareByName(FileItem f1, FileItem f2) {
        int ret = -1;
        if (f1.isFolderHeader()) {
            ret = -1;
        } else if (f2.isFolderHeader()) {
            ret = 1;
        } else if (f1.isNewFolder()) {
            ret = -1;
        } else if (f2.isNewFolder()) {
            ret = 1;
        } else if (f1.isPinned()) {
            if (f2.isTopPinned()) {
                ret = 1;
            } else if (f2.isPinned()) {
                ret = 0;
            } else if (f2.isFolder() || ordering == SortOrder.ASC) {
                ret = -1;
            } else if (!f2.isFolder()) {
                ret = 1;
            }
        } else if (f1.isTopPinned()) {
            if (f2.isPinned()) {
                ret = -1;
            } else if (f2.isTopPinned()) {
                ret = 0;
            } else if (f2.isFolder() || ordering == SortOrder.ASC) {
                ret = -1;
            } else if (!f2.isFolder()) {
                ret = 1;
            }
        } else if (f1.isFolder()) {
            if (f2.isTopPinned()) {
                ret = 1;
            } else if (f2.isPinned()) {
                ret = 1;
            } else if (f2.isFolder()) {
                String fn1 = f1.getName();
                String fn2 = f2.getName();
                if (!TextUtils.isEmpty(fn1) && !TextUtils.isEmpty(fn2)) {
                    // Case-insensitive: "apple" before "Banana" in ASC; DESC negates the result,
                    // so "Banana" comes first.
                    ret = fn1.compareToIgnoreCase(fn2);
                    if (ret != 0) {
                        ret = ordering == SortOrder.ASC ? ret : -ret;
                        return ret;
                    }
                    // compare by date
                    return compareByDate(f1, f2);
                }
                // If either folder name is empty, f1 is placed first in ASC and second in DESC,
                // whichever item it is.
                ret = ordering == SortOrder.ASC ? -1 : 1;
            } else if (ordering == SortOrder.ASC) {
                ret = -1;
            } else if (!f2.isFolder()) {
                ret = 1;
            }
        } else if (f2.isFolder()) {
            ret = ordering == SortOrder.ASC ? 1 : -1;
        } else if (f1.isFileHeader()) {
            ret = ordering == SortOrder.ASC ? -1 : 1;
        } else if (f2.isFileHeader()) {
            ret = ordering == SortOrder.ASC ? 1 : -1;
        } else {
            String fn1 = f1.getName();
            String fn2 = f2.getName();
            // Files with an empty name, or names equal apart from case, are ordered by timestamp.
            if (!TextUtils.isEmpty(fn1) && !TextUtils.isEmpty(fn2)) {
                ret = fn1.compareToIgnoreCase(fn2);
                if (ret != 0) {
                    ret = ordering == SortOrder.ASC ? ret : -ret;
                    return ret;
                }
            }
            // compare by date
            ret = compareByDate(f1, f2);
        }

        return ret;
    }

    private int compareByType(FileItem f1, FileItem f2) {
        int ret = -1;
        if (f1.isFolderHeader()) {
            ret = -1;
        } else if (f2.isFolderHeader()) {
            ret = 1;
        } else if (f1.isNewFolder()) {
            ret = -1;
        } else if (f2.isNewFolder()) {
            ret = 1;
        } else if (f1.isPinned()) {
            if (f2.isTopPinned()) {
                ret = 1;
            } else if (f2.isPinned()) {
                ret = 0;
            } else if (f2.isFolder() || ordering == SortOrder.ASC) {
                ret = -1;
            } else if (!f2.isFolder()) {
                ret = 1;
            }
        } else if (f1.isTopPinned()) {
            if (f2.isPinned()) {
                ret = -1;
            } else if (f2.isTopPinned()) {
                ret = 0;
            } else if (f2.isFolder() || ordering == SortOrder.ASC) {
                ret = -1;
            } else if (!f2.isFolder()) {
                ret = 1;
            }
        } else if (f1.isFolder()) {
            if (f2.isTopPinned()) {
                ret = 1;
            } else if (f2.isPinned()) {
                ret = 1;
            } else if (f2.isFolder()) {
                // compare by date
                return compareByDate(f1, f2);
            } else if (ordering == SortOrder.ASC) {
                ret = -1;
            } else if (!f2.isFolder()) {
                ret = 1;
            }
        } else if (f2.isFolder()) {
            ret = ordering == SortOrder.ASC ? 1 : -1;
        } else if (f1.isFileHeader()) {
            ret = ordering == SortOrder.ASC ? -1 : 1;
        } else if (f2.isFileHeader()) {
            ret = ordering == SortOrder.ASC ? 1 : -1;
        } else {
            String type1 = f1.getType();
            String type2 = f2.getType();
            // Types are compared case-insensitively; a missing type on either side, or a tie,
            // falls back to the date rule.
            if (!TextUtils.isEmpty(type1) && !TextUtils.isEmpty(type2)) {
                ret = type1.compareToIgnoreCase(type2);
                if (ret != 0) {
                    ret = ordering == SortOrder.ASC ? ret : -ret;
                    return ret;
                }
            }
            // compare by date
            ret = compareByDate(f1, f2);
        }

        return ret;
    }
}
