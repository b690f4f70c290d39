/*
 * Shows a single feed comment as a flow detail screen, built on AbsFlowDetailsFragment with a
 * FeedPresenter as presenter and a CommentViewHolder as the details holder. The Feed comes either
 * from the BinderFeedVO argument in onCreate or from the presenter through setFeed after showFlow
 * starts the feed subscription. It is then used for replies and bot buttons. A context menu offers
 * copy, forward, edit and delete of the comment, with edit and delete limited to the user's own
 * recent comments. Each menu choice is routed through handleMenuItem to the presenter, the
 * clipboard or another screen.
 */
package com.belrazo.binder.ui.flow.feed;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Message2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.config.FeatureFlags;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.binder.ui.flow.TodoViewHolder;
import com.belrazo.binder.ui.select.binder.ForwardBinderFragment;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.ClipboardHelper;
import com.belrazo.binder.ui.util.CommentUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.util.Log;

import org.parceler.Parcels;

public class FeedFragment extends AbsFlowDetailsFragment implements FeedView,
        CommentViewHolder.AudioCheckedChangeListener, CommentViewHolder.ButtonClickListener {
    public static final String TAG = FeedFragment.class.getSimpleName();
    /**
     * Feed whose comment is shown; null until set from the arguments or by the presenter, and bot
     * button clicks are ignored while it is null.
     */
    private Feed feed;

    @Override
    protected FlowPresenter2 createPresenter() {
        return createFeedPresenter();
    }

    @Override
    protected TodoViewHolder createDetailsHolder() {
        return createFeedViewHolder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The BinderFeedVO argument is a Parceler-wrapped parcelable, so it is unwrapped and
        // converted to a Feed entity; without it feed stays null and the presenter may find it
        // later through subscribeFeeds.
        if (getArguments().containsKey("BinderFeedVO")) {
            BinderFeedVO feedVO = (BinderFeedVO)Parcels.unwrap(getArguments().getParcelable("BinderFeedVO"));
            feed = feedVO.toEntity();
        }

        // Both checks are needed because the presenter may not exist yet and the feed may be
        // missing; the presenter keeps the feed as currentFeed, which its update and delete
        // callbacks compare by item id.
        if (presenter != null && feed != null) {
            ((FeedPresenter) presenter).setCurrentFeed(feed);
        }
    }

    protected FeedPresenter createFeedPresenter() {
        return new FeedPresenter();
    }

    @Override
    public void discardRecording() {
        Log.i(TAG, "onDiscardRecording");
        if (presenter != null) {
            ((FeedPresenter) presenter).clearPendingFile();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(inputBoxHelper != null){
            inputBoxHelper.setHint(R.string.Write_a_reply);
        }
    }

    protected CommentViewHolder createFeedViewHolder() {
        // Inflated with recyclerView as parent only for layout params; attachToRoot is false, so
        // the view is not added to recyclerView here.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_text_message_details, recyclerView, false);
        // This fragment is passed twice to the constructor and is also set as the audio listener,
        // so button clicks and audio toggles come back to this class.
        CommentViewHolder textMessageViewHolder = new CommentViewHolder(getContext(), view, this, this, null, null);
        textMessageViewHolder.setAudioCheckedChangeListener(this);
        return textMessageViewHolder;
    }

    @Override
    public void onButtonClick(View view) {
        if (feed != null) {
            Log.e(TAG, "MxButton:" + view.getTag(R.id.tag_key_1)
                    + " -- " +view.getTag(R.id.tag_key_2) );
            // The button's view tags carry its data: key 1 is the type, key 2 the payload, key 3
            // the title and key 4 the account id; all are cast to String, so each tag must be a
            // String or null.
            String type = (String)view.getTag(R.id.tag_key_1);
            String payload = (String)view.getTag(R.id.tag_key_2);
            String title = (String)view.getTag(R.id.tag_key_3);
            String accountId = (String)view.getTag(R.id.tag_key_4);
            // An account-link button asks the presenter for a web app token for the feed and opens
            // the returned URL; a postback sends title, payload and account id along with the app
            // delegate's server URL.
            if ("bot_account_link".equals(type)) {
                if (presenter != null) {
                    ((FeedPresenter) presenter).sendFeed(feed);
                }
            } else if ("bot_postback".equals(type)) {
                if (presenter != null ) {
                    ((FeedPresenter)presenter).sendBotPostback(feed, title, payload, accountId, BinderAppDelegate.getInstance().getServerUrl());
                }
            } else if ("callback".equals(type)) {

            }
        }
    }

    @Override
    protected void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Copy and Copy to are offered for every non-audio comment, even when the comment belongs
        // to someone else or the flow is read-only.
        if (!CommentUtils.isAudioComment((Message2) baseObject)) {
            menu.add(20, 1004, 0, this.getString(R.string.Copy_to));
            menu.add(20, 1003, 0, this.getString(R.string.Copy));
        }

        // Edit and Delete need a writable flow and a comment whose actor is the current user.
        if (!isWritable() || !this.isOwnComment((Message2) baseObject)) {
            return;
        }

        // The window is 30 * 60 * 1000 = 1,800,000 ms: a comment created 20 minutes ago gives
        // 1,200,000 and gets the items, one created 31 minutes ago gives 1,860,000 and gets none.
        // Audio comments can be deleted but not edited.
        if (System.currentTimeMillis() - ((Message2) baseObject).getCreatedTime() <= 30 * 60 * 1000) {
            if (!CommentUtils.isAudioComment((Message2) baseObject)) {
                menu.add(20, 1001, 0, this.getString(R.string.Edit));
            }

            menu.add(20, 1002, 0, this.getString(R.string.Delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items of group 20 come from createContextMenu; super is still called for every item
        // and its result returned.
        if (item.getGroupId() == 20) {
            this.handleMenuItem(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void hideTodoSwitch() {
        // With the work flow feature on, the superclass decides what to hide; otherwise only the
        // switch is hidden.
        if (FeatureFlags.getInstance().isEnabled(R.bool.enable_work_flow)) {
            super.hideTodoSwitch();
        } else if (todoSwitch != null) {
            todoSwitch.setVisibility(View.GONE);
        }
    }

    private void handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            // Edit opens TextMessageEditFragment with this fragment as target, passing the
            // comment's plain text and flow_edit_type 2.
            case 1001:
                if (baseObject != null) {
                    Message2 message = (Message2) baseObject;
                    TextMessageEditFragment fragment = new TextMessageEditFragment();
                    fragment.setTargetFragment(this, 0);
                    Bundle args = new Bundle();
                    args.putString("flow_text_message", CommentUtils.getPlainText(message));
                    args.putInt("flow_edit_type", 2);
                    ActivityUtils.showFragment(getActivity(), fragment, args, true, TextMessageEditFragment.TAG);
                }
                break;
            case 1002:
                if(presenter != null) {
                    ((FeedPresenter) presenter).deleteComment();
                }
                break;
            // Copy puts the comment's plain text on the clipboard.
            case 1003:
                Message2 message = (Message2) baseObject;
                String text;
                if (message != null) {
                    text = CommentUtils.getPlainText(message);
                    ClipboardHelper.copyToClipboard(getActivity(), text);
                }
                break;
            case 1004:
                message = (Message2) baseObject;
                String data = null;
                if (message != null) {
                    // Forwarding prefers the rich text and falls back to plain text when it is
                    // empty; action_id 179 and the data key are the same event id and bundle key
                    // that FeedPresenter.onSubscribeEvent reads.
                    if (!TextUtils.isEmpty(message.getRichText())) {
                        data = message.getRichText();
                    } else {
                        data = message.getText();
                    }
                    Bundle args = new Bundle();
                    args.putBoolean("show_create_binder",
                            FeatureFlags.getInstance().isEnabled(R.bool.enable_create_binder));
                    args.putBoolean("show_current_binder", false);
                    args.putString("data", data);
                    args.putInt("action_id", 179);
                    ActivityUtils.startFragmentActivity(getActivity(), ActivityNavigator.getActivityClass(8),
                            ForwardBinderFragment.class.getName(), args, "forward_binder_fragment");
                }
                break;
        }
    }

    /**
     * True only when the comment exists and its actor is the current user; a null comment gives
     * false.
     */
    private boolean isOwnComment(Message2 comment) {
        if (comment != null) {
            Member user = comment.getActor();
            if (user.isMyself()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the reply text together with the mentions extracted from it, through the presenter,
     * for the current feed.
     */
    public void postReply(String replyText) {
        if (presenter != null) {
            ((FeedPresenter) presenter).updateCommentOffline(feed, replyText, extractMentions(replyText));
        }
    }

    @Override
    public void setFeed(Feed feed) {
        this.feed = feed;
    }

    @Override
    public void showFlow(Flow flow) {
        // After the superclass shows the flow, the presenter fetches feeds so it can find the feed
        // for this comment when none came with the arguments.
        super.showFlow(flow);
        if (presenter != null) {
            ((FeedPresenter) presenter).subscribeFeeds();
        }
    }

    protected void clearView() {
    }

    @Override
    protected void initActionMenu(View view) {
        super.initActionMenu(view);
        // The to-do label and switch are hidden on this screen after the superclass builds the
        // action menu.
        if (todoLabel != null) {
            todoLabel.setVisibility(View.GONE);
        }
        if(todoSwitch != null){
            todoSwitch.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTodoChecked(CompoundButton buttonView, boolean isChecked) {
        onTodoSwitched(isChecked);
    }

    @Override
    public void onLoadStarted() {
        super.onLoadStarted();
        // Playback in the holder at adapter position 0 is stopped when loading starts; the
        // instanceof test also rejects a null holder.
        RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(0);
        if (vh != null && vh instanceof CommentViewHolder) {
            ((CommentViewHolder) vh).cancelPlayback();
        }
    }
}
