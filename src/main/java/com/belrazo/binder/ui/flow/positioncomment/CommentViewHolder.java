/*
 * Renders the header of a position-comment screen: a page preview with the comment's marker and,
 * when allowed, the author's avatar, name, time and rich-text body. setBaseObject decides whether
 * the page and marker position come from the bundle arguments or from the comment itself, so
 * setArgs must be called before it. bind posts loadPreview to the preview view. loadPreview uses
 * the cached thumbnail path or downloads the thumbnail, then draws through showPreview. Long
 * presses on the text are forwarded to the root view, and tapping an image opens the URL stored in
 * its tag.
 */
package com.belrazo.binder.ui.flow.positioncomment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.ui.annotation.pageview.widget.PositionCommentPreview;
import com.belrazo.binder.ui.bbcode.BBCodeAttachment;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.util.DateTimeUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.NameUtils;
import com.belrazo.binder.ui.util.PageUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

import java.net.MalformedURLException;
import java.net.URL;

public class CommentViewHolder extends TodoViewHolder<PositionComment> {

    private PositionCommentPreview preview;
    private RelativeLayout textLayout;
    private MXAvatarImageView avatar;
    private NameAndTimeTextView nameTime;
    private FlexibleRichTextView commentText;

    /**
     * Read only in setBaseObject, to choose where the page and position come from.
     */
    private Bundle args;
    /**
     * Null until setBaseObject runs. While it is null, loadPreview does nothing.
     */
    private Page page;
    private boolean showBg = true;

    /**
     * Filled only from the arguments and truncated to whole numbers when read, so 12.7 is stored
     * as 12.0. They are used only when the comment has no item id.
     */
    private float posX;
    private float posY;

    public void setShowBg(boolean show) {
        showBg = show;
    }

    public CommentViewHolder(Context context, View root, TodoActionListener listener) {
        this(context, root, listener, false);
    }

    public CommentViewHolder(Context context, View root, TodoActionListener listener, boolean isReadOnly) {
        super(context, root, listener, isReadOnly);
        preview = (PositionCommentPreview) root.findViewById(R.id.page_preview);
        if (!isReadOnly) {
            // Only writable holders react to preview taps. With a non-null flow, the tap opens the
            // page view for a Board2 whose object id is the flow's title.
            preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (flow != null) {
                        Board2 binder = new Board2();
                        binder.setObjectId(flow.getTitle());
                        ActivityNavigator.navigateToPageView(CommentViewHolder.this.context, binder, baseObject.getPage());
                    }
                }
            });
        }
        textLayout = (RelativeLayout) root.findViewById(R.id.layout_text_comment);
        textLayout.setVisibility(View.GONE);
        avatar = (MXAvatarImageView) root.findViewById(R.id.iv_avatar);
        nameTime = (NameAndTimeTextView) root.findViewById(R.id.tv_name_and_time);
        commentText = (FlexibleRichTextView) root.findViewById(R.id.tv_comment);
        FlexibleRichTextView.ViewClickListener viewClickListener = new FlexibleRichTextView.ViewClickListener() {
            @Override
            public void onViewClick(View v) {
            }

            @Override
            public boolean onViewLongClick(View v) {
                // Long presses inside the rich text are passed to the root view so the row's own
                // long-click handling runs. The text view then reports them as consumed.
                root.performLongClick();
                return true;
            }

            @Override
            public void onViewClickCancelled(View v) {
            }

            @Override
            public void onAttachmentClick(BBCodeAttachment v) {
            }

            @Override
            public void onImageClick(ImageView view) {
                // If the tag is not a valid URL, the exception is printed and u is passed on still
                // null.
                String url = (String) view.getTag();
                if (!TextUtils.isEmpty(url)) {
                    URL u = null;
                    try {
                        u = new URL(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    ActivityUtils.openUrl(BinderAppDelegate.getContext(), u);
                }
            }
        };
        commentText.setOnViewClickListener(viewClickListener);
        commentText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                root.performLongClick();
                return true;
            }
        });
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        // The background is reapplied on every bind, so changing showBg takes effect at the next
        // bind.
        if (showBg) {
            textLayout.setBackgroundResource(R.drawable.flow_list_item_bg);
        } else {
            textLayout.setBackgroundDrawable(null);
        }
        // Posting runs loadPreview later on the UI thread, after this bind returns.
        preview.post(new Runnable() {
            @Override
            public void run() {
                loadPreview();
            }
        });

        // The text block shows when the holder is not embedded or the flow has no comments, and
        // only for a comment with a non-empty object id. Example: an embedded holder whose flow
        // has 5 comments hides it. When embedded is true, flow must be non-null here.
        if ((!embedded || flow.getTotalComments() == 0) && baseObject != null && !TextUtils.isEmpty(baseObject.getObjectId())) {
            textLayout.setVisibility(View.VISIBLE);
            Member user = baseObject.getActor();
            if (nameTime != null) {
                nameTime.updateText(NameUtils.getDisplayName(user), DateTimeUtils.formatTimeOrDate(baseObject.getCreatedTime()));
            }
            String avatarFile = null;
            if (user != null) {
                avatarFile = user.getPicture();
            }
            if (avatar != null) {
                avatar.setAvatarFromPath(avatarFile, NameUtils.getInitials(user));
            }
            if (commentText != null && baseObject != null) {
                String content = CommentUtils.getCommentText(baseObject);
                // For a modified comment, a fixed marker string is appended to the text before
                // setText.
                if (baseObject.isModified()) {
                    content = content + "~!@#_EDIT_TAG_~!@#";
                }
                commentText.setText(content);
            }
        } else {
            textLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setBaseObject(PositionComment baseObject) {
        super.setBaseObject(baseObject);
        // All four keys are required. Example: arguments with x and y but no pageId fall back to
        // the comment's own page. The built page takes binderId as its object id and pageId as its
        // item id.
        if (args != null && args.containsKey("pageId")
                && args.containsKey("binderId")
                && args.containsKey("x")
                && args.containsKey("y")) {
            String binderId = args.getString("binderId");
            String pageId = args.getString("pageId");
            page = new Page();
            page.setObjectId(binderId);
            page.setItemId(pageId);
            posX = (int) args.getFloat("x");
            posY = (int) args.getFloat("y");
        } else {
            page = baseObject.getPage();
        }
    }

    public void setArgs(Bundle args) {
        this.args = args;
    }

    private void showPreview(String path) {
        // Starts from the argument position with index 0. A comment with a non-empty item id
        // replaces these with its stored index and coordinates, so a new comment with x = 40.6 is
        // drawn at x 40 with index 0.
        int commentIndex = 0;
        int x = (int) posX;
        int y = (int) posY;
        if (!TextUtils.isEmpty((baseObject.getItemId()))) {
            commentIndex = baseObject.getPositionCommentIndex();
            x = baseObject.getX();
            y = baseObject.getY();
        }
        // With no thumbnail path, a placeholder drawable for the page is converted to a bitmap and
        // drawn instead.
        if (TextUtils.isEmpty(path)) {
            Drawable drawable = PageUtils.createPlaceholderDrawable(page);
            preview.showPositionComment(KeyboardUtils.drawableToBitmap(drawable), commentIndex, (int) page.getWidth(), (int) page.getHeight(), x, y, page.getRotate());
        } else {
            preview.showPositionCommentFromPath(path, commentIndex, (int) page.getWidth(), (int) page.getHeight(), x, y, page.getRotate());
        }
    }

    private void loadPreview() {
        if (page != null) {
            String path = page.getThumbnailPath();
            // With no cached thumbnail, it is downloaded first. A failed download leaves the
            // preview unchanged, and progress events are ignored.
            if (TextUtils.isEmpty(path)) {
                page.loadThumbnail(new EntityBase.ChangeListener() {
                    @Override
                    public void onDownloadCompleted(String id, String thumbnailPath) {
                        showPreview(thumbnailPath);
                    }

                    @Override
                    public void onDownloadFailed(String id, int errorCode, String errorMessage) {
                    }

                    @Override
                    public void onDownloadProgress(String id, long value, long total) {
                    }
                });
            } else {
                showPreview(path);
            }
        }
    }


}
