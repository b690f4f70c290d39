package com.belrazo.binder.ui.feed.list;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.api.AuthService;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.chat.ChatPresenter;
import com.belrazo.binder.ui.chat.FeedListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 19, Highlights: a member mentioned in a conversation finds the message in their mentions.
 */
@RunWith(RobolectricTestRunner.class)
public class MentionFeedPresenterTest {

    /** Records the last arguments of each view call by name. */
    static class Calls implements InvocationHandler {
        final Map<String, Object[]> last = new HashMap<>();

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            last.put(method.getName(), args);
            return method.getReturnType() == boolean.class ? false : null;
        }
    }

    static <T> T view(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, calls));
    }

    static final Callbacks.Callback<Void> IGNORE = new Callbacks.Callback<Void>() {
        @Override
        public void onCompleted(Void response) {
        }

        @Override
        public void onError(int errorCode, String message) {
        }
    };

    @Before
    public void signOut() {
        new StartTest().signOut();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aMentionedMemberSeesTheMessageInTheirMentions() {
        String bob = "bob" + System.nanoTime() + "@example.com";
        StartTest.signUpThroughServer(bob, "secret123");
        String bobId = ClientProvider.getInstance().getUserId();
        new StartTest().signOut();

        StartTest.signUpThroughServer("ann" + System.nanoTime() + "@example.com", "secret123");
        Board board = StartTest.createConversation("Launch");
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Collections.singletonList(bob));
        new BinderManager(board.getBinder()).inviteMembers(invitees, 200, null, false, true, IGNORE);
        StartTest.idle(0);
        ChatPresenter chat = new ChatPresenter();
        chat.initialize(board);
        chat.attachView(view(FeedListView.class, new Calls()));
        StartTest.idle(0);
        chat.showMessageEdit("@Bob please check", null, 0L, null, Collections.singletonList(bobId));
        StartTest.idle(0);
        chat.release();
        new StartTest().signOut();

        new AuthService().loginWithEmail2(bob, "secret123", IGNORE);
        StartTest.idle(0);
        Calls calls = new Calls();
        MentionFeedPresenter mentions = new MentionFeedPresenter();
        mentions.initialize(null);
        mentions.attachView(view(MentionFeedView.class, calls));
        StartTest.idle(0);
        List<Feed> shown = (List<Feed>) calls.last.get("replaceFeeds")[0];
        assertEquals(1, shown.size());
        assertEquals("@Bob please check", shown.get(0).getComment().getText());
        mentions.release();
    }
}
