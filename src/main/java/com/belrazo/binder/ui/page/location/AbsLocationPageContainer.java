/*
 * Base for map-based location pages. It inflates no layout of its own, sends restoreState to
 * onCreate, and gives the map lifecycle calls empty defaults for subclasses to override.
 */
package com.belrazo.binder.ui.page.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.page.BasePageView;

/**
 * Page that shows a location on a map. The subclass adds its map view when attached, reads the
 * page from the view tag into page, and passes the lifecycle calls on to the map.
 */
public abstract class AbsLocationPageContainer extends BasePageView {

    /**
     * Null until the subclass sets it.
     */
    protected Page page;

    public AbsLocationPageContainer(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutRes() {
        // The map view is added by the subclass; there is no layout to inflate.
        return 0;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Restoring state goes through onCreate, so a subclass handles a fresh creation and a
        // restore in one place.
        onCreate(savedInstanceState);
    }

    /**
     * Empty by default; a subclass overrides it to pass the saved state on to its map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * @return an image of the map as shown, or null when it cannot be drawn
     */
    public abstract Bitmap captureBitmap();
}
