/*
 * Runs notification handling end to end under Robolectric through the TestSupport helpers. The
 * first test has one account post from its device so the other account's device gets pushes, reads
 * what the shadow NotificationManager shows, and follows the content intent to BinderActivity. The
 * second test feeds push intents straight into NotificationHelper.handleIncomingMessage and
 * answers each notification's inline reply action. messages reads a conversation's comments back
 * through FeedServiceImpl so the stored replies can be checked. Both tests call runServices,
 * settle or idle so queued service and looper work finishes before each assertion.
 */
package com.belrazo.binder.ui.notification;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.logInOnOwnDevice;
import static com.belrazo.binder.TestSupport.post;
import static com.belrazo.binder.TestSupport.runServices;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.signOut;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.PushIntentService;
import com.belrazo.binder.TestSupport;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Pushes about new messages in a conversation, shown as a notification that opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void anotherDevicesMessagesShowOneNotificationThatOpensTheConversationUntilLogout() throws Exception {
        // System.nanoTime makes the address different on every run, so this sign-up gets an
        // account of its own.
        String bob = "bob" + System.nanoTime() + "@example.com";
        TestSupport.signUp(bob, "Bob", "Ray");
        String ann = signUp("ann");
        runServices();
        Board board = createConversation("Team");
        addMember(board, bob);
        // The bob account logs in on its own device and posts twice; then ann's device logs in,
        // and the last runServices lets the pushes for both posts arrive.
        logInOnOwnDevice(bob);
        post(board, "hello");
        post(board, "lunch at one?");
        logInOnOwnDevice(ann);
        runServices();

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // The two posts give a single notification. Its text has a count in brackets and then the
        // newest message, prefixed with the full name given at sign-up ("Bob", "Ray").
        assertEquals(1, shown.size());
        assertEquals("[2] Bob Ray: lunch at one?", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // contentIntent is a PendingIntent; the Intent it saved is launched as an activity, and
        // after the idle that activity starts others. The loop skips them until it reaches the one
        // for BinderActivity.
        Activity integration = launch(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        idle(1000);
        Intent open = shadowOf(integration).getNextStartedActivity();
        while (open != null && !BinderActivity.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(integration).getNextStartedActivity();
        }
        // The conversation arrives as a Parceler-wrapped UserBinderVO extra, and its item id must
        // equal the board's.
        UserBinderVO vo = Parcels.unwrap(open.getParcelableExtra("UserBinderVO"));
        assertEquals(board.getItemId(), vo.getItemId());

        // once Ann logs out, no push reaches her device
        signOut();
        runServices();
        logIn(bob);
        post(board, "anyone?");
        // Every service started after the new post is drained, and none of them may be
        // PushIntentService; the notification count stays at the one from before the sign-out.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(PushIntentService.class.getName(), started.getComponent().getClassName());
        }
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /** The texts of the conversation's messages, as the server holds them. */
    static List<String> messages(Board board) {
        // A fresh FeedServiceImpl is bound to the board's binder just for this read and is
        // released with cleanup before returning.
        FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(board.getBinder(), null);
        Answer<Collection<Feed>> all = new Answer<>();
        feeds.subscribeAllFeeds(all);
        List<String> texts = new ArrayList<>();
        for (Feed feed : all.get()) {
            // Feeds without a comment are skipped, so only message texts are returned, in the
            // order the collection yields them.
            if (feed.getComment() != null) {
                texts.add(feed.getComment().getText());
            }
        }
        feeds.cleanup();
        return texts;
    }

    @Test
    public void eachMessageNotificationTakesAnInlineReplyPostedToItsConversation() throws Exception {
        signUp("rey");
        // There are two conversations, so each push makes its own notification and each reply has
        // to reach the matching conversation.
        Board[] boards = {createConversation("Trips"), createConversation("Books")};
        Application app = RuntimeEnvironment.getApplication();
        for (Board board : boards) {
            // The push intent carries the board id, name and body extras and is handed to
            // handleIncomingMessage with false as its third argument.
            Intent push = new Intent();
            push.putExtra("board_id", board.getBoardId());
            push.putExtra("board_name", board.getName());
            push.putExtra("body", "Ann: news in " + board.getName());
            NotificationHelper.handleIncomingMessage(app, push, false);
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(2, shown.size());
        for (Notification n : shown) {
            // the user types a reply into the notification's action, which sends its intent
            String name = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
            Notification.Action reply = n.actions[0];
            Bundle typed = new Bundle();
            // The typed text is stored under the RemoteInput's result key and copied into the
            // fill-in intent with addResultsToIntent, which is what the system does before it
            // sends a reply action.
            typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Re " + name);
            Intent fillIn = new Intent();
            android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, typed);
            reply.actionIntent.send(app, 0, fillIn);
            // Sending the action starts an activity. It is launched and settled so the reply is
            // posted before the next notification is handled.
            launch(shadowOf(app).getNextStartedActivity());
            settle();
        }
        for (Board board : boards) {
            List<String> texts = messages(board);
            // Each reply must be the newest message of its own conversation.
            assertEquals("Re " + board.getName(), texts.get(texts.size() - 1));
        }
        // Once both are answered, no notification remains.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
