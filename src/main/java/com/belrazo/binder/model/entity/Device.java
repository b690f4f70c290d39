/*
 * Device entry exposing name, OS type, online state, passcode flag and agent id as stored
 * properties; it extends FileEntry and overrides getName.
 */
package com.belrazo.binder.model.entity;

public class Device extends FileEntry {
    @Override
    public String getName() {
        return super.getString("name");
    }

    public int getOsType() {
        return super.getInt("os_type");
    }

    public boolean isOnline() {
        return super.getBoolean("is_online");
    }

    public boolean hasPasscode() {
        return super.getBoolean("has_passcode");
    }

    public String getAgentId() {
        return super.getString("agent_id");
    }
}
