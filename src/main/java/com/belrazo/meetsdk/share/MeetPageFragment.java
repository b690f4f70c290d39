/*
 * Page fragment for meeting shares that builds a screen share view for one page type and an
 * ordinary factory-built page view otherwise, with position comments kept off. When the screen
 * share view is built, its annotator is handed to the current session's screen share provider.
 * onDestroyView drops that provider reference and resets the attendee view. newInstance2 packs the
 * position and a lightweight page value into the fragment arguments.
 */
package com.belrazo.meetsdk.share;

import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.PageViewFactoryHolder;
import com.belrazo.binder.ui.pager.CorePageVO;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareView;
import com.belrazo.meetsdk.session.SessionFactory;
import com.belrazo.util.Log;

/**
 * Page fragment for meet
 */
public class MeetPageFragment extends PageFragment {
    private static final String TAG = MeetPageFragment.class.getSimpleName();

    private ScreenShareProvider screenShareProvider;
    private ScreenShareView sharePageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gesture detectors are set up only when the fragment is visible to the user and
        // createPageContainer has already built a screen share view.
        initGestureDetectors();
        setPositionCommentEnabled(false);
    }

    @Override
    protected BasePageView createPageContainer(int pageType) {
        BasePageView pageView;
        // type 80 is shown with the screen share view
        if (pageType != 80) {
            pageView = PageViewFactoryHolder.getFactory().
                    createPageView(getContext(), pageType);

        } else {
            pageView = new ScreenShareView(getContext());
            sharePageView = (ScreenShareView) pageView;
            // Without a session, or when it has no screen share provider, the view is still
            // returned, but no provider receives its annotator.
            if (SessionFactory.getInstance().getSession() != null) {
                screenShareProvider =
                        SessionFactory.getInstance().getSession().getScreenShareProvider();
                if (screenShareProvider != null) {
                    screenShareProvider.setAnnotator(((ScreenShareView) pageView).getAnnotator());
                }
            }
        }
        return pageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView mScreenShareProvider=" + screenShareProvider);

        if (screenShareProvider != null) {
            screenShareProvider = null;
        }
        if (sharePageView != null) {
            // The share view is reset and released here. createPageContainer assigns a new one
            // only when the page type calls for it.
            sharePageView.resetAttendeeView();
            sharePageView = null;
        }
    }

    private void initGestureDetectors() {
        if (getUserVisibleHint() && sharePageView != null) {
            sharePageView.initGestureDetectors();
        }
    }

    public static MeetPageFragment newInstance2(EntityBase entity, int position) {
        MeetPageFragment fragment = new MeetPageFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);

        // Only Page entities are stored, as a CorePageVO holding just the item and object ids. For
        // any other entity the arguments hold the position alone.
        if (entity instanceof Page) {
            // for page return CorePageVO instead of real page
            CorePageVO pageVO = new CorePageVO();
            pageVO.setItemId(entity.getItemId());
            pageVO.setObjectId(entity.getObjectId());
            args.putParcelable("entity", pageVO);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setPositionCommentEnabled(boolean enabled) {
        // Position comments stay disabled on the container whatever value is passed, and nothing
        // happens before the container exists.
        if (pageContainer != null) {
            pageContainer.setPositionCommentEnable(false);
        }
    }
}
