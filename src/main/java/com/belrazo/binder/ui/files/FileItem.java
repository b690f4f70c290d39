/*
 * Wraps every row of the binder's files list in one type and tells rows apart by an int kind, not
 * by subclass. Factory methods fix the kind, the entity and the title. File and folder rows read
 * names and times from their BinderFile or Folder2, while header, section and new-folder rows
 * carry only a title and a time key, so callers can treat every row the same way. A file row
 * points at its date section through setSection, and a section lists its file rows through
 * addChild; neither call sets the other side, so both must be made.
 */
package com.belrazo.binder.ui.files;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A row of the files list: a file or folder of the binder, or one of the rows around them (the
 * folders, files and signature headers, a date section grouping the files of one day, the
 * "new folder" row). Files keep their date section, sections keep their files.
 */
public class FileItem {
    /**
     * Only FILE and FOLDER rows hold an entity, so each cast of the entity below is guarded by a
     * check of the kind.
     */
    static final int FILE = 0;
    static final int FOLDER = 1;
    static final int FOLDER_HEADER = 2;
    static final int FILE_HEADER = 3;
    static final int SIGNATURE_HEADER = 4;
    static final int SECTION = 5;
    static final int NEW_FOLDER = 6;

    private final int kind;
    private final EntityBase entity;
    private final String title;
    /**
     * In milliseconds: a file's update time, a folder's creation time, or otherwise whatever
     * setTimeKey or setLastSignModifiedTime last set, and zero until then.
     */
    private long timeKey;
    /**
     * For a file row, its date section; null until setSection is called.
     */
    private FileItem section;
    /**
     * For a section row, its file rows; addChild keeps the same row from being added twice.
     */
    private final List<FileItem> children = new ArrayList<>();
    private boolean headerVisible = true;
    private boolean signRequired;
    private long lastSignModifiedTime;

    private FileItem(int kind, EntityBase entity, String title) {
        this.kind = kind;
        this.entity = entity;
        this.title = title;
    }

    public static FileItem createFileItem(BinderFile file) {
        FileItem item = new FileItem(FILE, file, null);
        // The time key is the file's update time read once, here; getUpdatedTime reads the file
        // live, so the two can drift apart until setTimeKey is called.
        item.timeKey = file.getUpdatedTime();
        return item;
    }

    public static FileItem createFolderItem(Folder2 folder) {
        FileItem item = new FileItem(FOLDER, folder, null);
        // Folders take their creation time as the time key, not their update time.
        item.timeKey = folder.getCreatedTime();
        return item;
    }

    /**
     * The "Folders" header.
     */
    public static FileItem createHeader(String title) {
        return new FileItem(FOLDER_HEADER, null, title);
    }

    /**
     * The "Files" header.
     */
    public static FileItem createFileHeader(String title) {
        return new FileItem(FILE_HEADER, null, title);
    }

    /**
     * The row leading to the signature files.
     */
    public static FileItem createSignatureHeader(String title) {
        return new FileItem(SIGNATURE_HEADER, null, title);
    }

    /**
     * The signature files' folder, the row that opens them.
     */
    public static FileItem createSignatureFolder(String title) {
        // The Folder2 is bare and has only its item id set, so getName returns the title (a
        // non-null title wins over the entity), and getUpdatedTime falls back to the time key.
        Folder2 folder = new Folder2();
        folder.setItemId("sign_folder");
        return new FileItem(FOLDER, folder, title);
    }

    /**
     * A date section; its time key is set by the caller.
     */
    public static FileItem createDateSection(String title) {
        return new FileItem(SECTION, null, title);
    }

    public static FileItem createNewFolder(String title) {
        return new FileItem(NEW_FOLDER, null, title);
    }

    /**
     * The start of the local day of a time, the key of its date section.
     */
    public static long dayKeyOf(long time) {
        // Uses the default time zone, so the key follows the device's local day. For example,
        // 14:05:30.250 maps to 00:00:00.000 of the same day, and every time on that day gives the
        // same key.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public EntityBase getEntity() {
        return entity;
    }

    public boolean isFolder() {
        return kind == FOLDER;
    }

    public boolean isSignFile() {
        // A sign file is a FILE row whose entity is a SignatureFile, so it also passes every check
        // made for file rows.
        return kind == FILE && entity instanceof SignatureFile;
    }

    public boolean isFolderHeader() {
        return kind == FOLDER_HEADER;
    }

    public boolean isFileHeader() {
        return kind == FILE_HEADER;
    }

    public boolean isSignatureHeader() {
        return kind == SIGNATURE_HEADER;
    }

    public boolean isSection() {
        return kind == SECTION;
    }

    public boolean isNewFolder() {
        return kind == NEW_FOLDER;
    }

    /**
     * Any of the folders, files and signature headers.
     */
    public boolean isHeader() {
        return kind == FOLDER_HEADER || kind == FILE_HEADER || kind == SIGNATURE_HEADER;
    }

    /**
     * Files and folders can be selected; the other rows cannot.
     */
    public boolean isSelectable() {
        return kind == FILE || kind == FOLDER;
    }

    /**
     * Files that are ready and folders open on a tap.
     */
    public boolean isOpenable() {
        if (kind == FOLDER) {
            return true;
        }
        // A file row is openable only when its BinderFile reports ready; headers, sections and the
        // new-folder row are never openable.
        return kind == FILE && ((BinderFile) entity).isReady();
    }

    /**
     * A file that is on the server, not one still uploading.
     */
    public boolean isUploaded() {
        return kind == FILE && ((BinderFile) entity).isServerFile();
    }

    /**
     * A completed sign file: only its converted PDF can be had.
     */
    public boolean isUnavailable() {
        return isSignFile() && ((SignatureFile) entity).getStatus2() == 40;
    }

    /**
     * The sign files, their folder and the signature header.
     */
    public boolean isSignRelated() {
        // The folder test asks the row's own Folder2 through isSignFolder, so it depends on the
        // entity rather than on which factory made the row.
        return isSignFile() || kind == SIGNATURE_HEADER
                || (kind == FOLDER && ((Folder2) entity).isSignFolder());
    }

    /**
     * Whether a sign-related row shows that the user has something to sign.
     */
    public boolean showsSignIndicator() {
        // signRequired is set from outside and has no effect on rows that aren't sign-related.
        return isSignRelated() && signRequired;
    }

    public void setSignRequired(boolean signRequired) {
        this.signRequired = signRequired;
    }

    public void setLastSignModifiedTime(long lastSignModifiedTime) {
        this.lastSignModifiedTime = lastSignModifiedTime;
        // Also moves the time key to that time, so getUpdatedTime and getCreatedTime of a
        // titleless row report it.
        this.timeKey = lastSignModifiedTime;
    }

    /**
     * Folders of the signature kind stay above the other folders.
     */
    public boolean isPinned() {
        return kind == FOLDER && ((Folder2) entity).isSignFolder();
    }

    /**
     * The signature header stays above everything but the folders header.
     */
    public boolean isTopPinned() {
        return kind == SIGNATURE_HEADER;
    }

    /**
     * Only files offer a list or tile view of their pages.
     */
    public boolean canSwitchViewMode() {
        // A file with a single page also returns false.
        return kind == FILE && ((BinderFile) entity).getPageCount() > 1;
    }

    public void setHeaderVisible(boolean visible) {
        this.headerVisible = visible;
    }

    public String getName() {
        // A file row always uses the file name. A folder row uses its title when it was given one
        // and the folder's own name otherwise. Every other row uses its title, which may be null.
        if (kind == FILE) {
            return ((BinderFile) entity).getFileName();
        }
        if (kind == FOLDER && title == null) {
            return ((Folder2) entity).getName();
        }
        return title;
    }

    /**
     * The file extension, for sorting by type; null for other rows.
     */
    public String getType() {
        // A comparison by type sees null for every row that isn't a file.
        return kind == FILE ? ((BinderFile) entity).getExtension() : null;
    }

    public int getFolderType() {
        return kind == FOLDER ? ((Folder2) entity).getFolderType() : 0;
    }

    public Page getFirstPage() {
        return kind == FILE ? ((BinderFile) entity).getFirstPage() : null;
    }

    public Resource getResource() {
        return kind == FILE ? ((BinderFile) entity).getOriginalResource() : null;
    }

    public long getCreatedTime() {
        // File and folder rows read the entity live; every other row returns the time key, so a
        // section reports its day start.
        if (kind == FILE) {
            return ((BinderFile) entity).getCreatedTime();
        }
        return kind == FOLDER ? ((Folder2) entity).getCreatedTime() : timeKey;
    }

    public long getUpdatedTime() {
        if (kind == FILE) {
            return ((BinderFile) entity).getUpdatedTime();
        }
        // A titled folder row, such as the one from createSignatureFolder, returns the time key
        // instead of its bare entity's time; setLastSignModifiedTime keeps that key current.
        return kind == FOLDER && title == null ? ((Folder2) entity).getUpdatedTime() : timeKey;
    }

    public long getTimestamp() {
        return getUpdatedTime();
    }

    public long getTimeKey() {
        return timeKey;
    }

    public void setTimeKey(long timeKey) {
        this.timeKey = timeKey;
    }

    public boolean matchesEntity(EntityBase other) {
        // Both the object id and the item id must be non-null and equal. Rows with no entity, and
        // entities with a null id, never match, not even against their own entity.
        return entity != null && other != null && entity.getObjectId() != null
                && entity.getObjectId().equals(other.getObjectId())
                && entity.getItemId() != null && entity.getItemId().equals(other.getItemId());
    }

    public FileItem getSection() {
        return section;
    }

    public void setSection(FileItem section) {
        this.section = section;
    }

    public void addChild(FileItem child) {
        // FileItem doesn't override equals, so contains compares by identity. Adding the same row
        // twice keeps one entry, but two rows for one entity both stay.
        if (!children.contains(child)) {
            children.add(child);
        }
    }

    public void removeChild(FileItem child) {
        children.remove(child);
    }

    public boolean hasChildren() {
        // Turns false once removeChild has taken out the last file row.
        return !children.isEmpty();
    }
}
