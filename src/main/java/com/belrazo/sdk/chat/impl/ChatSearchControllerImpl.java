package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.search.binder.BinderSearchFragment;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.sdk.chat.controller.ChatSearchController;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.impl.ActionListenerManager;

import org.parceler.Parcels;

public class ChatSearchControllerImpl extends BaseSearchControllerImpl implements ChatSearchController {

    private final Chat chat;

    public ChatSearchControllerImpl(Chat mChat) {
        this.chat = mChat;
        // Registered under the chat id and the key "ChatSearchController". cleanup() removes that
        // same pair, so it must be called to unregister this controller.
        ActionListenerManager.getInstance().putObject(mChat.getId(), "ChatSearchController", this);
    }

    public Chat getChat() {
        return chat;
    }

    @Override
    public Fragment createSearchFragment() {
        Board userBinder = ((ChatImpl)chat).getUserBinder();
        Bundle bundle = new Bundle();
        BinderObjectVO value = new BinderObjectVO();
        // The search target is identified by the chat's board id alone, with the item id left
        // empty.
        value.setItemId("");
        value.setObjectId(userBinder.getBoardId());
        bundle.putParcelable("entity", Parcels.wrap(value));

        Fragment fragment = new BinderSearchFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void cleanup() {
        super.cleanup();
        ActionListenerManager.getInstance().removeObject(chat.getId(), "ChatSearchController");
    }
}
