/*
 * A parcelable team: its id, its name, the owning user and the member users.
 */
package com.belrazo.sdk.common.model;

import android.os.Parcelable;

import java.util.List;

public interface Team extends Parcelable {

    String getTeamId();

    String getTeamName();

    User getOwner();

    List<User> getMembers();
}
