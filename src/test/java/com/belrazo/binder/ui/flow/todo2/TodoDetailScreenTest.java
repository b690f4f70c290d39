package com.belrazo.binder.ui.flow.todo2;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.createTodo;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.openConversation;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static com.belrazo.binder.TestSupport.todos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem2;
import com.belrazo.binder.ui.todo.detail.comment.TaskCommentEditFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A to-do's detail opened from the user's to-do list: give it a due date, attach a file, comment on
 * it, copy it to another conversation, tick it off, delete it. Its note is edited on its note page.
 */
@RunWith(RobolectricTestRunner.class)
public class TodoDetailScreenTest {

    @Test
    public void commentAndCompleteFromTheDetail() throws Exception {
        signUp("detail");
        Board2 binder = createConversation("Trips").getBinder();
        TodoItem2 created = createTodo(binder, "Book hotel");

        // the arguments the user's to-do list opens a binder to-do with
        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BinderTodoVO vo = new BinderTodoVO();
        vo.fromEntity(created);
        Bundle args = new Bundle();
        // Parcels.wrap lets the VO travel as a Parcelable in the bundle, under the key the
        // fragment reads it back from.
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        args.putInt("arg_start_from_tag", 1);
        ActivityUtils.startFragmentActivity(from, ActivityNavigator.getActivityClass(8),
                TodoDetailFragment.class.getName(), args, TodoDetailFragment.TAG);
        Intent started = shadowOf(from).getNextStartedActivity();
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(
                ActivityNavigator.getActivityClass(8), started).setup().get();
        idle(0);
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        assertTrue(String.valueOf(shown), shown instanceof TodoDetailFragment);
        TodoDetailFragment screen = (TodoDetailFragment) shown;

        // the day picked in the date picker becomes the due date
        screen.onDueDateClick();
        idle(0);
        ((android.app.DialogFragment) host.getFragmentManager().findFragmentByTag("FLOW_DUE_DATE_DLG")).getView()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle(0);
        assertTrue(todos(binder).get(0).getDueDate() > 0);
        // with a due date set, the picker offers Remove, which clears it
        screen.onDueDateClick();
        idle(0);
        ((android.app.DialogFragment) host.getFragmentManager().findFragmentByTag("FLOW_DUE_DATE_DLG")).getView()
                .findViewById(R.id.custom).performClick();
        idle(0);
        assertEquals(0, todos(binder).get(0).getDueDate());

        // a file picked for the to-do becomes its attachment
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voucher.txt");
        FileOutputStream out = new FileOutputStream(picked);
        out.write("room 12".getBytes());
        out.close();
        // The path is passed as a list picked from a folder; the to-do must then list exactly one
        // reference.
        screen.onFolderFilesPicked(null, Collections.singletonList(picked.getAbsolutePath()));
        idle(0);
        assertEquals(1, todos(binder).get(0).getReferences().size());

        screen.onSendText("I'll book it");
        idle(0);
        // The comment count is read through a Flow carrying only the to-do's object and item ids.
        // The one text sent above must count as 1.
        Flow flow = new Flow();
        flow.setObjectId(created.getObjectId());
        flow.setItemId(created.getItemId());
        assertEquals(1, flow.getTotalComments());

        // copied to another conversation from the screen's menu; the picker then closes
        Board hotels = createConversation("Hotels");
        click(host.getWindow().getDecorView(), R.id.btn_more);
        PopupMenu copyMenu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is called directly with the item of id 1004, which starts the
        // conversation picker; launch builds the picker from the started intent.
        shadowOf(copyMenu).getOnMenuItemClickListener().onMenuItemClick(copyMenu.getMenu().findItem(1004));
        Activity picker = launch(shadowOf(host).getNextStartedActivity());
        ListView binders = (ListView) picker.findViewById(android.R.id.list);
        // The picker lists Board entries. The one named Hotels is clicked, after which the copy
        // must land there and the picker must finish.
        for (int i = 0; i < binders.getAdapter().getCount(); i++) {
            if ("Hotels".equals(((Board) binders.getAdapter().getItem(i)).getName())) {
                binders.performItemClick(null, i, i);
            }
        }
        idle(1000);
        assertEquals(1, todos(hotels.getBinder()).size());
        assertTrue(picker.isFinishing());

        // ticked off, the to-do takes no more comments
        assertEquals(View.VISIBLE, host.findViewById(R.id.layout_input_box).getVisibility());
        ((RecyclerView) host.findViewById(R.id.recyclerView)).scrollToPosition(0);
        idle(0);
        click(host.getWindow().getDecorView(), R.id.chk_task_completed);
        idle(0);
        assertTrue(todos(binder).get(0).isCompleted());
        // Completing hides the input box, which was visible before the click.
        assertEquals(View.GONE, host.findViewById(R.id.layout_input_box).getVisibility());

        // deleted from the screen's menu, once confirmed
        assertTrue(host.findViewById(R.id.btn_more).isShown());
        click(host.getWindow().getDecorView(), R.id.btn_more);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(1002));
        // Item 1002 asks for confirmation in a separate activity started from the application. The
        // dialog of its first fragment is confirmed with the positive button, after which the
        // to-do is gone and the detail screen finishes.
        FragmentActivity alert = (FragmentActivity) launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((AlertDialog) ((DialogFragment) alert.getSupportFragmentManager().getFragments().get(0)).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(todos(binder).isEmpty());
        assertTrue(host.isFinishing());
    }

    @Test
    public void theNoteIsEditedOnItsPage() throws Exception {
        signUp("note");
        Board2 binder = createConversation("Trips").getBinder();
        BinderTodoVO vo = new BinderTodoVO();
        vo.fromEntity(createTodo(binder, "Book hotel"));
        Bundle args = new Bundle();
        args.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        // The editable flag goes into the same bundle as the VO, and TaskCommentEditFragment is
        // opened with it.
        args.putBoolean("editable", true);
        FragmentActivity from = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ActivityUtils.startFragmentActivity(from, ActivityNavigator.getActivityClass(8),
                TaskCommentEditFragment.class.getName(), args);
        FragmentActivity host = (FragmentActivity) Robolectric.buildActivity(
                ActivityNavigator.getActivityClass(8), shadowOf(from).getNextStartedActivity()).setup().get();
        idle(0);

        ((EditText) host.findViewById(R.id.et_comment)).setText("Near the station");
        // btn_right_text must save the typed note to the to-do and finish the host.
        click(host.getWindow().getDecorView(), R.id.btn_right_text);
        idle(0);
        assertEquals("Near the station", todos(binder).get(0).getNote());
        assertTrue(host.isFinishing());
    }

    /** The to-do row of that name in the conversation's chat, tapped; returns the to-do's screen. */
    private static FragmentActivity openTodo(Activity conversation, String name) throws Exception {
        ChatFragment chat = fragment(conversation, ChatFragment.class);
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Drains intents started before the tap, so the one read after the click is the to-do's
        // screen.
        while (shadowOf(conversation).getNextStartedActivity() != null) {
        }
        for (int i = 0; i < rows.getCount(); i++) {
            DecoratedFeed row = (DecoratedFeed) rows.getItem(i);
            // Matches rows of view type 11 whose feed's to-do has that name. The row's view is
            // built and its container clicked, then the started intent is launched and settled.
            if (row.getViewType() == 11 && name.equals(row.getFeed().getTodo().getName())) {
                rows.getView(i, null, list).findViewById(R.id.layout_todo_container).performClick();
                idle(0);
                FragmentActivity todo = (FragmentActivity) launch(shadowOf(conversation).getNextStartedActivity());
                settle();
                return todo;
            }
        }
        throw new AssertionError("no to-do row " + name);
    }

    /**
     * Reads the binder's to-dos fresh on each call and returns the first one with that name,
     * failing if none matches. The last rename check relies on this failure.
     */
    private static TodoItem stored(Board2 binder, String name) {
        for (TodoItem todo : todos(binder)) {
            if (name.equals(todo.getName())) {
                return todo;
            }
        }
        throw new AssertionError("no to-do " + name);
    }

    /** Taps the row and picks the member of that first name in the assignee picker it opens. */
    private static void assignTo(FragmentActivity todo, String firstName) throws Exception {
        // performClick returns true only when a click listener ran, so this asserts that the
        // assign row is wired.
        assertTrue(todo.findViewById(R.id.layout_assign).performClick());
        Intent asked = shadowOf(todo).getNextStartedActivity();
        Activity picker = launch(asked);
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        // "No one" and the conversation's members, each row on screen
        assertEquals(list.getAdapter().getCount(), list.getChildCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Only Member rows are considered, so the No one row is never picked. The first
            // display name starting with the given first name wins.
            if (row instanceof Member && ((Member) row).getDisplayName().startsWith(firstName)) {
                list.performItemClick(null, i, i);
                // The picker's result code and intent are handed to the to-do screen with
                // receiveResult, so the screen gets the pick as an activity result.
                shadowOf(todo).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
                idle(1000);
                return;
            }
        }
        throw new AssertionError("not offered: " + firstName);
    }

    /**
     * A to-do opened from its chat row: its header fills the screen's width and its rows work,
     * assign (to a member the picker lists), due date, flag and rename.
     */
    @Test
    public void theRowsOfAToDoOpenedFromTheChatWork() throws Exception {
        // The login is made unique with the nano time. The first name given here is the one
        // assignTo later looks for.
        String bob = "bob" + System.nanoTime() + "@example.com";
        signUp(bob, "Bob", "Kim");
        String bobId = ClientProvider.getInstance().getUserId();
        signUp("rows");
        Board board = createConversation("Trips");
        addMember(board, bob);
        createTodo(board.getBinder(), "Book hotel");
        createTodo(board.getBinder(), "Rent car");
        Activity conversation = openConversation(startApp(), "Trips");

        FragmentActivity hotel = openTodo(conversation, "Book hotel");
        // The header is the parent of the assign row, and it must be as wide as the list.
        View header = (View) hotel.findViewById(R.id.layout_assign).getParent();
        assertEquals(hotel.findViewById(R.id.recyclerView).getWidth(), header.getWidth());
        assignTo(hotel, "Bob");
        assertEquals(bobId, stored(board.getBinder(), "Book hotel").getAssignee().getUserId());
        assertTrue(hotel.findViewById(R.id.layout_priority).performClick());
        idle(1000);
        assertTrue(stored(board.getBinder(), "Book hotel").isMarked());
        assertTrue(hotel.findViewById(R.id.layout_due_date).performClick());
        idle(0);
        ((android.app.DialogFragment) hotel.getFragmentManager().findFragmentByTag("FLOW_DUE_DATE_DLG")).getView()
                .findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        idle(1000);
        assertTrue(stored(board.getBinder(), "Book hotel").getDueDate() > 0);
        // Finishing and idling returns to the conversation before the next row is opened.
        hotel.finish();
        idle(1000);

        FragmentActivity car = openTodo(conversation, "Rent car");
        assignTo(car, "Ann");
        // The second to-do is assigned to the current user, whose id ClientProvider reports.
        assertEquals(ClientProvider.getInstance().getUserId(), stored(board.getBinder(), "Rent car").getAssignee().getUserId());
        EditText title = (EditText) car.findViewById(R.id.tv_todo_title);
        // Focus is taken, the text changed, then focus dropped; the test relies on losing focus to
        // commit the title. stored fails if no to-do has the new name.
        assertTrue(title.requestFocus());
        title.setText("Rent a small car");
        title.clearFocus();
        idle(1000);
        stored(board.getBinder(), "Rent a small car");
    }

    /**
     * Comments typed on a to-do show in its thread; each is edited through a long press on its
     * row, Edit, and Save in the edit bar, which shows only while a comment is edited.
     */
    @Test
    public void commentsTypedOnAToDoShowOnItAndEachIsEditedByLongPress() throws Exception {
        signUp("comments");
        Board board = createConversation("Trips");
        createTodo(board.getBinder(), "Book hotel");
        FragmentActivity todo = openTodo(openConversation(startApp(), "Trips"), "Book hotel");
        View editBar = todo.findViewById(R.id.layout_edit_message_box);
        assertEquals(View.GONE, editBar.getVisibility());

        for (String text : new String[]{"near the station", "with breakfast"}) {
            // The text field is searched out of the input box, since the box may wrap it in other
            // views.
            EditText input = textField(todo.findViewById(R.id.layout_input_box));
            input.setText(text);
            ViewGroup box = (ViewGroup) input.getParent();
            // The send button is taken to be the last child of the text field's parent.
            box.getChildAt(box.getChildCount() - 1).performClick();
            settle();
        }
        RecyclerView thread = (RecyclerView) todo.findViewById(R.id.recyclerView);
        // One leading item plus the two comments; the edit loop below relies on the comments
        // sitting at positions 1 and 2.
        assertEquals(3, thread.getAdapter().getItemCount());

        // each comment is edited from the menu a long press on its row opens
        String[] edited = {"near the old station", "with late breakfast"};
        for (int i = 0; i < edited.length; i++) {
            thread.findViewHolderForAdapterPosition(i + 1).itemView.performLongClick();
            idle(0);
            // The long-press menu must offer exactly Copy, Edit and Delete, in that order, before
            // Edit is taken.
            assertEquals(java.util.Arrays.asList("Copy", "Edit", "Delete"), pickFromMenu("Edit"));
            idle(1000);
            assertEquals(View.VISIBLE, editBar.getVisibility());
            // The text replaced is in the edit bar's own field, not the input box used to send.
            EditText editing = (EditText) todo.findViewById(R.id.et_msg_input);
            editing.setText(edited[i]);
            click(todo.getWindow().getDecorView(), R.id.tv_save);
            settle();
            // Saving must hide the edit bar again.
            assertEquals(View.GONE, editBar.getVisibility());
        }
        List<String> texts = new ArrayList<>();
        FeedServiceImpl feeds = new FeedServiceImpl();
        feeds.init(board.getBinder(), null);
        Answer<Collection<Feed>> all = new Answer<>();
        feeds.subscribeAllFeeds(all);
        for (Feed feed : all.get()) {
            // Only feeds carrying a to-do comment are kept, in feed order. Their texts must equal
            // the edited ones, showing that the edits replaced the originals.
            if (feed.getTodoComment() != null) {
                texts.add(feed.getComment().getText());
            }
        }
        assertEquals(java.util.Arrays.asList(edited), texts);
    }

    /** Taps the item of that title in the context menu shown last; returns the titles it offered. */
    private static List<String> pickFromMenu(String title) {
        // The latest dialog must be a platform AlertDialog that is showing. Its list items are
        // MenuItem objects, read by title.
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue("no menu shown", menu instanceof android.app.AlertDialog && menu.isShowing());
        ListView items = ((android.app.AlertDialog) menu).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        }
        int picked = titles.indexOf(title);
        // The title's index is used as both the position and the id of the click.
        items.performItemClick(null, picked, picked);
        return titles;
    }

    /** The text field in an input box. */
    private static EditText textField(View view) {
        // Depth-first search: returns the view itself if it is an EditText, else searches each
        // child in order. It returns the first EditText found, or null if there is none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = textField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
