/*
 * View contract for a call screen: state updates and a close request.
 */
package com.belrazo.binder.ui.call.uc;

import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.sdk2.meet.model.CallState;

public interface CallView extends BaseView {
    void onCallStateChanged(CallState status);

    void finishCall();
}
