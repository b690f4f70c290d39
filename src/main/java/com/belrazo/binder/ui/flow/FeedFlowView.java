package com.belrazo.binder.ui.flow;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BaseView;
import com.belrazo.binder.ui.common.ProgressHud;

import java.util.List;

public interface FeedFlowView extends BaseView {
    void onLoadStarted();

    void showEmptyState();

    void hideEmptyState();

    void showImportingAlert();

    void dismissImportingAlert();

    void showBinderDeleted();

    void scrollToBottom();

    void showFeeds(List<Feed> data);

    void openFile(BinderFile file);

    void showFlow(Flow mFlow);

    void showError(int errorCode, String message);

    void showMembers(List<Member> members);

    void showBots(List<Bot> bots);

    void setWritable(boolean canWrite);

    void addFeeds(List<Feed> data);

    void hideProgress();

    void updateFeeds(List<Feed> pagedFeed);

    void openUrl(String url);

    void removeFeeds(List<Feed> pagedFeed);

    void onDataLoaded();

    /**
     * Progress shown while desktop files are imported into the flow's binder.
     */
    default void showImportProgress() {
        showProgress();
    }

    /**
     * Ends the import progress whatever the import's result. The progress HUD is dismissed
     * directly, since implementors use hideProgress to refresh their menus.
     */
    default void hideImportProgress() {
        ProgressHud.dismiss();
    }
}
