/*
 * Holds one incoming call for a CallView and passes CallManager's UPDATE events to it as state
 * changes on the main thread. initialize stores the call and registers on EventBus, and release
 * unregisters, so the two must come in pairs. rejectCall asks the SDK to reject the stored call.
 */
package com.belrazo.binder.ui.call.uc;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CallPresenterImpl implements CallPresenter {
    private static final String TAG = CallPresenterImpl.class.getSimpleName();
    private CallView view;
    private Call call;

    @Override
    public void initialize(Call data) {
        call = data;
        // EventBus throws if the same object registers twice, so initialize must not run again
        // before release.
        EventBus.getDefault().register(this);
    }

    @Override
    public void release() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallManager.CallEvent event) {
        // INCOMING events are ignored, and updates that arrive while no view is attached are
        // dropped.
        if (event.getEventAction() == CallManager.CallEventAction.UPDATE) {
            Log.i(TAG, "onCallUpdated");
            if (view != null) {
                view.onCallStateChanged(event.getCall().getStatus());
            }
        }
    }

    @Override
    public void attachView(CallView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void rejectCall() {
        com.belrazo.sdk2.call.CallManager.getInstance().rejectCall(call, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "rejectCall: completed");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Success only logs; on error the attached view is closed.
                Log.e(TAG, "rejectCall: errorCode={}, errorMsg", errorCode, errorMsg);
                if (view != null) {
                    view.finishCall();
                }
            }
        });
    }
}
