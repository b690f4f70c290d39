package com.belrazo.binder.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Asks the user to join the business org that invited them (BinderUtils.joinBusinessOrg); the
 * screen is JoinBusinessOrgFragment, which reads the org id and name under the two keys below.
 */
public class JoinBusinessOrgActivity extends MXStackActivity {

    public static final String EXTRA_ORG_ID = "extra_org_id";
    public static final String EXTRA_ORG_NAME = "extra_org_name";

    public static void start(Context context, String orgId, String orgName) {
        Bundle args = new Bundle();
        args.putString(EXTRA_ORG_ID, orgId);
        args.putString(EXTRA_ORG_NAME, orgName);
        Intent intent = new Intent(context, JoinBusinessOrgActivity.class);
        intent.putExtra("primary_fragment_clazz", JoinBusinessOrgFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
