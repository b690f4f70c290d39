/*
 * Contract for a pager that is also a fragment view factory. It lists its pages as add-file
 * options, gives each page's tab title and icon resources, and adds a page from a context,
 * resource id and parameter bundle.
 */
package com.belrazo.binder.ui.pager2;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.ui.base.FragmentViewFactory;
import com.belrazo.binder.ui.vo.AddFileOption;

import java.util.List;

public interface PagerProvider extends FragmentViewFactory {
    List<AddFileOption> getPages();
    int getTabTitleRes(int page);
    int getTabIconRes(int page);
    void addPage(Context context, int resId, Bundle params);
}
