/*
 * Feeds a RecyclerView one flat list of FileItem rows: a folders header, an optional new-folder
 * row, an optional signature header, folder rows, a files header, file rows and, in list mode, one
 * date section per day that groups files. loadData rebuilds the list from scratch, while addFile,
 * removeFile, moveFile and setViewMode change it in place. File items are linked to sections held
 * in sectionsByTime, which persists across view modes. Row order comes from sectionComparator and
 * is applied only by sortItems, which also refreshes the view; addItem, addFolder, addFile,
 * removeFolder and removeFile change the list without notifying. Selection state lives in one
 * MultiSelector shared with every FileViewHolder the adapter creates.
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.vo.MemberPrivileges;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Deprecated
public class FileListAdapter extends RecyclerView.Adapter {
    /**
     * Imposes a fixed band order: folders header, new-folder row, signature header, folders by
     * time key, files header, then files and date sections by time key. Each check returns as soon
     * as either side belongs to an earlier band, so an item from a later band never sorts above
     * one from an earlier band.
     */
    public static Comparator<FileItem> sectionComparator = new Comparator<FileItem>() {

        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            return compareItems(lhs, rhs);
        }

        // Example: a section and a file that share time key 1000 pass every band check and tie on
        // the key, and the section is returned first (-1), so a date heading sits above rows with
        // the same key.
        public int compareItems(FileItem x, FileItem y) {
            // For header item, the one on top.
            if (x.isFolderHeader()) {
                return -1;
            }
            if (y.isFolderHeader()) {
                return 1;
            }
            // The new folder item comes next.
            if (x.isNewFolder()) {
                return -1;
            }
            if (y.isNewFolder()) {
                return 1;
            }
            // For signatures section(isSignatureHeader true)
            if (x.isSignatureHeader()) {
                return -1;
            }
            if (y.isSignatureHeader()) {
                return 1;
            }
            // Folders are ordered by ascending time key
            if (x.isFolder()) {
                if (!y.isFolder()) {
                    return -1;
                }
                long xValue = x.getTimeKey();
                long yValue = y.getTimeKey();
                // Explicit three-way comparison of two longs; subtracting them and narrowing to
                // int could flip the sign for large gaps.
                return xValue < yValue ? -1 : (xValue == yValue ? 0 : 1);
            } else if (y.isFolder()) {
                return 1;
            }
            // Then the Files header
            if (x.isFileHeader()) {
                return -1;
            }
            if (y.isFileHeader()) {
                return 1;
            }
            // Files and sections are ordered by ascending time key
            long xValue = x.getTimeKey();
            long yValue = y.getTimeKey();
            if (xValue < yValue) {
                return -1;
            } else if (xValue > yValue) {
                return 1;
            } else {
                // Sections
                if (x.isSection()) {
                    return -1;
                }
                if (y.isSection()) {
                    return 1;
                }
            }

            return 0;
        }
    };

    /**
     * TILE shows per-file previews with no date sections in the list; LIST shows one row per file
     * under date sections.
     */
    public static enum ViewMode {
        TILE, LIST
    }

    /**
     * These rows are static, so one instance is shared by every adapter; addItem relies on that
     * identity to avoid inserting the same header twice, and their labels are read once when the
     * class loads.
     */
    public static FileItem foldersHeader = FileItem
            .createHeader(BinderAppDelegate.getBrandedString(R.string.Folders));
    public static FileItem filesHeader = FileItem.createFileHeader(BinderAppDelegate
            .getBrandedString(R.string.Files));
    public static FileItem newFolderItem = FileItem.createNewFolder("+ " +
            BinderAppDelegate.getBrandedString(R.string.New_Folder));
    public static FileItem signatureItem = FileItem.createSignatureHeader(BinderAppDelegate
            .getBrandedString(R.string.Signature_Files));
    /**
     * Rows in display order; an index here is the adapter position RecyclerView uses.
     */
    private List<FileItem> items = new ArrayList<>();
    /**
     * Date sections keyed by the day key of a file's updated time; kept in TILE mode too, so
     * setViewMode can put them back into items.
     */
    private Map<Long, FileItem> sectionsByTime = new HashMap<>();
    private ViewMode viewMode = ViewMode.LIST;
    /**
     * Stores selections by position and item id and is handed to every holder.
     */
    private MultiSelector selection = new MultiSelector();
    private final ItemClickListener listener;
    private final View.OnCreateContextMenuListener contextMenuListener;
    /**
     * Decides whether loadData adds the new-folder row; also passed to each holder on bind.
     */
    private boolean canWrite;
    private MemberPrivileges binderInfo;

    public FileListAdapter(ItemClickListener clickListener,
                           View.OnCreateContextMenuListener contextMenuListener, boolean canWrite) {
        this.listener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.canWrite = canWrite;
        // Without stable ids, the default getItemId returns RecyclerView.NO_ID, so the selector
        // effectively tells rows apart by position alone.
        super.setHasStableIds(false);
    }

    /**
     * Takes effect for rows on their next bind; the new-folder row is only added or left out by
     * the next loadData.
     */
    public void setCanWrite(boolean canWrite) {
        this.canWrite = canWrite;
    }

    /**
     * viewType is a code from getItemViewType: 1 files header, 2 folder, 3 to 7 tile previews, 9
     * list file row, 10 new-folder row, 11 folders header, 12 date section, 13 signature-file list
     * row.
     */
    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 1: { // Files header
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_file_header, parent, false);
                break;
            }
            case 2: { // Folder item
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_folder_list_view, parent, false);
                break;
            }
            // Tile layouts (3 to 7) get a fixed height from applyItemHeight so grid cells line up;
            // list and header layouts keep their XML height.
            case 3: {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_media_file, parent, false);
                applyItemHeight(parent.getContext(), view);
                break;
            }
            case 4: {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_image_file, parent, false);
                applyItemHeight(parent.getContext(), view);
                break;
            }
            case 5: {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_web_file, parent, false);
                applyItemHeight(parent.getContext(), view);
                break;
            }
            case 6: {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_whiteboard_file, parent, false);
                applyItemHeight(parent.getContext(), view);
                break;
            }
            case 7: {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_multi_pages_file, parent, false);
                applyItemHeight(parent.getContext(), view);
                break;
            }
            case 9: { // List view
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_file_list_view, parent, false);
                break;
            }
            case 10: { // New folder
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_new_folder_view, parent, false);
                // The inflated root is cast to TextView, so this layout's root must be one; label
                // and branding colour are set once here, at creation, not on bind.
                TextView tvName = (TextView) view;
                tvName.setText("+ " + BinderAppDelegate.getBrandedString(R.string.New_Folder));
                tvName.setTextColor(BrandingManager.getInstance().getBrandingColor());
                break;
            }
            case 11: {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_folder_header, parent, false);
                break;
            }
            case 12: {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.mx_item_file_section, parent, false);
                break;
            }
            case 13: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_sign_file_list_view, parent, false);
                break;
            }
            default: {
                break;
            }
        }
        // Every holder gets the same selector and listener objects, fixed at creation.
        FileViewHolder holder = new FileViewHolder(view, selection, listener, contextMenuListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (items != null) {
            FileItem file = items.get(position);
            if (file != null) {
                ((FileViewHolder) holder).bind(file, position, canWrite, viewMode, binderInfo);
            }
        }
    }

    /**
     * Header, section, new-folder and folder rows have one type in both modes; only file rows
     * depend on viewMode. In TILE mode the preview follows the first page of a BinderFile, or the
     * entity itself when it is a Page, and falls back to type 4 when no page is found.
     */
    @Override
    public int getItemViewType(int position) {
        FileItem file = items.get(position);
        int viewType = 0;
        if (file.isFolderHeader()) {
            viewType = 11;
        } else if (file.isFileHeader()) {
            viewType = 1;
        } else if (file.isSection()) {
            viewType = 12;
        } else if (file.isNewFolder()) {
            viewType = 10;
        } else if (file.isFolder()) {
            viewType = 2;
        } else if (viewMode == ViewMode.LIST) {
            if (file.isSignFile()) {
                viewType = 13;
            } else {
                viewType = 9;
            }
        } else {
            Page page = null;
            EntityBase entity = file.getEntity();
            if (entity instanceof BinderFile) {
                page = ((BinderFile) entity).getFirstPage();
            } else if (entity instanceof Page) {
                page = (Page) entity;
            }

            if (page == null)
                viewType = 4;
            else
                viewType = getPageViewType(page);
        }
        return viewType;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Matches with matchesEntity, unlike indexOfFile, which compares references; returns null when
     * nothing matches.
     */
    public FileItem findItemForFile(BinderFile file) {
        for (FileItem item : items) {
            if (item.matchesEntity(file)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Switching to TILE removes every section from items and only notifies; switching to LIST
     * re-adds them at the end and so must re-sort. The early return on an unchanged mode also
     * keeps sections from being added twice.
     */
    public void setViewMode(ViewMode viewMode) {
        if (this.viewMode == viewMode) {
            return;
        }
        this.viewMode = viewMode;
        boolean sortItems = false;
        // Same lock order, sectionsByTime before items, as removeFromSection and moveFile use.
        synchronized (sectionsByTime) {
            Collection<FileItem> sections = sectionsByTime.values();
            if (sections != null) {
                synchronized (items) {
                    for (FileItem sec : sections) {
                        if (viewMode == ViewMode.TILE) {
                            items.remove(sec);
                        } else {
                            // need sort
                            sortItems = true;
                            items.add(sec);
                        }
                    }
                }
            }
        }
        // sortItems ends with notifyDataSetChanged, so each path refreshes exactly once.
        if (sortItems) {
            sortItems();
        } else {
            super.notifyDataSetChanged();
        }
    }

    public boolean isSelectionMode() {
        return selection != null && selection.getSelectable();
    }

    /**
     * No-op when the mode is unchanged; leaving selection mode clears selections first so none
     * carry into the next session.
     */
    public void setSelectionMode(boolean selectionMode) {
        if (selection == null || selection.getSelectable() == selectionMode) {
            return;
        }

        // Clear current selections
        if (!selectionMode) {
            selection.clearSelections();
        }

        selection.setSelectable(selectionMode);
        super.notifyDataSetChanged();
    }

    /**
     * Marks each row whose item reports isSelectable, keyed by position, then redraws all rows
     * once.
     */
    public void selectAll() {
        int total = getItemCount();
        for (int i = 0; i < total; i++) {
            FileItem item = getItem(i);
            if (item.isSelectable() && selection != null) {
                selection.setSelected(i, getItemId(i), true);
            }
        }

        super.notifyDataSetChanged();
    }

    public void deselectAll() {
        int total = getItemCount();
        for (int i = 0; i < total; i++) {
            FileItem item = getItem(i);
            if (item.isSelectable() && selection != null) {
                selection.setSelected(i, getItemId(i), false);
            }
        }

        super.notifyDataSetChanged();
    }

    /**
     * Returns true when no row is selectable, including for an empty list; the loop does not stop
     * at the first unselected row.
     */
    public boolean isAllSelected() {
        boolean ret = true;
        int total = getItemCount();
        for (int i = 0; i < total; i++) {
            FileItem item = getItem(i);
            if (item.isSelectable() && selection != null && !selection.isSelected(i, getItemId(i))) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Positions come from the selector and index straight into items, so they refer to the list as
     * it was when selected. Folder, files header and section rows are filtered out; any other
     * selected row's entity is cast to BinderFile.
     */
    public List<BinderFile> getSelectedFiles() {
        List<BinderFile> files = new ArrayList<>();
        if (selection != null) {
            List<Integer> positions = selection.getSelectedPositions();
            if (positions != null) {
                for (int position : positions) {
                    FileItem item = items.get(position);
                    if (!item.isFolder() && !item.isFileHeader() && !item.isSection()) {
                        files.add((BinderFile) item.getEntity());
                    }
                }
            }
        }

        return files;
    }

    /**
     * True for both headers and date sections; an out-of-range position gives false instead of
     * throwing.
     */
    public boolean isSectionItem(int position) {
        if (position >= 0 && position < items.size()) {
            FileItem item = items.get(position);
            return item.isFolderHeader() || item.isFileHeader() || item.isSection();
        }

        return false;
    }

    /**
     * Rebuilds everything: clears rows and sections, adds the fixed header rows, appends folders
     * and files (each file creating its day section when needed) and sorts once at the end, which
     * also refreshes the view.
     */
    public void loadData(List<Folder2> folders, List<BinderFile> files, boolean hasSignFile, boolean signRequired, long lastSignModifiedTime) {
        synchronized (items) {
            if (items != null) {
                items.clear();
            }
        }
        synchronized (sectionsByTime) {
            if (sectionsByTime != null) {
                sectionsByTime.clear();
            }
        }
        // A list whose first file is a SignatureFile is treated as the signature folder and gets
        // no folders header or new-folder row; a null or empty files list counts as a normal
        // folder.
        boolean isInSignFolder = files != null && !files.isEmpty() && files.get(0) instanceof SignatureFile;
        if (!isInSignFolder) {
            addItem(foldersHeader);
            if (canWrite) {
                addItem(newFolderItem);
            }
        }
        // The static signature header is updated in place, so these flags land on the one shared
        // instance.
        if (hasSignFile) {
            FileItem signatureItemCopy = signatureItem;
            signatureItemCopy.setSignRequired(signRequired);
            signatureItemCopy.setLastSignModifiedTime(lastSignModifiedTime);
            addItem(signatureItemCopy);
        }
        addItem(filesHeader);

        if (folders != null) {
            for (Folder2 f : folders) {
                addFolder(f);
            }
        }

        if (files != null) {
            for (BinderFile f : files) {
                addFile(f);
            }
        }

        sortItems();
    }

    /**
     * Bounds-checked access; returns null for a negative or too large position.
     */
    public FileItem getItem(int position) {
        return items != null && position >= 0 && position < items.size() ? items.get(position)
                : null;
    }

    /**
     * Skips an item already present by equals, which keeps the shared header rows from being added
     * twice; does not notify.
     */
    public void addItem(FileItem item) {
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    /**
     * Appends with no duplicate check and no notify; the caller must sort or refresh.
     */
    public void addFolder(Folder2 folder) {
        FileItem item = FileItem.createFolderItem(folder);
        items.add(item);
    }

    /**
     * Links the file row and its day section both ways before appending, so removeFromSection can
     * later find and empty that section; does not sort or notify.
     */
    public FileItem addFile(BinderFile file) {
        FileItem sec = getOrCreateSection(file);

        FileItem item = FileItem.createFileItem(file);
        item.setSection(sec);

        sec.addChild(item);

        items.add(item);

        return item;
    }

    /**
     * Looks up the section by the day key of the file's updated time and creates it when missing,
     * labelled with abbreviated month and year but no day. A new section enters items only in LIST
     * mode; in TILE mode it waits in the map until setViewMode switches back.
     */
    private FileItem getOrCreateSection(BinderFile file) {
        FileItem sec = null;
        synchronized (sectionsByTime) {
            long dayTime = FileItem.dayKeyOf(file.getUpdatedTime());
            sec = sectionsByTime.get(dayTime);
            if (sec == null) {
                String key = DateUtils.formatDateTime(BinderAppDelegate.getContext(), dayTime,
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_ABBREV_MONTH);
                sec = FileItem.createDateSection(key);
                sec.setTimeKey(dayTime);

                sectionsByTime.put(dayTime, sec);
                if (viewMode == ViewMode.LIST) {
                    items.add(sec);
                }
            }
        }
        return sec;
    }

    /**
     * Removes only the first matching row and does not notify; folder rows have no section to
     * update.
     */
    public void removeFolder(Folder2 folder) {
        Iterator<FileItem> itor = items.iterator();
        while (itor.hasNext()) {
            FileItem item = itor.next();
            if (item != null && item.matchesEntity(folder)) {
                itor.remove();
                break;
            }
        }
    }

    /**
     * Removes the first matching row, then detaches it from its section, which may drop that
     * section as well; does not notify.
     */
    public void removeFile(BinderFile file) {
        synchronized (items) {
            Iterator<FileItem> itor = items.iterator();
            while (itor.hasNext()) {
                FileItem item = itor.next();
                if (item != null && item.matchesEntity(file)) {
                    itor.remove();
                    removeFromSection(item);
                    break;
                }
            }
        }
    }

    /**
     * A section left with no children is removed from both sectionsByTime and items, so empty date
     * headings do not remain; the item's section link is cleared in every case.
     */
    private void removeFromSection(FileItem fileItem) {
        if (fileItem != null) {
            synchronized (sectionsByTime) {
                FileItem section = fileItem.getSection();
                if (section != null) {
                    section.removeChild(fileItem);
                    if (!section.hasChildren()) {
                        // Remove section
                        sectionsByTime.remove(section.getTimeKey());
                        synchronized (items) {
                            items.remove(section);
                        }
                    }
                }

                // Set the section null
                fileItem.setSection(null);
            }
        }
    }

    /**
     * The folder argument is not used; every row is redrawn.
     */
    public void refreshFolder(Folder2 folder) {
        // Refresh UI
        super.notifyDataSetChanged();
    }

    /**
     * Recomputes the file's day section from its current updated time; if that key differs from
     * the row's present section, the row moves between sections and the list is re-sorted.
     * Example: a file whose updated time moves to the next day gets a different day key, joins or
     * creates that day's section, and the old section is dropped if now empty.
     */
    public FileItem moveFile(BinderFile file) {
        FileItem item = null;
        Iterator<FileItem> itor = items.iterator();
        while (itor.hasNext()) {
            FileItem tmp = itor.next();
            if (tmp != null && tmp.matchesEntity(file)) {
                item = tmp;
                break;
            }
        }

        // Runs even when no row matches, so a section can be created for a file with no row; the
        // method then only refreshes and returns null.
        FileItem newSec = getOrCreateSection(file);
        FileItem oldSec = null;
        if (item != null) {
            oldSec = item.getSection();
        }

        // Move to the new section if necessary
        boolean sortItems = false;
        synchronized (sectionsByTime) {
            // Nothing moves when either section is missing or both share a day key; the list then
            // just gets a plain refresh.
            if ((newSec != null && oldSec != null) && newSec.getTimeKey() != oldSec.getTimeKey()) {
                // move to new section
                if (item != null) {
                    newSec.addChild(item);
                    item.setSection(newSec);

                    oldSec.removeChild(item);
                    sortItems = true;

                    // If no children in the old section, remove the section
                    if (!oldSec.hasChildren()) {
                        // Remove section
                        sectionsByTime.remove(oldSec.getTimeKey());
                        synchronized (items) {
                            items.remove(oldSec);
                        }
                    }
                }
            }

            if (sortItems) {
                sortItems();
            } else {
                super.notifyDataSetChanged();
            }
        }

        return item;
    }

    /**
     * Sorts in place with sectionComparator and redraws every row; needed after any change that
     * can break ordering.
     */
    public void sortItems() {
        Collections.sort(items, sectionComparator);

        // Refresh UI
        super.notifyDataSetChanged();
    }

    /**
     * Maps a page type code to a tile layout: 30, 40 and 70 to the media layout (3), 0 to the
     * whiteboard layout (6), 20 and 60 to the web layout (5); any other code keeps the image
     * layout (4).
     */
    private int getPageViewType(Page page) {
        int viewType = 4;

        int pageType = page.getPageType();
        switch (pageType) {
            case 30:
            case 40:
            case 70:
                viewType = 3;
                break;
            case 0:
                viewType = 6;
                break;
            case 20:
            case 60:
                viewType = 5;
                break;
        }

        return viewType;
    }

    /**
     * Fixed height of 240 dp on large screens and 200 dp otherwise, converted by density; for
     * example 200 at density 2.0 gives 400 px. Width fills the grid cell.
     */
    private void applyItemHeight(Context context, View itemView) {
        int width = GridLayoutManager.LayoutParams.MATCH_PARENT;
        int height;

        if (KeyboardUtils.isLargeScreen(context)) {
            height = (int) (240 * ActivityUtils.getDensity(context));
        } else {
            height = (int) (200 * ActivityUtils.getDensity(context));
        }

        GridLayoutManager.LayoutParams params = new GridLayoutManager.LayoutParams(width, height);
        itemView.setLayoutParams(params);
    }

    /**
     * Changes the static filesHeader shared by every adapter instance; no refresh is triggered
     * here.
     */
    public void setFilesHeaderVisible(boolean visibie) {
        filesHeader.setHeaderVisible(visibie);
    }

    /**
     * Only the folders header, files header, new-folder row and sections count as non-content, so
     * a folder row, a file row or the signature header makes this false.
     */
    public boolean hasOnlyHeaders() {
        boolean headersOnly = true;
        for (FileItem item : items) {
            if (!item.isFolderHeader() && !item.isFileHeader() && !item.isNewFolder() && !item.isSection()) {
                headersOnly = false;
                break;
            }
        }

        return headersOnly;
    }

    /**
     * Matches by object identity, so an equal but distinct BinderFile instance is not found;
     * returns -1 when absent.
     */
    public int indexOfFile(BinderFile file) {
        int index = -1;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                FileItem fileItem = items.get(i);
                EntityBase entity = fileItem.getEntity();
                if (entity instanceof BinderFile) {
                    BinderFile fi = (BinderFile) entity;
                    if(file == fi) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Callbacks handed unchanged to every FileViewHolder at creation.
     */
    public interface ItemClickListener {
        void onViewModeClicked(View view, int position, long id);

        void onItemClicked(View view, int position, long id);

        void onItemCheckChanged(View view, int position, long id, boolean isChecked);

        void onInfoClicked(View view, int position, long id);

        void onCancelUploadClicked(View view, int position, long id);

        void onDeclineClicked(int position);

        void onSignClicked(int position);
    }
}
