/*
 * Shows one position comment as a header above its reply feed, with a title, an input box and
 * context menus. The presenter and header holder come from the overridable newPresenter and
 * newViewHolder. The header menu (group 20) copies, edits or deletes the header comment, while
 * feed items 1017 to 1019 do the same for a reply. The editType and editingFeed values set by
 * those menu actions decide whether submitComment updates the header comment or a reply. Deleting
 * the header goes through a confirmation dialog whose tag is checked in onDialogPositiveClick.
 */
package com.belrazo.binder.ui.flow.positioncomment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import java.util.List;

public class CommentFragment extends AbsFlowDetailsFragment implements CommentView {

    public static final String TAG = CommentFragment.class.getSimpleName();

    @Override
    protected void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Copy is always offered. Example of the age limit: 30 * 60 * 1000 = 1,800,000 ms, so an
        // own comment created 31 minutes ago (1,860,000 ms) gets only Copy.
        menu.add(20, 1014, 0, getString(R.string.Copy));
        // own comments can be edited or deleted within 30 minutes of creation
        if (isOwnComment((Message2)baseObject) && isWritable() && (System.currentTimeMillis() - ((PositionComment)baseObject).getCreatedTime()) <= 30 * 60 * 1000) {
            // Audio comments can still be deleted but cannot be edited.
            if (!CommentUtils.isAudioComment((Message2) baseObject))
                menu.add(20, 1015, 0, getString(R.string.Edit));
            menu.add(20, 1016, 0, getString(R.string.Delete));
        }
    }

    @Override
    protected FlowPresenter2 createPresenter() {
        // Both factories delegate to protected new* methods, which return the concrete comment
        // types.
        return newPresenter();
    }

    @Override
    protected TodoViewHolder createDetailsHolder() {
        return newViewHolder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (refreshLayout != null) {
            // Pull-to-refresh is turned off on this screen.
            refreshLayout.setEnabled(false);
        }
    }


    protected boolean shouldShowShare() {
        return false;
    }

    protected boolean shouldShowTodo() {
        return false;
    }

    @Override
    protected void onActionBarConfigured() {
        // The title is set once the action bar is ready, and again in showFlow when flow data
        // arrives.
        refreshTitle();
    }

    protected CommentPresenter newPresenter() {
        return new CommentPresenter();
    }

    @Override
    public void showFeeds(List data) {
        super.showFeeds(data);
    }

    protected CommentViewHolder newViewHolder() {
        // Inflating without a parent drops the root's layout params, so full-width, wrap-content
        // RecyclerView params are set explicitly.
        View positionDetails = LayoutInflater.from(getActivity()).inflate(
                R.layout.layout_position_details, null, false);
        positionDetails.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.
                MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        CommentViewHolder viewHolder = new CommentViewHolder(getContext(), positionDetails, this);
        // The arguments must be set before setBaseObject, because setBaseObject reads them to
        // decide where the page and marker position come from.
        viewHolder.setArgs(getArguments());
        // The holder builds the page and position from the arguments only when pageId, binderId, x
        // and y are all present.
        if (getArguments().containsKey("x")){
            PositionComment positionComment = new PositionComment();
            viewHolder.setBaseObject(positionComment);

        }
        return viewHolder;
    }

    @Override
    public void showFlow(Flow data) {
        super.showFlow(data);
        refreshTitle();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 20 items are acted on here. Every item is still passed to the superclass, and
        // its result is returned.
        if (item.getGroupId() == 20) {
            handleMenuAction(item);
        }
        return super.onContextItemSelected(item);
    }

    private void handleMenuAction(MenuItem item) {
        switch (item.getItemId()) {
            // Ids 1014 to 1016 match the items added in createContextMenu.
            case 1014: {
                String text = CommentUtils.getCommentText((Message2) baseObject);
                ClipboardHelper.copyToClipboard(getActivity(), text);
                break;
            }
            case 1015: {
                editingComment = (Message2) baseObject;
                // editType 3 makes submitComment update the header comment instead of sending a
                // reply.
                editType = 3;
                startEditingComment();
                break;
            }
            case 1016: {
                confirmDelete();
                break;
            }
        }
    }

    public void updateComment(String text) {
        ((CommentPresenter)presenter).updateComment4(text);
    }

    /**
     * When there is no base object or it has an empty item id, the screen is treated as a new
     * comment: it gets the new-comment title and hint, and the input box is shown. Otherwise the
     * title is the comment's index, so index 3 shows "3".
     */
    private void refreshTitle() {
        if (actionBarView != null) {
            if (baseObject == null || TextUtils.isEmpty((((PositionComment)baseObject).getItemId()))) {
                actionBarView.setTitle(R.string.new_comment);

                if (inputBoxHelper != null) {
                    inputBoxHelper.setHint(R.string.Add_a_comment);
                }

                setInputBoxVisible(true);
            } else {
                actionBarView.setTitle(String.valueOf(((PositionComment)baseObject).getPositionCommentIndex()));
            }
        }
    }

    /**
     * Returns false for a null comment. It returns true only when the comment's actor is the
     * current user.
     */
    private boolean isOwnComment(Message2 comment) {
        if (comment != null) {
            Member actor = comment.getActor();
            if (actor.isMyself()) {
                return true;
            }
        }
        return false;
    }

    private void confirmDelete() {
        AlertDialogFragment.DialogBuilder builder = new AlertDialogFragment.DialogBuilder(
                getActivity());
        builder.setTitle(getResources().getString(R.string.Delete_Conversation));
        builder.setMessage(getResources().getString(R.string.confirm_delete_position_comment));
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);
        // This tag must match the one onDialogPositiveClick checks before deleting.
        super.showDialog(builder.create(), "tag_delete_position_comment");
    }

    @Override
    public void onDialogPositiveClick(AlertDialogFragment dialog) {
        super.onDialogPositiveClick(dialog);
        String tag = dialog.getTag();
        if ("tag_delete_position_comment".equals(tag)) {
            ((CommentPresenter) presenter).deleteComment4();
        }
    }

    @Override
    protected void submitComment() {
        if (editType == 3) {
            if (inputEditText != null) {
                updateComment(inputEditText.getText().toString());
            }
        } else {
            sendReply(inputEditText.getText().toString());
        }
    }

    @Override
    protected void handleFeedMenuItem(MenuItem item, DecoratedFeed item1) {
        // The reply's page comment is the target of all three actions below.
        Feed feed = item1.getFeed();
        Message2 comment = feed.getPageComment();

        switch (item.getItemId()) {
            case 1017: {
                String text = CommentUtils.getCommentText(comment);
                ClipboardHelper.copyToClipboard(getActivity(), text);
                break;
            }
            case 1018: {
                editingFeed = feed;
                editingComment = comment;
                // editType 4 plus editingFeed routes the next submit through sendReply to
                // updateFeed.
                editType = 4;
                startEditingComment();
                break;
            }
            // The reply is deleted at once, with no confirmation dialog, unlike the header
            // comment.
            case 1019: {
                ((CommentPresenter) presenter).deleteFeed3(feed);
                break;
            }
        }
    }

    /**
     * Mentions are taken from the content and passed as user ids. editingFeed is cleared right
     * after the asynchronous call starts, so the next submit does not target the same reply.
     */
    public void sendReply(String content) {
        ((CommentPresenter) presenter).updateFeed(editingFeed, content, extractMentions(content));
        editingFeed = null;
    }


}
