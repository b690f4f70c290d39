/*
 * Checklist entity whose name and task list are read from the sdk properties "name" and "tasks";
 * getTasks yields null when no client is set.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

public class Checklist extends EntityBase{

    public String getName() {
        return super.getString("name");
    }

    public List<String> getTasks() {
        ArrayList<String> tasks = super.getStringList("tasks");
        return tasks;
    }
}
