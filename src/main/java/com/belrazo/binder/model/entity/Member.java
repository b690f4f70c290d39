package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.ClientProvider;

public class Member extends Contact {
    /**
     * 用户的状态
     */
    public int getStatus() {
        return super.getInt("status");
    }

    /**
     * 判断当前成员是否主持人
     *
     * @return true 主持人; false 非主持人
     */
    public boolean isAdmin() {
        // Uses getType(), while the viewer and editor checks use getMemberType().
        return getType() == 100;
    }

    /**
     * 判断当前成员是否Viewer
     *
     * @return true Viewer; false 非Viewer
     */
    public boolean isViewer() {
        return getMemberType() == 2;
    }

    /**
     * 判断当前成员是否Editor
     *
     * @return true Editor; false 非Editor
     */
    public boolean isEditor() {
        return getMemberType() == 1;
    }

    /**
     * 判断当前成员是否是Other Editor
     *
     * @return true Other; false 非Other
     */
    public boolean isOther() {
        // True for any member type other than 1 and 2, including an unset 0.
        return !isEditor() && !isViewer();
    }

    /**
     * 获取成员所在的团队名称
     */
    public String getTeamName() {
        return super.getString("team_name");
    }

    /**
     * 获取成员可以访问的用户组ID
     */
    @Override
    public String getGroupId() {
        return super.getString("board_user_group_id");
    }

    /**
     * Access codes are 100 for full control, 200 for edit and 300 for view. Any other value makes
     * all three checks false.
     */
    public boolean isFullControl(){
        return getAccessType() == 100;
    }
    public boolean isEditAccess(){
        return getAccessType() == 200;
    }
    public boolean isViewAccess() {
        return getAccessType() == 300;
    }
    private int getAccessType() {
        return super.getInt("access_type");
    }

    /**
     * 成员最后访问时间
     */
    public long getAccessedTime() {
        return super.getLong("accessed_time");
    }

    public boolean isOwnerDelegate() {
        return super.getBoolean("is_owner_delegate");
    }

    private Group cachedGroup;
    /**
     * Reuses the cached Group while the stored id matches it. The cache is dropped, and null
     * returned, once the id fails the check. The object id is the signed-in user id.
     */
    public Group getGroup(){
        Group group = null;
        String groupId = super.getString("group");
        if(!org.apache.commons.lang3.StringUtils.isEmpty(groupId)){
            if(cachedGroup == null || !org.apache.commons.lang3.StringUtils.equals(cachedGroup.getItemId(), groupId) ){
                cachedGroup = new Group();
                cachedGroup.setItemId(groupId);
                cachedGroup.setObjectId(ClientProvider.getInstance().getUserId());
            }
            group = cachedGroup;
        }else{
            cachedGroup = null;
        }
        return group;
    }
    public long getPictureSequence() {
        return super.getLong("picture_sequence");
    }

    /**
     * A member entry that stands for a whole team rather than one user.
     */
    public boolean isTeam() {
        return super.getBoolean("is_team");
    }

    /**
     * A member entry that stands for a whole organization.
     */
    public boolean isOrg() {
        return super.getBoolean("is_org");
    }

    public boolean isUser() {
        return !isTeam() && !isOrg();
    }

    /**
     * Invited (status 10) and not yet joined.
     */
    public boolean isPending() {
        return getStatus() == 10;
    }
}
