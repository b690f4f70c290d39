package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.TodoItem2;

public class BinderTodoVO extends ObjectItemVO {
	
	public void fromEntity(TodoItem2 binderTodo) {
		setObjectId(binderTodo.getObjectId());
		setItemId(binderTodo.getItemId());
	}
	
	public TodoItem2 toEntity() {
		TodoItem2 binderTodo = new TodoItem2();
		binderTodo.setObjectId(getObjectId());
		binderTodo.setItemId(getItemId());
		return binderTodo;
	}
}
