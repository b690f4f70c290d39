package com.belrazo.binder.ui.splash;

import android.os.Bundle;

import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.common.ActivityNavigator;

/**
 * The launcher. It sends the user on to the main screen, which itself routes to login when no user
 * is signed in, and passes on the intent it was started with (deep links, shared content).
 */
public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityNavigator.navigateToTimeline(this, getIntent());
        finish();
    }
}
