/*
 * Moves the item id and object id between a Member entity and this view object; toEntity builds a
 * new Member on each call.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Member;

public class BinderMemberVO extends ObjectItemVO {
	
	public void fromEntity(Member member) {
		setObjectId(member.getObjectId());
		setItemId(member.getItemId());
	}
	
	public Member toEntity() {
		Member member = new Member();
		member.setItemId(super.getItemId());
		member.setObjectId(super.getObjectId());
		return member;
	}
}
