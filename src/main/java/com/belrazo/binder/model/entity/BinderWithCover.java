/*
 * Wraps a binder entity whose string, long and boolean fields are read through the EntityBase
 * getters, keyed by the constants below. loadCover asks the base class to fetch the cover path
 * asynchronously. The coverRequested flag stops overlapping fetches until a completed response
 * clears it. getLastFeed reads the inner board's "last_feed" property through the sdk. It keeps
 * one Feed object, rebuilt only when that id changes, so repeated calls with an unchanged id
 * return the same instance.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.PropertyDownloadHandler;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiResponse;

import java.util.UUID;

public class BinderWithCover extends EntityBase {

    private static final String KEY_INNER_BOARD_ID = "inner_board_id";
    public static final String KEY_BOARD_ID = "board_id";
    public static final String KEY_COVER_PATH = "cover_path";

    public static final String KEY_NAME = "name";
    public static final String KEY_UPDATED_TIME = "updated_time";
    public static final String KEY_HAS_COVER = "has_cover";

    private Feed cachedLastFeed;

    /**
     * Set before the fetch is issued and cleared only by a response whose isCompleted() is true.
     * While it stays set, every loadCover call returns without sending anything.
     */
    private boolean coverRequested = false;

    public BinderWithCover(IsdkClient sdk, String userBinderId, String objId) {
        super(sdk, userBinderId, objId);
    }

    // Fetches the cover path once at a time; the listener is notified when it arrives.
    public void loadCover(ChangeListener l) {
        if (coverRequested) return;
        coverRequested = true;

        super.fetchProperty(KEY_COVER_PATH, UUID.randomUUID().toString(),
                new PropertyDownloadHandler("cover_path", l) {
                    @Override
                    public void onResponse(ApiResponse rsp, String reqId) {
                        // The parent handler's processing runs before the flag is cleared.
                        super.onResponse(rsp, reqId);
                        if (rsp.isCompleted()) {
                            coverRequested = false;
                        }
                    }
        });
    }

    public String getBoardId() {
        return super.getString(KEY_BOARD_ID);
    }

    public String getCoverPath() {
        return super.getString(KEY_COVER_PATH);
    }


    /**
     * Returns the last feed of the inner binder, reusing the cached one while its id is unchanged.
     */
    public Feed getLastFeed() {
        String binderId = getInnerBoardId();
        // The property is read under the inner board's id, not this entity's own object id, and
        // with an empty item id.
        String feedId = sdk.getStringProperty(binderId, "", "last_feed");
        if (!org.apache.commons.lang3.StringUtils.isEmpty(feedId)) {
            // Example: if the cached Feed has item id "f1" and the property still reads "f1", the
            // same instance is returned. If it now reads "f2", a new Feed is built for "f2" and
            // bound to the inner board's id.
            if (cachedLastFeed == null || !org.apache.commons.lang3.StringUtils.equals(cachedLastFeed.getItemId(), feedId)) {
                cachedLastFeed = new Feed();
                cachedLastFeed.setItemId(feedId);
                cachedLastFeed.setObjectId(binderId);
            }
        } else {
            // An empty or missing feed id drops the cached Feed, so null is returned.
            cachedLastFeed = null;
        }

        return cachedLastFeed;
    }

    public String getName() {
        return super.getString(KEY_NAME);
    }

    public long getUpdatedTime() {
        return super.getLong(KEY_UPDATED_TIME);
    }

    public boolean hasCover() {
        return super.getBoolean(KEY_HAS_COVER);
    }

    @Override
    public String toString() {
        return BinderWithCover.class.getSimpleName() + "{" +
                "name='" + getName() + '\'' +
                ",binderId='" + getBoardId() + '\'' +
                ",objectId='" + getItemId() + '\'' +
                '}';
    }

    private String getInnerBoardId() {
        return super.getString(KEY_INNER_BOARD_ID);
    }
}
