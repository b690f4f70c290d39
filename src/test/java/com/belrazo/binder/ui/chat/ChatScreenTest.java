package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A conversation opened from the timeline, its chat written in through the composer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    static ChatFragment openFromTimeline() throws Exception {
        Activity main = StartTest.startApp();
        StartTest.conversations(main).performItemClick(null, 0, 0);
        StartTest.idle(0);
        Activity binder = StartTest.next(main, BinderActivity.class);
        StartTest.idle(1000);
        ChatFragment chat = StartTest.fragment(((FragmentActivity) binder).getSupportFragmentManager(), ChatFragment.class);
        assertNotNull(chat);
        return chat;
    }

    static void send(ChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.et_input)).setText(text);
        StartTest.click(chat.getView(), R.id.btn_send);
        StartTest.idle(1000);
    }

    static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void sendingInAMutedConversationKeepsItMuted() throws Exception {
        StartTest.signUpThroughServer("mu" + System.nanoTime() + "@example.com", "secret123");
        Board board = StartTest.createConversation("Quiet");
        new BinderApiImpl().setMute(board, true, new Callbacks.Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        StartTest.idle(0);
        assertTrue(board.isNotificationOff());

        ChatFragment chat = openFromTimeline();
        send(chat, "hello there");
        ListAdapter rows = rows((ListView) chat.getView().findViewById(R.id.lv_chat_content_list));
        DecoratedFeed last = (DecoratedFeed) rows.getItem(rows.getCount() - 1);
        assertEquals("hello there", last.getFeed().getComment().getText());
        assertTrue(board.isNotificationOff());
    }

    /** A call row (view type 19, the type of call feeds) is drawn with its title. */
    @Test
    public void callRowsAreDrawn() throws Exception {
        StartTest.signUpThroughServer("cr" + System.nanoTime() + "@example.com", "secret123");
        StartTest.createConversation("Calls");
        ChatFragment chat = openFromTimeline();
        send(chat, "call me");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        ListAdapter rows = rows(list);
        int last = rows.getCount() - 1;
        ((DecoratedFeed) rows.getItem(last)).viewType = 19;
        TextView title = (TextView) rows.getView(last, null, list).findViewById(R.id.tv_title);
        assertTrue(title.getText().length() > 0);
    }
}
