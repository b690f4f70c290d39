/*
 * Shows a feed entry that carries a signature file: a thumbnail of its first page, or a file-type
 * icon when it has no pages, with the file name as the title. The constructor looks up the views
 * and hides the header, file info, button row, thumbnail and divider. bind then reveals the
 * header, the name-and-time line and the spacer for an item that has a feed, and passes that
 * feed's signature file to showSignature, which fills in the thumbnail and the title.
 */
package com.belrazo.binder.ui.feed;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.files.FileUtils;
import com.belrazo.binder.ui.util.FileUtils3;
import com.belrazo.binder.ui.util.ImageLoader;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.util.Log;

class SignatureHolder extends BaseFeedViewHolder {
    private final static String TAG = SignatureHolder.class.getSimpleName();
    private TextView fileInfoView;
    private final ImageView thumbnailView;
    private final TextView titleView;
    private final View signHeader;
    private final View buttonsLayout;
    private final Button declineButton;
    private final Button signButton;
    private ViewGroup signInfoLayout;
    private final View divider;
    private final Space space;
    private final LinearLayout signeeList;
    private boolean expanded = true;

    private Button waitingButton;

    SignatureHolder(Context context, View itemView, HighlightsAdapter adapter) {
        super(context, itemView, R.layout.partial_signature_details, adapter);

        signInfoLayout = (ViewGroup) itemView.findViewById(R.id.layout_sign_info);

        signHeader = itemView.findViewById(R.id.sign_header);
        // Starts hidden. Only bind makes it visible, and only when the item has a feed.
        signHeader.setVisibility(View.GONE);

        //File Info
        fileInfoView = (TextView) itemView.findViewById(R.id.tv_file_info);
        // Unlike the other lookups, this one is null-checked. findViewById returns null when the
        // id is absent from the inflated view, so this view may be missing without causing a
        // crash.
        if (fileInfoView != null) {
            fileInfoView.setVisibility(View.GONE);
        }

        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        signeeList = (LinearLayout) itemView.findViewById(R.id.layout_signee_list);
        // Returning true marks every long press on the signee list as handled, so no further
        // long-click handling follows.
        signeeList.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        buttonsLayout = itemView.findViewById(R.id.layout_buttons);
        buttonsLayout.setVisibility(View.GONE);

        thumbnailView = (ImageView) itemView.findViewById(R.id.iv_pic_src);
        // Stays hidden until showThumbnail reveals it for a non-null signature file.
        thumbnailView.setVisibility(View.GONE);

        declineButton = (Button) itemView.findViewById(R.id.btn_decline);
        signButton = (Button) itemView.findViewById(R.id.btn_sign);
        waitingButton = (Button) itemView.findViewById(R.id.btn_waiting_to_sign);

        divider = itemView.findViewById(R.id.divider1);
        divider.setVisibility(View.GONE);
        space = (Space) itemView.findViewById(R.id.space1);
    }

    @Override
    public void bind(int adapterPosition) {
        super.bind(adapterPosition);
        DecoratedFeed decoratedFeed = adapter.getItem(adapterPosition);
        // When there is no item at this position, the method returns before touching any view, so
        // the header and thumbnail keep whatever visibility they already had.
        if (decoratedFeed == null) {
            return;
        }

        final Feed feed = decoratedFeed.getFeed();

        if (feed != null) {
            if (signHeader != null) {
                signHeader.setVisibility(View.VISIBLE);
            }
            if (nameAndTimeView != null) {
                nameAndTimeView.setVisibility(View.VISIBLE);
            }
            if (space != null) {
                space.setVisibility(View.VISIBLE);
            }

            // The signature file may be null. In that case showSignature does nothing, and the
            // title and thumbnail are left unchanged.
            showSignature(feed.getFeedSignatureFile());
        }
    }

    /**
     * Sets the thumbnail before the title. A null file is ignored entirely.
     */
    public void showSignature(SignatureFile signatureFile) {
        if (signatureFile != null) {
            showThumbnail(signatureFile);
            // The file is passed as an EntityBase because FileUtils3.getFileName takes that type.
            setFileName(FileUtils3.getFileName((EntityBase) signatureFile));
        }
    }

    private void showThumbnail(SignatureFile file) {
        if (file == null) {
            Log.w(TAG, "showPageThumbnail: no base object!");
            return;
        }

        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
        }

        // The first page decides what is shown. With no page, the view gets the file-type icon
        // from FileUtils.getFileIconResource. Otherwise ImageLoader loads that page's thumbnail
        // into the view.
        Page page = file.getFirstPage();
        if (page == null) {
            if (file != null) {
                thumbnailView.setImageResource(FileUtils.getFileIconResource(file, false));
            } else {
                thumbnailView.setImageResource(R.drawable.file_type_default_large);
            }
        } else {
            ImageLoader.loadPageThumbnailDefault(page, thumbnailView);
        }
    }

    private void setFileName(String fileName) {
        Log.i(TAG, "setFileName: fileName={}", fileName);
        if (titleView != null) {
            // A null or empty name becomes an empty string, which clears any title left over from
            // an earlier binding.
            titleView.setText(TextUtils.isEmpty(fileName) ? "" : fileName);
        }
    }
}
