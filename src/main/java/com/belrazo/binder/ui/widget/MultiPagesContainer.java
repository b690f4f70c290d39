/*
 * Shows page thumbnails in a grid. After inflation it finds the child RecyclerView, gives it a
 * GridLayoutManager whose column count comes from an integer resource, and attaches a
 * PageGroupAdapter. The two setters then pass that adapter a listener and the pages.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.files.PageGroupAdapter;

import java.util.List;

/**
 * Display multiple pages in a GridLayout.
 */
public class MultiPagesContainer extends FrameLayout {

    private RecyclerView recyclerView;
    private PageGroupAdapter pagesAdapter;

    public MultiPagesContainer(Context context) {
        super(context);
    }

    public MultiPagesContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiPagesContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain a RecyclerView with id recycler_pages, because the cast
        // and the later calls depend on it.
        recyclerView = (RecyclerView) super.findViewById(R.id.recycler_pages);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(),
                getContext().getResources().getInteger(R.integer.pages_thumb_grid_columns));
        // Every item takes one span, so each row holds exactly the resource's column count of
        // items.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        pagesAdapter = new PageGroupAdapter();
        recyclerView.setAdapter(pagesAdapter);
    }

    /**
     * Before onFinishInflate the adapter is null and this call does nothing. setListItems behaves
     * the same way.
     */
    public void setOnPreviewClickListener(PageGroupAdapter.PageGroupListener l) {
        if (pagesAdapter != null)
            pagesAdapter.setListener(l);
    }

    public void setListItems(List<Page> pages) {
        if (pagesAdapter != null)
            pagesAdapter.setPages(pages);
    }

}
