/*
 * A phone host for a single conversation: it passes its intent extras to a BinderFragment in
 * layout_stack and relays action bar taps to it. The title flows the other way, from the fragment
 * through onTitleChanged into the action bar.
 */
package com.belrazo.binder.ui.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

/**
 * Shows a conversation on phones: hosts BinderFragment, whose arguments are the intent extras
 * (the UserBinderVO and the target view put by ActivityNavigator.navigateToBinderWithVO). The
 * action bar above it shows the title the fragment sets, a back button and Search; a tap on the
 * title opens the conversation's settings.
 */
public class BinderActivity extends BaseActivity implements View.OnClickListener {

    public static Intent createIntent(Context context) {
        return new Intent(context, BinderActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stack);
        // Assigned before the fragment is added, so titles the fragment sets can reach the bar.
        actionBar = (ActionBarView) findViewById(R.id.action_bar);
        actionBar.setBackButton(R.string.Back);
        actionBar.setRightText(R.string.Search);
        actionBar.setOnClickListener(this);

        // After recreation the fragment manager restores the binder fragment into layout_stack,
        // so a new one is added only on first creation.
        if (savedInstanceState == null) {
            FragmentUtils.addFragmentNoTag(getSupportFragmentManager(), new BinderFragment(),
                    getIntent().getExtras(), R.id.layout_stack);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Guarded for titles that are set before onCreate has found the bar.
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void onClick(View v) {
        // Left text goes back, right text opens search and the title opens settings. The casts
        // rely on layout_stack always holding the BinderFragment added in onCreate or restored by
        // the fragment manager.
        if (v.getId() == R.id.btn_left_text) {
            onBackPressed();
        } else if (v.getId() == R.id.btn_right_text) {
            ((BinderFragment) findFragmentById(R.id.layout_stack)).openBinderSearch();
        } else if (v.getId() == R.id.tv_title) {
            ((BinderFragment) findFragmentById(R.id.layout_stack)).openSettings();
        }
    }
}
