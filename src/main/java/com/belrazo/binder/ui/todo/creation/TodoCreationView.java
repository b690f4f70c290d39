package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

/**
 * The presenter calls these only while a view is attached.
 */
public interface TodoCreationView extends BaseView {
    void refresh();

    void updateMembers(List<Member> members);

    void updateInputVisibility();

    void updateBots(List<Bot> bots);
}
