/*
 * Follows one transaction from the client through the UI. The signed-up user is made assignee of
 * both its steps, a button listener is registered on a chat controller for the board, and then the
 * conversation is opened. The first test walks the banner, the transaction list and the details
 * screen, checking that only the current step's buttons are enabled and that a tap reaches the
 * listener. The second test checks the transaction's card in the chat list.
 */
package com.belrazo.binder.ui.transaction;

import static com.belrazo.binder.TestSupport.click;
import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.fragment;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.next;
import static com.belrazo.binder.TestSupport.openConversation;
import static com.belrazo.binder.TestSupport.signUp;
import static com.belrazo.binder.TestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.transaction.TransactionDetailsFragment;
import com.belrazo.binder.ui.vo.DecoratedFeed;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ActionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Transactions: an integration starts one in a conversation (through the server stand-in); the
 * conversation tells the assignee it is their turn, lists the transaction and opens its details
 * with the current step's buttons, whose taps go to the host app (the app itself sends no request
 * for a step).
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest {

    @Test
    public void theAssigneeIsToldListsAndOpensTheTransaction() throws Exception {
        signUp("tx");
        String me = ClientProvider.getInstance().getUserId();
        Board board = createConversation("Orders");
        // Two steps, both assigned to the same user, and a JSON array of two buttons whose id and
        // payload the listener later reports: ok with yes, and no with no.
        ClientProvider.getInstance().addTransaction(board.getBoardId(), me, "PO 42", "Approve the purchase",
                Arrays.asList(me, me), "[{\"id\":\"ok\",\"text\":\"Approve\",\"payload\":\"yes\"},"
                        + "{\"id\":\"no\",\"text\":\"Reject\",\"payload\":\"no\"}]");

        // Collects every TransactionData the listener gets; it is final so the anonymous listener
        // can capture it.
        final List<TransactionData> tapped = new ArrayList<>();
        // Registered before the conversation opens, on a controller created for the same board the
        // transaction was added to.
        ChatClientDelegateImpl.getInstance().createChatController(new ChatImpl(board))
                .setOnTransactionButtonClickedActionListener(new ActionListener<TransactionData>() {
                    @Override
                    public void onAction(View view, TransactionData data) {
                        tapped.add(data);
                    }
                });

        Activity chat = openConversation(startApp(), "Orders");
        View banner = chat.findViewById(R.id.transaction_holder);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        idle(0);

        Activity listPage = next(chat, MXStackActivity.class);
        idle(100);
        ListView list = (ListView) listPage.findViewById(android.R.id.list);
        // One transaction was added, so the list holds exactly one row.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        idle(100);

        Activity details = next(listPage, MXStackActivity.class);
        idle(100);
        assertNotNull(fragment(details, TransactionDetailsFragment.class));
        ViewGroup steps = (ViewGroup) details.findViewById(R.id.step_container);
        // One child per step, matching the two entries in the assignee list passed to
        // addTransaction.
        assertEquals(2, steps.getChildCount());
        // only the first step is current: its buttons are offered, the next step's are not
        assertTrue(steps.getChildAt(0).findViewById(R.id.btn_action_1).isEnabled());
        assertFalse(steps.getChildAt(1).findViewById(R.id.btn_action_1).isEnabled());

        // the host app that embeds the chat is told which button of which step was tapped
        click(steps.getChildAt(0), R.id.btn_action_1);
        // A single tap yields a single callback, carrying the board id as chat id and the first
        // button's id and payload from the JSON above.
        assertEquals(1, tapped.size());
        assertEquals(board.getBoardId(), tapped.get(0).getChatId());
        assertEquals("ok", tapped.get(0).getButtonId());
        assertEquals("yes", tapped.get(0).getPayload());
    }

    /** The conversation's chat shows the new transaction as a card with its title and its steps. */
    @Test
    public void theChatShowsTheTransactionsCard() throws Exception {
        signUp("tc");
        String me = ClientProvider.getInstance().getUserId();
        Board board = createConversation("Orders");
        // Only one button this time: the card test checks the title and the step count, not the
        // buttons.
        ClientProvider.getInstance().addTransaction(board.getBoardId(), me, "PO 42", "Approve the purchase",
                Arrays.asList(me, me), "[{\"id\":\"ok\",\"text\":\"Approve\",\"payload\":\"yes\"}]");

        ChatFragment chat = fragment(openConversation(startApp(), "Orders"), ChatFragment.class);
        ListView list = (ListView) chat.getView().findViewById(R.id.lv_chat_content_list);
        // The chat list wraps its adapter in a HeaderViewListAdapter; unwrapping it makes
        // positions count feeds only, without header rows.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // The transaction was added last, so its feed is the last row.
        int last = rows.getCount() - 1;
        assertEquals(29, ((DecoratedFeed) rows.getItem(last)).getViewType());
        // Passing null as the recycled view makes the adapter build the card fresh, so its title
        // and step rows can be read without laying out the list.
        View card = rows.getView(last, null, list);
        assertEquals("PO 42", ((TextView) card.findViewById(R.id.tv_title)).getText().toString());
        // Two assignee rows, one for each step.
        assertEquals(2, ((ViewGroup) card.findViewById(R.id.layout_assign)).getChildCount());
    }
}
