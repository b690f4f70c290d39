/*
 * Callbacks the meet presenter makes on its screen, each guarded by a non-null view check in the
 * presenter.
 */
package com.belrazo.binder.ui.flow.meet;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.flow.FeedFlowView;

import java.util.List;

public interface MeetView extends FeedFlowView {

    void showOwner(Member owner);

    void resetRecordingList();

    void showShareLinkNotReady();

    void showCopying();

    void hideCopying();

    void showCopySuccess();

    void showError2(int errorCode, String errorMessage);

    /**
     * The presenter passes the board model's auto-recording setting here.
     */
    void updateRecordings(boolean isArchived);

    void showMembers2(List<Member> members);

    void openShareLink(String url);


}
