package com.belrazo.binder.ui.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.StartTest;
import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.BinderActivity;
import com.belrazo.binder.ui.flow.transaction.TransactionDetailsFragment;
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
        StartTest.signUpThroughServer("tx" + System.nanoTime() + "@example.com", "secret123");
        String me = ClientProvider.getInstance().getUserId();
        Board board = StartTest.createConversation("Orders");
        ClientProvider.getInstance().addTransaction(board.getBoardId(), me, "PO 42", "Approve the purchase",
                Arrays.asList(me, me), "[{\"id\":\"ok\",\"text\":\"Approve\",\"payload\":\"yes\"},"
                        + "{\"id\":\"no\",\"text\":\"Reject\",\"payload\":\"no\"}]");

        final List<TransactionData> tapped = new ArrayList<>();
        ChatClientDelegateImpl.getInstance().createChatController(new ChatImpl(board))
                .setOnTransactionButtonClickedActionListener(new ActionListener<TransactionData>() {
                    @Override
                    public void onAction(View view, TransactionData data) {
                        tapped.add(data);
                    }
                });

        Activity main = StartTest.startApp();
        StartTest.conversations(main).performItemClick(null, 0, 0);
        StartTest.idle(0);
        Activity chat = StartTest.next(main, BinderActivity.class);
        StartTest.idle(1000);
        View banner = chat.findViewById(R.id.transaction_holder);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        StartTest.idle(0);

        Activity listPage = StartTest.next(chat, MXStackActivity.class);
        StartTest.idle(100);
        ListView list = (ListView) listPage.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        StartTest.idle(100);

        Activity details = StartTest.next(listPage, MXStackActivity.class);
        StartTest.idle(100);
        assertNotNull(StartTest.fragment(((FragmentActivity) details).getSupportFragmentManager(), TransactionDetailsFragment.class));
        ViewGroup steps = (ViewGroup) details.findViewById(R.id.step_container);
        assertEquals(2, steps.getChildCount());
        // only the first step is current: its buttons are offered, the next step's are not
        assertTrue(steps.getChildAt(0).findViewById(R.id.btn_action_1).isEnabled());
        assertFalse(steps.getChildAt(1).findViewById(R.id.btn_action_1).isEnabled());

        // the host app that embeds the chat is told which button of which step was tapped
        StartTest.click(steps.getChildAt(0), R.id.btn_action_1);
        assertEquals(1, tapped.size());
        assertEquals(board.getBoardId(), tapped.get(0).getChatId());
        assertEquals("ok", tapped.get(0).getButtonId());
        assertEquals("yes", tapped.get(0).getPayload());
    }
}
