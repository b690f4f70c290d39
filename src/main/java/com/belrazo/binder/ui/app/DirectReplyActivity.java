/*
 * Sends text typed into a notification's inline reply as a message to a binder, without showing a
 * screen. onCreate reads the reply and binder id, subscribes to the binder, and once it loads
 * sends the text through a feed service. The send-success, send-failure and load-failure paths
 * release the services and finish the activity; other listener events are ignored.
 */
package com.belrazo.binder.ui.app;

import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.FeedService;
import com.belrazo.binder.model.api.FeedServiceImpl;
import com.belrazo.binder.model.entity.Board2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.notification.NotificationHelper;
import com.belrazo.util.Log;

import java.util.List;

public class DirectReplyActivity extends AppCompatActivity {
    private static final String TAG = DirectReplyActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives null when the intent carries no remote-input results, and then nothing is sent.
        Bundle intentContent = RemoteInput.getResultsFromIntent(getIntent());
        if (intentContent != null) {
            // The key has to match the one the notification's reply action was built with.
            final String inputString = intentContent.getCharSequence("key_text_reply").toString();
            final String binderId = getIntent().getStringExtra("binder_id");
            if (!TextUtils.isEmpty(binderId) && !TextUtils.isEmpty(inputString)) {
                // A bare board carrying only the id; the feed service is set up with it after the
                // binder loads.
                final Board2 binder = new Board2();
                binder.setObjectId(binderId);
                final BinderService3 binderInteractor = new BinderManager();
                final BinderService3.BinderChangeListener onBinderCallback = new BinderService3.BinderChangeListener() {
                    @Override
                    public void onBinderLoaded(boolean cacheUpToDate) {
                        final FeedService binderFeedsInteractor = new FeedServiceImpl();
                        binderFeedsInteractor.init(binder, null);
                        binderFeedsInteractor.sendTextMessage(inputString, null, null, new Callbacks.AsyncCallback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                // The notification is cleared only after a successful send, so a
                                // failed reply leaves it in place.
                                NotificationHelper.cancelBinderNotification(binderId);
                                // The feed service is cleaned up before the binder manager is
                                // released, and then the activity finishes.
                                if (binderFeedsInteractor != null) {
                                    binderFeedsInteractor.cleanup();
                                }

                                if (binderInteractor != null) {
                                    binderInteractor.release();
                                }

                                DirectReplyActivity.this.finish();
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "Error when send direct reply message: errorCode = {}, message = {}", errorCode, errorMessage);
                                if (binderFeedsInteractor != null) {
                                    binderFeedsInteractor.cleanup();
                                }

                                if (binderInteractor != null) {
                                    binderInteractor.release();
                                }

                                DirectReplyActivity.this.finish();
                            }
                        });
                    }

                    @Override
                    public void onBinderUpdated() {

                    }

                    @Override
                    public void onBinderLoadFailed(int errCode, String message) {
                        // No feed service exists yet on this path, so only the binder manager is
                        // released.
                        Log.e(TAG, "Error when load binder {}: errorCode = {}, message = {}", binderId, errCode, message);
                        if (binderInteractor != null) {
                            binderInteractor.release();
                        }
                        DirectReplyActivity.this.finish();
                    }

                    @Override
                    public void onMembersAdded(List<Member> list) {

                    }

                    @Override
                    public void onMembersUpdated(List<Member> list) {

                    }

                    @Override
                    public void onMembersDeleted(List<Member> list) {

                    }

                    @Override
                    public void onBinderDeleted() {

                    }

                    @Override
                    public void onBinderThumbnailUpdated() {

                    }

                    @Override
                    public void onBinderUpToDate() {

                    }

                    @Override
                    public void onMemberEnterBinder(BinderService3.BinderRef ref) {

                    }

                    @Override
                    public void onMemberTyping(Member actor, long timestamp) {

                    }

                    @Override
                    public void onBinderAccessFailed(int errCode, String errorMessage) {

                    }
                };
                // The listener is set before subscribing, so load results from the subscription
                // have a receiver.
                binderInteractor.setBinderChangeListener(onBinderCallback);
                binderInteractor.subscribeBinderById(binderId, null);
            }
        }
    }
}
