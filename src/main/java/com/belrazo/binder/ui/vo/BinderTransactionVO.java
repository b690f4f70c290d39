/*
 * Moves the object id and item id between a Transaction entity and this view object; toEntity
 * returns a new Transaction holding only those two ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Transaction;

public class BinderTransactionVO extends ObjectItemVO {
	public void fromEntity(Transaction binderTransaction) {
		setObjectId(binderTransaction.getObjectId());
		setItemId(binderTransaction.getItemId());
	}
	
	public Transaction toEntity() {
		Transaction binderTransaction = new Transaction();
		binderTransaction.setObjectId(getObjectId());
		binderTransaction.setItemId(getItemId());
		return binderTransaction;
	}
}
