/*
 * Organization unit entity whose name and order number come from sdk properties and whose children
 * are fetched with a RETRIEVE_LIST request for "org_units". Each getChildUnits call sends a new
 * request and returns one list kept on the instance, which the reply extends with any child ids
 * not yet present.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.apache.commons.lang3.StringUtils;

public class OrgUnit extends EntityBase {
    public String getName() {
        return super.getString("name");
    }

    /**
     * Created on first use and kept; children are only ever added, so a child missing from a later
     * reply stays in the list.
     */
    private List<OrgUnit> children;
    public List<OrgUnit> getChildUnits() {
        if( null == children ) {
            children = new ArrayList<>();
        }

        // A fresh request id on each call; the reply is not checked against it.
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(super.getObjectId());
        req.setItemId(super.getItemId());
        req.addParam("property", "org_units");
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                ApiResponse.ResponseCode code = resp.getCode();
                if (code == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper data = resp.getData();
                    if(null != data) {
                        List<JsonWrapper> orgUnits = data.getList("org_units");
                        for(JsonWrapper orgUnit : orgUnits) {
                            String id = orgUnit.getString("id");
                            // The lookup by id keeps repeated calls from adding the same child
                            // twice.
                            OrgUnit child = findChildById(id);
                            if( null == child) {
                                child = new OrgUnit();
                                child.setObjectId(getObjectId());
                                child.setItemId(id);
                                children.add(child);
                            }
                        }
                    }
                }
            }
        });

        return children;
    }

    /**
     * Defaults to Float.MAX_VALUE when the property is empty or no client is set, so an unnumbered
     * unit compares above any numbered one.
     */
    public float getOrderNumber() {
        return super.getFloat("order_number", Float.MAX_VALUE);
    }

    /**
     * Linear scan with null-safe id comparison; returns null when the list is missing, empty or
     * holds no match.
     */
    private OrgUnit findChildById(String itemId) {
        OrgUnit unit = null;
        if( null != children && !children.isEmpty() ) {
            for(OrgUnit c : children) {
                if(StringUtils.equals(c.getItemId(), itemId)) {
                    unit = c;
                    break;
                }
            }
        }
        return unit;
    }
}
