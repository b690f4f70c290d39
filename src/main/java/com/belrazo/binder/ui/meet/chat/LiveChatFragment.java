/*
 * The chat panel of a live meet. It embeds a ChatFragment for the user binder that matches the
 * meet's binder, and it passes the chat's add-file choices up to the meet screen. The listener is
 * a plain field that is not saved, so after recreation it stays null until the host calls
 * setListener again. Until then, onChatUpdated and onAddFile calls are dropped.
 */
package com.belrazo.binder.ui.meet.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.entry.AddFileFragment;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.common.impl.UserBinderUtils;

import org.parceler.Parcels;

/**
 * The chat of a live meet (AbsMeetFragment's livechat_container): the conversation of the meet's
 * binder. The meet screen is told when the chat is set up, to refresh its unread count.
 */
public class LiveChatFragment extends BaseFragment2 implements AddFileFragment.OnAddFileListener {

    /**
     * The meet screen that holds this chat; it takes the chat's add-file options
     */
    public interface LiveChatListener extends AddFileFragment.OnAddFileListener {
        void onChatUpdated();
    }

    /**
     * Set by the host and never persisted; both onChatUpdated and onAddFile are skipped while it
     * is null.
     */
    private LiveChatListener listener;

    public void setListener(LiveChatListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live_chat, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child manager restores the chat after recreation.
        if (FragmentUtils.findFragmentById(getChildFragmentManager(), R.id.live_chat_content) == null) {
            Board2 meetBinder = MeetManager.getInstance().getMeetBinder();
            // Either lookup can fail: no meet binder, or no user binder for its object id. In that
            // case no chat is added and the container stays empty.
            Board userBinder = meetBinder != null ? UserBinderUtils.getUserBinder(meetBinder.getObjectId()) : null;
            if (userBinder != null) {
                UserBinderVO vo = new UserBinderVO();
                vo.fromEntity(userBinder);
                Bundle args = new Bundle();
                // The value object is wrapped with Parceler under the "UserBinderVO" key, the
                // argument name the embedded ChatFragment is given.
                args.putParcelable("UserBinderVO", Parcels.wrap(vo));
                FragmentUtils.addFragmentNoTag(getChildFragmentManager(), new ChatFragment(), args, R.id.live_chat_content);
            }
        }
        // Fires after every view creation, even when no chat could be added, so the host can
        // refresh its unread count.
        if (listener != null) {
            listener.onChatUpdated();
        }
    }

    /**
     * The chat's add-file panel (ChatFragment hands its options to its parent): the meet screen
     * picks the file and shares it in the meet, as from its own add-file menu.
     */
    @Override
    public void onAddFile(int optionId, View view, Bundle args) {
        if (listener != null) {
            // Option id, anchor view and args are passed through unchanged.
            listener.onAddFile(optionId, view, args);
        }
    }
}
