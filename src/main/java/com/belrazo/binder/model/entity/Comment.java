/*
 * Wraps one comment of a binder as a MeetComment. It reads the text and created time from
 * properties and asks the sdk for the comment's roster. getRoster sends GET_COMMENT_ROSTER, the
 * response handler replaces the roster field, and getRoster returns that field.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.meetsdk.MeetComment;
import com.belrazo.meetsdk.MeetRoster;

import org.apache.commons.lang3.StringUtils;

import java.util.UUID;

public class Comment extends EntityBase implements MeetComment {
    private MeetRoster roster;

    public Comment(IsdkClient sdk, String binderId, String commentId) {
        super(sdk, binderId, commentId);
    }

    @Override
    public MeetRoster getRoster() {
        ApiRequest req = new ApiRequest("GET_COMMENT_ROSTER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);

        req.addParam("comment_id", itemId);

        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String correlationId) {
                // A failed response sets the field to null. On success, the current roster is kept
                // when its item id matches roster_id; otherwise a new SessionRoster is made for
                // this binder.
                MeetRoster rst = null;
                if (response.isSuccess()) {
                    JsonWrapper jsonRsp = response.getData();
                    String rosterId = jsonRsp.getString("roster_id");
                    if (roster != null && StringUtils.equals(((SessionRoster)roster).getItemId(), rosterId)) {
                        rst = roster;
                    } else {
                        rst = new SessionRoster(sdk, objectId, rosterId);
                    }
                }
                roster = rst;
            }
        });
        return roster;
    }

    public String getText() {
        // Without an sdk client the text is the empty string, and no property is read.
        return this.sdk == null ? "" : getString("text");
    }

    @Override
    public long getCreatedTime() {
        return super.getLong("created_time");
    }
}
