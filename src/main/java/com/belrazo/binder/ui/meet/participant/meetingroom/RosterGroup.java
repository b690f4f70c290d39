/*
 * Holds a titled group of session rosters for a grouped list; the given children list is stored by
 * reference, not copied.
 */
package com.belrazo.binder.ui.meet.participant.meetingroom;

import com.belrazo.binder.model.entity.SessionRoster;

import java.util.List;

public class RosterGroup {

	private String title;
	private List<SessionRoster> children;

	public RosterGroup(String title, List<SessionRoster> children) {
		this.title = title;
		this.children = children;
	}

	public String getTitle() {
		return title;
	}

	public List<SessionRoster> getChildren() {
		return children;
	}
}
