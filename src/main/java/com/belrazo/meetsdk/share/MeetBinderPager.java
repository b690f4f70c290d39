/*
 * Pager for meeting shares that creates a plain PagePresenter and subscribes itself to the shared
 * EventBus instance whenever the base pager asks it to register or unregister.
 */
package com.belrazo.meetsdk.share;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.event.Event;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.PagePresenter;
import com.squareup.otto.Subscribe;

/**
 * Binder pager used for meet sharing
 *
 */
public class MeetBinderPager extends BinderPager {

    public MeetBinderPager(Context context) {
        super(context);
    }

    public MeetBinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void createPresenter() {
        presenter = new PagePresenter();
    }

    @Override
    protected void registerBus() {
        EventBus.getInstance().register(this);
    }

    @Override
    protected void unregisterBus() {
        EventBus.getInstance().unregister(this);
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(Event event) {
        super.onSubscribeEvent(event);
    }
}
