/*
 * Links a user to a flow. The flow id and two board fields come from properties, and the Flow and
 * ThumbnailItem it hands out are bound to the user_flow_board value.
 */
package com.belrazo.binder.model.entity;

import org.apache.commons.lang3.StringUtils;

public class UserFlow extends EntityBase {
    private Flow flow;
    private String flowBoardId;

    public Flow getFlow() {
        // An empty flow id returns the last Flow kept, which may be null. A changed id builds a
        // new Flow and also fills the cached flow board id.
        String flowId = super.getString("user_flow_flow");

        if (!StringUtils.isEmpty(flowId)) {
            if (flow == null || !StringUtils.equals(flow.getItemId(), flowId)) {
                flow = new Flow();
                flow.setItemId(flowId);
                flow.setObjectId(getFlowBoardName());
                getFlowBoardId();
            }
        }
        return flow;
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public String getFlowBoardId() {
        if (flowBoardId == null) {
            flowBoardId = super.getString("user_flow_board_id");
        }
        return flowBoardId;
    }

    public ThumbnailItem getFlowBinder() {
        ThumbnailItem binder = new ThumbnailItem();
        binder.setObjectId(getFlowBoardName());
        return binder;
    }

    private String getFlowBoardName() {
        return super.getString("user_flow_board");
    }
}
