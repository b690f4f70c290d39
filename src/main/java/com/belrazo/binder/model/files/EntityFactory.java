package com.belrazo.binder.model.files;

import com.belrazo.binder.model.entity.Flow;
import com.belrazo.binder.model.entity.TodoItem;
import com.belrazo.binder.model.entity.TodoItem2;

/**
 * Creates todo entities by todo type.
 */
public final class EntityFactory {

    public static TodoItem createEntityForType(String todoType) {
        if (!"pure_flow_todo".equals(todoType) &&
            !"flow_todo".equals(todoType)) {
            return new TodoItem2();
        }

        return new Flow();
    }

}
