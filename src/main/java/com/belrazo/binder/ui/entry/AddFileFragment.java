/*
 * Shows the add-file options as a horizontal list, either embedded or as a bottom-anchored dialog,
 * and forwards a tapped option to the OnAddFileListener. onCreate reads the binder id and request
 * source from the arguments, creates AddFilePresenterImpl, starts its preference listening and
 * looks up the meet or chat controller. onViewCreated builds the RecyclerView and adapter and only
 * then attaches the presenter, which answers through showEntries. showEntries sorts the options by
 * id, turns them into MenuItem2 rows, drops or adds rows based on the controller configs and hands
 * the array to AddFileAdapter. The argument bundle is shared state: click handling writes into it
 * and passes that same bundle to the delegate.
 */
package com.belrazo.binder.ui.entry;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.event.BusEvent;
import com.belrazo.binder.ui.event.EventBus;
import com.belrazo.binder.ui.meet.MeetManager;
import com.belrazo.binder.ui.vo.AddFileOption;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public class AddFileFragment extends DialogFragment
        implements AddFileView {
    /**
     * Receives every tap; it is held only in this field, not in the arguments, so it must be
     * supplied through newInstance or setDelegate.
     */
    private OnAddFileListener delegate;
    /**
     * Optional; when set, each click puts it into the arguments as a BinderFolderVO.
     */
    private Folder2 binderFolder = null;
    private AddFilePresenter presenter;
    private RecyclerView recyclerView;
    private AddFileAdapter adapter;
    /**
     * initControllers sets at most one of these two: the meet controller when requestFrom is
     * "MEET", otherwise the chat controller when a binder id exists.
     */
    private MeetSessionControllerImpl meetSessionController;
    private ChatControllerImpl chatController = null;
    /**
     * Read from the "REQUEST_FROM" argument, which newInstance does not put in; any value other
     * than "MEET" takes the chat path wherever it is compared.
     */
    private String requestFrom;

    /**
     * Creates a new instance with the delegate.
     *
     * @param delegate       the action listener.
     * @param currentBinder  the binder's id, if not empty.
     * @param showAsDialog   shown as pop up dialog
     * @return a newInstance if success.
     */
    public static AddFileFragment newInstance(
            OnAddFileListener delegate, String currentBinder, boolean showAsDialog) {
        AddFileFragment fragment = new AddFileFragment();
        fragment.setDelegate(delegate);
        Bundle args = new Bundle();
        // Read back later by isShownAsDialog and getCurrentBinderId; an empty binder id is left
        // out, so getCurrentBinderId then returns null.
        args.putBoolean("show_as_dialog", showAsDialog);
        if (!TextUtils.isEmpty(currentBinder)) {
            args.putString("current_binder_id", currentBinder);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style has to be set here, before DialogFragment creates the dialog, for it to
        // take effect.
        if (isShownAsDialog()) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }
        requestFrom = super.getArguments().getString("REQUEST_FROM");
        // The binder id decides whether the presenter loads at once or after the binder loads, and
        // the request source filters which options are available.
        presenter = new AddFilePresenterImpl(
                BinderAppDelegate.getContext(), getCurrentBinderId(), requestFrom);
        presenter.registerPreferenceListener(requestFrom);

        // Controllers must exist before onViewCreated attaches the presenter, because showEntries
        // reads their configs through appendExtraEntries.
        initControllers();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (isShownAsDialog()) {

            Window window = getDialog().getWindow();

            WindowManager.LayoutParams lp = window.getAttributes();
            // Full width, wrap-content height and a transparent window background let the layout's
            // own background form the visible sheet.
            lp.dimAmount = 0.6f;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
            window.setBackgroundDrawableResource(android.R.color.transparent);

            window.setWindowAnimations(R.style.DialogAnimation);
        }

        if (recyclerView != null) {
            // Returns the list to the first entry each time the fragment starts, posted with a 600
            // ms delay instead of running at once.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            }, 600);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_file_import, container, false);

        if (isShownAsDialog()) {
            // Touches the dialog window, so it only runs in dialog mode, where DialogFragment has
            // created the dialog before asking for the view.
            setDialogGravity();
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.add_file_recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        // Adapter and layout manager are set before attachView because, with no binder id, the
        // presenter calls showEntries from inside attachView.
        adapter = new AddFileAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void showError(String errorMsg) {
    }

    @Override
    public void showEntries(List<AddFileOption> entries) {
        // Sorts the presenter's own list in place, ascending by id; adapter is null only before
        // onViewCreated, and entries arriving then are not shown.
        Collections.sort(entries, entryComparator);
        if (adapter != null) {
            List<MenuItem2> items = buildAddFileEntries(entries);
            // Filtering and config-driven extras run after the id-sorted rows are built, so extra
            // entries always come after them.
            appendExtraEntries(items);
            adapter.setEntries(items.toArray(new MenuItem2[0]));
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            // Stops showEntries calls once the view is gone; the presenter itself lives until
            // onDestroy, so it outlasts a recreated view.
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            // Unsubscribes the binder and unregisters the preference listener started in onCreate.
            presenter.release();
            presenter = null;
        }
        super.onDestroy();
    }

    /**
     * Sets current binder folder.
     *
     * @param folder current binder folder
     */
    public void setBinderFolder(Folder2 folder) {
        this.binderFolder = folder;
    }

    public void setDelegate(OnAddFileListener delegate) {
        this.delegate = delegate;
    }

    public interface OnAddFileListener {
        void onAddFile(final int optionId, final View view, final Bundle args);
    }

    /**
     * Bound to one option id; prepares the argument bundle for that option and then either opens a
     * photo/video choice or calls the delegate directly.
     */
    private class EntryClickListener implements View.OnClickListener {
        private final int entryId;

        EntryClickListener(final int entryId) {
            this.entryId = entryId;
        }

        @Override
        public void onClick(View view) {
            final DialogFragment fragment = AddFileFragment.this;
            // These are the fragment's own arguments, changed in place, so a folder left from an
            // earlier tap is removed first and the same bundle reaches the delegate.
            Bundle args = fragment.getArguments();
            if (args.containsKey("BinderFolderVO")) {
                args.remove("BinderFolderVO");
            }
            if (binderFolder != null) {
                BinderFolderVO folderVO = new BinderFolderVO();
                folderVO.fromEntity(binderFolder);
                args.putParcelable("BinderFolderVO", Parcels.wrap(folderVO));
            }

            // gallery entry: choose between photo and video
            if (entryId == 2) {
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The bus event is posted before the delegate runs, carrying the
                        // fragment's arguments as its bundle.
                        BusEvent event = new BusEvent(120);
                        event.setBundle(fragment.getArguments());
                        EventBus.getInstance().post(event);
                        if (delegate != null) {
                            // Gallery menu items map to option ids 16 for photo and 17 for video;
                            // an unmatched item leaves 0. The handler returns false whether or not
                            // a delegate is set.
                            int entryId = 0;
                            if (item.getItemId() == R.id.photo) {
                                entryId = 16;
                            } else if (item.getItemId() == R.id.video) {
                                entryId = 17;
                            }
                            delegate.onAddFile(entryId, view, fragment.getArguments());
                            return false;
                        }
                        return false;
                    }
                });
                popup.inflate(R.menu.menu_addview_gallery);
                popup.show();

            // camera entry: choose between taking a photo and a video
            } else if (entryId == 3) {
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        BusEvent event = new BusEvent(120);
                        event.setBundle(fragment.getArguments());
                        EventBus.getInstance().post(event);
                        if (delegate != null) {
                            // Take-photo maps to 18 and take-video to 19, otherwise 0, the same
                            // way as the gallery menu.
                            int entryId = 0;
                            if (item.getItemId() == R.id.take_photo) {
                                entryId = 18;
                            } else if (item.getItemId() == R.id.take_video) {
                                entryId = 19;
                            }
                            delegate.onAddFile(entryId, view, fragment.getArguments());
                            return false;
                        }
                        return false;
                    }
                });
                popup.inflate(R.menu.menu_addview_camera);
                popup.show();

            } else {
                // repositories entry gets the current entries instead of dismissing the dialog
                if (entryId == 21) {
                    // Passes every available option with its user state, e.g. ids 1 on and 4 off
                    // become "1=true;4=false", under the key RepositoryListFragment reads; this
                    // entry posts no bus event.
                    args.putString("available-entries", RepositoryListFragment.serializeEntries(presenter.getEntries()));

                } else {
                    // Every other direct entry posts the bus event with the bundle before the
                    // delegate call.
                    BusEvent event = new BusEvent(120);
                    event.setBundle(args);
                    EventBus.getInstance().post(event);
                }
                if (delegate != null) {
                    delegate.onAddFile(entryId, view, args);
                }
            }
        }
    }

    private boolean isShownAsDialog() {
        // Missing arguments count as non-dialog mode.
        return super.getArguments() != null &&
                super.getArguments().getBoolean("show_as_dialog");
    }

    private String getCurrentBinderId() {
        return super.getArguments() == null ? null :
                super.getArguments().getString("current_binder_id");
    }

    private void setDialogGravity() {
        final Window window = getDialog().getWindow();
        // Anchors the dialog to the bottom edge, centred horizontally.
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        WindowManager.LayoutParams params = window.getAttributes();
        window.setAttributes(params);
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Orders ascending by option id, e.g. ids 21, 0, 5 become 0, 5, 21; a null left side sorts
     * first.
     */
    private final Comparator<AddFileOption> entryComparator = new Comparator<AddFileOption>() {
        @Override
        public int compare(AddFileOption lhs, AddFileOption rhs) {
            if (lhs == null) return -1;
            if (rhs == null) return 1;

            return lhs.getId() > rhs.getId() ? 1 : (lhs.getId() < rhs.getId() ? -1 : 0);
        }
    };

    private List<MenuItem2> buildAddFileEntries(List<AddFileOption> values) {
        // Each option becomes one row with its branded label, icon and an EntryClickListener bound
        // to its id, keeping the sorted order.
        List<MenuItem2> items = new ArrayList<>(values.size());
        for (AddFileOption option : values) {
            int optionId = option.getId();
            int svgId = EntryUtils.EntryResources.getIconRes(optionId);
            int labelId = EntryUtils.EntryResources.getLabelRes(optionId);

            MenuItem2 item = new MenuItem2(optionId, BinderAppDelegate.getBrandedString(labelId), svgId,
                    new EntryClickListener(optionId));
            items.add(item);
        }

        return items;
    }

    private boolean isLocationEnabled() {
        // In MEET mode the meet config decides; if it says no, the chat branch runs, but
        // chatController is null in MEET mode, so the result is false. Otherwise the chat config
        // decides, and no controller means false.
        boolean locationEnabled = false;
        if (TextUtils.equals(requestFrom, "MEET") &&
                meetSessionController != null &&
                meetSessionController.getMeetSessionConfig().isLocationEnabled()) {
            locationEnabled = true;
        } else if (chatController != null &&
                chatController.getChatConfig() != null) {
            ChatConfig chatConfig = chatController.getChatConfig();
            locationEnabled = chatConfig.isLocationEnabled();
        }

        return locationEnabled;
    }

    private boolean isTodoEnabled() {
        boolean todoEnabled = false;
        if (chatController != null &&
                chatController.getChatConfig() != null) {
            ChatConfig chatConfig = chatController.getChatConfig();
            todoEnabled = chatConfig.isTodoEnabled();
        }

        return todoEnabled;
    }

    private void initControllers() {
        // MEET requests fetch the meet controller under the meet session key; other requests fetch
        // the chat controller by binder id, and only when one is given.
        if (TextUtils.equals(requestFrom, "MEET")) {
            meetSessionController = (MeetSessionControllerImpl)
                    ActionListenerManager.getInstance().getObject(MeetManager.getInstance().getSessionKey(), "MeetSessionController");
        } else {
            if (!TextUtils.isEmpty(getCurrentBinderId())) {
                chatController = (ChatControllerImpl)
                        ActionListenerManager.getInstance().getObject(getCurrentBinderId(), "ChatController");
            }
        }
    }

    private void appendExtraEntries(List<MenuItem2> items) {
        if (items != null) {
            // When the provider name equals this fixed string, the rows are left exactly as built,
            // with no removals and no extras.
            if (!TextUtils.equals("Belrazo Android",
                    BinderAppDelegate.getInstance().getBizServerFactory().getProvider().getName())) {
                Iterator<MenuItem2> iterator = items.iterator();
                while (iterator.hasNext()) {
                    MenuItem2 item = iterator.next();
                    if (item.getEntryId() == 9 && !isLocationEnabled()) {
                        iterator.remove();
                    }

                    if (item.getEntryId() == 8 && !isTodoEnabled()) {
                        iterator.remove();
                    }
                }

                List<ChatConfig.AddFileEntry> extAddFileInfoList = null;
                // Extras come from the meet config in MEET mode when it has a list, otherwise from
                // the chat config; they are appended in config order.
                if (TextUtils.equals(requestFrom, "MEET") &&
                        meetSessionController != null &&
                        meetSessionController.getMeetSessionConfig().getExtraAddFileEntries() != null) {
                    extAddFileInfoList = meetSessionController.getMeetSessionConfig().getExtraAddFileEntries();
                } else {
                    if (chatController != null &&
                            chatController.getChatConfig() != null &&
                            chatController.getChatConfig().getExtraAddFileEntries() != null) {
                        extAddFileInfoList = chatController.getChatConfig().getExtraAddFileEntries();
                    }
                }

                if (extAddFileInfoList != null) {
                    for (ChatConfig.AddFileEntry info : extAddFileInfoList) {
                        // Extra rows are built without an option id and keep the config's own
                        // click listener, so they bypass EntryClickListener and the argument
                        // bundle.
                        MenuItem2 item = new MenuItem2(BinderAppDelegate.getBrandedString(info.getLabelStringRes()),
                                info.getIconDrawableRes(), info.getOnClickListener());
                        items.add(item);
                    }
                }
            }
        }
    }
}
