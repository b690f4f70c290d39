package com.belrazo.binder.ui.contacts;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.util.FragmentUtils;

public class ContactsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_contacts);

        // Reuses the fragment the manager restored after recreation. Only the first creation adds
        // one, which avoids a duplicate in R.id.contacts_fragment.
        Fragment fragment = FragmentUtils.findFragmentById(getSupportFragmentManager(), R.id.contacts_fragment);
        if (fragment == null) {
            fragment = new ContactsFragment();
            FragmentUtils.addFragmentNoTag(getSupportFragmentManager(), fragment, null, R.id.contacts_fragment);
        }
    }
}
