/*
 * RecyclerView that reports an AdapterContextMenuInfo (view, position, id) for context menus, but
 * only for children tagged as item views. showContextMenuForChild stores the info before asking
 * for the menu, and getContextMenuInfo hands that stored value to the menu code.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.belrazo.binder.R;

public class ContextMenuRecyclerView extends RecyclerView {

    private AdapterView.AdapterContextMenuInfo contextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return contextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        Object object = originalView.getTag(R.id.tag_key_1);
        if ((object instanceof String) && TextUtils.equals(((String) object), "item_view")) {
            // For a child tagged "item_view", tag_key_2 must hold an Integer position, because the
            // cast unboxes it.
            int position = (int) originalView.getTag(R.id.tag_key_2);
            // RecyclerView returns NO_ID here when the adapter has no stable ids.
            long longId = getChildItemId(originalView);
            contextMenuInfo = new AdapterView.AdapterContextMenuInfo(originalView, position, longId);
            return super.showContextMenuForChild(originalView);
        } else {
            // Cleared so an untagged child never reports the previous item's info; no menu is
            // shown.
            contextMenuInfo = null;
        }
        return false;
    }
}
