/*
 * Hosts a two-pane home screen. The left pane holds either the timeline or the subscription list,
 * and the right pane holds either a binder conversation or a subscription web app. setScreenMode
 * is the one place that shows or hides the panes, sizes the left pane and records the mode, and
 * the navigation methods call it after changing the children. After recreation, child fragments
 * are found again by container id and their listeners are reattached. lastBinderId,
 * binderOpenedInSinglePane and both screen modes survive through the saved state bundle.
 */
package com.belrazo.binder.ui.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.BaseActivity;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.chat.ChatFragment;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.conversation.BinderFragment;
import com.belrazo.binder.ui.conversation.ConversationFragment;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.timeline.TimelineFragment;
import com.belrazo.binder.ui.timeline.subscriptions.SubscriptionListFragment;
import com.belrazo.binder.ui.timeline.subscriptions.SubscriptionPresenter;
import com.belrazo.binder.ui.todo.BinderTodosFragment;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webapp.ActionBarWebAppFragment;
import com.belrazo.binder.ui.webapp.WebAppContract;
import com.belrazo.binder.ui.webapp.WebAppFragment;
import com.belrazo.binder.ui.webapp.WebAppPresenter;
import com.belrazo.subscription.SubscriptionHub;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

/**
 * Implements the action bar back hook and the listener interfaces of the conversation, timeline
 * and subscription list children. It stays registered on the event bus from onCreate to onDestroy.
 */
public class HomeFragment extends BaseFragment2 implements BaseActivity.ActionBarListener, ConversationFragment.ConversationListener, TimelineFragment.OnSubscriptionListener, SubscriptionListFragment.Listener {
    private final static String tag = HomeFragment.class.getSimpleName();
    /**
     * Bundle keys for landscapeScreenMode and lastScreenMode, read back in onViewCreated.
     */
    private static final String LAST_SCREEN_MODE_IN_LANDSCAPE = "ScreenModeInLandscape";
    private static final String LAST_SCREEN_MODE = "LastScreenMode";

    // Screen mode identifier
    private static final int SCREEN_MODE_LEFT_FRAGMENT_ONLY = 1;
    private static final int SCREEN_MODE_RIGHT_FRAGMENT_ONLY = 2;
    /**
     * Both panes visible, with the left pane at its minimum width; also the default for both saved
     * modes.
     */
    private static final int SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT = 3;

    private View leftLayout;
    /**
     * Looked up only when the layout has a right pane; while it is null, setScreenMode does
     * nothing at all.
     */
    private View rightLayout;
    /**
     * Timeline fragment shown in the left pane
     */
    private Fragment leftFragment;
    /**
     * Conversation fragment shown in the right pane
     */
    private Fragment conversationFragment;
    /**
     * SubscriptionList fragment
     */
    private SubscriptionListFragment subscriptionListFragment;
    /**
     * Web app fragment
     */
    private ActionBarWebAppFragment webAppFragment;

    /**
     * Id of whatever the right pane shows: a binder id from openBinderFragment, or a subscription
     * app id from onSubscriptionSelected. It is null once the binder has been removed by a bus
     * event.
     */
    private String lastBinderId;
    /**
     * Set by switchToBinder and cleared by restoreLayout on phones.
     */
    private boolean binderOpenedInSinglePane;
    /**
     * Mode last applied on a tablet. On other devices it is pinned to both panes in onViewCreated,
     * and onBackPressed uses it to leave right-only mode.
     */
    private int landscapeScreenMode;
    private int lastScreenMode = SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so onSubscribeEvent receives events for the
        // whole lifetime of the fragment.
        EventBus.getInstance().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tab_binders, container, false);
        return rootView;
    }

    private void setScreenMode(int mode) {
        // Without both layouts, as on layouts lacking a right pane, the mode is neither applied
        // nor recorded.
        if (rightLayout == null || leftLayout == null) {
            return;
        }
        switch (mode) {
            case SCREEN_MODE_LEFT_FRAGMENT_ONLY: {
                rightLayout.setVisibility(View.GONE);
                leftLayout.setVisibility(View.VISIBLE);
                // In left-only mode the left pane fills the width; two-pane mode sets it back to
                // the min-width dimension.
                leftLayout.findViewById(R.id.left_fragment).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                break;
            }
            case SCREEN_MODE_RIGHT_FRAGMENT_ONLY: {
                rightLayout.setVisibility(View.VISIBLE);
                leftLayout.setVisibility(View.GONE);
                break;
            }
            case SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT: {
                rightLayout.setVisibility(View.VISIBLE);
                leftLayout.setVisibility(View.VISIBLE);
                int leftMinWidth = (int) getResources().getDimension(R.dimen.left_sliding_or_pane_min_width);
                leftLayout.findViewById(R.id.left_fragment).getLayoutParams().width = leftMinWidth;
                break;
            }
        }

        ((MainActivity)getActivity()).onHideChanged(mode == SCREEN_MODE_RIGHT_FRAGMENT_ONLY);

        // Conversation tabs are enabled only when the conversation has the screen to itself.
        if (conversationFragment != null) {
            ((ConversationFragment) conversationFragment).setTabsEnabled(mode == SCREEN_MODE_RIGHT_FRAGMENT_ONLY);
        }

        // Only tablets remember the mode for the landscape and back handling.
        if (KeyboardUtils.isTablet(getActivity())) {
            landscapeScreenMode = mode;
        }

        // Recorded for saved state and for onResume, which sets the web app back button from it.
        lastScreenMode = mode;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        leftLayout = rootView.findViewById(R.id.left_layout);

        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            binderOpenedInSinglePane = savedInstanceState.getBoolean("IsBinderOpenedInSinglePane");
            lastBinderId = savedInstanceState.getString("LastBinderId");
            landscapeScreenMode = savedInstanceState.getInt(LAST_SCREEN_MODE_IN_LANDSCAPE, SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT);
            lastScreenMode = savedInstanceState.getInt(LAST_SCREEN_MODE, HomeFragment.SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT);
        }
        // Non-tablets always start with two-pane as the landscape mode, whatever was saved.
        if (!KeyboardUtils.isTablet(getActivity())) {
            landscapeScreenMode = SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT;
        }

        if (KeyboardUtils.hasRightPane((Context) (getActivity()))) {
            rightLayout = rootView.findViewById(R.id.right_layout);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentManager fm = super.getChildFragmentManager();
        // On first creation the timeline is added to the left container; otherwise the children
        // already restored by the fragment manager are looked up by container id.
        if (savedInstanceState == null && leftFragment == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            leftFragment = new TimelineFragment();
            ((TimelineFragment) leftFragment).onDialogShown(this);
            transaction.add(R.id.left_fragment, leftFragment);
            transaction.commit();
        } else {
            Fragment fragment = FragmentUtils.findFragmentById(fm, R.id.left_fragment);
            if (fragment != null) {
                if (fragment instanceof TimelineFragment) {
                    // Listener references are not kept by the restored children, so they are set
                    // again here.
                    leftFragment = fragment;
                    ((TimelineFragment) leftFragment).onDialogShown(this);
                } else if (fragment instanceof SubscriptionListFragment) {
                    subscriptionListFragment = (SubscriptionListFragment) fragment;
                    subscriptionListFragment.setPresenter(this);
                }
            }

            if (KeyboardUtils.hasRightPane((Context) (getActivity()))) {
                fragment = FragmentUtils.findFragmentById(fm, R.id.right_layout);
                if (fragment != null) {
                    if (fragment instanceof ConversationFragment) {
                        conversationFragment = fragment;
                        ((ConversationFragment) conversationFragment).setListener(this);
                    } else if (fragment instanceof WebAppFragment) {
                        webAppFragment = (ActionBarWebAppFragment) fragment;
                        // Reattaches webAppListener so that closing the web app returns to the
                        // left pane.
                        webAppFragment.setListener(webAppListener);
                    }
                }
            }

            // The screen mode is chosen from what was restored: two-pane on tablet landscape,
            // otherwise right-only if the matching right fragment is still added, else left-only.
            if (leftFragment != null && leftFragment.isAdded()) {
                // Process added TimelineFragment
                if (isTwoPaneMode()) {
                    setScreenMode(SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT);
                    // In two-pane mode a right-pane fragment other than the tracked, added
                    // conversation is removed, so no leftover from the previous configuration is
                    // shown beside the timeline.
                    if (conversationFragment == null || !conversationFragment.isAdded()) {
                        FragmentUtils.removeFragmentById(fm, R.id.right_layout);
                    }
                } else {
                    if (conversationFragment != null && conversationFragment.isAdded()) {
                        setScreenMode(SCREEN_MODE_RIGHT_FRAGMENT_ONLY);
                    } else {
                        setScreenMode(SCREEN_MODE_LEFT_FRAGMENT_ONLY);
                    }
                }
            } else if (subscriptionListFragment != null && subscriptionListFragment.isAdded()) {
                // Process added SubscriptionListFragment
                if (isTwoPaneMode()) {
                    setScreenMode(SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT);
                    if (webAppFragment == null || !webAppFragment.isAdded()) {
                        FragmentUtils.removeFragmentById(fm, R.id.right_layout);
                    }
                } else {
                    if (webAppFragment != null && webAppFragment.isAdded()) {
                        setScreenMode(SCREEN_MODE_RIGHT_FRAGMENT_ONLY);
                    } else {
                        setScreenMode(SCREEN_MODE_LEFT_FRAGMENT_ONLY);
                    }
                }
            } else {
                Log.w(tag, "onActivityCreated: SHOULD NOT BE HERE!!! no added fragment");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the binder id, the single-pane flag and both modes so onViewCreated can restore
        // the layout.
        outState.putString("LastBinderId", lastBinderId);
        outState.putBoolean("IsBinderOpenedInSinglePane", binderOpenedInSinglePane);
        outState.putInt(LAST_SCREEN_MODE_IN_LANDSCAPE, landscapeScreenMode);
        outState.putInt(LAST_SCREEN_MODE, lastScreenMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches this fragment as listener of its child fragments when its view goes away.
        if (leftFragment != null) {
            ((TimelineFragment) leftFragment).onDialogShown((TimelineFragment.OnSubscriptionListener) null);
        }
        if (subscriptionListFragment != null) {
            subscriptionListFragment.setPresenter((SubscriptionListFragment.Listener) null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The web app back button is hidden in two-pane mode and shown with empty text in
        // right-only mode; in left-only mode it is left as it was.
        if (webAppFragment != null && webAppFragment.isAdded()) {
            if (lastScreenMode == SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT) {
                webAppFragment.hideActionBarBack();
            } else if (lastScreenMode == SCREEN_MODE_RIGHT_FRAGMENT_ONLY) {
                webAppFragment.showActionBarBackWithText("");
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results reach the conversation only when a right pane exists and a conversation has been
        // created.
        if (KeyboardUtils.hasRightPane((Context) (getActivity())) && conversationFragment != null) {
            conversationFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void openBinderInSession(Board binder) {
        // Does nothing without a binder or without a home presenter; otherwise the presenter
        // decides how the binder is shown.
        if (binder != null && AppSession.getHomePresenter() != null) {
            Bundle newBinderBundle = new Bundle();
            // Target view 0 is the same default that openBinderFragment uses when no arguments are
            // given.
            newBinderBundle.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.fromEntity(binder);
            newBinderBundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));

            AppSession.getHomePresenter().showBinderWithArgs(binder.getBoardId(), newBinderBundle); // go to another binder
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean result = false;
        if (KeyboardUtils.hasRightPane((Context) (getActivity()))) {
            if (conversationFragment != null && (((BinderFragment) conversationFragment).getCurrentFragment() instanceof ChatFragment || (((BinderFragment) conversationFragment).getCurrentFragment() instanceof BinderTodosFragment))) {
                result = ((BinderFragment) conversationFragment).onBackPressed();
            }
            if (!result && KeyboardUtils.isTablet(getActivity())) {
                if (landscapeScreenMode == SCREEN_MODE_RIGHT_FRAGMENT_ONLY) {
                    setScreenMode(SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT);
                    result = true;
                }
            }

            if (!result && !KeyboardUtils.isTablet(getActivity()) && rightLayout != null && rightLayout.isShown()) {
                setScreenMode(SCREEN_MODE_LEFT_FRAGMENT_ONLY);
                result = true;
            }
        }

        return result;
    }

    /**
     * Handles binder events posted on the event bus; phones ignore them.
     */
    @com.squareup.otto.Subscribe
    public void onSubscribeEvent(BusEvent busEvent) {
        if (KeyboardUtils.isPhone(getActivity())) {
            return;
        }

        int action = busEvent.getId();
        switch (action) {
            // The event data is a list of boards. For example, with lastBinderId b2 and a list of
            // b1 and b2, the match closes the right pane, while a list without b2 changes nothing.
            case 135: {
                // Get left binder list, binder id list
                List<Board> leftBinderList = (List<Board>) busEvent.getData();
                if (leftBinderList != null && !leftBinderList.isEmpty()) {
                    boolean isLastViewBinder = false;
                    for (int index = 0; index < leftBinderList.size(); index++) {
                        Board binder = leftBinderList.get(index);
                        if (binder.getBoardId().equals(lastBinderId)) {
                            isLastViewBinder = true; // The binder is the view which displaying right now
                            break;
                        }
                    }

                    // Remove the binder if this is set
                    if (isLastViewBinder) {
                        FragmentUtils.removeFragmentById(super.getChildFragmentManager(), R.id.right_layout);
                        conversationFragment = null;
                        lastBinderId = null;
                        // Only devices for which both isPhone and isTablet are false reach this
                        // branch, as phones returned at the top.
                        if (!KeyboardUtils.isTablet(getActivity())) // Phone will go back to timeline immediately
                        {
                            if (lastScreenMode == HomeFragment.SCREEN_MODE_RIGHT_FRAGMENT_ONLY) {
                                setScreenMode(HomeFragment.SCREEN_MODE_LEFT_FRAGMENT_ONLY);
                            }
                        } else { // Tablet
                            // On a tablet, the timeline's current selection, if any, is opened in
                            // place of the removed binder through the home presenter. With no
                            // selection, only the left pane is shown.
                            if (leftFragment != null) { // Get a new binder and display in right panel when the binder removed on tablet
                                Board selectedBinder = ((TimelineFragment) leftFragment).getSelectedBinder();
                                if (selectedBinder == null) {
                                    setScreenMode(SCREEN_MODE_LEFT_FRAGMENT_ONLY);
                                } else {
                                    openBinderInSession(selectedBinder);
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 187: {
                Log.i(tag, "onSubscribeEvent: ACTION_REMOVE_LAST_BINDER_ON_TABLET");
                // Acts only while lastBinderId is set. The right pane is emptied and the timeline
                // selection cleared, and outside two-pane mode the left pane takes the whole
                // screen.
                if (!TextUtils.isEmpty(lastBinderId)) {
                    // Remove the binder
                    FragmentUtils.removeFragmentById(super.getChildFragmentManager(), R.id.right_layout);
                    conversationFragment = null;
                    lastBinderId = null;

                    if (leftFragment != null) {
                        ((TimelineFragment) leftFragment).clearSelection();
                    }
                    if (!isTwoPaneMode()) {
                        setScreenMode(HomeFragment.SCREEN_MODE_LEFT_FRAGMENT_ONLY);
                    }
                }
                break;
            }
        }
    }

    private void openBinderFragment(Board userBinder, Bundle argument) {
        // A cancelable progress indicator is shown before the new conversation is built.
        ProgressHud.showCancelable(getActivity(), false);

        final String binderId = userBinder.getBoardId();
        // Each call builds a new ConversationFragment, which replaces the tracked conversation
        // reference.
        conversationFragment = Fragment.instantiate(getActivity(), ConversationFragment.class.getName());
        ((ConversationFragment) conversationFragment).setListener(this);

        // Remove the old selection and set new selected board item.
        if (leftFragment != null) {
            ((TimelineFragment) leftFragment).selectBoard(binderId);
        }

        Bundle fragmentArgument = new Bundle();
        // Caller arguments are copied whole; without them the default target view 0 is used. In
        // both cases the binder is added as a wrapped UserBinderVO.
        if (argument != null) {
            fragmentArgument.putAll(argument);
        } else {
            fragmentArgument.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
        }

        UserBinderVO binderVO = new UserBinderVO();
        binderVO.fromEntity(userBinder);

        fragmentArgument.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        final FragmentManager fm = super.getChildFragmentManager();
        Fragment rightFragment = FragmentUtils.findFragmentById(fm, R.id.right_layout);
        // Replace when the right container already holds a fragment, add when it is empty; both
        // use the binder_fragment tag.
        if (rightFragment != null) {
            FragmentUtils.replaceFragmentById(fm, conversationFragment, fragmentArgument, "binder_fragment", R.id.right_layout);
        } else {
            FragmentUtils.addFragment(fm, conversationFragment, fragmentArgument, "binder_fragment", R.id.right_layout);
        }

        // Recorded so a later switchToBinder for the same id reuses this fragment instead of
        // building a new one.
        lastBinderId = binderId;
    }

    /**
     * This method switch to other Binder or just open a new Binder
     *
     * @param userBinder - The binder instance of binderId
     * @param extras     - the arguments with view id
     */
    public void switchToBinder(Board userBinder, Bundle extras) {
        // Both checks return before any screen mode change.
        if (extras == null) {
            Log.e(tag, "switchToView extras is null");
            return;
        }

        if (userBinder == null) {
            Log.e(tag, "switchToChat, binder not loaded");
            return;
        }

        // For the same binder the existing fragment is reused. Its current arguments are merged
        // into extras, and new keys of the same name take precedence.
        if (!userBinder.getBoardId().equals(lastBinderId)) {
            // A different id, including a subscription app id left in lastBinderId, gets a new
            // conversation fragment.
            openBinderFragment(userBinder, extras);
        } else if (conversationFragment != null) {
            final FragmentManager fm = super.getChildFragmentManager();
            Fragment rightFragment = FragmentUtils.findFragmentById(fm, R.id.right_layout);
            // Copying extras first lets the new values win. For example, current arguments {target
            // 0, x 1} and extras {target 2} end as {target 2, x 1}. The caller's extras bundle is
            // modified in place.
            Bundle newExtras = new Bundle(extras);
            extras.putAll(conversationFragment.getArguments());
            extras.putAll(newExtras);
            // It is fragment update not a re-created scenario
            if (rightFragment != null && conversationFragment.isAdded()) {
                // A conversation that is added but not in the right container is swapped back in.
                // If it is already there, it updates itself from the merged arguments instead of
                // being recreated.
                if (conversationFragment != rightFragment) {
                    FragmentUtils.replaceFragmentById(fm, conversationFragment, extras, "binder_fragment", R.id.right_layout);
                } else {
                    ((BinderFragment) conversationFragment).updateWithArgs(extras);
                }
            } else {
                FragmentUtils.addFragment(fm, conversationFragment, extras, "binder_fragment", R.id.right_layout);
            }
        }

        // Runs even when the id matched but no conversation fragment existed; in that case only
        // the screen mode changes.
        binderOpenedInSinglePane = true;
        landscapeScreenMode = SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT;

        if (KeyboardUtils.isTablet(getActivity())) {
            setScreenMode(landscapeScreenMode);
            binderOpenedInSinglePane = true;
        } else { // Phone
            // We have right fragment but need to know if it is opened
            if (conversationFragment != null && binderOpenedInSinglePane) {
                // Because the flag was set just above, a phone goes to right-only whenever a
                // conversation fragment exists.
                setScreenMode(SCREEN_MODE_RIGHT_FRAGMENT_ONLY);
            } else {
                setScreenMode(SCREEN_MODE_LEFT_FRAGMENT_ONLY);
            }
        }
    }

    @Override
    public void showConversationOnly() {
        // Lets the conversation take the whole screen.
        setScreenMode(SCREEN_MODE_RIGHT_FRAGMENT_ONLY);
    }

    @Override
    public void restoreLayout() {
        // Phones fall back to the left pane and clear the single-pane flag; tablets show both
        // panes.
        if (!KeyboardUtils.isTablet(getActivity())) // On Phone
        {
            setScreenMode(SCREEN_MODE_LEFT_FRAGMENT_ONLY);
            binderOpenedInSinglePane = false;
        } else { // On Tablet show both panes.
            setScreenMode(SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT);
        }
    }

    //--------------- Subscription Support ------------------
    @Override
    public void onSubscriptionSelected(String subscriptionAppId) {
        // The web app fragment is created once and reused. Each selection attaches a new presenter
        // with that subscription's URL and the branded Subscriptions title.
        if (webAppFragment == null) {
            webAppFragment = new ActionBarWebAppFragment();
            webAppFragment.setListener(webAppListener);
        }
        WebAppContract.ViewData webData = new WebAppContract.ViewData(true, BinderAppDelegate
                .getInstance().getSubscriptionUrl(subscriptionAppId), BinderAppDelegate.getBrandedString(R.string.Subscriptions), "");
        WebAppPresenter presenter = new WebAppPresenter(webData, SubscriptionHub.getInstance().getManager());
        presenter.attachView(webAppFragment);
        updateRightFragment(webAppFragment);
        // The right pane now shows the subscription, so its app id takes the place of the binder
        // id. A later switchToBinder for any other id then opens a fresh conversation.
        lastBinderId = subscriptionAppId;
    }

    @Override
    public void onBack() {
        Log.d(tag, "onSwitchToTimeline...");
        // The timeline is reused if it exists and is given this fragment as listener again, since
        // onDestroyView may have cleared it.
        if (leftFragment == null) {
            leftFragment = new TimelineFragment();
        }
        ((TimelineFragment) leftFragment).onDialogShown(this);
        updateLeftFragment(leftFragment);
    }

    @Override
    public void onSubscriptionListRequested() {
        Log.d(tag, "onSwitchToSubscriptionList...");
        // The subscription list and its presenter are created once and then reused on every later
        // request.
        if (subscriptionListFragment == null) {
            subscriptionListFragment = new SubscriptionListFragment();
            SubscriptionPresenter presenter = new SubscriptionPresenter(SubscriptionHub
                    .getInstance().getManager());
            presenter.attachView(subscriptionListFragment);
            subscriptionListFragment.setPresenter(this);
        }
        updateLeftFragment(subscriptionListFragment);
    }

    private void updateLeftFragment(Fragment fragment) {
        final FragmentManager fm = super.getChildFragmentManager();
        Fragment leftFragmentInStack = FragmentUtils.findFragmentById(fm, R.id.left_fragment);
        // An already added target either replaces whatever else is in the left container or is
        // just shown again; otherwise it is added.
        if (leftFragmentInStack != null && fragment.isAdded()) {
            if (fragment != leftFragmentInStack) {
                FragmentUtils.replaceFragmentById(fm, fragment, null, null, R.id.left_fragment);
            } else {
                FragmentUtils.showFragmentWithAnimation(fm, fragment, -1);
            }
        } else {
            FragmentUtils.addFragmentNoArgs(fm, fragment, R.id.left_fragment);
        }
        // Switching the left pane always empties the right pane, so content opened from the other
        // list does not stay beside it.
        FragmentUtils.removeFragmentById(fm, R.id.right_layout);
        if (isTwoPaneMode()) {
            setScreenMode(HomeFragment.SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT);
        } else {
            setScreenMode(HomeFragment.SCREEN_MODE_LEFT_FRAGMENT_ONLY);
        }
        Log.d(tag, "updateLeftFragment, isTwoPaneMode: " + isTwoPaneMode());
    }

    private void updateRightFragment(ActionBarWebAppFragment fragment) {
        final FragmentManager fm = super.getChildFragmentManager();
        Fragment rightFragmentInStack = FragmentUtils.findFragmentById(fm, R.id.right_layout);
        // Same replace, show or add choice as updateLeftFragment, applied to the right container
        // with the binder_fragment tag.
        if (rightFragmentInStack != null && fragment.isAdded()) {
            if (fragment != rightFragmentInStack) {
                FragmentUtils.replaceFragmentById(fm, fragment, null, "binder_fragment", R.id.right_layout);
            } else {
                FragmentUtils.showFragmentWithAnimation(fm, fragment, -1);
            }
        } else {
            FragmentUtils.addFragment(fm, fragment, null, "binder_fragment", R.id.right_layout);
        }

        // In two-pane mode the web app sits beside the list and needs no back button; when shown
        // alone, it gets one with empty text.
        if (isTwoPaneMode()) {
            setScreenMode(HomeFragment.SCREEN_MODE_LEFT_AND_RIGHT_FRAGMENT);
            fragment.hideActionBarBack();
        } else {
            setScreenMode(HomeFragment.SCREEN_MODE_RIGHT_FRAGMENT_ONLY);
            fragment.showActionBarBackWithText("");
        }

        Log.d(tag, "updateRightFragment, isTwoPaneMode: " + isTwoPaneMode());
    }

    private boolean isTwoPaneMode() {
        // A tablet in portrait and every non-tablet use the single-pane modes.
        return KeyboardUtils.isTablet(getActivity()) && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private final WebAppFragment.Listener webAppListener = new WebAppFragment.Listener() {
        @Override
        public void onClose() {
            // Closing the web app returns the screen to the left pane alone.
            setScreenMode(SCREEN_MODE_LEFT_FRAGMENT_ONLY);
        }
    };
}
