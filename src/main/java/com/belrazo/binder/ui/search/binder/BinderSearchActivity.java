/*
 * Opens the search inside one binder. createIntent packs the binder's object id as a
 * BinderObjectVO under "entity". onCreate hands all the intent extras to a new
 * BinderSearchFragment in content_frame.
 */
package com.belrazo.binder.ui.search.binder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.vo.BinderObjectVO;

import org.parceler.Parcels;

/**
 * Hosts the search inside one binder (ActivityNavigator.navigateToBinderSearch); the search
 * itself lives in BinderSearchFragment, which gets the intent extras as arguments.
 */
public class BinderSearchActivity extends BaseActivity {

    public static Intent createIntent(Context context, Board2 binder) {
        Intent intent = new Intent(context, BinderSearchActivity.class);
        BinderObjectVO value = new BinderObjectVO();
        // The item id is left empty; only the object id identifies the binder.
        value.setItemId("");
        value.setObjectId(binder.getObjectId());
        intent.putExtra("entity", Parcels.wrap(value));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // The fragment manager restores its fragment after recreation.
        if (getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            BinderSearchFragment fragment = new BinderSearchFragment();
            // The extras become the fragment's arguments unchanged, so the fragment reads the same
            // "entity" key.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }
    }
}
