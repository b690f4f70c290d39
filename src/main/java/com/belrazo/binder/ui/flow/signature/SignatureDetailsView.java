/*
 * Adds error-reporting and detail-refresh callbacks to the feed flow view contract.
 */
package com.belrazo.binder.ui.flow.signature;

import com.belrazo.binder.ui.flow.FeedFlowView;

public interface SignatureDetailsView extends FeedFlowView {
    void showFileDeletedError();
    void showGenericError();
    void refreshDetails();
}
