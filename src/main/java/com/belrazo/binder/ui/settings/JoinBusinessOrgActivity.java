/*
 * Starts the join-org screen with a bundle that holds the org id, the org name and the signed-in
 * user's e-mail, which is read from the current profile at start time.
 */
package com.belrazo.binder.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Asks the user to join the business org that invited them (BinderUtils.joinBusinessOrg); the
 * screen is JoinBusinessOrgFragment, which reads the org id and name under the keys below and
 * hands them on, with the user's address, to EmailVerificationFragment.
 */
public class JoinBusinessOrgActivity extends MXStackActivity {

    /**
     * The fragment looks values up by these exact strings, so renaming a key breaks the read on
     * that side.
     */
    public static final String EXTRA_ORG_ID = "extra_org_id";
    public static final String EXTRA_ORG_NAME = "extra_org_name";
    public static final String EXTRA_EMAIL = "extra_email";

    public static void start(Context context, String orgId, String orgName) {
        Bundle args = new Bundle();
        args.putString(EXTRA_ORG_ID, orgId);
        args.putString(EXTRA_ORG_NAME, orgName);
        // Needs a signed-in user, since the result of getCurrentUser() is used directly.
        args.putString(EXTRA_EMAIL, MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail());
        Intent intent = new Intent(context, JoinBusinessOrgActivity.class);
        intent.putExtra("primary_fragment_clazz", JoinBusinessOrgFragment.class.getName());
        intent.putExtra("primary_fragment_args", args);
        // On Android, starting an activity from a non-Activity context, such as the application or
        // a service, requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
