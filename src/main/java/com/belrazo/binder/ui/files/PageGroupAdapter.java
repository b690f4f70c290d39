/*
 * Shows a flat list of Page objects in a grid, choosing one of four layouts per page from its page
 * type. setPages swaps the list and redraws; each PageViewHolder receives the shared MultiSelector
 * and the listener at creation and binds one page. Every cell gets the same fixed height.
 */
package com.belrazo.binder.ui.files;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;

import java.util.List;

public class PageGroupAdapter extends RecyclerView.Adapter {
    /**
     * Null after the no-argument constructor; getItemCount and binding dereference it, so setPages
     * must supply a list before the RecyclerView queries the adapter.
     */
    private List<Page> pages;
    private PageGroupListener listener;
    private MultiSelector selection = new MultiSelector();

    public PageGroupAdapter() {
        this(null);
    }

    public PageGroupAdapter(List<Page> pages) {
        this.pages = pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
        notifyDataSetChanged();
    }

    /**
     * Holders capture the listener when created, so a later call only reaches holders created
     * afterwards.
     */
    public void setListener(PageGroupListener listener) {
        this.listener = listener;
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            case 1: {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_page_group_media, parent, false);
                break;
            }
            case 2: {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_page_group_image, parent, false);
                break;
            }
            case 3: {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_page_group_web, parent, false);
                break;
            }
            case 4: {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_page_group_whiteboard, parent, false);
                break;
            }
            default: {
                break;
            }
        }

        // Unlike FileListAdapter, every view type here gets the fixed tile height.
        applyItemHeight(parent.getContext(), view);

        PageViewHolder holder = new PageViewHolder(view, selection, listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Page page = pages.get(position);
        ((PageViewHolder) holder).bind(page);
    }

    @Override
    public int getItemViewType(int position) {
        Page page = pages.get(position);
        // A null entry gets the image layout, type 2.
        return page == null ? 2 : getPageViewType(page);
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    /**
     * Same code grouping as FileListAdapter.getPageViewType with other numbers: 30, 40 and 70 to
     * media (1), 0 to whiteboard (4), 20 and 60 to web (3), anything else image (2).
     */
    private int getPageViewType(Page page) {
        int viewType = 2;

        int pageType = page.getPageType();
        switch (pageType) {
            case 30:
            case 40:
            case 70:
                viewType = 1;
                break;
            case 0:
                viewType = 4;
                break;
            case 20:
            case 60:
                viewType = 3;
                break;
        }

        return viewType;
    }

    /**
     * 240 dp on large screens, 200 dp otherwise, scaled by density; 240 at density 1.5 gives 360
     * px.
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

    public interface PageGroupListener {
        void onPageClick(Page page);

        void onPageCheck(Page page, boolean isChecked);
    }
}
