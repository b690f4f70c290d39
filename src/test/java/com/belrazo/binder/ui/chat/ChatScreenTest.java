package com.belrazo.binder.ui.chat;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.openConversation;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.BinderApiImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.bbcode.BbCodeTextView;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A conversation opened from the timeline, its chat written in through the composer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    static ChatFragment openChat(String conversation) throws Exception {
        ChatFragment chat = fragment(openConversation(startApp(), conversation), ChatFragment.class);
        assertNotNull(chat);
        return chat;
    }

    static void send(ChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.et_input)).setText(text);
        click(chat.getView(), R.id.btn_send);
        idle(1000);
    }

    static ListAdapter rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    @Test
    public void sendingInAMutedConversationKeepsItMuted() throws Exception {
        signUp("mu");
        Board board = createConversation("Quiet");
        Answer<Void> muted = new Answer<>();
        new BinderApiImpl().setMute(board, true, muted);
        muted.get();
        assertTrue(board.isNotificationOff());

        ChatFragment chat = openChat("Quiet");
        send(chat, "hello there");
        ListAdapter rows = rows((ListView) chat.getView().findViewById(R.id.lv_chat_content_list));
        DecoratedFeed last = (DecoratedFeed) rows.getItem(rows.getCount() - 1);
        assertEquals("hello there", last.getFeed().getComment().getText());
        assertTrue(board.isNotificationOff());
    }

    /** A call row (view type 19, the type of call feeds) is drawn with its title. */
    @Test
    public void callRowsAreDrawn() throws Exception {
        signUp("cr");
        createConversation("Calls");
        ChatFragment chat = openChat("Calls");
        send(chat, "call me");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        ListAdapter rows = rows(list);
        int last = rows.getCount() - 1;
        ((DecoratedFeed) rows.getItem(last)).viewType = 19;
        TextView title = (TextView) rows.getView(last, null, list).findViewById(R.id.tv_title);
        assertTrue(title.getText().length() > 0);
    }

    /** The views of the given type under a view, in drawing order. */
    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    /**
     * Ann writes three messages and Bob answers with two; Bob's screen, laid out and drawn, shows
     * every row under the conversation's title, each message with its name and time line, and its
     * back button closes it.
     */
    @Test
    public void aChatBetweenTwoMembersIsDrawnUnderItsTitle() throws Exception {
        String bob = "bob" + System.nanoTime() + "@example.com";
        TestSupport.signUp(bob, "Bob", "Ray");
        signUp("ann");
        addMember(createConversation("Launch"), bob);
        ChatFragment chat = openChat("Launch");
        send(chat, "hello Bob");
        send(chat, "are you there?");
        send(chat, "the launch is at noon");
        chat.getActivity().finish();
        logIn(bob);
        chat = openChat("Launch");
        send(chat, "yes, here");
        send(chat, "noon works");

        Activity screen = chat.getActivity();
        assertEquals("Launch", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2400);
        root.draw(new Canvas(Bitmap.createBitmap(480, 2400, Bitmap.Config.ARGB_8888)));
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        assertEquals(list.getCount(), list.getChildCount());
        List<String> shown = new ArrayList<>();
        for (BbCodeTextView text : find(list, BbCodeTextView.class, new ArrayList<BbCodeTextView>())) {
            shown.add(text.getText().toString());
        }
        assertEquals(Arrays.asList("hello Bob", "are you there?", "the launch is at noon", "yes, here", "noon works"), shown);
        for (NameAndTimeTextView line : find(list, NameAndTimeTextView.class, new ArrayList<NameAndTimeTextView>())) {
            assertTrue(line.getRealWidth() > 0);
        }

        click(root, R.id.btn_left_text);
        assertTrue(screen.isFinishing());
    }
}
