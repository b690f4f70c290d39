/*
 * Supplies the login screen's story pager with six positions: four inflated story layouts with a
 * blank view at each end. A position p from 1 to 4 inflates pageLayouts[p - 1]. The edge pages let
 * the activity bounce the user back from 0 and 5, which keeps the shown page within 1..4.
 */
package com.belrazo.binder.ui.login;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.ViewInjector;

/**
 * This is an adapter for story pager
 */
public class StoryPagerAdapter extends PagerAdapter {
    private Context context;
    private int[] pageLayouts = {R.layout.layout_story_page0,
                                 R.layout.layout_story_page1,
                                 R.layout.layout_story_page2,
                                 R.layout.layout_story_page3};

    public StoryPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // Four layouts plus two edge pages gives 6. instantiateItem hard-codes 0 and 5 as the
        // edges, so a change to the length of pageLayouts also needs a change to that case.
        return pageLayouts.length + 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key that instantiateItem returns for a page is the view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view;
        switch (position) {
            case 0:
            case 5:
                view = new View(context);
                ViewPager.LayoutParams params = new ViewPager.LayoutParams();
                params.width = ViewPager.LayoutParams.WRAP_CONTENT;
                params.height = ViewPager.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
                break;
            default:
                int layoutId = pageLayouts[position - 1];
                view = LayoutInflater.from(context).inflate(layoutId, null);
                ViewInjector.inject(this, view);
                break;
        }

        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View contentView = (View) object;
        // The view is passed to recycleView before it is removed from the container.
        KeyboardUtils.recycleView(contentView);
        container.removeView(contentView);
    }
}
