/*
 * Presenter contract for an incoming call screen, adding call rejection.
 */
package com.belrazo.binder.ui.call.uc;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.sdk2.meet.model.Call;

public interface CallPresenter extends BasePresenter<CallView, Call> {
    void rejectCall();
}
