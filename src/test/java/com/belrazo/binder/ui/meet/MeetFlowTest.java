/*
 * Drives the meet features end to end under Robolectric. The UI-level MeetManager starts a meet,
 * joins audio, and leaves or ends it. A second user joins by the key that the start callback
 * reports, an invitee accepts or rejects scheduled meets from timeline rows, and a signed-out
 * guest follows a meet link into the waiting room and chats. Each test signs up users, switches
 * the current user with logIn or signOut, and calls idle after every asynchronous step so
 * callbacks and server answers arrive before the asserts. startMeet, said and row are helpers
 * shared by these tests.
 */
package com.belrazo.binder.ui.meet;

import static com.belrazo.binder.TestSupport.conversations;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.meets;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.post;
import static com.belrazo.binder.TestSupport.signOut;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.vo.InviteesVO;

import com.belrazo.binder.TestSupport.Calls;
import com.belrazo.binder.ui.calendar.CalendarMeetPresenter;
import com.belrazo.binder.ui.calendar.CalendarMeetView;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.meet.waitingroom.WaitingRoomFragment;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.meetsdk.ActionCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.session.SessionCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A meet started through MeetManager, joined with VoIP audio (the audio engine's stand-in
 * library) and left, against the client stand-in. Needs the stand-in server to give a started
 * meet the audio_conf_* properties (the audio server of the meet), or the audio join times out.
 * Another user joins a running meet by its ID, as the join screen does, and leaves it. A guest
 * joins by the meet's link and chats with the host there. An invitee answers meet invitations
 * from their timeline rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetFlowTest {

    @Test
    public void startJoinAudioAndLeave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // install-time permissions of the app (the audio router looks for a Bluetooth headset)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO);
        signUp("host");

        // initialize must run before any getInstance call; startMeet repeats it for the same
        // reason.
        MeetManager.initialize(app);
        // Anonymous callbacks can only write into effectively final locals, so one-element arrays
        // carry the results out. started holds either the session key or "error <code> <message>".
        final String[] started = new String[1];
        // audio[0] records success and audio[1] records failure. If the join never answers, both
        // stay false, so the assert below fails rather than hanging.
        final boolean[] audio = new boolean[2];
        SessionCore.SessionConfig config = new SessionCore.SessionConfig();
        config.topic = "Weekly";
        config.audioCall = true;
        MeetManager.getInstance().startMeetWithConfigAndSpeaker(config, null, false, new MeetManager.MeetCallback() {
            @Override
            public void onError(int code, String message) {
                started[0] = "error " + code + " " + message;
            }

            @Override
            public void onStarted(String sessionKey) {
                started[0] = sessionKey;
            }
        }, new MeetManager.AudioJoinCallback() {
            @Override
            public void onCompleted() {
                audio[0] = true;
            }

            @Override
            public void onFailed(MeetError error) {
                audio[1] = true;
            }
        });
        // idle drains pending tasks, and only after it have the start and audio callbacks fired.
        // Asserting earlier would see nulls.
        idle(0);
        assertNotNull(started[0]);
        // The captured string doubles as the failure message, so an error code shows up in the
        // test output.
        assertFalse(started[0], started[0].startsWith("error"));
        assertTrue(MeetManager.isMeetInProgress());
        assertTrue("audio joined", audio[0]);
        assertNotNull(MeetManager.getInstance().getVoipProvider());
        // The user who started the meet is its host, so leaveOrEndMeet below ends the meet rather
        // than only leaving it.
        assertTrue(MeetManager.getInstance().getMyRoster().isHost());

        final boolean[] left = new boolean[1];
        MeetManager.getInstance().leaveOrEndMeet(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                left[0] = true;
            }

            @Override
            public void onFailed(MeetError error) {
            }
        });
        // After the callback, the meet must no longer be in progress and the VoIP provider must be
        // released (null), so leaving also tears down audio.
        idle(0);
        assertTrue(left[0]);
        assertFalse(MeetManager.isMeetInProgress());
        assertNull(MeetManager.getInstance().getVoipProvider());
    }

    @Test
    public void aGuestJoinsByTheMeetId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO);
        String guest = signUp("guest");
        signUp("host");
        // The host is the user signed up last, so the host starts the meet. logIn then switches to
        // the guest while the meet keeps running.
        String meetKey = startMeet("Sync");
        logIn(guest);

        // the join screen's presenter, given the meet's ID
        Calls calls = new Calls();
        // The presenter is driven in the join screen's order: invitees loaded, view attached, then
        // joinMeet with the key.
        CalendarMeetPresenter join = new CalendarMeetPresenter();
        join.loadInvitees(null);
        join.attachView(calls.view(CalendarMeetView.class));
        join.joinMeet(meetKey);
        idle(0);
        // joined, once
        assertEquals(calls.names.toString(), 1, Collections.frequency(calls.names, "onMeetJoined"));
        assertTrue(MeetManager.isMeetInProgress());
        // The presenter is released before the guest leaves, so the leave is driven only through
        // MeetManager.
        join.release();

        // a guest leaves; only the host may end the meet
        final boolean[] left = new boolean[1];
        MeetManager.getInstance().leaveOrEndMeet(new ActionCallback<Void>() {
            @Override
            public void onCompleted(Void response) {
                left[0] = true;
            }

            @Override
            public void onFailed(MeetError error) {
            }
        });
        idle(0);
        assertTrue(left[0]);
    }

    @Test
    public void anInviteeAcceptsOneMeetAndRejectsAnother() throws Exception {
        String invitee = signUp("invitee");
        signUp("host");
        // Start is a day ahead, so both meets are scheduled rather than running when the invitee
        // sees them.
        long start = System.currentTimeMillis() + 24 * 3600 * 1000L;
        for (String topic : new String[]{"Plan", "Retro"}) {
            Answer<Board> made = new Answer<>();
            // This is the model-level MeetManager, named in full because the UI MeetManager in
            // this package has the same simple name.
            com.belrazo.binder.model.api.MeetManager scheduler = new com.belrazo.binder.model.api.MeetManager();
            scheduler.scheduleMeet(topic, start, start + 3600 * 1000L, null, null, false, null, made);
            InviteesVO invitees = new InviteesVO();
            invitees.setEmails(Collections.singletonList(invitee));
            // The invitation uses the board that scheduleMeet delivered into made.
            scheduler.inviteUsers(made.get(), null, invitees, new Answer<Void>());
            // Idle runs inside the loop, so each meet is scheduled and invited before the next one
            // is made.
            idle(0);
        }
        logIn(invitee);
        Activity main = startApp();
        // The timeline is the conversation list of the invitee's main screen, where both
        // invitations appear as Board rows.
        ListView timeline = conversations(main);

        // each invitation offers Accept and Reject
        assertEquals(View.VISIBLE, row(timeline, "Plan").findViewById(R.id.btn_reject).getVisibility());
        row(timeline, "Plan").findViewById(R.id.btn_accept).performClick();
        // The one-second idle lets the accept round trip finish before the row is read again.
        idle(1000);
        // The row is fetched again because row() builds a fresh view from the adapter's current
        // data. The earlier view would still show Accept and Reject.
        View plan = row(timeline, "Plan");
        assertEquals(View.GONE, plan.findViewById(R.id.btn_reject).getVisibility());
        // After accepting, the accept button must either be hidden or no longer carry the Accept
        // label.
        assertFalse(plan.findViewById(R.id.btn_accept).getVisibility() == View.VISIBLE
                && getString(R.string.Accept).equals(((TextView) plan.findViewById(R.id.btn_accept)).getText().toString()));

        row(timeline, "Retro").findViewById(R.id.btn_reject).performClick();
        idle(1000);
        List<String> mine = new ArrayList<>();
        for (Board meet : meets()) {
            mine.add(meet.getName() + " " + meet.getStatus());
        }
        // Each entry is the name followed by the status. Only the accepted Plan remains among the
        // invitee's meets, so the rejected Retro must be gone from meets().
        assertEquals("[Plan 0]", mine.toString());
    }

    /** The timeline row of the meet of that topic, as the list shows it. */
    private static View row(ListView timeline, String topic) {
        // Scans the adapter in order and skips items that are not Boards. It builds a view
        // (convertView null) for the first Board whose name matches, and throws AssertionError if
        // none does.
        for (int i = 0; i < timeline.getAdapter().getCount(); i++) {
            Object item = timeline.getAdapter().getItem(i);
            if (item instanceof Board && topic.equals(((Board) item).getName())) {
                return timeline.getAdapter().getView(i, null, timeline);
            }
        }
        throw new AssertionError("not listed: " + topic);
    }

    @Test
    public void aGuestJoinsByTheMeetLinkUnderANameAndChatsWithTheHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE is granted too, on top of the Bluetooth and audio permissions, before
        // this meet starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        String host = signUp("host");
        String meetKey = startMeet("Open house");
        // The host posts into the meet binder's board before the guest arrives, so the guest's
        // chat must show a message it did not send.
        post(MeetManager.getInstance().getMeetBinder().getUserBoard(), "welcome");
        // the host's app is elsewhere: the guest, signed out, opens the meet's link
        String link = "belrazo://meet?sessioncode=" + meetKey;
        signOut();

        // the link opens the app, which routes to the login screen, which opens the waiting room
        Activity screen = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .setClassName(app, "com.belrazo.binder.ui.splash.SplashActivity"));
        Intent next;
        // Every activity each screen starts is launched in turn until none is left, so screen ends
        // as the last one, which must host the waiting room.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            screen = launch(next);
        }
        WaitingRoomFragment room = fragment(screen, WaitingRoomFragment.class);
        ((EditText) room.getView().findViewById(R.id.et_name)).setText("Visitor");
        // The name typed before entering becomes the guest's roster display name, as the next
        // assert checks.
        click(room.getView(), R.id.btn_enter);
        idle(1000);
        assertTrue(MeetManager.isMeetInProgress());
        assertEquals("Visitor", MeetManager.getInstance().getMyRoster().getDisplayName());

        // in the meet, the guest's chat shows the host's message; the guest answers twice
        Activity meet = next(screen, LiveMeetActivity.class);
        click(fragment(meet, LiveMeetContentFragment.class).getView(), R.id.btn_livechat);
        ChatFragment chat = fragment(meet, ChatFragment.class);
        // The chat list has header views, so the wrapped adapter is taken in order to count and
        // read only the feed rows.
        ListAdapter rows = ((HeaderViewListAdapter) ((ListView) chat.getView().findViewById(R.id.lv_chat_content_list))
                .getAdapter()).getWrappedAdapter();
        List<Feed> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            shown.add(((DecoratedFeed) rows.getItem(i)).getFeed());
        }
        // On joining, the only message shown is the host's welcome.
        assertEquals("[Ann Lee: welcome]", said(shown).toString());
        for (String text : new String[]{"hi", "one question"}) {
            ((EditText) chat.getView().findViewById(R.id.et_input)).setText(text);
            click(chat.getView(), R.id.btn_send);
            // Idle after each send keeps the two messages in the order they were typed.
            idle(1000);
        }
        // The meet binder is captured while still in the meet, so the host's check after the leave
        // reads the same conversation.
        Board2 binder = MeetManager.getInstance().getMeetBinder();
        // A null callback is accepted here. The outcome is checked through isMeetInProgress
        // instead.
        MeetManager.getInstance().leaveOrEndMeet(null);
        idle(1000);
        assertFalse(MeetManager.isMeetInProgress());

        // the host sees them in the meet's conversation, from the guest
        logIn(host);
        // The host sees the welcome followed by both guest messages, in order, each under the name
        // Visitor entered in the waiting room.
        assertEquals("[Ann Lee: welcome, Visitor: hi, Visitor: one question]",
                said(LiveMeetScreenTest.feeds(binder)).toString());
    }

    /** The messages among the feeds, each after its sender's name. */
    private static List<String> said(List<Feed> feeds) {
        // Feeds without a comment are skipped, so only chat messages appear. Each one is formatted
        // as "<display name>: <text>".
        List<String> said = new ArrayList<>();
        for (Feed feed : feeds) {
            if (feed.getComment() != null) {
                said.add(feed.getActor().getDisplayName() + ": " + feed.getComment().getText());
            }
        }
        return said;
    }

    /** The signed-in user starts a meet with that topic; returns its key. */
    private static String startMeet(String topic) throws Exception {
        MeetManager.initialize(RuntimeEnvironment.getApplication());
        final String[] started = new String[1];
        SessionCore.SessionConfig config = new SessionCore.SessionConfig();
        config.topic = topic;
        // Audio is not joined here because the audio callback is null. onError is ignored, so a
        // failed start shows up as the null-key assert below.
        MeetManager.getInstance().startMeetWithConfigAndSpeaker(config, null, false, new MeetManager.MeetCallback() {
            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onStarted(String sessionKey) {
                started[0] = sessionKey;
            }
        }, null);
        idle(0);
        assertNotNull(started[0]);
        return started[0];
    }
}
