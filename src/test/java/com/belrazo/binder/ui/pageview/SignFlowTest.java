/*
 * Drives e-signing from the page viewer. The viewer comes from PageViewerTest.open, and its
 * private presenter is read by reflection so a test can call PageViewPresenter's sign steps
 * directly; other tests click through the sign sheet, the field chooser and the confirm dialog.
 * Fields are created and signed with PageManager. request builds a signature file for a second
 * member with BinderManager, so that member's chat, Files tab and viewer can be checked.
 * AnnotationColors is a shared singleton whose mode the viewer changes, so @After resets it to 0
 * before the next test.
 */
package com.belrazo.binder.ui.pageview;

import static com.belrazo.binder.TestSupport.addMember;
import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.logIn;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.openConversation;
import static com.belrazo.binder.TestSupport.conversations;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.getString;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.launch;
import static com.belrazo.binder.TestSupport.settle;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static com.belrazo.binder.TestSupport.whiteboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.TestSupport.Answer;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.api.PageManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SvgTag;
import com.belrazo.binder.ui.annotation.model.AnnotationColors;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.files.FileItem;
import com.belrazo.binder.ui.files2.FilesAdapter;
import com.belrazo.binder.ui.files2.FilesFragment;
import com.belrazo.binder.ui.flow.HalfFlowDetailActivity;
import com.belrazo.binder.ui.flow.signature.SignatureDetailsFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.pageview.signee.ChooseFieldDialog;
import com.belrazo.binder.ui.vo.DecoratedFeed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

/**
 * E-signing a page from the page viewer, against the server stand-in: "sign now" makes a
 * signature file with the user as its signee and puts the viewer in signing; the file is submitted
 * only once every field is signed, and declining closes the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class SignFlowTest {

    private PageViewFragment viewer;
    private PageViewPresenter presenter;

    @Before
    public void viewerOnAFile() throws Exception {
        signUp("signer");
        Board2 binder = createConversation("Plans").getBinder();
        viewer = PageViewerTest.open(binder, whiteboard(binder, "Sketch"));
        // presenter is a private field of PageViewFragment, read by reflection so the sign steps
        // can be called without the menu.
        Field field = PageViewFragment.class.getDeclaredField("presenter");
        field.setAccessible(true);
        presenter = (PageViewPresenter) field.get(viewer);
    }

    @After
    public void leaveSignMode() {
        // The AnnotationColors mode outlives a test, so it is reset here to keep one test's sign
        // mode out of the next.
        AnnotationColors.getInstance().setMode(0);
    }

    /** "Sign Now" of the sign menu, as the viewer's menu item runs it. */
    private SignatureFile signNow() {
        // Passing true and the current user makes that user the only signee; idle lets the file be
        // created before getSignatureFile is read.
        presenter.createSignFile(viewer.getCurrentEntity(), true, MyProfileInteractorImpl.getInstance().getCurrentUser());
        idle(500);
        SignatureFile sign = presenter.getSignatureFile();
        assertNotNull(sign);
        return sign;
    }

    @Test
    public void signNowIsSubmittedOnceEveryFieldIsSigned() {
        SignatureFile sign = signNow();
        assertEquals(1, sign.getSignees().size());
        assertTrue(sign.getMySignee() != null);
        // The viewer signs on the signature file's page, with the sign-now tool.
        assertTrue(viewer.isInSigningState());
        // Sign now sets the shared AnnotationColors mode to 4.
        assertEquals(4, AnnotationColors.getInstance().getMode());
        Page signPage = sign.getFirstPage();
        assertEquals(signPage, viewer.getCurrentEntity());

        // A signature field on the page, as the page's sign tool makes it.
        PageManager fields = new PageManager();
        fields.init(signPage, null);
        Answer<SvgTag> created = new Answer<>();
        // createSignatureElement takes the field's SVG and type 60, and the Answer hands back the
        // created element.
        fields.createSignatureElement("<rect width=\"80\" height=\"30\"/>", 60, created);
        SignatureElement field = (SignatureElement) created.get();

        presenter.submitSignFile(sign);
        idle(500);
        assertEquals("an unsigned field keeps it from being sent", 0, sign.getStatus2());

        // Marking the field complete and storing its signed SVG through signElement lets the same
        // submit call raise status2 from 0 to 30.
        field.setSignCompleted(true);
        Answer<Void> signed = new Answer<>();
        fields.signElement(field, "<rect width=\"80\" height=\"30\"/>", null, null, signed);
        signed.get();
        presenter.submitSignFile(sign);
        idle(500);
        assertEquals(30, sign.getStatus2());
    }

    @Test
    public void nextAndPreviousFieldGoRoundTheUsersFields() {
        SignatureFile sign = signNow();
        PageManager fields = new PageManager();
        fields.init(sign.getFirstPage(), null);
        Contact me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        // Makes two fields, both assigned to the current user, and keeps their ids in creation
        // order.
        String[] ids = new String[2];
        for (int i = 0; i < ids.length; i++) {
            Answer<SvgTag> created = new Answer<>();
            fields.createSignatureElement("<rect width=\"80\" height=\"30\"/>", 60, created);
            SvgTag field = created.get();
            ids[i] = field.getItemId();
            Answer<Void> assigned = new Answer<>();
            fields.assignSignatureElementTo(field, me, assigned);
            assigned.get();
        }
        // Signing collects the user's fields; the Next and Prev buttons go round them.
        Answer<Void> started = new Answer<>();
        presenter.startSign(sign, started);
        started.get();
        // getNextElement(null) starts at ids[0], and after ids[1] it wraps back to ids[0];
        // getPrevElement(ids[0]) wraps the other way, to ids[1].
        assertEquals(ids[0], presenter.getNextElement(null).getItemId());
        assertEquals(ids[1], presenter.getNextElement(ids[0]).getItemId());
        assertEquals(ids[0], presenter.getNextElement(ids[1]).getItemId());
        assertEquals(ids[1], presenter.getPrevElement(ids[0]).getItemId());
    }

    @Test
    public void decliningClosesTheViewer() {
        SignatureFile sign = signNow();
        // Declining stores the reason on the user's signee, sets status2 to 40 and finishes the
        // viewer's activity.
        presenter.declineSign(sign, "Wrong amount");
        idle(500);
        assertEquals(40, sign.getStatus2());
        assertEquals("Wrong amount", sign.getMySignee().getDeclineReason());
        assertTrue(viewer.getActivity().isFinishing());
    }

    /**
     * Depth-first search for the first Button whose text equals the given string, returning null
     * if there is none; the sheet's buttons are found by their labels this way.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        // instanceof is checked before the cast, so a view that is not a ViewGroup ends the loop
        // at once.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            Button found = button(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The viewer's sign button, then "Sign Now" on the sheet it opens. */
    private SignatureFile signNowFromTheSignButton() {
        viewer.getView().findViewById(R.id.page_sign).performClick();
        idle(500);
        // The search starts at the window's decor view, so it covers the opened sheet as well as
        // the fragment's views.
        button(viewer.getActivity().getWindow().getDecorView(), getString(R.string.Sign_Now)).performClick();
        idle(1000);
        return presenter.getSignatureFile();
    }

    /** Sign Now started from the viewer; the conversation list, opened again, still lists the conversation. */
    @Test
    public void afterSignNowTheConversationListShowsTheConversation() throws Exception {
        assertNotNull(signNowFromTheSignButton());
        // The mode is reset before the app starts again, so the conversation list is not opened in
        // sign mode.
        AnnotationColors.getInstance().setMode(0);
        assertEquals("Plans", ((Board) conversations(startApp()).getAdapter().getItem(0)).getName());
    }

    /**
     * In Sign Now a tap on the page offers the fields; the chosen one is filled with the user's
     * signature, Finish shows, and its confirm submits the file: the server holds it signed.
     */
    @Test
    public void aFieldFilledInSignNowIsFinishedAndSubmitted() throws Exception {
        SignatureFile sign = signNowFromTheSignButton();
        View finish = viewer.getView().findViewById(R.id.btn_right_text);
        // Finish stays hidden until a field is filled.
        assertEquals(View.GONE, finish.getVisibility());
        tapPage(viewer);
        ChooseFieldDialog fields = (ChooseFieldDialog) viewer.getChildFragmentManager().findFragmentByTag("choose_field_dialog");
        ((ListView) fields.getDialog().findViewById(R.id.lv_field)).performItemClick(null, 0, 0);
        idle(1000);
        assertEquals(View.VISIBLE, finish.getVisibility());

        finish.performClick();
        idle(1000);
        // Finish starts an activity that holds the confirm dialog; it is launched so the dialog's
        // message and positive button can be used.
        FragmentActivity confirm = (FragmentActivity) launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ((DialogFragment) confirm.getSupportFragmentManager().getFragments().get(0)).getDialog();
        assertEquals(getString(R.string.Do_you_want_to_save_and_submit),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        // After the confirm, status2 is 30 and the page keeps one element, of type 60.
        assertEquals(30, sign.getStatus2());
        PageManager elements = new PageManager();
        elements.init(sign.getFirstPage(), null);
        Answer<List<SvgTag>> kept = new Answer<>();
        elements.subscribeElements(kept);
        assertEquals(1, kept.get().size());
        assertEquals(60, kept.get().get(0).getType());
    }

    /**
     * Select Signer on the sheet of the sign button lists the members; a search puts the invite
     * row on top, and a tap on the member found makes that member the signee.
     */
    @Test
    public void aSignerFoundBySearchIsTheOnePicked() throws Exception {
        String bob = "bob" + System.nanoTime() + "@example.com";
        signUp(bob, "Bob", "Ray");
        signUp("ann");
        Board board = createConversation("Contracts");
        addMember(board, bob);
        viewer = PageViewerTest.open(board.getBinder(), whiteboard(board.getBinder(), "Lease"));
        // The viewer was replaced above, so its presenter is read again.
        Field field = PageViewFragment.class.getDeclaredField("presenter");
        field.setAccessible(true);
        presenter = (PageViewPresenter) field.get(viewer);

        viewer.getView().findViewById(R.id.page_sign).performClick();
        idle(500);
        button(viewer.getActivity().getWindow().getDecorView(), getString(R.string.Select_Signer)).performClick();
        idle(1000);
        // Select Signer starts the activity class that ActivityNavigator.getActivityClass(8)
        // returns.
        Activity signers = next(viewer.getActivity(), ActivityNavigator.getActivityClass(8));
        idle(1000);
        TextView search = (TextView) signers.findViewById(R.id.search_query);
        search.requestFocus();
        search.setText("Bob");
        settle();
        ((ListView) signers.findViewById(R.id.list)).performItemClick(null, 1, 1);
        idle(1000);
        SignatureFile sign = presenter.getSignatureFile();
        assertNotNull(sign);
        // The picked member becomes the first signee.
        assertEquals(bob, sign.getSignees().get(0).getActor().getEmail());
    }

    /** Ann's request that Bob sign a new whiteboard of the conversation with one field. */
    private static SignatureFile request(Board board, String name, String bob) {
        // Builds the request as whichever account is logged in: a signature file from a new
        // whiteboard, one field of type 60, then finalizeSignatureFile.
        Board2 binder = board.getBinder();
        Answer<SignatureFile> made = new Answer<>();
        new BinderManager(binder).createSignatureFile(whiteboard(binder, name), false, made);
        SignatureFile sign = made.get();
        PageManager fields = new PageManager();
        fields.init(sign.getFirstPage(), null);
        Answer<SvgTag> created = new Answer<>();
        fields.createSignatureElement("<rect width=\"80\" height=\"30\"/>", 60, created);
        // The field is assigned to the member whose email matches; if no member matches, the field
        // stays unassigned.
        for (Member member : binder.getMembers(true)) {
            if (bob.equals(member.getEmail())) {
                Answer<Void> assigned = new Answer<>();
                fields.assignSignatureElementTo(created.get(), member, assigned);
                assigned.get();
            }
        }
        Answer<Void> started = new Answer<>();
        new BinderManager(binder).finalizeSignatureFile(sign, started);
        started.get();
        return sign;
    }

    /**
     * A request Ann sends reaches Bob: its chat row opens it in the viewer, ready to sign, and his
     * Files tab lists the Signature Files row, marked as waiting for him.
     */
    @Test
    public void aSignRequestOpensFromTheSecondUsersChatAndIsListedInTheFilesTab() throws Exception {
        String bob = "bob" + System.nanoTime() + "@example.com";
        signUp(bob, "Bob", "Ray");
        signUp("ann");
        Board board = createConversation("Contracts");
        addMember(board, bob);
        SignatureFile sign = request(board, "Lease", bob);
        // request runs before logIn(bob), so the file is made by the ann account and then viewed
        // as bob.
        logIn(bob);
        Activity screen = openConversation(startApp(), "Contracts");

        ListView list = (ListView) fragment(screen, ChatFragment.class).getView().findViewById(R.id.lv_chat_content_list);
        // The chat list has header views, so rows are read from the wrapped adapter; the newest
        // row must have view type 22.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int last = rows.getCount() - 1;
        assertEquals(22, ((DecoratedFeed) rows.getItem(last)).getViewType());
        rows.getView(last, null, list).findViewById(R.id.layout_sign_container).performClick();
        idle(0);
        Activity pager = next(screen, PagerActivity.class);
        PageViewFragment bobsViewer = fragment(pager, PageViewFragment.class);
        idle(1000);
        assertEquals(sign, ((Page) bobsViewer.getCurrentEntity()).getSignatureFile());
        // Opened from the chat row, the viewer sets mode 3 and its right button reads SIGN.
        assertEquals(3, AnnotationColors.getInstance().getMode());
        assertEquals(getString(R.string.SIGN), ((TextView) bobsViewer.getView().findViewById(R.id.btn_right_text)).getText().toString());
        // the viewer's comments open the request's details
        bobsViewer.getView().findViewById(R.id.page_comments).performClick();
        idle(1000);
        assertNotNull(fragment(next(pager, HalfFlowDetailActivity.class), SignatureDetailsFragment.class));

        click(screen.getWindow().getDecorView(), R.id.btn_files);
        FilesAdapter files = (FilesAdapter) ((RecyclerView) fragment(screen, FilesFragment.class).getView()
                .findViewById(R.id.recyclerView)).getAdapter();
        idle(1000);
        FileItem signatureRow = null;
        for (int i = 0; i < files.getItemCount(); i++) {
            // Keeps the last sign-related row found, so a list with several of them still yields
            // one row.
            signatureRow = files.getItem(i).isSignRelated() ? files.getItem(i) : signatureRow;
        }
        assertNotNull(signatureRow);
        assertTrue(signatureRow.showsSignIndicator());
    }

    /** The row of the Files tab's list that holds the given entity (or the sign folder, for null). */
    private static View row(RecyclerView list, Object entity) {
        FilesAdapter files = (FilesAdapter) list.getAdapter();
        for (int i = 0; i < files.getItemCount(); i++) {
            FileItem item = files.getItem(i);
            // With a null entity the sign folder row matches; otherwise the row whose getEntity
            // equals the entity does. The list is scrolled and laid out at 480x800 so that a view
            // holder exists for position i before it is read.
            if (entity == null ? item.isSignRelated() : entity.equals(item.getEntity())) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no row for " + entity);
    }

    /**
     * Ann asks Bob to sign two files. In his Files tab the Signature Files row opens the two; he
     * declines one with a reason and signs the other, and the server holds each result.
     */
    @Test
    public void theSigneeDeclinesOneFileWithAReasonAndSignsTheOther() throws Exception {
        String bob = "bob" + System.nanoTime() + "@example.com";
        signUp(bob, "Bob", "Ray");
        signUp("ann");
        Board board = createConversation("Contracts");
        addMember(board, bob);
        SignatureFile lease = request(board, "Lease", bob);
        SignatureFile loan = request(board, "Loan", bob);
        logIn(bob);
        Activity screen = openConversation(startApp(), "Contracts");
        click(screen.getWindow().getDecorView(), R.id.btn_files);
        idle(1000);
        RecyclerView list = (RecyclerView) fragment(screen, FilesFragment.class).getView().findViewById(R.id.recyclerView);
        row(list, null).performClick();
        idle(1000);

        // Decline starts an activity for result. It is launched and given a reason, and its result
        // is handed back to the screen with receiveResult.
        row(list, loan).findViewById(R.id.btn_decline).performClick();
        idle(500);
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity reason = launch(asked);
        ((TextView) reason.findViewById(R.id.et_details)).setText("Wrong amount");
        click(reason.getWindow().getDecorView(), R.id.btn_right_text);
        shadowOf(screen).receiveResult(asked, shadowOf(reason).getResultCode(), shadowOf(reason).getResultIntent());
        idle(1000);
        assertEquals(40, loan.getStatus2());
        assertEquals("Wrong amount", loan.getMySignee().getDeclineReason());
        // The declined row hides its actions, while the other request stays at status2 20.
        assertEquals(View.GONE, row(list, loan).findViewById(R.id.action_container).getVisibility());
        assertEquals(20, lease.getStatus2());

        // Sign opens the file at Bob's field; a tap fills it, and Finish submits the file.
        row(list, lease).findViewById(R.id.btn_sign).performClick();
        PageViewFragment bobsViewer = fragment(next(screen, PagerActivity.class), PageViewFragment.class);
        idle(1000);
        // Opened from the Files row, the viewer sets mode 2, not the 3 that the chat row gives.
        assertEquals(2, AnnotationColors.getInstance().getMode());
        View finish = bobsViewer.getView().findViewById(R.id.btn_right_text);
        assertEquals(View.GONE, finish.getVisibility());
        tapPage(bobsViewer);
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        idle(1000);
        FragmentActivity confirm = (FragmentActivity) launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ((DialogFragment) confirm.getSupportFragmentManager().getFragments().get(0)).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(30, lease.getStatus2());
        assertTrue(lease.getMySignee().isSubmitted());
    }

    /** A tap on the viewer's page, as the user's finger gives it. */
    private static void tapPage(PageViewFragment viewer) {
        // The tap lands at (200, 200) of the page container, with 50 ms between down and up.
        View page = viewer.getView().findViewById(R.id.annotation_view);
        while (!(page instanceof ImagePageContainer)) {
            page = (View) page.getParent();
        }
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 200, 0));
        idle(1000);
    }
}
