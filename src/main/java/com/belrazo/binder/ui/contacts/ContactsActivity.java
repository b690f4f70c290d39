/*
 * Shows ContactsFragment in R.id.contacts_fragment, reusing one the fragment manager already
 * holds, as after recreation, instead of adding a second, and then hands the activity's action bar
 * to that fragment.
 */
package com.belrazo.binder.ui.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class ContactsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_contacts);

        Fragment fragment = FragmentUtils.findFragmentById(getSupportFragmentManager(), R.id.contacts_fragment);
        if (fragment == null) {
            fragment = new ContactsFragment();
            FragmentUtils.addFragmentNoTag(getSupportFragmentManager(), fragment, null, R.id.contacts_fragment);
        }
        // The fragment sets up the bar (title, Close) and handles its clicks.
        actionBar = (ActionBarView) findViewById(R.id.action_bar);
        // These casts require the fragment at that id to implement View.OnClickListener and
        // ActionBarListenerProvider; it is configured with true because it is the root view.
        actionBar.setOnClickListener((View.OnClickListener) fragment);
        actionBar.setActionBarConfiguration(((ActionBarListenerProvider) fragment).getActionBarListener(true));
    }
}
