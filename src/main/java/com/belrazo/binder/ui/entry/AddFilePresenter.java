package com.belrazo.binder.ui.entry;

import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.AddFileOption;

import java.util.List;

/**
 * getEntries returns every available entry with its user-enabled flag, not only the shown ones.
 */
public interface AddFilePresenter extends BasePresenter<AddFileView, String> {

    /**
     * @return entries from user preferences
     */
    List<AddFileOption> getEntries();

    /**
     * Starts listening to the user preferences; release stops it.
     */
    void registerPreferenceListener(String data);

}
