/*
 * Callbacks the to-do presenter uses to open the binder picker and report success.
 */
package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.ui.flow.FeedFlowView;

/**
 * Todo Details view interface.
 */
public interface TodoCopyMoveView extends FeedFlowView {
    void showMoveSuccess();
    void showForwardSuccess();
    void openBinderPicker(boolean isMove);
}
