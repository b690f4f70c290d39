/*
 * Drives the meet details screen from two model objects created in setBinder. The meet manager
 * deletes meets and has its meet-list callback cleared. The board model subscribes to the meet,
 * lists members, holds recordings, copies them and fetches their public URLs. setBinder must run
 * before setMeet or onBinderLoaded, because initFlowInteractor uses the board model without a null
 * check. Board change events, and activity feeds whose first item is type 801 or 806, go through
 * notifyFlowRefresh, which reloads members, recordings and owner on the view.
 */
package com.belrazo.binder.ui.flow.meet;

import android.os.Bundle;

import com.belrazo.binder.model.api.BinderApi2;
import com.belrazo.binder.model.api.BinderManager;
import com.belrazo.binder.model.api.BinderService3;
import com.belrazo.binder.model.api.Callbacks;
import com.belrazo.binder.model.api.ErrorReporter;
import com.belrazo.binder.model.api.MeetManager;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.flow.FlowPresenter2;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcels;

public class MeetPresenter extends FlowPresenter2<MeetView, Board> implements BinderApi2.BinderListener {
    final static String TAG5 = MeetPresenter.class.getSimpleName();

    /**
     * Created by setBinder. The presenter is its listener, so the onBinders callbacks arrive here.
     */
    private BinderApi2 meetManager;
    /**
     * Board model for the meet. setBinder creates it, and release releases it and then sets it to
     * null.
     */
    private BinderService3 binderModel;

    private BinderApi2 createMeetManager() {
        return new MeetManager();
    }

    @Override
    public void setBinder(Flow binder) {
        // Each call replaces both models with new instances.
        super.setBinder(binder);
        meetManager = createMeetManager();
        meetManager.setListener(this);
        binderModel = new BinderManager();
    }


    public void setMeet(Board binderObject) {
        // Stores the board and then subscribes to it, so setBinder must have run first.
        this.baseObject = binderObject;
        initFlowInteractor();
    }

    /**
     * Every call adds another listener. It runs from setMeet and again from onBinderLoaded. Only
     * synced, up-to-date and updated events refresh the view. Without a base object nothing
     * subscribes and only a warning is logged.
     */
    private void initFlowInteractor() {
        if (this.baseObject != null) {
            // Load failures, access failures, member events and thumbnail events are ignored by
            // this listener.
            binderModel.setBinderChangeListener(new BinderService3.BinderChangeListener() {
                @Override
                public void onBinderLoaded(boolean remote) {
                    notifyFlowRefresh();
                }

                @Override
                public void onBinderLoadFailed(int errorCode, String errorMessage) {

                }

                @Override
                public void onBinderUpToDate() {
                    Log.d(TAG5, "onBinderUpToDate");
                    notifyFlowRefresh();
                }

                @Override
                public void onBinderAccessFailed(int errorCode, String errorMessage) {

                }

                @Override
                public void onMembersAdded(List<Member> members) {

                }

                @Override
                public void onMembersUpdated(List<Member> members) {

                }

                @Override
                public void onMembersDeleted(List<Member> members) {

                }

                @Override
                public void onBinderThumbnailUpdated() {

                }

                @Override
                public void onBinderUpdated() {
                    Log.d(TAG5, "onBinderUpdated");
                    notifyFlowRefresh();
                }

                @Override
                public void onBinderDeleted() {
                    // A deleted board only tells the view that data has loaded. Recordings and
                    // members are not refreshed.
                    Log.d(TAG5, "onBinderDeleted");
                    if (view != null) {
                        view.onDataLoaded();
                    }
                }

                @Override
                public void onMemberTyping(Member member, long seenTime) {

                }

                @Override
                public void onMemberEnterBinder(BinderService3.BinderRef binderRef) {

                }
            });
            // The subscription starts after the change listener is in place.
            binderModel.subscribeBinder(baseObject, null);
        } else {
            Log.w(TAG5, "onBinderLoadSuccess: no base object!");
        }
    }

    @Override
    public void onActivitiesUpdated(List<Feed> activities) {
        super.onActivitiesUpdated(activities);
        // Only the first feed in the list is checked. Example: a list whose first item has type
        // 806 refreshes, but an 806 at index 1 behind another type does not.
        if (activities != null && !activities.isEmpty()) {
            Feed latest = activities.get(0);
            if (latest != null) {
                int type = latest.getType();
                switch (type) {
                    case 801:
                    case 806:
                        notifyFlowRefresh();
                    default:
                        break;

                }
            }
        }
    }

    private void notifyFlowRefresh() {
        // Members arrive later through showMembers2, while recordings and owner update at once.
        // binderModel and its getBinder() must be non-null whenever a view is attached.
        refreshMembers();
        if (view != null) {
            view.resetRecordingList();
            view.updateRecordings(binderModel.isAutoRecordingEnabled());
            view.showOwner(binderModel.getBinder().getOwner());
        }
    }

    @Override
    public void release() {
        // Both models are cleared and set to null after the superclass release, so later
        // null-checked calls skip them.
        super.release();
        if (meetManager != null) {
            meetManager.clear();
            meetManager = null;
        }
        if (binderModel != null) {
            binderModel.release();
            binderModel = null;
        }
    }

    @Override
    public void onBinderLoaded(boolean ok) {
        super.onBinderLoaded(ok);

        initFlowInteractor();
    }

    @Override
    public void attachView(MeetView view) {
        super.attachView(view);
        clearMeetCallback();
    }

    private void clearMeetCallback() {
        if (meetManager != null)
            meetManager.listMeets((Callbacks.Callback) null); // clear callback
    }

    @Override
    public void onBindersAdded(List<Board> binders) {

    }

    @Override
    public void onBindersUpdated(List<Board> binders) {

    }

    @Override
    public void onBindersRemoved(List<Board> binders) {
        // Matches by BinderUtils.isSameBinder. Only the first match refreshes the recording list,
        // and owner and members are left as they are.
        for (Board tmp : binders) {
            if (BinderUtils.isSameBinder(tmp, baseObject)) {
                if (view != null) {
                    view.resetRecordingList();
                    view.updateRecordings(binderModel.isAutoRecordingEnabled());
                }
                break;
            }
        }
    }

    /**
     * Resolves the recording by item id from the board model, and recId must be non-null. With no
     * model or no match, the view gets no callback at all. A public URL goes to openShareLink, and
     * an error goes to showShareLinkNotReady.
     */
    public void playRecording(String recId) {
        if (binderModel != null) {
            Resource recording = null;
            List<Resource> resources = binderModel.getMeetRecordResources();
            for (Resource res : resources) {
                if (recId.equals(res.getItemId())) {
                    recording = res;
                    break;
                }
            }

            if (recording != null) {
                binderModel.requestResourcePublicUrl(recording, new ErrorReporter() {

                    @Override
                    public void reportDetail(String url, String thumbnailUrl, String downloadUrl) {
                        if (view != null) {
                            view.openShareLink(url);
                        }
                    }

                    @Override
                    public void report(int errCode, String errMsg) {
                        if (view != null) {
                            view.showShareLinkNotReady();
                        }
                    }
                });
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        Resource recording = null;
        Folder2 binderFolder = null;

        switch (event.getId()) {
            // Event 107 carries the target Board as its data. Its bundle holds an optional
            // BinderFolderVO and the record_id of the recording to copy.
            case 107:
                final Board userBinder = (Board) event.getData();

                Bundle args = event.getBundle();
                if (args != null) {
                    // Without a BinderFolderVO the copy gets a null folder.
                    BinderFolderVO binderFolderVO = Parcels.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
                    if (binderFolderVO != null) {
                        binderFolder = binderFolderVO.toEntity();
                    }

                    String recId = args.getString("record_id");
                    // A missing bundle, record id, model or matching recording ends the event
                    // without any feedback to the view.
                    if (recId != null && binderModel != null) {
                        List<Resource> resources = binderModel.getMeetRecordResources();
                        for (Resource res : resources) {
                            if (recId.equals(res.getItemId())) {
                                recording = res;
                                break;
                            }
                        }

                        if (recording != null) {
                            if (view != null) {
                                // The HUD shown here is hidden in both callbacks before the result
                                // toast.
                                view.showCopying();
                            }
                            binderModel.copyResource(recording, userBinder, binderFolder, new Callbacks.Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    if (view != null) {
                                        view.hideCopying();
                                        view.showCopySuccess();
                                    }
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    if (view != null) {
                                        view.hideCopying();
                                        view.showError2(errorCode, errorMessage);
                                    }
                                }
                            });

                        }
                    }
                }


                break;
            default:
                break;
        }
    }

    public void deleteMeet() {
        // Needs the meet manager and the base object. Both callbacks are empty, so the view hears
        // nothing of the delete result here.
        if (meetManager != null && this.baseObject != null) {
            Log.i(TAG5, "deleteMeet");

            meetManager.deleteMeet(this.baseObject, new Callbacks.Callback<Board>() {
                @Override
                public void onCompleted(Board binder) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    private void refreshMembers() {
        if (binderModel != null) {
            // Errors are dropped, so the view keeps its previous member list.
            binderModel.subscribeMembers(new Callbacks.Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> members) {
                    if (view != null) {
                        view.showMembers2(members);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Package-private for MeetDetailsFragment. Returns a new empty list before setBinder or after
     * release.
     */
    List<Resource> getRecordings() {
        if (binderModel != null)
            return binderModel.getMeetRecordResources();
        else
            return new ArrayList<>();
    }
}
