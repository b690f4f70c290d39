/*
 * Lets a RecyclerView take part in Android's context-menu mechanism by recording which adapter
 * item was long-pressed. showContextMenuForChild stores that item's adapter position and id before
 * asking the framework to show the menu, and getContextMenuInfo hands the same object back while
 * the menu is built, so menu handlers can read it from the item's menu info.
 */
package com.belrazo.binder.ui.meet.participant.meetingroom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

public class ContextMenuRecyclerView extends RecyclerView {

    private RecyclerContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        final int longPressPosition = getChildAdapterPosition(originalView);

        // A child without an adapter position (RecyclerView.NO_POSITION, -1) gets no menu, and the
        // previously stored info is left unchanged.
        if (longPressPosition >= 0) {
            final long longPressId = getAdapter().getItemId(longPressPosition);
            contextMenuInfo = new RecyclerContextMenuInfo(longPressPosition, longPressId);
            return super.showContextMenuForChild(originalView);
        }

        return false;
    }

    public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {


        public RecyclerContextMenuInfo(int position, long id) {
            this.position = position;
            this.itemId = id;
        }

        final public int position;
        final public long itemId;
    }
}
