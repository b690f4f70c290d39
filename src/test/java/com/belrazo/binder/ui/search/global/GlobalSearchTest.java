package com.belrazo.binder.ui.search.global;

import static com.belrazo.binder.TestSupport.createConversation;
import static com.belrazo.binder.TestSupport.idle;
import static com.belrazo.binder.TestSupport.post;
import static com.belrazo.binder.TestSupport.show;
import static com.belrazo.binder.TestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.event.SearchEvent;
import com.belrazo.binder.ui.vo.TreeNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Searching all conversations from the global search screen, against the server stand-in: the
 * matching binder is listed, and opening its row lists the matching messages under it.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    @Test
    public void findsTheBinderAndItsMessages() {
        signUp("search");
        post(createConversation("Budget 2025"), "the budget is approved");
        createConversation("Holidays");

        GlobalSearchFragment fragment = show(new GlobalSearchFragment());
        EventBus.getInstance().post(new SearchEvent("budget"));
        idle(0);

        ListView list = fragment.getListView();
        assertEquals(1, list.getAdapter().getCount());
        TreeNode binderRow = (TreeNode) list.getAdapter().getItem(0);
        assertEquals(TreeNode.ItemType.ItemBinder, binderRow.itemType);
        assertEquals("Budget 2025", binderRow.getTitle());

        // A binder found on the server loads its matches when its row is opened.
        fragment.onListItemClick(list, null, 0, 0);
        idle(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TreeNode) list.getAdapter().getItem(i)).getTitle());
        }
        assertEquals(2, titles.size());
        assertTrue(titles.get(1), titles.get(1).endsWith(": the budget is approved"));
        fragment.onDestroy();
    }
}
