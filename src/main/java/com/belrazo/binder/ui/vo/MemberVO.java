/*
 * Moves item and object ids between a Team2 entity and this view object; toEntity creates a fresh
 * Team2 each call.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Team2;

public class MemberVO extends ObjectItemVO {
	
	public void fromEntity(Team2 member) {
		setObjectId(member.getObjectId());
		setItemId(member.getItemId());
	}
	
	public Team2 toEntity() {
		Team2 member = new Team2();
		member.setItemId(super.getItemId());
		member.setObjectId(super.getObjectId());
		return member;
	}
}
