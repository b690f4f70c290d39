/*
 * Reads a folder's name, times, sequence and type from stored properties, and wraps a stored
 * parent id as a new Folder2 handle in the same objectId.
 */
package com.belrazo.binder.model.entity;

public class Folder2 extends EntityBase {

    public String getName() {
        return super.getString("name");
    }

    /**
     * The time when this folder were updated.
     */
    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    /**
     * The time when this folder were created.
     */
    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public Folder2 getParent() {
        Folder2 parent = null;
        String parentId = super.getString("parent");
        // Returns null when no parent id is stored; otherwise it makes a new handle on each call,
        // with no caching.
        if(!org.apache.commons.lang3.StringUtils.isEmpty(parentId)) {
            parent = new Folder2();
            parent.setItemId(parentId);
            parent.setObjectId(this.objectId);
        }
        return parent;
    }

    /**
     * get sort order
     */
    public long getSequence() {
       return super.getLong("sequence");
    }

    /**
     * 是否是签名文件夹
     */
    public boolean isSignFolder() {
        // Decided by this folder's own item id, not by any stored property.
        return "sign_folder".equals(itemId);
    }

    public int getFolderType() {
        return super.getInt("folder_type");
    }
}
