/*
 * Reads the current user's teams and the users of one team, keeping one Group per team id and one
 * Team2 per user id. loadGroups is the subscribed path: it calls cleanup, registers a listener
 * under a new id and sends a subscribed RETRIEVE_LIST for "teams". Its first answer reaches the
 * callback, and pushes reach the ChangeListener through handleGroupsUpdate. fetchGroups and
 * loadGroup read the same list once but fill the same groupsById. loadGroupMembers fills
 * teamUsersById, which getTeam and findTeam read.
 */
package com.belrazo.binder.model.api;

import com.belrazo.binder.model.ClientProvider;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.Group;
import com.belrazo.binder.model.entity.Team2;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.isdk.IsdkClient;
import com.belrazo.isdk.protocol.ApiRequest;
import com.belrazo.isdk.protocol.ApiResponse;
import com.belrazo.isdk.protocol.JsonWrapper;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The teams (groups) of the current user, read from the "teams" list of the user object, and the
 * users of one team, read from the team's "group_users" list. Groups and team users are cached by
 * id, so repeated answers hand back the same objects.
 */
public class UserTeamsInteractorImpl implements BinderService2 {
    private static final String TAG = UserTeamsInteractorImpl.class.getSimpleName();

    private final IsdkClient sdk = ClientProvider.getInstance();
    private final Map<String, Group> groupsById = new LinkedHashMap<>();
    /**
     * Keyed by user id alone, so each user has one entry, tied to whichever team was last loaded
     * with them.
     */
    private final Map<String, Team2> teamUsersById = new LinkedHashMap<>();
    private ChangeListener listener;
    /**
     * Id of the loadGroups subscription, or null; only cleanup unregisters it.
     */
    private String groupsRequestId;

    @Override
    public Contact getTeam(String id) {
        // Returns null until loadGroupMembers has seen this user id, and again after cleanup.
        return teamUsersById.get(id);
    }

    /**
     * Ends the subscription of loadGroups and empties the caches; loadGroups starts over.
     */
    @Override
    public void cleanup() {
        if (StringUtils.isNotEmpty(groupsRequestId)) {
            sdk.unregisterListener(groupsRequestId);
            groupsRequestId = null;
        }
        // Both caches go, so objects handed out before are no longer the cached ones, and getTeam
        // returns null until members are loaded again.
        groupsById.clear();
        teamUsersById.clear();
    }

    /**
     * Subscribes to the team list: the callback gets the whole list once, and later changes go to
     * the listener given to addListener.
     */
    @Override
    public void loadGroups(final Callbacks.Callback<Collection<Group>> callback) {
        // Ending any earlier subscription and emptying both caches first means a second loadGroups
        // starts from nothing, team users included.
        cleanup();
        groupsRequestId = UUID.randomUUID().toString();
        sdk.registerListener(groupsRequestId, new IsdkClient.ResponseListener() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleGroupsResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleGroupsUpdate(response);
            }
        });
        ApiRequest req = newTeamsRequest(groupsRequestId);
        req.setSubscribe(true);
        Log.i(TAG, "loadGroups(), req={}", req);
        sdk.sendRequest(req);
    }

    @Override
    public void addListener(ChangeListener listener) {
        // Only one listener is held and a later call replaces it; with null, pushes still change
        // the cache but nobody is told.
        this.listener = listener;
    }

    @Override
    public Contact findTeam(String id) {
        return getTeam(id);
    }

    /**
     * Answers from the cache when the group is known; otherwise reads the team list once.
     */
    @Override
    public void loadGroup(final String groupId, final Callbacks.Callback<Group> callback) {
        Group group = groupsById.get(groupId);
        // A cached group is answered synchronously, before loadGroup returns.
        if (group != null) {
            if (callback != null) {
                callback.onCompleted(group);
            }
            return;
        }
        fetchGroups(new Callbacks.Callback<Collection<Group>>() {
            @Override
            public void onCompleted(Collection<Group> response) {
                if (callback != null) {
                    // Looked up after fetchGroups has filled the cache; null when the team list
                    // does not contain groupId.
                    callback.onCompleted(groupsById.get(groupId));
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Reads the team list once, without a subscription.
     */
    @Override
    public void fetchGroups(final Callbacks.Callback<Collection<Group>> callback) {
        // There is no subscribe flag and no registered listener: the answer is handled by the
        // RequestCallback below. handleGroupsResponse still adds every listed team to groupsById.
        ApiRequest req = newTeamsRequest(UUID.randomUUID().toString());
        Log.i(TAG, "fetchBinderUpdates(), req={}", req);
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleGroupsResponse(response, callback);
            }
        });
    }

    @Override
    public void loadGroupMembers(final String groupId, final Callbacks.Callback<List<BinderMemberVO>> callback) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        // The team id is the object queried here, unlike the other requests, which query the
        // current user.
        req.setObjectId(groupId);
        req.addParam("property", "group_users");
        Log.i(TAG, "loadBinderMembers(), req={}", req);
        sdk.sendRequest(req, new IsdkClient.RequestCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getCode() != ApiResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                    return;
                }
                List<BinderMemberVO> members = new ArrayList<>();
                JsonWrapper data = response.getData();
                List<JsonWrapper> users = data == null ? null : data.getList("group_users");
                if (users != null) {
                    for (JsonWrapper user : users) {
                        String id = user.getString("id");
                        Team2 teamUser = teamUsersById.get(id);
                        // A cached user is reused only when it belongs to this team; otherwise it
                        // is replaced. For example, user u cached from team g1 and now listed by
                        // g2 becomes Team2(g2, u), and getTeam(u) returns that object from then
                        // on.
                        if (teamUser == null || !StringUtils.equals(groupId, teamUser.getObjectId())) {
                            teamUser = new Team2(groupId, id);
                            teamUsersById.put(id, teamUser);
                        }
                        // A new BinderMemberVO is built per call from the team and user ids, so
                        // members lists are never shared between calls.
                        BinderMemberVO vo = new BinderMemberVO();
                        vo.setObjectId(teamUser.getObjectId());
                        vo.setItemId(teamUser.getItemId());
                        members.add(vo);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(members);
                }
            }
        });
    }

    private ApiRequest newTeamsRequest(String requestId) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        // Every team-list request queries the current user's "teams" property; only loadGroups
        // adds subscribe on top.
        req.setObjectId(sdk.getUserId());
        req.addParam("property", "teams");
        return req;
    }

    private Group getGroup(String id) {
        Group group = groupsById.get(id);
        if (group == null) {
            group = new Group(sdk.getUserId(), id);
            groupsById.put(id, group);
        }
        return group;
    }

    private void handleGroupsResponse(ApiResponse response, Callbacks.Callback<Collection<Group>> callback) {
        if (response.getCode() != ApiResponse.ResponseCode.SUCCESS) {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
            return;
        }
        // A success without data or without "teams" completes with an empty list. A duplicate id
        // appears twice as the same Group.
        List<Group> groups = new ArrayList<>();
        JsonWrapper data = response.getData();
        List<JsonWrapper> teams = data == null ? null : data.getList("teams");
        if (teams != null) {
            for (JsonWrapper team : teams) {
                groups.add(getGroup(team.getString("id")));
            }
        }
        if (callback != null) {
            callback.onCompleted(groups);
        }
    }

    private void handleGroupsUpdate(ApiResponse response) {
        if (response.getCode() != ApiResponse.ResponseCode.SUCCESS || response.getData() == null) {
            return;
        }
        List<JsonWrapper> teams = response.getData().getList("teams");
        if (teams == null) {
            return;
        }
        List<Group> added = new ArrayList<>();
        List<Group> updated = new ArrayList<>();
        List<Group> removed = new ArrayList<>();
        for (JsonWrapper team : teams) {
            String id = team.getString("id");
            String operation = team.getString("operation");
            // ADD always yields a group; UPDATE and DELETE yield one only for cached ids. For
            // example, [UPDATE t1, DELETE t2] with only t1 cached calls only
            // onGroupsUpdated([t1]).
            if ("ADD".equals(operation)) {
                added.add(getGroup(id));
            } else if ("UPDATE".equals(operation)) {
                Group group = groupsById.get(id);
                if (group != null) {
                    updated.add(group);
                }
            } else if ("DELETE".equals(operation)) {
                // The group leaves the cache here even when no listener is set.
                Group group = groupsById.remove(id);
                if (group != null) {
                    removed.add(group);
                }
            }
        }
        if (listener != null) {
            if (!added.isEmpty()) {
                listener.onGroupsAdded(added);
            }
            if (!updated.isEmpty()) {
                listener.onGroupsUpdated(updated);
            }
            if (!removed.isEmpty()) {
                listener.onGroupsRemoved(removed);
            }
        }
    }
}
