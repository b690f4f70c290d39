/*
 * Renders a bookmarked file feed. The base constructor inflates the file detail layout; after the
 * base bind, the title is set from the first page's display name, falling back to the feed's file
 * name, and a file-type icon is chosen. Showing the icon hides the play button and clears the
 * picture background.
 */
package com.belrazo.binder.ui.feed;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.isdk.util.StringUtils;

class FileViewHolder extends BaseFeedViewHolder {
    private static final String TAG = FileViewHolder.class.getSimpleName();
    private ImageView picView;
    private TextView titleView;
    private ImageView playButton;
    private RelativeLayout picContainer;
    private TextView fileInfoView;

    /**
     * picView and playButton are used without null checks, so the file detail layout must contain
     * them; picView stays hidden until showIcon runs.
     */
    FileViewHolder(Context context, View itemView, HighlightsAdapter adapter) {
        super(context, itemView, R.layout.partial_file_details, adapter);

        // Details
        picView = (ImageView) itemView.findViewById(R.id.iv_pic_src);
        picView.setVisibility(View.GONE);
        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        playButton = (ImageView) itemView.findViewById(R.id.iv_play_btn);
        playButton.setOnClickListener(this);
        picContainer = (RelativeLayout) itemView.findViewById(R.id.l_pic_container);
        fileInfoView = (TextView) itemView.findViewById(R.id.tv_file_info);
        if (fileInfoView != null) {
            fileInfoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(int position) {
        super.bind(position);

        DecoratedFeed decoratedFeed = adapter.getItem(position);

        if (decoratedFeed != null) {
            Feed feed = decoratedFeed.getFeed();
            if (feed != null) {
                // Picture background
                if (picContainer != null) {
                    // Clears any background left from a previously bound feed, since holders are
                    // reused.
                    picContainer.setBackgroundDrawable(null);
                }

                // Starts empty, so when there is no first page the isEmpty check falls back to
                // getFileName.
                String fileName = "";
                // Title
                Page firstPage = feed.getFirstPage();
                if(firstPage != null) {
                    fileName = PageUtils.getEntityDisplayName((EntityBase) firstPage);
                }
                
                if(StringUtils.isEmpty(fileName)) {
                    fileName = feed.getFileName();
                }
                
                titleView.setText(fileName);

                // Picture
                int drawableId;
                // Type 300 always gets the eml icon. Otherwise the extension decides, for example
                // "report.pdf" passes "pdf" together with the first page, which may be null, to
                // FileUtils.getPageIconResource; a null file name gets the default icon.
                if (feed.getType() == 300) {
                    drawableId = R.drawable.file_type_eml;
                } else {
                    if (fileName != null) {
                        String extension = org.apache.commons.io.FilenameUtils.getExtension(fileName);
                        drawableId = FileUtils.getPageIconResource(firstPage, extension, false);
                    } else {
                        drawableId = R.drawable.file_type_default;
                    }
                }
                showIcon(drawableId);
            }
        }
    }

    /**
     * Makes the icon visible in place of the play button and clears the container background
     * again.
     */
    private void showIcon(int drawableId) {
        if (picView != null) {
            picView.setVisibility(View.VISIBLE);
        }
        if(playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        if (picView != null) {
            picView.setImageResource(drawableId);
        }

        if (picContainer != null) {
            picContainer.setBackgroundDrawable(null);
        }
    }
}
