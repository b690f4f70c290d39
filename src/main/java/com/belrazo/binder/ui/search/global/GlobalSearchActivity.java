/*
 * Hosts the global search screen: it inflates activity_search and puts a GlobalSearchFragment2
 * into content_frame. createIntent builds the explicit intent that starts this activity.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseActivity;

public class GlobalSearchActivity extends BaseActivity {
    private static final String logTag = GlobalSearchActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        GlobalSearchFragment2 fragment = (GlobalSearchFragment2) getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);

        // After recreation the fragment manager has already restored the fragment, so a new one is
        // added only when none is found; without this check each recreation would stack another
        // fragment.
        if (fragment == null) {
            fragment = new GlobalSearchFragment2();
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment)
                    .commit();
        }
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, GlobalSearchActivity.class);
        return intent;
    }
}
