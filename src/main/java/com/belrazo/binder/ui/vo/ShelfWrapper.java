/*
 * Wraps a BoardCategory and a list of Board objects as one shelf, tagged with an int type.
 * fromUserCategory builds a shelf from a category and picks the type from the category's flags.
 * getFavorites and getRecent return two shared static shelves. getTitle chooses a display string
 * by first checking whether this is one of those shelves, then falling back to the category.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.ui.app.BinderAppDelegate;

import java.util.ArrayList;
import java.util.List;

public class ShelfWrapper {

    private BoardCategory shelfObject;
    private List<Board> shelfList;

    private int type;

    /**
     * Shared by all callers, with a null category and a mutable ArrayList set in the static block.
     */
    public static ShelfWrapper favorites;
    public static ShelfWrapper recent;

    static {
        favorites = new ShelfWrapper(null, new ArrayList<>());
        recent = new ShelfWrapper(null, new ArrayList<>());
    }

    public ShelfWrapper(BoardCategory shelfObject, List<Board> shelfList) {

        this.setShelfObject(shelfObject);
        this.setShelfList(shelfList);

    }

    public static ShelfWrapper fromUserCategory(BoardCategory userCategory) {
        ShelfWrapper shelfWrapper = new ShelfWrapper(userCategory, new ArrayList<>());
        // The flags are checked in this order, so a category that is both default and shared gets
        // 0, and one with none of the three gets 3; userCategory must be non-null.
        if (userCategory.isDefaultCategory())
            shelfWrapper.setType(0);
        else if (userCategory.isMeetCategory())
            shelfWrapper.setType(1);
        else if (userCategory.isSharedCategory())
            shelfWrapper.setType(2);
        else
            shelfWrapper.setType(3);
        return shelfWrapper;
    }

    public static ShelfWrapper getFavorites() {
        favorites.setType(4);
        // Clears the shared list on every call, so boards added after an earlier call are lost;
        // the list must stay mutable or clear throws UnsupportedOperationException.
        favorites.getShelfList().clear();
        return favorites;
    }

    public static ShelfWrapper getRecent() {
        recent.setType(5);
        recent.getShelfList().clear();
        return recent;
    }

    public BoardCategory getShelfObject() {
        return shelfObject;
    }

    public void setShelfObject(BoardCategory shelfObject) {
        this.shelfObject = shelfObject;
    }


    public List<Board> getShelfList() {
        return shelfList;
    }

    public void setShelfList(List<Board> shelfList) {
        this.shelfList = shelfList;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public String getTitle() {
        // Compared by identity, so only the static instances match, and never another wrapper with
        // type 4 or 5.
        if (this == favorites)
            return BinderAppDelegate.getBrandedString(R.string.Favorites);
        else if (this == recent) {
            return BinderAppDelegate.getBrandedString(R.string.recent_people);
        } else {
            // Also false when shelfObject is null, which leads to the null return.
            if (shelfObject instanceof BoardCategory) {
                BoardCategory cate = (BoardCategory) shelfObject;
                if (cate.isDefaultCategory())
                    return BinderAppDelegate.getBrandedString(R.string.Default_Category);
                else
                    return cate.getName();
            }
        }
        return null;
    }


}
