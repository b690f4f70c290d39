/*
 * Node of an expandable tree that tracks a load state. Each node carries an int id, its parent's
 * id and a depth level, plus public links to its parent node, a key, payload data, item and
 * section types and the load state. setChildCount keeps hasChild consistent with the count, and
 * the three is* queries read loadState.
 */
package com.belrazo.binder.ui.vo;

public class TreeNode {
    private int id;
    private String title;
    private boolean hasParent;
    private boolean hasChild;
    /**
     * Public, so it can be written directly; only setChildCount also updates hasChild.
     */
    public int childCount;
    private int parentId;
    private int level;
    private boolean expanded;
    public String key;
    public Object data;
    public TreeNode parent;
    public ItemType itemType;
    public SectionType sectionType;
    /**
     * Starts null, in which case isLoading, isReadyToLoad and isLoaded all return false.
     */
    public LoadState loadState;

    public enum SectionType {
        SectionContact, SectionBinder
    }

    public enum LoadState {
        ItemInitial, ItemReadyToLoad, ItemLoading, ItemLoaded
    }

    public enum ItemType {
        /**
         * Each constant's value equals its ordinal, 0 through 9.
         */
        ItemNone(0), ItemContact(1), ItemBinder(2), ItemBinderFeed(3), ItemBinderTodo(4), ItemBinderPage(5), ItemBinderUser(6), ItemBinderSearchRoot(7), ItemBinderFile(8), ItemMaxId(9);

        private ItemType(int value) {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return value;
        }
    }

    /**
     * childCount, parent, key, data and the type and state fields are not set here and start as 0
     * or null.
     */
    public TreeNode(int id, String title, boolean hasParent, boolean hasChild, int parentId, int level, boolean expanded) {
        this.id = id;
        this.title = title;
        this.hasParent = hasParent;
        this.hasChild = hasChild;
        this.parentId = parentId;
        this.level = level;
        this.expanded = expanded;
    }

    public int getChildCount() {
        return childCount;
    }

    /**
     * Keeps hasChild in step with the count: setChildCount(3) sets hasChild true, and
     * setChildCount(0) sets it false.
     */
    public void setChildCount(int childCount) {
        this.childCount = childCount;
        this.setHasChild(childCount > 0);
    }

    public boolean isLoading() {
        return (loadState == LoadState.ItemLoading);
    }

    public boolean isReadyToLoad() {
        return (loadState == LoadState.ItemReadyToLoad);
    }

    public boolean isLoaded() {
        return (loadState == LoadState.ItemLoaded);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean hasChild() {
        return hasChild;
    }

    public void setHasChild(boolean hasChild) {
        this.hasChild = hasChild;
    }

    public int getParentId() {
        return parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
