/*
 * Entry screen that routes an incoming intent and then finishes. E-sign deep links open a file
 * view. Otherwise, if the binder model is ready, the binder named in the intent is looked up and
 * opened; failing that, the login screen is shown. openBinderFeed falls back to the timeline when
 * the binder id is missing, the lookup fails or the result is unusable.
 */
package com.belrazo.binder.ui.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.deeplink.DeepLinkHandler;
import com.belrazo.binder.ui.files.signature.FileViewFragment;
import com.belrazo.binder.ui.pageview.PagerActivity;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

public class IntegrationActivity extends AppCompatActivity {
    private static final String TAG = IntegrationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the readiness check below on every launch.
        BinderAppDelegate.getInstance().initInternalSdk();

        Intent intent = super.getIntent();
        // The e-sign check comes first, so an e-sign link opens even when the binder model is not
        // ready.
        if (DeepLinkHandler.getUriAction(intent) == DeepLinkHandler.DeepLinkAction.ESIGN) {
            openEsignFile(intent);
        } else if (BinderAppDelegate.isBinderModelReady()) {
            openBinderFeed(intent);
        } else {
            openDefaultActivity(intent);
        }
    }

    private void openDefaultActivity(Intent intent) {
        ActivityNavigator.navigateToLogin(this, intent);
        super.finish();
    }

    private void openEsignFile(Intent intent) {
        // A PagerActivity on top is finished before the file view starts.
        if (BinderAppDelegate.getTopActivity() != null &&
                BinderAppDelegate.getTopActivity() instanceof PagerActivity) {
            BinderAppDelegate.getTopActivity().finish();
        }
        Bundle args = new Bundle();
        // The whole data URI string is passed on as the view token.
        args.putString("key_view_token", intent.getDataString());
        ActivityUtils.startFragmentActivity(this, ActivityNavigator.getActivityClass(8),
                FileViewFragment.class.getName(), args, null);

        super.finish();
    }

    private void openBinderFeed(final Intent intent) {
        final String binderId = intent.getStringExtra("binder_id");

        if (binderId != null) {
            BinderUtils.queryBinder(binderId, new Callbacks.Callback<Board>() {
                @Override
                public void onCompleted(Board response) {
                    // A result is usable when it is non-null, has a non-empty item id and has any
                    // status other than 10.
                    if (response != null && !TextUtils.isEmpty(response.getItemId()) &&
                            response.getStatus() != 10) {

                        UserBinderVO userBinderVO = new UserBinderVO();
                        userBinderVO.fromEntity(response);
                        Bundle extra = new Bundle();
                        String feedSequence = intent.getStringExtra("feed_sequence");
                        Log.i(TAG, "feedSquence=" + feedSequence);
                        // feed_sequence must be a decimal number; any other value is ignored
                        // and the binder opens without it.
                        if (!TextUtils.isEmpty(feedSequence)) {
                            try {
                                // parseLong runs before putLong, so a bad value adds neither
                                // extra. For example, "1234" stores 1234 and type "feed", while
                                // "12a" stores nothing.
                                extra.putLong("feed_sequence",
                                        Long.parseLong(feedSequence));
                                extra.putString("type",
                                        "feed");
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Invalid feed_sequence: " + feedSequence);
                            }
                        }
                        // extra may be an empty bundle when no usable feed_sequence came in.
                        ActivityNavigator.navigateToBinderWithVO(IntegrationActivity.this, userBinderVO, extra);
                    } else {
                        Log.e(TAG, "Can't get UserBinder from binder id: " + binderId);
                        ActivityNavigator.navigateToTimeline(IntegrationActivity.this, intent);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "Can't get UserBinder from binder id: " + binderId + ", errorCode = " + errorCode + ", message = " + errorMessage);
                    ActivityNavigator.navigateToTimeline(IntegrationActivity.this, intent);
                }
            });
        } else {
            // With no binder id there is nothing to look up, so the timeline opens at once.
            ActivityNavigator.navigateToTimeline(this, intent);
        }
        // Finishes at once, before queryBinder answers. The callbacks still navigate with this
        // activity as the context.
        super.finish();
    }
}
