/*
 * Runs Robolectric tests of the chat screen: each signs up a user, seeds a conversation through
 * the model APIs or the composer, opens it from the app's start screen and checks what the chat
 * list's adapter holds and what its rows draw. Package-visible static helpers open a chat, send
 * text from the composer, unwrap the header adapter, collect views of a type in drawing order,
 * fire a long-press menu item at a list position, and look up a board by name. Rows are usually
 * built with getView(position, null, list), giving fresh views; some tests instead measure, lay
 * out and draw the whole window at 480 by 2400 so real child views and sizes exist. Menu positions
 * add the header count to adapter positions because the menu works on list positions.
 */
package com.belrazo.binder.ui.chat;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.openConversation;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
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
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderModelImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.PositionComment;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.bbcode.BbCodeTextView;
import com.belrazo.binder.ui.conversation.settings.BinderSettingsFragment;
import com.belrazo.binder.ui.flow.feed.FeedFragment;
import com.belrazo.binder.ui.flow.todo2.TodoDetailFragment;
import com.belrazo.binder.ui.search.SearchResultListFragment;
import com.belrazo.binder.ui.search.binder.BinderSearchActivity;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.RoundImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A conversation opened from the timeline, its chat written in through the composer.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    static ChatFragment openChat(String conversation) throws Exception {
        // Asserting here makes a missing chat fail with a clear message instead of a later
        // NullPointerException.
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
        // When the list has headers or footers their wrapper is peeled off, so counts and
        // positions cover only chat rows; a plain adapter is returned as it is.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    /** The first row of a new conversation shows its description above the invite label. */
    @Test
    public void theBeginningRowShowsTheDescriptionAndTheInviteLabel() throws Exception {
        signUp("ann");
        createConversation("Plans");
        ListView list = (ListView) openChat("Plans").getView().findViewById(R.id.lv_chat_content_list);
        // The first child of the list is the conversation's beginning row.
        View first = list.getChildAt(0);
        assertTrue(((TextView) first.findViewById(R.id.tv_description)).getText().toString().startsWith(
                "This conversation was initiated by"));
        assertEquals("+ INVITE", ((TextView) first.findViewById(R.id.tv_add_members)).getText().toString());
    }

    @Test
    public void sendingInAMutedConversationKeepsItMuted() throws Exception {
        signUp("mu");
        Board board = createConversation("Quiet");
        Answer<Void> muted = new Answer<>();
        // Muted through the API and asserted before the chat opens, so the last assert shows that
        // sending leaves the mute on.
        new BinderApiImpl().setMute(board, true, muted);
        muted.get();
        assertTrue(board.isNotificationOff());

        ChatFragment chat = openChat("Quiet");
        send(chat, "hello there");
        ListAdapter rows = rows((ListView) chat.getView().findViewById(R.id.lv_chat_content_list));
        // The last adapter item is the newest row, the message just sent.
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
        // Pre-order: a view is added before its children, so the list follows drawing order. The
        // same list is returned so calls can be chained.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // For a view that is not a group the condition fails at once, so leaves end the recursion.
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
        // nanoTime keeps the email unique from run to run.
        String bob = "bob" + System.nanoTime() + "@example.com";
        TestSupport.signUp(bob, "Bob", "Ray");
        signUp("ann");
        addMember(createConversation("Launch"), bob);
        ChatFragment chat = openChat("Launch");
        send(chat, "hello Bob");
        send(chat, "are you there?");
        send(chat, "the launch is at noon");
        // Ann's screen is finished before switching users, so Bob's chat opens on a new screen.
        chat.getActivity().finish();
        logIn(bob);
        chat = openChat("Launch");
        send(chat, "yes, here");
        send(chat, "noon works");

        Activity screen = chat.getActivity();
        assertEquals("Launch", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        View root = screen.getWindow().getDecorView();
        // Measuring exactly 480 by 2400, then laying out and drawing onto a bitmap, makes the list
        // create a child view for each row that fits and gives the text views their real widths.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2400);
        root.draw(new Canvas(Bitmap.createBitmap(480, 2400, Bitmap.Config.ARGB_8888)));
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        // A child view for every item means all rows fit in 2400 pixels.
        assertEquals(list.getCount(), list.getChildCount());
        List<String> shown = new ArrayList<>();
        for (BbCodeTextView text : find(list, BbCodeTextView.class, new ArrayList<BbCodeTextView>())) {
            shown.add(text.getText().toString());
        }
        // The message texts, in order, must be the only BbCodeTextViews in the list.
        assertEquals(Arrays.asList("hello Bob", "are you there?", "the launch is at noon", "yes, here", "noon works"), shown);
        for (NameAndTimeTextView line : find(list, NameAndTimeTextView.class, new ArrayList<NameAndTimeTextView>())) {
            // Each name-and-time line must report a positive width once laid out.
            assertTrue(line.getRealWidth() > 0);
        }

        // The left bar button closes the screen.
        click(root, R.id.btn_left_text);
        assertTrue(screen.isFinishing());
    }

    /** Picks an item of the long-press menu of the chat row at that list position. */
    static void pickFromMenu(ChatFragment chat, final int position, int itemId) {
        // The item answers getMenuInfo with an AdapterContextMenuInfo whose position and id are
        // both the given list position, the way a long-press would report the row.
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new android.widget.AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        item.setGroupId(1);
        // The fragment's menu handler is called directly with the built item, with no menu shown.
        chat.onContextItemSelected(item);
        idle(1000);
    }

    /**
     * Edit on a message loads it into the composer; saved, the message stays once in its place
     * and shows the new text.
     */
    @Test
    public void anEditedMessageStaysOnceInItsPlaceWithItsNewText() throws Exception {
        signUp("ed");
        createConversation("Notes");
        ChatFragment chat = openChat("Notes");
        send(chat, "first");
        send(chat, "second");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        int count = rows(list).getCount();
        // Header count plus count - 2 is the list position of the message "first". With 1 header
        // and 5 rows that is 1 + 3 = 4, adapter index 3, the second-to-last row.
        pickFromMenu(chat, list.getHeaderViewsCount() + count - 2, 111);
        ((EditText) chat.getView().findViewById(R.id.et_input)).setText("first, edited");
        click(chat.getView(), R.id.tv_save);
        idle(1000);
        ListAdapter rows = rows(list);
        // An unchanged count shows the edit did not add a second copy of the message.
        assertEquals(count, rows.getCount());
        assertEquals("first, edited", ((DecoratedFeed) rows.getItem(count - 2)).getFeed().getComment().getText());
        assertEquals("second", ((DecoratedFeed) rows.getItem(count - 1)).getFeed().getComment().getText());
    }

    /**
     * "Add a To-Do" on a message puts a to-do row in the chat: it shows the to-do's name, a tap
     * opens the to-do, and once deleted from the row's menu the row still shows its name.
     */
    @Test
    public void aToDoMadeFromAMessageIsShownOpenedAndDeletedInTheChat() throws Exception {
        signUp("td");
        createConversation("Plans");
        ChatFragment chat = openChat("Plans");
        send(chat, "Book the hotel");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        // List position of the last row, the message just sent.
        int message = list.getHeaderViewsCount() + rows(list).getCount() - 1;
        pickFromMenu(chat, message, 104);
        ListAdapter rows = rows(list);
        int last = rows.getCount() - 1;
        // The newest row must have view type 11, the same value the check after deletion scans
        // for.
        assertEquals(11, ((DecoratedFeed) rows.getItem(last)).getViewType());
        View row = rows.getView(last, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tv_todo_title)).getText().toString().contains("Book the hotel"));

        Activity screen = chat.getActivity();
        // Throws away any activity already started, so the one read after the tap comes from the
        // tap.
        shadowOf(screen).getNextStartedActivity();
        row.findViewById(R.id.layout_todo_container).performClick();
        idle(0);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(TodoDetailFragment.class.getName(), opened.getStringExtra("primary_fragment_clazz"));

        // The row's menu asks for confirmation in a dialog fragment found by its tag; its positive
        // button confirms the deletion.
        pickFromMenu(chat, list.getHeaderViewsCount() + last, 108);
        DialogFragment confirm = (DialogFragment) chat.getChildFragmentManager().findFragmentByTag("delete_todo_dlg");
        ((AlertDialog) confirm.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        rows = rows(list);
        boolean shown = false;
        // Every type-11 row is checked, and the result of the last one is kept.
        for (int i = 0; i < rows.getCount(); i++) {
            if (((DecoratedFeed) rows.getItem(i)).getViewType() == 11) {
                View deleted = rows.getView(i, null, list);
                shown = ((TextView) deleted.findViewById(R.id.tv_todo_title)).getText().toString().contains("Book the hotel");
            }
        }
        assertTrue(shown);
    }

    /**
     * A meet scheduled from a conversation shows in its chat as a meet row (view type 9) that
     * names the meet's topic.
     */
    @Test
    public void aMeetScheduledFromAConversationIsDrawnWithItsTopic() throws Exception {
        signUp("ms");
        Board team = createConversation("Team");
        // The meet starts two hours from now and lasts 30 minutes.
        long start = System.currentTimeMillis() + 2 * 3600 * 1000L;
        // The board id ties the meet to the conversation; the Answer is never read, and the idle
        // lets the schedule finish before the chat opens.
        new com.belrazo.binder.model.api.MeetManager().scheduleMeet("Standup", start, start + 1800 * 1000L,
                team.getBoardId(), null, false, null, new Answer<Board>());
        idle(1000);
        ChatFragment chat = openChat("Team");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        int last = rows(list).getCount() - 1;
        assertEquals(9, ((DecoratedFeed) rows(list).getItem(last)).getViewType());
        TextView topic = (TextView) rows(list).getView(last, null, list).findViewById(R.id.tv_meet_topic);
        assertTrue(topic.getText().toString().contains("Standup"));
    }

    /**
     * A comment written in a to-do opened from its chat row comes back to the chat as a reply row
     * (view type 25), which the chat lays out and draws with the to-do binder: the to-do's name,
     * the comment quoted.
     */
    @Test
    public void aCommentOnAToDoOpenedFromTheChatIsDrawnInTheChat() throws Exception {
        signUp("tc");
        createConversation("Trips");
        ChatFragment chat = openChat("Trips");
        send(chat, "Rent a car");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        pickFromMenu(chat, list.getHeaderViewsCount() + rows(list).getCount() - 1, 104);
        Activity screen = chat.getActivity();
        // Drains earlier started activities so the to-do screen's intent is the next one read.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        rows(list).getView(rows(list).getCount() - 1, null, list).findViewById(R.id.layout_todo_container).performClick();
        idle(0);
        Activity todo = TestSupport.launch(shadowOf(screen).getNextStartedActivity());
        // The comment is sent by calling the fragment's onSendText directly rather than through
        // its input box.
        fragment(todo, TodoDetailFragment.class).onSendText("the small one");
        idle(1000);
        // The to-do screen is closed before the chat is read again.
        todo.finish();
        idle(1000);
        ListAdapter rows = rows(list);
        DecoratedFeed comment = (DecoratedFeed) rows.getItem(rows.getCount() - 1);
        // The newest row must have feed type 605 and view type 25, the reply row the javadoc
        // describes.
        assertEquals(605, comment.getFeedType());
        assertEquals(25, comment.getViewType());
        View row = rows.getView(rows.getCount() - 1, null, list);
        assertTrue(((TextView) row.findViewById(R.id.tv_comment)).getText().toString().endsWith("the small one"));
        assertTrue(((TextView) row.findViewById(R.id.tv_reply_title)).getText().toString().endsWith("Rent a car"));
    }

    /**
     * Reply on a message opens the message's thread; an answer written there shows in the thread
     * and in the chat as a reply to the message.
     */
    @Test
    public void aReplyWrittenInAMessagesThreadShowsThereAndInTheChat() throws Exception {
        signUp("th");
        createConversation("Threads");
        ChatFragment chat = openChat("Threads");
        send(chat, "which hotel?");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        Activity screen = chat.getActivity();
        // Drains earlier started activities so the thread screen's intent is the next one read.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        pickFromMenu(chat, list.getHeaderViewsCount() + rows(list).getCount() - 1, 102);
        Activity thread = TestSupport.launch(shadowOf(screen).getNextStartedActivity());
        FeedFragment flow = fragment(thread, FeedFragment.class);
        assertNotNull(flow);
        // The first EditText under the input box is taken as the thread's text field.
        EditText input = find(flow.getView().findViewById(R.id.layout_input_box), EditText.class, new ArrayList<EditText>()).get(0);
        input.setText("the one by the station");
        ViewGroup box = (ViewGroup) input.getParent();
        // The last child of the field's parent is clicked as the send control.
        box.getChildAt(box.getChildCount() - 1).performClick();
        TestSupport.settle();
        android.support.v7.widget.RecyclerView replies = find(flow.getView(),
                android.support.v7.widget.RecyclerView.class, new ArrayList<android.support.v7.widget.RecyclerView>()).get(0);
        // Two items: the thread's header and the new answer.
        assertEquals(2, replies.getAdapter().getItemCount());
        // the thread's header shows the message; the to-do rows stay hidden inside their block
        replies.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        replies.layout(0, 0, 480, 2000);
        // Adapter position 0 is the header row.
        View header = replies.getLayoutManager().findViewByPosition(0);
        // isShown is true only when the view and all its ancestors are visible, so hidden to-do
        // views inside a hidden block fail it.
        assertTrue(header.findViewById(R.id.tv_comment).isShown());
        assertTrue(!header.findViewById(R.id.tv_todo_title).isShown());

        thread.finish();
        idle(1000);
        ListAdapter rows = rows(list);
        DecoratedFeed answer = (DecoratedFeed) rows.getItem(rows.getCount() - 1);
        assertEquals("the one by the station", answer.getFeed().getComment().getText());
        assertEquals(24, answer.getViewType());
        // drawn as a reply to a plain message: no owner line of a file or transaction
        View row = rows.getView(rows.getCount() - 1, null, list);
        // GONE, not merely invisible: the owner line takes no space in a reply to a plain message.
        assertEquals(View.GONE, row.findViewById(R.id.tv_base_object_owner).getVisibility());
    }

    /** "Copy to" on a message, with another conversation picked, posts the text there. */
    @Test
    public void aMessageCopiedToAnotherConversationIsPostedThere() throws Exception {
        signUp("cp");
        Board archive = createConversation("Archive");
        createConversation("Notes");
        ChatFragment chat = openChat("Notes");
        send(chat, "keep this");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        Activity screen = chat.getActivity();
        // Drains earlier started activities so the picker's intent is the next one read.
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        pickFromMenu(chat, list.getHeaderViewsCount() + rows(list).getCount() - 1, 103);
        Activity picker = TestSupport.launch(shadowOf(screen).getNextStartedActivity());
        ListView binders = (ListView) picker.findViewById(android.R.id.list);
        // Only items that are Boards named Archive are clicked; other items are skipped.
        for (int i = 0; i < binders.getAdapter().getCount(); i++) {
            Object row = binders.getAdapter().getItem(i);
            if (row instanceof Board && "Archive".equals(((Board) row).getName())) {
                binders.performItemClick(null, i, i);
            }
        }
        TestSupport.settle();

        // The archive's feeds are read through the model, not the UI, to show the copy reached the
        // server side.
        FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(archive.getBinder(), null);
        Answer<Collection<Feed>> all = new Answer<>();
        feeds.subscribeAllFeeds(all);
        List<String> texts = new ArrayList<>();
        for (Feed feed : all.get()) {
            // Feeds without a comment add null, so contains still works on the rest.
            texts.add(feed.getComment() == null ? null : feed.getComment().getText());
        }
        assertTrue(texts.toString(), texts.contains("keep this"));
    }

    /** A conversation of the signed-in user, as their conversation list holds it. */
    static Board conversation(String name) {
        Answer<Collection<Board>> all = new Answer<>();
        // Every conversation of the signed-in user is fetched, and the first one with the name
        // wins.
        new BinderApiImpl().subscribe(true, all);
        for (Board board : all.get()) {
            if (name.equals(board.getName())) {
                return board;
            }
        }
        // Thrown as an AssertionError so a missing conversation reports like a failed assert.
        throw new AssertionError("no conversation " + name);
    }

    /** The status icon of Ann's message opens its read receipts, which list the two members who read it. */
    @Test
    public void theStatusIconOfAMessageOpensItsReadReceipts() throws Exception {
        String bob = "bob" + System.nanoTime() + "@example.com";
        String cy = "cy" + System.nanoTime() + "@example.com";
        TestSupport.signUp(bob, "Bob", "Ray");
        TestSupport.signUp(cy, "Cy", "Moss");
        String ann = signUp("ann");
        Board board = createConversation("Lunch");
        addMember(board, bob);
        addMember(board, cy);
        TestSupport.post(board, "lunch at one?");
        // Each reader logs in and marks the board read as found in their own list, not through
        // Ann's Board object.
        for (String reader : new String[]{bob, cy}) {
            logIn(reader);
            Answer<Void> read = new Answer<>();
            new BinderApiImpl().markAsRead(conversation("Lunch"), read);
            read.get();
        }
        logIn(ann);
        ChatFragment chat = openChat("Lunch");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        Activity screen = chat.getActivity();
        while (shadowOf(screen).getNextStartedActivity() != null) {
        }
        // Tapping the last row's read status icon opens the receipts screen.
        rows(list).getView(rows(list).getCount() - 1, null, list).findViewById(R.id.iv_read_status).performClick();
        idle(0);
        Activity receipts = TestSupport.next(screen, com.belrazo.binder.ui.common.MXStackActivity.class);
        idle(1000);
        android.support.v7.widget.RecyclerView readers = (android.support.v7.widget.RecyclerView)
                fragment(receipts, ReadReceiptsFragment.class).getView().findViewById(R.id.read_receipts_list);
        // Same UNSPECIFIED height as above; the 2000-pixel layout makes every row a child view.
        readers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), 0);
        readers.layout(0, 0, 480, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < readers.getChildCount(); i++) {
            View row = readers.getChildAt(i);
            // Rows that hold a header name view are group headers and are left out.
            if (row.findViewById(R.id.read_receipts_header_name) == null) {
                names.add(((TextView) row.findViewById(R.id.read_receipts_name)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("Bob Ray", "Cy Moss"), names);
        // the header names its group only
        assertNull(readers.getChildAt(0).findViewById(R.id.read_receipts_avatar));
    }

    /**
     * The conversation's bar: Search opens the search inside the conversation, which finds the two
     * matching messages; a tap on the title opens the conversation's settings.
     */
    @Test
    public void theConversationsBarOpensItsSearchAndItsSettings() throws Exception {
        signUp("bar");
        Board board = createConversation("Budget");
        TestSupport.post(board, "budget draft is ready");
        TestSupport.post(board, "lunch at one");
        TestSupport.post(board, "the budget is approved");
        Activity screen = openConversation(startApp(), "Budget");
        View bar = screen.findViewById(R.id.action_bar);
        // The bar's right-hand button must read Search.
        assertEquals(getString(R.string.Search), ((TextView) bar.findViewById(R.id.btn_right_text)).getText().toString());

        click(bar, R.id.btn_right_text);
        Activity search = TestSupport.next(screen, BinderSearchActivity.class);
        EditText keyword = (EditText) search.findViewById(R.id.msb_keyword);
        keyword.setText("budget");
        // onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.settle();
        ListAdapter found = fragment(search, SearchResultListFragment.class).getListView().getAdapter();
        // Only the two messages with the keyword match, in posting order; each result's text ends
        // with ": " and the message.
        assertEquals(2, found.getCount());
        assertTrue(found.getItem(0).toString().endsWith(": budget draft is ready"));
        assertTrue(found.getItem(1).toString().endsWith(": the budget is approved"));

        // The same bar's title opens the settings on a stack screen.
        click(bar, R.id.tv_title);
        Activity settings = TestSupport.next(screen, com.belrazo.binder.ui.common.MXStackActivity.class);
        assertNotNull(fragment(settings, BinderSettingsFragment.class));
    }

    /**
     * Chat rows name what they tell of: the invitation the two people Ann invited, the file
     * attached to a to-do that to-do and the file.
     */
    @Test
    public void chatRowsNameTheInviteesTheToDoAndItsFile() throws Exception {
        String bob = "bob" + System.nanoTime() + "@example.com";
        String cy = "cy" + System.nanoTime() + "@example.com";
        TestSupport.signUp(bob, "Bob", "Ray");
        TestSupport.signUp(cy, "Cy", "Moss");
        signUp("ann");
        Board board = createConversation("Trip");
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(new ArrayList<>(Arrays.asList(bob, cy)));
        Answer<Void> invited = new Answer<>();
        new BinderManager(board.getBinder()).inviteMembers(invitees, 200, null, false, false, invited);
        invited.get();
        TodoItem2 todo = TestSupport.createTodo(board.getBinder(), "Book flights");
        BinderModelImpl model = new BinderModelImpl();
        model.init(todo, null);
        Answer<Void> attached = new Answer<>();
        // The file made by the whiteboard helper is attached to the to-do, which adds a chat row
        // naming both.
        model.createAttachments(Arrays.<EntityBase>asList(TestSupport.whiteboard(board.getBinder(), "Itinerary")), attached);
        attached.get();

        ChatFragment chat = openChat("Trip");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        ListAdapter rows = rows(list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows of feed type 502 add their info text; rows of type 606 add their reply title
            // and attachment name; others add nothing. So the expected list holds the invite line,
            // then the to-do and file from one row.
            int type = ((DecoratedFeed) rows.getItem(i)).getFeedType();
            View row = rows.getView(i, null, list);
            if (type == 502) {
                shown.add(((TextView) row.findViewById(R.id.tv_text_info)).getText().toString());
            } else if (type == 606) {
                shown.add(((TextView) row.findViewById(R.id.tv_reply_title)).getText().toString());
                shown.add(((TextView) row.findViewById(R.id.tv_attachment_name)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("Ann Lee invited Bob Ray, Cy Moss", "[TODOICON] Book flights", "Itinerary"), shown);
    }

    /** Share on the chat row of a page (no file) attached to a to-do keeps the chat open. */
    @Test
    public void aPageAttachedToAToDoIsSharedFromItsChatRow() throws Exception {
        signUp("sp");
        Board board = createConversation("Sketches");
        TodoItem2 todo = TestSupport.createTodo(board.getBinder(), "Review the sketch");
        BinderModelImpl model = new BinderModelImpl();
        model.init(todo, null);
        Answer<Void> attached = new Answer<>();
        // Only the file's first page is attached, not the whole file.
        model.createAttachments(Arrays.<EntityBase>asList(TestSupport.whiteboard(board.getBinder(), "Sketch").getFirstPage()), attached);
        attached.get();

        ChatFragment chat = openChat("Sketches");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        int last = rows(list).getCount() - 1;
        // The newest row must have feed type 606 before its menu is used.
        assertEquals(606, ((DecoratedFeed) rows(list).getItem(last)).getFeedType());
        pickFromMenu(chat, list.getHeaderViewsCount() + last, 130);
        // The screen must still be open after sharing from the row.
        assertTrue(!chat.getActivity().isFinishing());
    }

    /** Two voice messages, of 3 and 4 seconds, show their lengths in their bubbles on the laid-out chat. */
    @Test
    public void voiceMessagesShowTheirLengths() throws Exception {
        signUp("vm");
        Board board = createConversation("Voice");
        FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(board.getBinder(), null);
        // Durations are in milliseconds, so 3000 is shown as 0:03 and 4000 as 0:04.
        for (long duration : new long[]{3000, 4000}) {
            Answer<Void> sent = new Answer<>();
            feeds.sendVoiceMessage(feeds.createVoiceMessageFeed("voice.m4a"), "voice.m4a", duration, getString(R.string.Audio), sent);
            sent.get();
        }
        ChatFragment chat = openChat("Voice");
        // Measured and laid out at 480 by 2400 so the list holds a child view for each row.
        View root = chat.getActivity().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 2400);
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View bubble = list.getChildAt(i).findViewById(R.id.layout_audio_content);
            if (bubble != null) {
                for (TextView length : find(bubble, TextView.class, new ArrayList<TextView>())) {
                    // Hidden text views add null, so any hidden view inside a bubble shows up as a
                    // mismatch; the expected list of two means each bubble holds exactly one text
                    // view, and it is shown.
                    shown.add(length.isShown() ? length.getText().toString() : null);
                }
            }
        }
        assertEquals(Arrays.asList("0:03", "0:04"), shown);
    }

    /** Two comments placed on a file's page show in the chat as position comment rows (view type 15). */
    @Test
    public void positionCommentsAreListedInTheChat() throws Exception {
        signUp("pc");
        Board board = createConversation("Review");
        PageManager page = new PageManager();
        page.init(TestSupport.whiteboard(board.getBinder(), "Draft").getFirstPage(), null);
        for (String text : new String[]{"too dark", "crop here"}) {
            Answer<PositionComment> placed = new Answer<>();
            // Each comment is placed at 120, 80 on the page; the other arguments are passed as
            // they stand.
            page.createPositionComment(120, 80, text, null, 0, null, placed);
            placed.get();
        }
        ChatFragment chat = openChat("Review");
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        ListAdapter rows = rows(list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Only rows of view type 15 are read, in adapter order.
            if (((DecoratedFeed) rows.getItem(i)).getViewType() == 15) {
                shown.add(((TextView) rows.getView(i, null, list).findViewById(R.id.tv_comment)).getText().toString());
            }
        }
        assertEquals(Arrays.asList("too dark", "crop here"), shown);
    }

    /**
     * A picture row's rounded top corners stay rounded when the picture is laid out at no size and
     * then at its own size again.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureKeepsItsRoundedCornersAfterALayoutAtNoSize() throws Exception {
        signUp("rc");
        Board board = createConversation("Pictures");
        TestSupport.whiteboard(board.getBinder(), "Sketch");
        ChatFragment chat = openChat("Pictures");
        // The first RoundImageView in the chat is the picture; its bounds are saved so it can be
        // laid out again at its own size.
        RoundImageView picture = find(chat.getView(), RoundImageView.class, new ArrayList<RoundImageView>()).get(0);
        int left = picture.getLeft(), top = picture.getTop(), width = picture.getWidth(), height = picture.getHeight();
        Bitmap loaded = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid red bitmap: any pixel the rounding keeps comes out red, any it clips stays
        // transparent.
        loaded.eraseColor(Color.RED);
        picture.setImageBitmap(loaded);
        // First a layout with zero width and height, then one back at the saved bounds.
        picture.layout(left, top, left, top);
        picture.layout(left, top, left + width, top + height);
        Bitmap drawn = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.draw(new Canvas(drawn));
        // The centre must be red and the top-left corner pixel transparent, so the rounding still
        // clips after the zero-size layout.
        assertEquals(Color.RED, drawn.getPixel(width / 2, height / 2));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(0, 0));
    }
}
