/*
 * Wraps a group's stored properties and retrieves its member list from the server. getMembers
 * sends a RETRIEVE_LIST request for the "group_users" property through the ClientProvider
 * singleton. It turns each returned user into a Team2 keyed by user id under this group's id. The
 * other methods read single properties by key.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.isdk.IsdkClient.RequestCallback;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Group extends EntityBase {
    private static final String TAG = Group.class.getSimpleName();

    public Group() {
    }

    public Group(String binderId, String id) {
        super(binderId, id);
    }

    public String getId() {
        return super.getString("id");
    }

    public String getName() {
        return super.getString("name");
    }

    public List<Team2> getMembers() {
        // The list is returned as soon as the request is sent. The callback adds entries whenever
        // the response arrives, so the list's contents at return depend on when sendRequest calls
        // back.
        final List<Team2> members = new ArrayList<Team2>();
        String req_id = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(req_id);
        request.setObjectId(getId());
        request.addParam("property", "group_users");
        Log.i(TAG, "getMembers(), request={}", request);
        ClientProvider.getInstance().sendRequest(request, new RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String req_id) {
                // A non-success response or a missing "group_users" list leaves the list empty.
                if (response.getCode() == ApiResponse.ResponseCode.SUCCESS) {
                    JsonWrapper json = response.getData();
                    List<JsonWrapper> users = json.getList("group_users");
                    if (users != null) {
                        for (JsonWrapper jw : users) {
                            String user_id = jw.getString("id");
                            Team2 team = new Team2();
                            team.setItemId(user_id);
                            team.setObjectId(getId());
                            members.add(team);
                        }
                    }
                }
            }
        });
        return members;
    }

    public int getMembersCount() {
        // Stored as a long and narrowed with a cast, so counts past Integer.MAX_VALUE wrap.
        return (int) super.getLong("members_count");
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    public int getType() {
        return super.getInt("type");
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }
}
