/*
 * Web-app fragment variant that can hide or relabel its action-bar back control, and that sends
 * pages requested from JavaScript to a new activity.
 */
package com.belrazo.binder.ui.webapp;

import com.belrazo.util.Log;

public class ActionBarWebAppFragment extends WebAppFragment {
    private static final String TAG = ActionBarWebAppFragment.class.getSimpleName();

    public void hideActionBarBack() {
        Log.d(TAG, "hideActionBarBack: " + this);
        actionBar.hideLeftSwitcher();
    }
    public void showActionBarBackWithText(String text) {
        Log.d(TAG, "showActionBarBackWithText: " + this);
        actionBar.setBackButtonText(text);
    }

    @Override
    public void openNewUrl(String url, String title) {
        // Instead of loading in place, the URL goes to WebAppActivity as type 30 with an empty
        // from, so the new page shows a back button with empty text.
        WebAppActivity.startEmbeddedApp(getActivity(), url, title);
    }
}
