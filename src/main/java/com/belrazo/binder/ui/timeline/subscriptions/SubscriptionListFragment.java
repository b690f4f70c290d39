/*
 * Hosts the subscription list screen: an action bar over a ListView backed by SubscriptionAdapter.
 * As the contract's view, it receives app lists from the presenter through showSubscriptions. It
 * reports visibility from onStart, onStop and setUserVisibleHint, so the presenter listens for
 * changes only while the list is shown. Tapping a row records the selection, then opens the app's
 * web page in an activity on phones or hands the id to the Listener on tablets. Back presses are
 * forwarded to the Listener as well.
 */
package com.belrazo.binder.ui.timeline.subscriptions;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.webapp.WebAppActivity;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.subscription.SubscriptionApp;
import com.belrazo.util.Log;

import java.util.List;

public class SubscriptionListFragment extends BaseFragment2 implements SubscriptionContract.View2 {
    private static final String TAG = SubscriptionListFragment.class.getSimpleName();

    /**
     * Context used to launch the web app from an item click.
     */
    private Context activity;
    /**
     * While null, back presses and tablet selections are ignored.
     */
    private Listener listener;

    private SubscriptionAdapter adapter;
    /**
     * Null until the presenter attaches itself, so every call site checks for null.
     */
    private SubscriptionContract.Presenter presenter;

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the back button is handled; other ids fall through.
            switch (v.getId()) {
                case R.id.btn_left_text: // back
                    if (listener != null) {
                        listener.onBack();
                    }
                    break;
            }
        }
    };

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "onItemClick(position={})...", position);

            SubscriptionApp subscriptionApp = (SubscriptionApp) adapter.getItem(position);
            // The selection is stored before dispatch, and the highlight appears when rows are
            // next bound on large screens.
            adapter.setSelectedSubscriptionId(subscriptionApp.getId());
            // Phones open the subscription page full screen; tablets let the listener show it
            // alongside the list.
            if (!KeyboardUtils.isTablet(getContext())) {
                WebAppActivity.startInternalApp(activity,
                        BinderAppDelegate.getInstance().getSubscriptionUrl(subscriptionApp.getId()),
                        BinderAppDelegate.getBrandedString(R.string.Subscriptions), subscriptionApp.getName());
            } else {
                if (listener != null) {
                    listener.onSubscriptionSelected(subscriptionApp.getId());
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = getActivity();
        // Created once; because the instance is retained, the adapter and its data survive
        // activity recreation.
        adapter = new SubscriptionAdapter(getContext());
        setRetainInstance(true);
        Log.d(TAG, "onCreate...");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause...");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume...");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart...");
        // Opening the screen makes the presenter push the current list and start listening.
        if (presenter != null) {
            presenter.onVisibilityChanged(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop...");
        if (presenter != null) {
            presenter.onVisibilityChanged(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView...");
        // The instance is retained, so refresh the activity used by the item click after a recreation.
        activity = getActivity();
        View rootView = inflater.inflate(R.layout.fragment_subscription_list, container, false);
        ActionBarView actionBar = (ActionBarView) rootView.findViewById(R.id.subscription_action_bar);
        actionBar.setTitle(R.string.Subscriptions);

        // Tablets show an empty back label; phones label it with the timeline string.
        if (KeyboardUtils.isTablet(getContext())) {
            actionBar.setBackButtonText("");
        } else {
            actionBar.setBackButton(R.string.Timeline);
        }
        actionBar.hideRightFlipper();
        // Action bar clicks go to clickListener, which switches on the clicked view's id.
        actionBar.setOnClickListener(clickListener);

        ListView listView = (ListView) rootView.findViewById(R.id.subscription_list);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setPresenter(SubscriptionContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void showSubscriptions(List<SubscriptionApp> subscriptionApps) {
        // The list is passed by reference and redrawn at once.
        adapter.setSubscriptionApps(subscriptionApps);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint: " + isVisibleToUser);
        if (presenter != null) {
            // Pager-style visibility changes drive the presenter the same way that start and stop
            // do.
            presenter.onVisibilityChanged(isVisibleToUser);
        }
    }

    /**
     * Despite its name, this overload stores the navigation Listener, not the contract presenter.
     */
    public void setPresenter(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onSubscriptionSelected(String subscriptionId);

        void onBack();
    }
}
