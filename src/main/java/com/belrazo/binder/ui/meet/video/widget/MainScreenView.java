/*
 * Holds the single video surface of a meet so it can be reparented between screens without being
 * recreated. setOwnerView does the move, and setVideoWindowMode records the mode and asks for a
 * new layout and redraw. Roster updates only trigger a redraw.
 */
package com.belrazo.binder.ui.meet.video.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.video.VideoWindowMode;
import com.belrazo.meetsdk.VideoSession;

/**
 * The one view the meet's video session renders into. It is moved between screens: the screen
 * showing the video makes its frame the owner, and the view leaves its previous owner. The
 * window mode says whether it fills a video panel or sits as the presenter's small window.
 */
public class MainScreenView extends FrameLayout implements VideoSession.VideoListener {

    private VideoWindowMode windowMode = VideoWindowMode.kAVVideoWindowModeNormal;

    public MainScreenView(Context context) {
        super(context);
    }

    public MainScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves this view into {@code owner}, filling it; null only takes it out of its current owner.
     */
    public void setOwnerView(ViewGroup owner) {
        ViewParent parent = getParent();
        // When the view is already in this owner, returning avoids removing and re-adding it,
        // which would detach and reattach it for nothing.
        if (parent == owner && owner != null) {
            return;
        }
        // A view can have only one parent, so it must leave the old one before addView; adding a
        // view that still has a parent throws IllegalStateException.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
        if (owner != null) {
            owner.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setVideoWindowMode(VideoWindowMode mode) {
        // Null and an unchanged mode are ignored, so repeated calls cost no layout pass.
        if (mode == null || mode == windowMode) return;
        windowMode = mode;
        requestLayout();
        invalidate();
    }

    /**
     * A roster joined, left or changed its video state: the tiles are drawn again.
     */
    public void onRosterUpdated(SessionRoster roster) {
        // A null roster causes no redraw.
        if (roster != null) {
            invalidate();
        }
    }
}
