/*
 * Drives MemberRequestsPresenterImpl through the shared EventBus singleton, using a view that only
 * counts close calls. The presenter is attached to the view and registered on the bus, then events
 * with different codes are posted. The count shows which events reached close, and release must
 * cut the presenter off from later posts.
 */
package com.belrazo.binder.ui.event;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.chat.MemberRequestsPresenterImpl;
import com.belrazo.binder.ui.chat.MemberRequestsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The member-requests screen closes when the bus reports (event 153) that the user lost the
 * right to see requests, hears other events not at all, and hears nothing once released.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBusDeliveryTest {

    private static class ClosingView implements MemberRequestsView {
        /**
         * Number of times close was called; the other view callbacks do nothing.
         */
        int closed;

        @Override
        public void showPendingRequests(List<Feed> binderFeeds) {
        }

        @Override
        public void addFeeds(List<Feed> binderFeeds) {
        }

        @Override
        public void refreshFeeds(List<Feed> binderFeeds) {
        }

        @Override
        public void close() {
            closed++;
        }
    }

    @Test
    public void postedRightsChangeReachesPresenterUntilReleased() {
        MemberRequestsPresenterImpl presenter = new MemberRequestsPresenterImpl();
        ClosingView view = new ClosingView();
        presenter.attachView(view);
        EventBus.getInstance().register(presenter);

        // Code 152 must leave the view open, so the count stays 0.
        EventBus.getInstance().post(new BusEvent(new Member(), 152));
        assertEquals(0, view.closed);

        EventBus.getInstance().post(new BusEvent(new Member(), 153));
        assertEquals(1, view.closed);

        presenter.release();
        // After release, the same 153 event must not close the view again, so the count stays at
        // 1.
        EventBus.getInstance().post(new BusEvent(new Member(), 153));
        assertEquals(1, view.closed);
    }
}
