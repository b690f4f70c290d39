/*
 * Binds one Page into a list row that can be selected. Depending on the view type, it loads a
 * thumbnail and sets up a video play button. It shows a checkbox only in selection mode and labels
 * the row with its page number. A click goes first to MultiSelector. If selection mode takes it,
 * the checkbox mirrors the new activated flag and the listener gets onPageCheck. Otherwise the
 * listener gets onPageClick.
 */
package com.belrazo.binder.ui.files;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.util.ImageLoader;

public class PageViewHolder extends ActivatableViewHolder implements View.OnClickListener {
    private Page page;

    private final PageGroupAdapter.PageGroupListener listener;
    private final CheckBox selectedView;
    private final TextView pageInfoView;
    private final TextView commentsView;
    private final ImageView thumbnailView;
    private final ImageView webIndicatorView;

    private final ImageView playButtonView;
    private final ImageView mediaIconView;

    /**
     * Every child view is optional and may be null for some layouts. That is why each use is
     * null-checked, and why the play button and upload spinner start hidden here.
     */
    public PageViewHolder(final View root, final MultiSelector selector, PageGroupAdapter.PageGroupListener listener) {
        super(root, selector);

        this.listener = listener;

        root.setOnClickListener(this);

        pageInfoView = (TextView) root.findViewById(R.id.tv_page_info);

        selectedView = (CheckBox) root.findViewById(R.id.iv_page_selected);

        commentsView = (TextView) root.findViewById(R.id.tv_page_comments);

        thumbnailView = (ImageView) root.findViewById(R.id.iv_thumbnail);
        webIndicatorView = (ImageView) root.findViewById(R.id.web_indicator);

        playButtonView = (ImageView) root.findViewById(R.id.iv_media_play);
        if (playButtonView != null) {
            playButtonView.setVisibility(View.GONE);
        }
        mediaIconView = (ImageView) root.findViewById(R.id.media_icon);

        final ProgressBar pbUploading = (ProgressBar) root.findViewById(R.id.pb_uploading);
        if (pbUploading != null) {
            pbUploading.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(final View view) {
        // When isHolderSelected returns true, MultiSelector has already flipped the row and
        // updated the itemView's activated flag through updateHolder. Reading isActivated
        // therefore gives the new state.
        if (selector.isHolderSelected(this)) {
            if (selectedView != null) {
                selectedView.setChecked(super.isActivated());
            }

            if (listener != null) {
                listener.onPageCheck(page, super.isActivated());
            }
        } else if (listener != null) {
            listener.onPageClick(page);
        }
    }

    /**
     * Stores the page before any loading, since loadThumbnail and bindVideo read the field.
     */
    public void bind(final Page page) {
        this.page = page;
        final int viewType = getItemViewType();
        // View type 1 goes to bindVideo, types 2 to 4 only load a thumbnail, and any other type
        // loads no image.
        switch (viewType) {
            case 1:
                bindVideo();
                break;
            case 2:
            case 3:
            case 4:
                loadThumbnail();
                break;
            default:
                break;
        }
        if (selectedView != null) {
            selectedView.setVisibility(selector.getSelectable() ? View.VISIBLE : View.GONE);
            // Passes 0 as the item id, which MultiSelector.isSelected ignores anyway.
            selectedView.setChecked(selector.isSelected(getPosition(), 0));
        }

        // show page number
        if (pageInfoView != null) {
            // Adapter positions start at 0, so the first row shows "1".
            pageInfoView.setText(String.valueOf(getPosition() + 1));
        }
    }

    private void bindVideo() {
        // display video thumbnail as page thumbnail
        loadThumbnail();

        if (playButtonView != null) {
            // The tag carries the bound page on the play button for whoever handles its clicks.
            playButtonView.setTag(page);
            playButtonView.setImageResource(R.drawable.play_button);
        }

        if (mediaIconView != null) {
            mediaIconView.setVisibility(View.GONE);
        }
    }

    private void loadThumbnail() {
        // Skipped when bind has not yet stored a page or the layout has no thumbnail view.
        if(page!=null && thumbnailView!=null) {
            ImageLoader.loadPageThumbnailDefault(page, thumbnailView);
        }
    }
}
