package com.belrazo.binder.ui.conversation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.util.FragmentUtils;

/**
 * Shows a conversation on phones: hosts BinderFragment, whose arguments are the intent extras
 * (the UserBinderVO and the target view put by ActivityNavigator.navigateToBinderWithVO).
 */
public class BinderActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, BinderActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);

        // After recreation the fragment manager restores the binder fragment into layout_stack,
        // so a new one is added only on first creation.
        if (savedInstanceState == null) {
            FragmentUtils.addFragmentNoTag(getSupportFragmentManager(), new BinderFragment(),
                    getIntent().getExtras(), R.id.layout_stack);
        }
    }
}
