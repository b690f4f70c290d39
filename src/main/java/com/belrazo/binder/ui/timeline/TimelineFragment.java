/*
 * Drives a screen that lists boards and lets the user filter, open, favorite and start calls or
 * meets from them, passing user actions to a presenter and drawing what the presenter sends back.
 * onCreate builds the presenter and the list adapter once per fragment; onViewCreated binds the
 * widgets, covers the list with a skeleton placeholder and only then hands the view to the
 * presenter, which calls back through setBinders, addBinders, removeBinders, showCategories and
 * showConnectionStatus. A DataSetObserver on the adapter hides the skeleton and refreshes the
 * filter label each time the list data changes. The filter state is split between the adapter's
 * filter type and selectedCategory, and on tablets selectedBoardId marks the highlighted board.
 */
package com.belrazo.binder.ui.timeline;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.cpiz.android.bubbleview.RelativePos;
import com.ethanhua.skeleton.Skeleton;
import com.belrazo.binder.R;
import com.belrazo.binder.feature.AppSession;
import com.belrazo.binder.model.api.BinderService;
import com.belrazo.binder.model.api.MyProfileInteractorImpl;
import com.belrazo.binder.model.entity.Board;
import com.belrazo.binder.model.entity.BoardCategory;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BaseFragment3;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.call.flow.CallSessionManager;
import com.belrazo.binder.ui.calendar.MeetJoinFragment;
import com.belrazo.binder.ui.common.ActivityNavigator;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.ProgressHud;
import com.belrazo.binder.ui.contacts.ContactsFragment;
import com.belrazo.binder.ui.conversation.settings.BinderOptionsFragment;
import com.belrazo.binder.ui.conversation.settings.BinderSettingsFragment;
import com.belrazo.binder.ui.conversation.settings.ConversationSettingsFragment;
import com.belrazo.binder.ui.home.MainActivity;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.notification.NotificationHelper;
import com.belrazo.binder.ui.timeline.filter.FilterAdapter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.KeyboardUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.ProductLogUtils;
import com.belrazo.binder.ui.util.SharedPrefsUtils;
import com.belrazo.binder.ui.util.ViewInjector;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.FteBubble;
import com.belrazo.subscription.SubscriptionAppManager;
import com.belrazo.subscription.SubscriptionHub;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.parceler.Parcels;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Serves as the presenter's view and as the listener for its own buttons, list rows, context menu
 * and adapter row actions, so most input funnels through onClick, onLongClick, onItemClick and
 * handleContextMenu.
 */
public class TimelineFragment extends BaseFragment3<TimelinePresenter>
        implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener,
        TimelineListAdapter.OnTimelineActionListener, TimelineView, Observer {

    private static final String TAG = TimelineFragment.class.getSimpleName();

    private View headerView;
    private TextView filterText;
    private ImageView logoView;
    private ViewFlipper networkFlipper;
    private ImageButton createConversationButton;
    private ImageButton globalSearchButton;
    private ListView timelineList;
    private ListView filterList;
    private ViewGroup filterLayout;
    private ImageView dropdownIcon;
    /**
     * Set through onDialogShown(OnSubscriptionListener); openSubscriptions does nothing while it
     * is null.
     */
    private OnSubscriptionListener listener;
    private PopupWindow addMenuPopup;
    private View emptyView;
    private TextView emptyTitleView;
    private ImageView binderIconView;
    private TextView emptyDescribeView;
    private RelativeLayout listDataLayout;

    /**
     * Shown in onViewCreated over listDataLayout and hidden by the adapter's data-change observer
     * or by showError, whichever comes first.
     */
    private com.ethanhua.skeleton.SkeletonScreen skeletonScreen;

    private Handler handler = new Handler();

    private TimelineListAdapter adapter;
    private DataSetObserver dataSetObserver;
    private FilterAdapter filterAdapter;
    /**
     * Starts as the adapter's all-items category and is replaced on every filter row click;
     * onViewCreated reads it to relabel the filter when the filter type is 3, and showCategories
     * passes it to the dropdown as the highlighted row.
     */
    private BoardCategory selectedCategory = FilterAdapter.allCategory;

    /**
     * Set by selectBoard and cleared by clearSelection; openBinder compares against it and
     * onViewCreated reapplies it to the adapter on tablets.
     */
    public String selectedBoardId;

    public interface OnSubscriptionListener {
        void onSubscriptionListRequested();
    }

    /**
     * Stores the callback used by openSubscriptions; a later call replaces the earlier one.
     */
    public void onDialogShown(OnSubscriptionListener listener) {
        this.listener = listener;
    }

    /**
     * Fetched once when the fragment object is built and handed to the presenter in onCreate.
     */
    private final SubscriptionAppManager sdkComponent = SubscriptionHub.getInstance().getManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Restores Icepick-managed fields before the presenter and adapter are built, so they can
        // read restored values.
        icepick.Icepick.restoreInstanceState(this, savedInstanceState);
        // Create a presenter instance.
        presenter = new TimelinePresenter2(sdkComponent);
        presenter.initialize(null);

        // The presenter is passed both as a TimelineBinderFormatter and as itself, so the cast
        // throws a ClassCastException unless TimelinePresenter2 implements that interface.
        adapter = new TimelineListAdapter(getActivity(), (TimelineBinderFormatter) presenter, presenter);
        adapter.setListener(this);
        // Runs on every adapter notify or invalidate; both paths call refreshFilterLabel, which
        // touches filterText and dropdownIcon, so they depend on the widgets bound in
        // onViewCreated.
        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshFilterLabel();
                if (skeletonScreen != null) {
                    skeletonScreen.hide();
                }

            }

            @Override
            public void onInvalidated() {
                // While an upgrade is in progress, an invalidation leaves the skeleton screen
                // untouched. In every other state it gets the same hide() call as onChanged.
                if (MyProfileInteractorImpl.getInstance().getUpgradeStatus() != BinderService.UpgradeStatus.UPGRADING) {
                    if (skeletonScreen != null) {
                        skeletonScreen.hide();
                    }
                }
                refreshFilterLabel();
            }
        };
        // Registered once in onCreate and removed in onDestroy, so the observer lives as long as
        // the fragment rather than its view.
        adapter.registerDataSetObserver(dataSetObserver);

        filterAdapter = new FilterAdapter(getActivity());
        Log.d(TAG, "onCreate done");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting adapter to null after release makes the later callbacks that check for null,
        // such as addBinders and removeBinders, do nothing.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
            ViewInjector.release(adapter);
            adapter = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_timeline_list, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // init view, and set default value.
        // Header view: logo, new binder, new message, etc.
        headerView = view.findViewById(R.id.header_view);
        // With a customized navbar the layout's background drawable is dropped first so the
        // branding color is the only background.
        if (BrandingManager.getInstance().isNavbarCustomized()) {
            headerView.setBackgroundDrawable(null);
            headerView.setBackgroundColor(BrandingManager.getInstance().getNavBgColor());
        }

    logoView = (ImageView) view.findViewById(R.id.iv_logo);
    // Network info.
    networkFlipper = (ViewFlipper) view.findViewById(R.id.flipper_network);
    // Child 2 is the same child showConnectionStatus picks for status 1, so the flipper starts in
    // that state until the presenter reports otherwise.
    networkFlipper.setDisplayedChild(2);
    // bind network indicator click event
        ImageView ivNetworkIndicator = (ImageView) view.findViewById(R.id.iv_network_indicator);
        // The indicator may be absent from the layout, so its listeners are bound only when it is
        // found.
        if (ivNetworkIndicator != null) {
            ivNetworkIndicator.setOnClickListener(this);
            ivNetworkIndicator.setOnLongClickListener(this);
    }

    // create conversation button
    createConversationButton = (ImageButton) view.findViewById(R.id.create_conversation_button);
    createConversationButton.setOnLongClickListener(this);
    createConversationButton.setOnClickListener(this);

    // global search button
    globalSearchButton = (ImageButton) view.findViewById(R.id.global_search_button);
    // Hidden entirely (GONE) rather than disabled when global search is turned off, so it takes no
    // space in the header.
    globalSearchButton.setVisibility(KeyboardUtils.isGlobalSearchDisabled(getContext()) ? View.GONE : View.VISIBLE);
    globalSearchButton.setOnClickListener(this);

        // binder filter
    filterText = (TextView) view.findViewById(R.id.binder_filter);
        CalligraphyUtils.applyFontToTextView(getActivity(), filterText, "fonts/ProximaNova-Bold.otf");
    filterText.setOnClickListener(this);

        // Restores the label from the adapter's filter type: 0 All, 1 Favorites, 2 Unread, 3 a
        // category. For example, with type 3 and a selected category named Projects the label
        // reads Projects, while the default category shows the Default_Category string instead of
        // its name.
        if (adapter != null) {
            switch (adapter.getFilterType()) {
                case 0:
                    filterText.setText(R.string.All);
                    break;
                case 1:
                    filterText.setText(R.string.Favorites);
                    break;
                case 2:
                    filterText.setText(R.string.Unread);
                    break;
                case 3:
            if (selectedCategory != null) {
                if (selectedCategory.isDefaultCategory()) {
                    filterText.setText(R.string.Default_Category);
                } else {
                    filterText.setText(selectedCategory.getName());
                }
            }
                    break;
                default:
                    break;
            }
    }
    dropdownIcon = (ImageView) view.findViewById(R.id.iv_binder_dropdown);
    dropdownIcon.setOnClickListener(this);

    // binder filter list view
    filterList = (ListView) view.findViewById(R.id.filter_list);
        // Delegates to onFilterItemClick, which closes the dropdown and switches the adapter's
        // filter.
        filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onFilterItemClick(parent, view, position, id);
            }
        });

        filterLayout = (ViewGroup) view.findViewById(R.id.filter_layout);
        // Tapping the overlay outside the list closes the dropdown, detaches its adapter and turns
        // the arrow back 180 degrees relative to where it is now.
        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterLayout.setVisibility(View.GONE);
                filterList.setAdapter(null);
                if (dropdownIcon != null) {
                    dropdownIcon.animate().rotationBy(-180).start();
                }
            }
        });

        timelineList = (ListView) view.findViewById(android.R.id.list);
        emptyView = view.findViewById(R.id.empty);
        binderIconView = (ImageView) view.findViewById(R.id.iv_binder);
        emptyTitleView = (TextView) view.findViewById(R.id.empty_title);
        emptyDescribeView = (TextView) view.findViewById(R.id.empty_describe);
            // Registers this fragment for long-press menus on rows; onCreateContextMenu decides
            // which items each row gets.
            timelineList.setOnCreateContextMenuListener(this);
            timelineList.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View view) {
                }
            });

        // list data layout
        listDataLayout = (RelativeLayout) view.findViewById(R.id.list_data_layout);

            timelineList.setSelector(R.drawable.time_line_list_selector);
            timelineList.setOnItemClickListener(this);

            // Binder skeleton loading
            skeletonScreen = Skeleton.bind(listDataLayout)
                    .load(R.layout
                            .timeline_skeleton_view)
                    .color(R
                            .color
                            .shimmer_color)
                    .show();

            // The adapter is attached only after the skeleton, so the first data-change callback
            // finds skeletonScreen set and can hide it.
            timelineList.setAdapter(adapter);
            if (KeyboardUtils.isTablet(getActivity())) {
            }

    // presenter init
        if (presenter != null) {
            // The presenter gets the view only after every widget above is bound, because its
            // callbacks (showConnectionStatus, showCategories, setBinders) use them directly.
            presenter.onViewCreate(this);
    }

    // Runs after the presenter is attached so the label and arrow match the adapter's current
    // filter type.
    refreshFilterLabel();

        // A board selected before the view was rebuilt is highlighted again, but only on tablets,
        // where a selection is kept.
        if (KeyboardUtils.isTablet(getActivity()) && selectedBoardId != null) {
            adapter.setSelectedBinderId(selectedBoardId);
            adapter.notifyDataSetChanged();
        }
        // The tip shows while the saved flag is true or missing; the flag is set to false only
        // when the bubble is dismissed.
        if ((Boolean) SharedPrefsUtils.get(BinderAppDelegate.getContext(), "start_the_conversation_tips", true)) {
            // The 200 ms delay gives the create button time to be placed on screen before the
            // bubble is anchored to it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showStartConversationTip(createConversationButton);
                }
            }, 200);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Rows for meets, status 10 or SubscriptionItem get only the default menu. Other rows get
        // menu group 16, which onContextItemSelected routes to handleContextMenu: item 3 Mark as
        // read, only when the unread count is above 0; item 5 Favorite or Unfavorite; item 4
        // Settings.
        if (timelineList != null && adapter != null) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = info.position;
            Board binder = adapter.getItem(position);
            if (binder == null || binder.isMeet()
                    || binder.getStatus() == 10
                    || binder instanceof SubscriptionItem) {
                super.onCreateContextMenu(menu, v, menuInfo);
            } else {
                menu.setHeaderTitle(BinderUtils.getChatDisplayTitle(binder));
                if (binder.getFeedUnreadCount() > 0) {
                    menu.add(16, 3, 0, R.string.Mark_As_Read);
                }
                menu.add(16, 5, 0, binder.isFavorite() ? R.string.Unfavorite : R.string.Favorite);
                menu.add(16, 4, 0, R.string.Settings);
            }
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves Icepick-managed fields so onCreate can restore them.
    icepick.Icepick.saveInstanceState(this, outState);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Only group 16, the group onCreateContextMenu uses, is handled here; the superclass still
    // runs and its result is returned.
    if (item.getGroupId() == 16) {
      handleContextMenu(item);
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
  }

    /**
     * Builds the first-run hint bubble; any touch inside or outside dismisses it, and the dismiss
     * listener records that it has been seen.
     */
    private void showStartConversationTip(View viewToAttach) {

        View tipsView = LayoutInflater.from(getContext()).inflate(R.layout.bubble_start_conversation, null);
        FteBubble bubbleView = new FteBubble(getContext());
        BubblePopupWindow popupWindow = new BubblePopupWindow(tipsView, bubbleView);
        popupWindow.setCancelOnTouch(true);
        popupWindow.setCancelOnTouchOutside(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                SharedPrefsUtils.put(BinderAppDelegate.getContext(), "start_the_conversation_tips", false);
            }
        });

        RelativePos viewPos = new RelativePos(1, 2);
        // Both offsets are negative, so the arrow is placed 12 dp left and up from the anchor
        // position, converted to pixels for the current screen density.
        popupWindow.showArrowTo(viewToAttach, viewPos, -ActivityUtils.dpToPx(BinderAppDelegate.getContext(), 12.0f), -ActivityUtils.dpToPx(BinderAppDelegate.getContext(), 12.0f));
  }

    @Override
    public void setBinders(List<Board> binders) {
        // Filter counts are updated from the full new list before the adapter is refilled, so the
        // dropdown counts match the data.
        if (filterAdapter != null) {
            filterAdapter.updateCounts(binders);
        }
        if (adapter != null) {
            // Turning off notify-on-change stops clear() and addAll() from each redrawing;
            // refresh() is called once after both.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.addAll(binders);
            adapter.refresh();
        }
        // The empty view is attached only after the first data arrives, so the empty state never
        // appears under the loading skeleton.
        timelineList.setEmptyView(emptyView);
    }

    @Override
    public void addBinders(List<Board> binders) {
      // Null or empty lists are ignored, so no refresh runs when nothing was added.
      if (adapter != null && binders != null && !binders.isEmpty()) {
    adapter.setNotifyOnChange(false);
    adapter.addAll(binders);
    adapter.refresh();
    }
  }

    @Override
    public void updateBinders(List<Board> binders) {
    // The list argument is not used; the adapter just re-renders the items it already holds.
    if (adapter != null) {
        adapter.refresh();
    }
  }

    @Override
    public void removeBinders(List<Board> binders) {
    // Each board is removed without a redraw, then one notifyDataSetChanged covers the whole
    // batch.
    if (adapter != null && binders != null && !binders.isEmpty()) {
        adapter.setNotifyOnChange(false);
        for (Board binder : binders) {
            adapter.remove(binder);
        }
        adapter.notifyDataSetChanged();
    }
  }

    @Override
    public void refreshBinders() {
        adapter.refresh();
  }

    @Override
    public void openSubscriptions() {
    Log.d(TAG, "openSubscriptionList...");
    if (listener != null) {
        listener.onSubscriptionListRequested();
  }
  }

  /**
   * on timeline list item clicked.
   */
  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
    // Finds the row's board by list position and lets the presenter decide whether to open it.
    if (this.adapter != null) {
      Board userBinder = this.adapter.getItem(position);
      if(presenter != null) {
        presenter.onBinderClick(userBinder);
      }
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.create_conversation_button) {
        showAddMenu(v);
    } else if (id == R.id.binder_filter || id == R.id.iv_binder_dropdown) {
        // A second tap on the label or arrow closes the open dropdown; otherwise the presenter
        // reloads, and the dropdown itself is opened in showCategories.
        if (filterLayout != null && filterLayout.getVisibility() == View.VISIBLE) {
          // slide up filter layout.
          filterLayout.setVisibility(View.GONE);
          refreshFilterLabel();
        } else {
          presenter.loadData();
        }
    } else if (id == R.id.global_search_button) {
        ActivityNavigator.navigateToGlobalSearch(getActivity());
    } else if (id == R.id.item_add_group_conversation) {
        // These three ids exist only in the add-menu popup, so addMenuPopup has already been built
        // by showAddMenu when they fire; it is dismissed before navigating.
        addMenuPopup.dismiss();
        openGroupInvite();
    } else if (id == R.id.item_add_direct_message) {
        addMenuPopup.dismiss();
        openDirectMessage();
    } else if (id == R.id.item_meet_now) {
          addMenuPopup.dismiss();
          openScheduleMeet();
    } else if (id == R.id.iv_network_indicator) {
        MXAlertDialog.showAlertWithTitle(getContext(), getString(R.string.No_Connection),
            getString(R.string.Connection_Lost), android.R.string.ok, null);
    }

  }

  @Override
  public void update(Observable observable, Object obj) {
  }

  @Override
  public boolean onLongClick(View v) {
    boolean bHandled = false;
    int id = v.getId();
    // Long-pressing the create button or the network indicator sends logs; returning true consumes
    // the press so no click follows.
    if (id == R.id.create_conversation_button || id == R.id.iv_network_indicator) {
        sendProductLogs();
        bHandled = true;
    }

    return bHandled;
  }

  @Override
  public void openBinder(Board binder) {
    if (AppSession.getInstance() != null && binder != null) {
      Bundle args = new Bundle();
      // On a tablet, reopening the board that is already selected sends target view -1, any other
      // case sends 0; for example tapping board A while A is highlighted gives -1, tapping B gives
      // 0.
      if (KeyboardUtils.isTablet(getActivity())
              && TextUtils.equals(binder.getBoardId(), selectedBoardId)) {
          args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", -1);
      } else {
          args.putInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
      }

      // The board is copied into a UserBinderVO so it can travel in the Bundle as a Parceler
      // parcelable.
      UserBinderVO vo = new UserBinderVO();
      vo.fromEntity(binder);

      args.putParcelable("UserBinderVO", Parcels.wrap(vo));
          AppSession.getInstance().openBinder(binder.getBoardId(), args);
    }
  }

  @Override
  public void openMeetDetails(Board binder) {
    BinderUtils.openMeetDetails(getActivity(), this, binder);
  }

  @Override
  public void showBinderMenu(Board binder) {
    Bundle args = BinderOptionsFragment.createArguments(binder);
      // Conversations open the conversation settings screen and other boards the binder settings
      // screen; both are hosted in activity class 8 under different fragment tags.
      if (binder.isConversation()) {
      ActivityUtils.startFragmentWithTag(getActivity(),
          ActivityNavigator.getActivityClass(8),
          ConversationSettingsFragment.class.getName(), args,
          "conversation_settings");
      } else {
      ActivityUtils.startFragmentWithTag(getActivity(),
          ActivityNavigator.getActivityClass(8),
          BinderSettingsFragment.class.getName(), args, "binder_settings");
    }
  }

  @Override
  public void onDialogShown(AlertDialogFragment dlg) {
    dlg.getTag();
  }

  @Override
  public void showConnectionStatus(int status) {

    // Maps the presenter's status to a flipper child: 1 to child 2, 2 to child 1, 3 to child 0.
    // Any other value leaves the current child showing.
    switch (status) {
      case 1:
        networkFlipper.setDisplayedChild(2);
        break;
      case 2:
        networkFlipper.setDisplayedChild(1);
        break;
      case 3:
        networkFlipper.setDisplayedChild(0);
        break;
      default:
        break;
    }

  }

  //
  // Private methods.
  //

  private void handleContextMenu(MenuItem menuItem) {
    // Each case reads the long-pressed row from the menu info's position: 0 and 1 confirm leaving
    // or deleting, 3 marks read and clears that board's notification, 4 asks the presenter to open
    // the board, 5 flips the favorite flag, 6 flips the notification setting.
    final int menuItemId = menuItem.getItemId();

    switch (menuItemId) {
      case 0:
      case 1: {
        AdapterView.AdapterContextMenuInfo menuInfo =
            (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        if (this.adapter != null) {
          Board binder = this.adapter.getItem(menuInfo.position);
          confirmLeaveBinder(binder);
        }
        break;
      }
      case 3: {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        if (adapter != null) {
          Board binder = adapter.getItem(menuInfo.position);
          if (presenter != null) {
            presenter.markAsRead(binder);
            // The system notification is cleared only when a presenter exists to mark the board as
            // read.
            NotificationHelper.cancelBinderNotification(binder.getBoardId());
          }
        }
        break;
      }
      case 4: {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        if (adapter != null) {
          Board binder = adapter.getItem(menuInfo.position);
          if (presenter != null) {
            presenter.onItemClick(binder);
          }
        }
        break;
      }
      case 5: {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        if (adapter != null) {
          Board binder = adapter.getItem(menuInfo.position);
          if (presenter != null) {
            presenter.setFavorite(binder, !binder.isFavorite());
          }
        }
        break;
      }
      case 6: {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        if (adapter != null) {
          Board binder = adapter.getItem(menuInfo.position);
          if (presenter != null) {
            presenter.setNotification(binder, !binder.isNotificationOff());
          }
        }
        break;
      }
      default:
        break;
    }
  }

  private void confirmLeaveBinder(Board binder) {
    AlertDialogFragment.DialogBuilder dlgBuilder = new AlertDialogFragment.DialogBuilder(getActivity());
    int btnResId;
    String msg;
    // Owners get a delete warning with a Delete button, others a leave prompt with a Leave button;
    // the positive button reports back to this fragment.
    if (binder.isOwner()) {
      msg = BinderAppDelegate
          .getString(R.string.This_chat_will_be_ended_and_the_history_will_be_permanently_deleted_for_all_members_Do_you_want_to_continue);
      btnResId = R.string.Delete;
    } else {
      msg = BinderAppDelegate.getString(R.string.Do_you_want_to_leave_chat);
      btnResId = R.string.Leave;
    }
    dlgBuilder.setMessage(msg);
    dlgBuilder.setPositiveButton(btnResId, this);
    AlertDialogFragment dlg = dlgBuilder.create();
    dlg.show(getFragmentManager(), "delete_confirm_dlg");
  }

  @Override
  public void showCategories(List<BoardCategory> categories) {
    // Toggles the dropdown: when it is hidden, counts are taken from the filtered boards if the
    // adapter has them, otherwise from all boards, the current category is highlighted and the
    // categories are added before the list is shown; when it is visible it is hidden.
    if (adapter == null) {
      Log.e(TAG, "binderFilterPressed(), adapter is null");
      return;
    }
    if (filterLayout != null) {
      if (filterLayout.getVisibility() == View.GONE) {
          if (filterAdapter != null) {
              if (adapter.getFilteredBinders() != null) {
                  filterAdapter.updateCounts(adapter.getFilteredBinders());
              } else {
                  filterAdapter.updateCounts(adapter.getAllBinders());
              }

            filterAdapter.setSelectedCategory(selectedCategory);
            filterAdapter.addAll(categories);
          }

        filterList.setAdapter(filterAdapter);
        filterLayout.setVisibility(View.VISIBLE);
      } else {
        filterLayout.setVisibility(View.GONE);
      }
    }
    // Runs on both branches so the arrow rotation follows the new visibility.
    refreshFilterLabel();
  }

  private void onFilterItemClick(AdapterView<?> parent, View view,
                                 int position, long id) {
    if (filterLayout != null) {
      filterLayout.setVisibility(View.GONE);
    }

    // The clicked category is stored before the switch, so selectedCategory changes even for the
    // All, Favorites and Unread rows.
    BoardCategory category = (BoardCategory) parent
        .getItemAtPosition(position);

    selectedCategory = category;
    // The row's view type picks the filter: 0 to 2 set a fixed filter and its empty-state art; 3,
    // 4 and 6 use the category's name; 5 uses the Default_Category label. Every category case sets
    // filter type 3.
    int itemViewType = parent.getAdapter().getItemViewType(position);
    switch (itemViewType) {
      case 0:
        filterText.setText(R.string.All);
        showEmptyState(itemViewType);
        adapter.setFilterType(0);
        break;
      case 1:
        filterText.setText(R.string.Favorites);
        showEmptyState(itemViewType);
        adapter.setFilterType(1);
        break;
      case 2:
        filterText.setText(R.string.Unread);
        showEmptyState(itemViewType);
        adapter.setFilterType(2);
        break;
      case 3:
      case 4:
      case 6:
        selectCategory(category);
        filterText.setText(category.getName());
        adapter.setFilterType(3);
        break;
      case 5:
        selectCategory(category);
        filterText.setText(R.string.Default_Category);
        adapter.setFilterType(3);
        break;
      default:
        break;
    }
    refreshFilterLabel();
  }

  /**
   * Keeps the fragment's selection and the adapter's category filter in step.
   */
  private void selectCategory(BoardCategory category) {
    selectedCategory = category;
    adapter.setUserCategory(category);
  }

  private void refreshFilterLabel() {
    // Only the All label is rewritten here; the other labels stay as the click handlers set them.
    int type = adapter.getFilterType();
    if (type == 0) {
      filterText.setText(R.string.All);
    }
    filterText.setClickable(true);
    // Clears any drawables on the label, since the arrow is drawn by the separate dropdownIcon.
    filterText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    dropdownIcon.setVisibility(View.VISIBLE);
    updateDropdownArrow();
  }

  private void updateDropdownArrow() {
    boolean bExpanded = false;
    if (this.filterLayout != null) {
      if (this.filterLayout.getVisibility() == View.VISIBLE) {
        bExpanded = true;
      } else {
        bExpanded = false;
      }
    }

    if (this.dropdownIcon != null) {
      dropdownIcon.setVisibility(View.VISIBLE);
      // Sets an absolute rotation, 180 when open and 0 when closed, so repeated calls do not
      // accumulate the way the overlay's relative rotationBy does.
      dropdownIcon.animate().rotation(bExpanded ? 180 : 0).start();
    }
  }

  private void sendProductLogs() {
    // The subject carries a millisecond timestamp, so each log mail has a distinct subject.
    SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS");
    String subject = "Examplesoft Production Logs At: " + formatter.format(System.currentTimeMillis());

    String emailContent = "";
    // The body holds one bracketed line each for app name, version, build number, device model and
    // OS release.
    emailContent += String.format("Product Name: [%s]\n", BinderAppDelegate.getString(R.string.belrazo_app_name));
    emailContent += String.format("Product Version: [%s]\n", "5.0.28");
    emailContent += String.format("Product Build Number: [%s]\n", 181031);
    emailContent += String.format("Device: [%s]\n", Build.MODEL);
    emailContent += String.format("OS Version: [%s]\n", Build.VERSION.RELEASE);

    ProductLogUtils.sendLogs(getActivity(), subject, emailContent);
  }

  public Board getSelectedBinder() {
      // Returns null when the adapter is gone or no board is selected.
      if (adapter != null && adapter.getSelectedBinder() != null) {
          return adapter.getSelectedBinder();
    }
    return null;
  }

  public void clearSelection() {
      // Selection is only tracked on tablets, so on phones this does nothing.
      if (KeyboardUtils.isTablet(getActivity()) && adapter != null) {
          selectedBoardId = null;
          adapter.setSelectedBinderId(null);
          adapter.notifyDataSetChanged();
    }
  }

  public void selectBoard(String boardId) {
      if (KeyboardUtils.isTablet(getActivity())
              && adapter != null) {
          final Board binder = adapter.findBinder(boardId);
          // The position is taken from the filtered list, matching the rows the ListView shows.
          final int pos = adapter.getFilteredBinders().indexOf(binder);
          if (binder != null) {
              // Posted so it runs after the adapter refresh below has been laid out. A row already
              // on screen, say position 4 with rows 2 to 9 visible, is checked; one outside that
              // range is scrolled to instead.
              timelineList.post(new Runnable() {
                  @Override
                  public void run() {
                      if (timelineList != null) {
                          if (pos >= timelineList.getFirstVisiblePosition()
                                  && pos <= timelineList.getLastVisiblePosition()) {
                              timelineList.setItemChecked(pos, true);
                          } else {
                              timelineList.setSelection(pos);
                          }
                      }
                  }
              });
              selectedBoardId = boardId;
              adapter.setSelectedBinderId(boardId);
              adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void showLeaveMessage(InviteesVO vo) {
    String message = getActivity().getString(R.string.do_you_want_to_leave_a_message_for_the_host);
    MainActivity.createInviteConfirmDialog(getActivity(), message, vo);
  }

  @Override
  public void onBinderStart(final Board item) {
    //start scheduled meet
      MeetManager.getInstance().startScheduledMeet(item, null, new MeetManager.MeetCallback() {
      @Override
      public void onStarted(String meetId) {
        Bundle args = new Bundle();
        ActivityNavigator.navigateToLiveMeetWithBundle(getContext(), args);
        ProgressHud.dismiss();
      }

      @Override
      public void onError(int errCode, String errMsg) {
        ProgressHud.dismiss();
      }
    }, null);
    ProgressHud.show(getContext());
  }

  @Override
  public void onJoinMeet(final Board item) {
      // Boards with the call flag join an audio call directly; all others, including a null item,
      // go to the meet calendar.
      if (item != null
              && item.hasCallFlag()) {
      startOrJoinCall(item);
    } else {
      BinderUtils.openMeetCalendar(getActivity(), item);
    }
  }

  private void startOrJoinCall(final Board binder) {
    // While the device is in a phone call the user only gets a microphone alert and no call is
    // joined.
    if(KeyboardUtils.isInPhoneCall(BinderAppDelegate.getContext())){
      Log.w(TAG, "startOrJoinCall: in system phone call, cannot start/join call");
      MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(), BinderAppDelegate.getString(R.string.Unable_to_access_microphone), null);
    }
    else {
      showProgress();
      final MeetImpl meet = new MeetImpl(binder);
      MeetManager.getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
        @Override
        public void onCompleted(CallSession result) {
          Log.i(TAG, "joinAudioCall: completed");
          // The call session is stored before navigating so the live meet screen can pick it up.
          CallSessionManager.getInstance().setCallSession(result);
          hideProgress();
          Bundle args = new Bundle();
          // The peer user for the live meet screen is built from the binder's owner.
          User peer = new UserImpl(binder.getOwner());
          args.putParcelable("call_peer_user", peer);
              ActivityNavigator.navigateToLiveMeet(TimelineFragment.this.getContext(), meet, args);
        }

        @Override
        public void onError(int errorCode, String errorMsg) {
          Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
          hideProgress();
        }
      });

    }
  }

  @Override
  public void onReturnToMeet(Board item) {
    Log.i(TAG, "onReturnMeet");
    ActivityUtils.returnToMeet();
  }

  @Override
  public void onMeetAlreadyStarted(boolean joinMeet) {
    // The same alert path covers both cases; joinMeet only chooses between the join and start
    // wording.
    MXAlertDialog.showMessageAlert(BinderAppDelegate.getContext(),
        BinderAppDelegate.getString(joinMeet ? R.string.Msg_Unable_Join_Meet : R.string.Msg_Unable_Start_Meet),
        null);
  }

  //
  // Private methods.
  //
  private void showAddMenu(View anchor) {
    // The popup is built once and reused; it is focusable with a transparent background, so a
    // touch outside it dismisses it.
    if (addMenuPopup == null) {
      View view = getActivity().getLayoutInflater().inflate(R.layout.layout_time_line_add_menu, null);
      addMenuPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
      addMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      view.findViewById(R.id.item_add_group_conversation).setOnClickListener(this);
      view.findViewById(R.id.item_add_direct_message).setOnClickListener(this);
      view.findViewById(R.id.item_meet_now).setOnClickListener(this);

      addMenuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
          KeyboardUtils.setBackgroundAlpha(getActivity(), 1.0f);
          }
      });
    }

    // The activity is dimmed to half opacity while the menu is open and restored to full by the
    // dismiss listener.
    KeyboardUtils.setBackgroundAlpha(getActivity(), 0.5f);
    addMenuPopup.showAsDropDown(anchor);
  }

  private void openGroupInvite() {
    Bundle args = new Bundle();
    // Opens the invite screen in activity class 3 with invite_type 1.
    args.putInt("invite_type", 1);
    ActivityUtils.startActivity(getActivity(), ActivityNavigator.getActivityClass(3), args);
  }

  private void openScheduleMeet() {
    Bundle args = new Bundle();
      args.putInt(MeetJoinFragment.ARG_MEET_TYPE, 1);
    ActivityUtils.startFragmentWithTag(getActivity(),
        ActivityNavigator.getActivityClass(8),
        MeetJoinFragment.class.getName(), args, MeetJoinFragment.TAG);
  }

  private void openDirectMessage() {
    Bundle args = new Bundle();
    args.putBoolean("start_direct_message", true);
    // The contact picker gets the user's org membership and org name so it can start a direct
    // message in that context.
    args.putBoolean("is_org_member", MyProfileInteractorImpl.getInstance().isOrgMember());
    args.putString("org_name", MyProfileInteractorImpl.getInstance().getOrgName());
      ActivityUtils.startFragment(getActivity(),
              ActivityNavigator.getActivityClass(8),
              ContactsFragment.class.getName(), args);

  }

  @Override
  public void showError(String errMessage) {
    super.showError(errMessage);
    // Errors also remove the loading placeholder, since no data-change callback may follow.
    if(skeletonScreen!=null){
      skeletonScreen.hide();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only request code 133 with RESULT_OK is handled; the returned board is unwrapped and passed
    // to onJoinMeet, which chooses between joining a call and opening the calendar.
    if (requestCode == 133 && resultCode == Activity.RESULT_OK) {
      Bundle extras = data.getExtras();
      if (presenter != null) {
        UserBinderVO vo = Parcels.unwrap(extras.getParcelable("arg_meet_from_calendar"));
        if (vo != null){
          Board userBinder = vo.toEntity();
          onJoinMeet(userBinder);
        }
      }
    }
  }
  /**
   * Sets the icon, title and description of the empty list for filter types 0 to 2; any other type
   * leaves the current empty state as it is.
   */
  private void showEmptyState(int type){
    switch (type) {
      // create a binder.
      case 0:
        if (binderIconView != null) {
          binderIconView.setImageResource(R.drawable.image_binder_empty);
        }
        if (emptyTitleView != null) {
          emptyTitleView.setText(BinderAppDelegate.getString(R.string.Create_a_Binder));
        }
        if (emptyDescribeView != null) {
          emptyDescribeView.setText(
              BinderAppDelegate.getString(R.string.Binders_help_keep_your_files_to_dos_and_conversations_neatly_orgainized));
        }
        break;

      // mark favorite
      case 1:
        if (binderIconView != null) {
          binderIconView.setImageResource(R.drawable.image_favorite_empty);
        }
        if (emptyTitleView != null) {
          emptyTitleView.setText(BinderAppDelegate.getString(R.string.No_Favorites));
        }
        if (emptyDescribeView != null) {
          emptyDescribeView.setText(BinderAppDelegate.getString(R.string.Swipe_left_on_any_conversation_to_add_it_here_for_quick_access));
        }
        break;

      // no unread message.
      case 2:
        if (binderIconView != null) {
          binderIconView.setImageResource(R.drawable.image_unread_empty);
        }
        if (emptyTitleView != null) {
          emptyTitleView.setText(BinderAppDelegate.getString(R.string.No_Unread_Messages));
        }
        if (emptyDescribeView != null) {
          emptyDescribeView.setText(BinderAppDelegate.getString(R.string.You_all_caught_up));
        }
        break;
      default:
        break;
    }
  }
}
