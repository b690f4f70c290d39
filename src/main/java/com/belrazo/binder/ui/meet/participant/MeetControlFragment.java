/*
 * Shows the meet control panel. It inflates the panel layout, tints its background from the
 * session config, and sets up the inherited roster grid with a column width scaled by screen
 * density and device type. A tap on the grid's invite item starts an invite, and other taps go to
 * the base class; the invite item also gets no context menu. Touches on the outer layout report a
 * fling on every press down. Touches on the grid pass through a gesture detector, which reports
 * only real flings. Neither path has any effect until setFlingCallback supplies a callback.
 */
package com.belrazo.binder.ui.meet.participant;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.common.DisplaySizes;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;

/**
 * Shows the meet control panel with the rosters in a grid.
 */
public class MeetControlFragment extends BaseParticipantFragment implements View.OnTouchListener {
    /**
     * Built when the fragment is constructed, using the application context, so it exists before
     * any view does. Its FlingListener forwards detected flings to flingCallback.
     */
    android.support.v4.view.GestureDetectorCompat gestureDetector = new android.support.v4.view.GestureDetectorCompat(BinderAppDelegate.getContext(), new FlingListener());
    /**
     * Null until setFlingCallback is called. Both touch paths check for null, so flings are
     * ignored while it is unset.
     */
    private FlingCallback flingCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is an inherited field. onViewCreated reads it back, so this inflation must
        // happen before onViewCreated runs.
        rootView = inflater.inflate(R.layout.fragment_meet_control, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This listener lets onTouch tell the outer layout apart from the grid by view id. Presses
        // on the layout itself then count as flings.
        rootView.findViewById(R.id.fragment_meet_control_layout).setOnTouchListener(this);
        // With no session config, the layout keeps the background it was inflated with.
        if (meetSessionConfig != null) {
            int bgColor = meetSessionConfig.getMeetBackgroundColor();
            rootView.setBackgroundColor(bgColor);
        }
        setupGridView();
    }

    @Override
    protected RosterListAdapter createAdapter() {
        return new ParticipantAdapter(getContext());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object clickedItem = parent.getItemAtPosition(position);
        // The check uses reference identity against the adapter's shared inviteItem sentinel, so
        // only that exact object triggers an invite.
        if (clickedItem == ParticipantAdapter.inviteItem) {
            onInviteClicked();
        } else {
            super.onItemClick(parent, view, position, id);
        }
    }

    private void setupGridView() {
        float density = ActivityUtils.getDensity(BinderAppDelegate.getContext());
        int width;
        // The column width is a density-independent size from DisplaySizes converted to pixels,
        // and the int cast drops any fraction. For example, a first entry of 100 at density 1.5
        // gives 150 pixels.
        if (KeyboardUtils.isTablet(BinderAppDelegate.getContext())) {
            width = (int) (DisplaySizes.tabletColumnWidths[0] * density);
        } else {
            width = (int) (DisplaySizes.phoneColumnWidths[0] * density);
        }

        // The cast assumes the inherited rosterList is a GridView; any other list type throws
        // ClassCastException here.
        final GridView gridView = (GridView) rosterList;
        gridView.setColumnWidth(width);
        gridView.setOnTouchListener(this);
        gridView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                if (gridView != null) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
                    int position = info.position;
                    SessionRoster selectedRoster = (SessionRoster) gridView.getItemAtPosition(position);
                    // Long presses on empty positions or on the invite item open no roster menu
                    // items.
                    if (selectedRoster != null && selectedRoster != ParticipantAdapter.inviteItem) {
                        addRosterMenuItems(contextMenu, selectedRoster, 13);
                    }
                }
            }
        });
        gridView.setOnItemClickListener(this);
    }

    public void setFlingCallback(FlingCallback callback) {
        flingCallback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press down on the outer layout calls onFling directly, passing the same event as both
        // ends and zero velocity. Any tap there therefore fires the callback immediately.
        // Returning false leaves the event unconsumed, so the grid still scrolls and handles
        // clicks normally.
        if (v.getId() == R.id.fragment_meet_control_layout) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                FlingListener fling = new FlingListener();
                fling.onFling(event, event, 0, 0);
            }
        } else {
            gestureDetector.onTouchEvent(event);
        }
        return false;
    }

    public interface FlingCallback {
        void onFlinged();
    }

    /**
     * This is an inner, non-static class so that it can read the fragment's flingCallback. It
     * returns the superclass result, which lets the detector treat the fling as unhandled.
     */
    class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (flingCallback != null) {
                flingCallback.onFlinged();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}
