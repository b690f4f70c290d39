/*
 * Exercises the live meet screen under Robolectric: each test signs up a fresh user, starts a meet
 * through the MeetManager singleton and opens LiveMeetActivity on it. MeetManager holds the
 * running meet and its binder, so server state is reached through getMeetBinder. Each test ends
 * the meet, either from the screen or with leaveOrEndMeet. Waiting-room tests create and withdraw
 * knocks through BinderManager and read them back with subscribeWaitingUsers. The chat and sharing
 * tests drive the chat's add-file panel and check the meet binder's feeds or files, and idle or
 * settle lets asynchronous callbacks finish before each assertion.
 */
package com.belrazo.binder.ui.meet;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.fileNames;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.Screens;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.ModelEnums;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.ExitActivity;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.entry.AddFileFragment;
import com.belrazo.binder.ui.event.Event;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.meet.participant.meetingroom.ParticipantListFragment;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.session.SessionCore;
import com.belrazo.meetsdk.share.FileShareFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The live meet screen of a started meet: it shows the meet with its controls, its voice button
 * mutes and unmutes, ending the meet from it ends the meet on the server and closes the screen,
 * the host approves a knock from the waiting room in it (also after the screen is recreated), a knock withdrawn from the waiting room
 * leaves the host's participant list, messages are sent in its chat, files
 * picked from the chat's add-file options are shared in the meet, and a link tapped in a shared
 * web page opens for viewing.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetScreenTest {

    /**
     * Starts a meet titled Standup and fails unless onStarted has run once the looper is idle. The
     * one-element array lets the anonymous callbacks hand their result out. Null means neither
     * callback ran, and an error is stored as error plus its code, so the assertion message shows
     * it.
     */
    private static void startMeet() {
        final String[] started = new String[1];
        SessionCore.SessionConfig config = new SessionCore.SessionConfig();
        config.topic = "Standup";
        // The audio-join callback given here does nothing; audio is joined separately below.
        MeetManager.getInstance().startMeetWithConfigAndSpeaker(config, null, false, new MeetManager.MeetCallback() {
            @Override
            public void onError(int code, String message) {
                started[0] = "error " + code;
            }

            @Override
            public void onStarted(String sessionKey) {
                started[0] = sessionKey;
            }
        }, new MeetManager.AudioJoinCallback() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onFailed(MeetError error) {
            }
        });
        idle(0);
        assertNotNull(started[0]);
        assertFalse(started[0], started[0].startsWith("error"));
        // the host joins VoIP
        MeetManager.getInstance().joinAudio(false, false, null);
        idle(0);
    }

    /** A new user starts a meet and opens its live screen. */
    private static Activity openLiveMeet(String name) throws Exception {
        // Grants the permissions the meet screen uses, then signs up the named user, so each
        // test's meet has a new host.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        signUp(name);
        startMeet();
        return launch(LiveMeetActivity.createIntent(app, null, 2));
    }

    @Test
    public void hostEndsTheMeetFromTheScreen() throws Exception {
        Activity screen = openLiveMeet("live");
        LiveMeetContentFragment meet = fragment(screen, LiveMeetContentFragment.class);
        assertNotNull(meet);
        // the joined VoIP shows on the voice button
        assertEquals("unmuted", String.valueOf(meet.getView().findViewById(R.id.btn_voice).getContentDescription()));
        // a tap mutes, the next unmutes again (the server's roster follows the audio server)
        click(meet.getView(), R.id.btn_voice);
        idle(0);
        assertEquals("muted", String.valueOf(meet.getView().findViewById(R.id.btn_voice).getContentDescription()));
        click(meet.getView(), R.id.btn_voice);
        idle(0);
        assertEquals("unmuted", String.valueOf(meet.getView().findViewById(R.id.btn_voice).getContentDescription()));

        // Ending goes through a confirmation dialog; the positive button confirms, and the long
        // idle gives the end request and screen teardown time to finish.
        click(meet.getView(), R.id.btn_end_meet);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);

        assertFalse(MeetManager.isMeetInProgress());
        // the screen, root of its task, leaves through the exit screen
        boolean exited = false;
        Intent next;
        // Drains every started activity, since others may be started before the exit screen; the
        // |= keeps exited true once ExitActivity is seen.
        while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
            exited |= next.getComponent() != null
                    && ExitActivity.class.getName().equals(next.getComponent().getClassName());
        }
        assertTrue(exited);
    }

    @Test
    public void hostApprovesAKnockFromTheWaitingRoom() throws Exception {
        Activity screen = openLiveMeet("knock");

        // a knock on the meet shows the host the knock dialog; approving reaches the waiting user
        new BinderManager(MeetManager.getInstance().getMeetBinder()).createWaitingUser("Guest", new Answer<Void>());
        idle(0);
        KnockInMeetDialog knock = fragment(screen, KnockInMeetDialog.class);
        assertNotNull(knock);
        click(knock.getView(), R.id.btn_approve);
        idle(0);
        Answer<List<SessionRoster>> waiting = new Answer<>();
        new BinderManager(MeetManager.getInstance().getMeetBinder()).subscribeWaitingUsers(waiting);
        // Read back from the server: the first waiting user's status must be approved.
        assertEquals(ModelEnums.ApprovalStatus.approved, waiting.get().get(0).getWaitingRoomStatus());
        MeetManager.getInstance().leaveOrEndMeet(null);
        idle(0);
    }

    @Test
    public void aKnockAnsweredAfterTheScreenIsRecreatedReachesTheWaitingUser() throws Exception {
        // Sets up like openLiveMeet but builds the activity through a controller, which recreate
        // needs; READ_EXTERNAL_STORAGE is not granted here.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);
        signUp("recreated");
        startMeet();
        ActivityController<LiveMeetActivity> screen = Robolectric.buildActivity(LiveMeetActivity.class,
                LiveMeetActivity.createIntent(app, null, 2)).setup();
        // One BinderManager is kept across recreation; it both creates the knock and reads the
        // waiting users back.
        BinderManager meetBinder = new BinderManager(MeetManager.getInstance().getMeetBinder());
        meetBinder.createWaitingUser("Guest", new Answer<Void>());
        idle(0);
        // the system recreates the screen with the knock dialog up; the host approves in the dialog shown
        screen.recreate();
        idle(0);
        // The dialog is looked up again after recreation, so the approve tap goes to the restored
        // dialog and not the one shown before.
        Screens.tap(fragment(screen.get(), KnockInMeetDialog.class).getView().findViewById(R.id.btn_approve));
        idle(0);
        Answer<List<SessionRoster>> waiting = new Answer<>();
        meetBinder.subscribeWaitingUsers(waiting);
        assertEquals(ModelEnums.ApprovalStatus.approved, waiting.get().get(0).getWaitingRoomStatus());
        MeetManager.getInstance().leaveOrEndMeet(null);
        idle(0);
    }

    @Test
    public void aKnockWithdrawnFromTheWaitingRoomLeavesTheHostsParticipantList() throws Exception {
        Activity screen = openLiveMeet("withdrawn");
        // More, Participants: the host's participant list
        click(fragment(screen, LiveMeetContentFragment.class).getView(), R.id.btn_more);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (getString(R.string.Participants).equals(String.valueOf(options.getAdapter().getItem(i)))) {
                options.performItemClick(null, i, options.getAdapter().getItemId(i));
            }
        }
        idle(0);
        // The participant list opens in a separate stack activity.
        Activity participants = next(screen, MXStackActivity.class);
        RecyclerView list = (RecyclerView) fragment(participants, ParticipantListFragment.class).getView()
                .findViewById(R.id.participant_list);
        // Row count before the knock, so the assertions compare against it rather than against a
        // fixed number.
        int rows = list.getAdapter().getItemCount();

        // a guest knocks, then leaves the waiting room before the host answers
        BinderManager meetBinder = new BinderManager(MeetManager.getInstance().getMeetBinder());
        meetBinder.createWaitingUser("Guest", new Answer<Void>());
        idle(0);
        // While knocking, the waiting guest shows as an extra row.
        assertTrue(list.getAdapter().getItemCount() > rows);
        Answer<List<SessionRoster>> waiting = new Answer<>();
        new BinderManager(MeetManager.getInstance().getMeetBinder()).subscribeWaitingUsers(waiting);
        // The guest withdraws using the roster entry read from the server; afterwards the count
        // must be back to where it started.
        meetBinder.leaveWaitingRoom(waiting.get().get(0), new Answer<Void>());
        idle(0);
        assertEquals(rows, list.getAdapter().getItemCount());
        MeetManager.getInstance().leaveOrEndMeet(null);
        idle(0);
    }

    @Test
    public void twoMessagesAreSentInTheMeetChat() throws Exception {
        Activity screen = openLiveMeet("chat");
        LiveMeetContentFragment meet = fragment(screen, LiveMeetContentFragment.class);
        // The live chat button shows the meet's ChatFragment inside the same activity.
        click(meet.getView(), R.id.btn_livechat);
        ChatFragment chat = fragment(screen, ChatFragment.class);
        assertNotNull(chat);
        for (String text : new String[]{"hello all", "agenda first"}) {
            ((EditText) chat.getView().findViewById(R.id.et_input)).setText(text);
            click(chat.getView(), R.id.btn_send);
            // Each send gets a second to reach the server before the next, so both comments are
            // stored in send order.
            idle(1000);
        }
        List<String> sent = new ArrayList<>();
        // Reads the feeds from the meet binder and keeps those with a comment; comparing the
        // joined string checks both texts, their order and that no other comment exists.
        for (Feed feed : feeds(MeetManager.getInstance().getMeetBinder())) {
            if (feed.getComment() != null) {
                sent.add(feed.getComment().getText());
            }
        }
        assertEquals("[hello all, agenda first]", sent.toString());
        MeetManager.getInstance().leaveOrEndMeet(null);
        idle(0);
    }

    @Test
    public void twoFilesPickedFromTheMeetChatsOptionsReachTheMeet() throws Exception {
        Activity screen = openLiveMeet("share");
        click(fragment(screen, LiveMeetContentFragment.class).getView(), R.id.btn_livechat);
        ChatFragment chat = fragment(screen, ChatFragment.class);

        // Local: the device's file, checked in the picker
        File agenda = new File(Environment.getExternalStorageDirectory(), "agenda" + System.nanoTime() + ".txt");
        try (OutputStream out = new FileOutputStream(agenda)) {
            out.write("Agenda".getBytes("UTF-8"));
        }
        tapOption(chat, R.string.Local);
        Activity picker = next(screen, MXStackActivity.class);
        ListView files = (ListView) picker.findViewById(android.R.id.list);
        // Checks only the row whose item equals the new file's name and unchecks every other, then
        // confirms with the picker's right button.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            files.setItemChecked(i, agenda.getName().equals(files.getAdapter().getItem(i)));
        }
        click(picker.getWindow().getDecorView(), R.id.btn_right_text);
        settle();

        // Gallery, Photo: the image the gallery hands back
        tapOption(chat, R.string.Gallery);
        // Gallery opens a popup menu; choosing photo starts an ACTION_GET_CONTENT request, whose
        // result is supplied below.
        PopupMenu choice = ShadowPopupMenu.getLatestPopupMenu();
        choice.getMenu().performIdentifierAction(R.id.photo, 0);
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "board.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            // A real 40 by 30 JPEG is written so the returned image can be decoded and uploaded.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Answers the gallery request as if a photo was picked, handing back a file URI to the
        // cached JPEG.
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();

        // Both shared files must be among the meet binder's user board files; containsAll allows
        // other files there as well.
        List<String> shared = fileNames(MeetManager.getInstance().getMeetBinder().getUserBoard());
        assertTrue(shared.toString(), shared.containsAll(Arrays.asList(agenda.getName(), "board.jpg")));
        MeetManager.getInstance().leaveOrEndMeet(null);
        idle(0);
    }

    @Test
    public void aLinkTappedInASharedWebPageOpensForViewing() throws Exception {
        Activity screen = openLiveMeet("link");
        // Shares a web page by calling the content fragment directly, then checks that the share
        // fragment appeared.
        fragment(screen, LiveMeetContentFragment.class).onWebPagePicked("https://example.com/", "example.html");
        settle();
        assertNotNull(fragment(screen, FileShareFragment.class));
        // Drains activities started while sharing, so the next started activity read below is the
        // one the link tap starts.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }

        // the shared page's pager reports a tapped link (event 503)
        EventBus.getInstance().post(Event.obtain(this, 503, "https://example.com/agenda"));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The tapped URL must come through unchanged as the view intent's data.
        assertEquals(Uri.parse("https://example.com/agenda"), opened.getData());
        MeetManager.getInstance().leaveOrEndMeet(null);
        idle(0);
    }

    /** Opens the chat's add-file panel and taps its option of that label. */
    private static void tapOption(ChatFragment chat, int label) {
        // Every option row is created and bound by hand, without relying on the list's layout. The
        // first row whose item_text equals the label is clicked, and a missing label throws an
        // AssertionError.
        click(chat.getView(), R.id.iv_addbutton);
        RecyclerView options = (RecyclerView) fragment(chat.getChildFragmentManager(), AddFileFragment.class).getView()
                .findViewById(R.id.add_file_recyclerView);
        RecyclerView.Adapter adapter = options.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(options, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            if (getString(label).equals(((TextView) row.itemView.findViewById(R.id.item_text)).getText().toString())) {
                row.itemView.performClick();
                idle(0);
                return;
            }
        }
        throw new AssertionError("no option " + getString(label));
    }

    /** The meet binder's feeds, as the server holds them. */
    static List<Feed> feeds(Board2 binder) {
        final List<Feed> all = new ArrayList<>();
        // A fresh FeedServiceImpl is initialised on the binder and subscribed once; the returned
        // list holds the feed set handed to the Answer.
        FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(binder, null);
        Answer<Collection<Feed>> initial = new Answer<>();
        feeds.subscribeAllFeeds(initial);
        all.addAll(initial.get());
        return all;
    }
}
