/*
 * Transaction entity read from sdk properties, with nested Step and ClickLog entities for its
 * workflow. getSteps fetches step ids with a RETRIEVE_LIST request and sorts them by order number;
 * isMyTurn walks those steps, using each step's assignee and action logs, to decide whether the
 * current user acts next. The creator and step assignee Member objects are cached per instance and
 * rebuilt when the stored id changes.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends EntityBase {

    private Member creator;

    /**
     * Reuses the cached Member while the creator id is unchanged, builds a new one when it
     * differs, and clears it when the property is empty.
     */
    public Member getCreator() {
        String creatorId = super.getString("creator");
        if(!StringUtils.isEmpty(creatorId)) {
            if( null == this.creator || !StringUtils.equals(creator.getItemId(), creatorId)) {
                this.creator = new Member();
                this.creator.setItemId(creatorId);
                this.creator.setObjectId(objectId);
            }
        } else {
            this.creator = null;
        }
        return this.creator;
    }

    public String getTitle() {
        return super.getString("title");
    }

    public String getContent() {
        return super.getString("content");
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    /**
     * Builds a Reference for each id and keeps only those whose original file is not deleted and
     * that resolve to at least one item.
     */
    public List<Reference> getReferences() {
        List<Reference> items = new ArrayList<>();
        ArrayList<String> referenceIds = super.getStringList("transaction_references");
        if(referenceIds != null) {
            for(String referenceId : referenceIds) {
                Reference reference = new Reference();
                reference.setItemId(referenceId);
                reference.setObjectId(this.objectId);
                List<EntityBase> files = reference.getReferencedItems();
                if(!reference.isOriginalFileDeleted() && files != null && !files.isEmpty()) {
                    items.add(reference);
                }
            }
        }
        return items;
    }

    public long getExpirationDate() {
        return super.getLong("expiration_date");
    }

    public boolean isExpired() {
        return super.getBoolean("is_expired");
    }

    /**
     * Never returns null: an empty property gives an empty object, and unparsable text prints the
     * stack trace and also gives an empty object.
     */
    public JSONObject getDisplayStatus() {
        JSONObject statusObj = null;
        String status = super.getString("display_status");
        try {
            statusObj = StringUtils.isEmpty(status) ? new JSONObject() : new JSONObject(status);
        } catch (JSONException e) {
            e.printStackTrace();
            statusObj = new JSONObject();
        }

        return statusObj;
    }

    public boolean isActive() {
        return super.getBoolean("is_active");
    }

    /**
     * One button click from a step's action log, with the button id and its timestamp.
     */
    public static class ClickLog extends EntityBase {
        public String getClickButtonId() {
            return super.getString("click_btn_id");
        }

        public long getClickTimestamp() {
            return super.getLong("click_btn_timestamp");
        }
    }

    public static class Step extends EntityBase {

        private Member assignee;
        private JSONArray actions;

        /**
         * Unlike getCreator, an empty assignee id leaves any previously built Member in place, so
         * the result is null only if no assignee id was ever read.
         */
        public Member getAssignee() {
            String assigneeId = super.getString("assignee");
            if (!StringUtils.isEmpty(assigneeId)) {
                if (null == this.assignee || !StringUtils.equals(assignee.getItemId(), assigneeId)) {
                    this.assignee = new Member();
                    this.assignee.setItemId(assigneeId);
                    this.assignee.setObjectId(objectId);
                }
            }
            return this.assignee;
        }

        /**
         * Parsed once and memoized; empty or unparsable text leaves the field null, so the next
         * call reads and parses again.
         */
        public JSONArray getActions() {
            if (null == this.actions) {
                String jsonText = super.getString("actions");
                if (!StringUtils.isEmpty(jsonText)) {
                    try {
                        this.actions = new JSONArray(jsonText);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return this.actions;
        }

        /**
         * Returns null, not an empty list, when there are no log ids, so callers must check for
         * null.
         */
        public List<ClickLog> getActionLogs() {
            List<ClickLog> list = null;
            List<String> logsIds = super.getStringList("action_logs");
            if (null != logsIds && logsIds.size() > 0) {
                list = new ArrayList<>();
                for (String id : logsIds) {
                    ClickLog log = new ClickLog();
                    log.setItemId(id);
                    log.setObjectId(objectId);
                    list.add(log);
                }
            }

            return list;
        }

        public int getOrderNumber() {
            return super.getInt("order_number");
        }
    }

    /**
     * Orders steps ascending by order_number; e.g. steps numbered 3 and 1 compare as 1, so step 1
     * sorts first.
     */
    private Comparator<Step> stepComparator = new Comparator() {
        @Override
        public int compare(Object o, Object o2) {
            return compareSteps( (Step)o, (Step) o2);
        }

        public int compareSteps(Step s1, Step s2) {
            int i1 = s1.getOrderNumber();
            int i2 = s2.getOrderNumber();
            if (i1 < i2) {
                return -1;
            } else if (i1 > i2) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * The list is new on each call and filled inside the request callback; the sort applies to the
     * steps present when it runs.
     */
    public List<Step> getSteps() {
        final List<Step> steps = new ArrayList<>();

        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setItemId(itemId);
        req.setObjectId(objectId);
        req.addParam("property", "steps");
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                ApiResponse.ResponseCode code = resp.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = resp.getData();
                    List<JsonWrapper> dataSteps = data.getList("steps");
                    if (dataSteps != null) {
                        for (JsonWrapper dataStep : dataSteps) {
                            String id = dataStep.getString("id");
                            Step step = new Step();
                            step.setItemId(id);
                            step.setObjectId(objectId);
                            steps.add(step);
                        }
                    }
                }
            }
        });

        Collections.sort(steps, stepComparator);
        return steps;
    }

    /**
     * Takes the order number of the first assigned step without an action log as the current one,
     * and returns true only if the transaction is active and an unacted step assigned to the
     * current user has that same number. E.g. steps 1 (acted), 2 (other, unacted), 2 (mine,
     * unacted) give true; steps 2 (other), 3 (mine) give false. The walk depends on steps being in
     * ascending order.
     */
    public boolean isMyTurn() {
        boolean bResult = false;
        List<Transaction.Step> steps = getSteps();
        if ( null != steps ) {
            // Read once before the loop rather than for each step.
            boolean isActive = isActive();
            int curOrderNum = Integer.MIN_VALUE;
            for (Transaction.Step step : steps) {
                Member member = step.getAssignee();
                if (null != member) {
                    boolean isMyself = member.isMyself();
                    List<ClickLog> actionLogs = step.getActionLogs();
                    ClickLog firstActionLog = null;
                    if ( null != actionLogs && actionLogs.size() > 0 ) {
                        firstActionLog = actionLogs.get(0);
                    }
                    // A step with any action log counts as done and is skipped.
                    if (null == firstActionLog) {
                        int orderNumber = step.getOrderNumber();
                        // MIN_VALUE marks the current number as unset, so only the first unacted
                        // assigned step fixes it.
                        if (curOrderNum == Integer.MIN_VALUE) {
                            curOrderNum = orderNumber;
                        }
                        if (isMyself && isActive && curOrderNum == orderNumber) {
                            bResult = true;
                            break;
                        }
                    }
                }
            }
        }
        return bResult;
    }

    public long getTimestamp() {
        return super.getLong("created_time");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    /**
     * Valid only when both objectId and itemId are non-empty.
     */
    public boolean isValid() {
        return !org.apache.commons.lang3.StringUtils.isEmpty(objectId) && !org.apache.commons.lang3.StringUtils.isEmpty(itemId);
    }
}
