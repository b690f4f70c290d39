/*
 * Lists the available add-file options with an on/off switch each and saves the result when Done
 * is tapped. onCreate decodes the "available-entries" argument, written by serializeEntries, into
 * options for RepositoryPresenterImpl. Once onViewCreated has created the adapter and attached the
 * view, the presenter fills the list through showRepositories. Tapping a row flips that option's
 * active flag in place, and Done hands all rows to saveEntries. serializeEntries and parseEntries
 * define the text format shared with AddFileFragment.
 */
package com.belrazo.binder.ui.entry;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.app.BinderAppDelegate;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseListFragment;
import com.belrazo.binder.ui.common.ObjectListAdapter;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.vo.AddFileOption;
import com.belrazo.binder.ui.widget.ActionBarView;

import java.util.ArrayList;
import java.util.List;

public class RepositoryListFragment extends BaseListFragment
        implements View.OnClickListener, ActionBarListenerProvider, RepositoryView {

    private RepositoryAdapter adapter;
    private RepositoryPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String encoded = super.getArguments().getString(
                "available-entries");
        // A missing or empty argument gives an empty option list without parsing.
        final List<AddFileOption> options = TextUtils.isEmpty(encoded) ?
                new ArrayList<AddFileOption>(0) : parseEntries(encoded);

        presenter = new RepositoryPresenterImpl(BinderAppDelegate.getContext(), options);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_right_text) {
            // Collects every row, on or off, in list order, so the presenter receives the full set
            // rather than only the changed rows.
            List<AddFileOption> options = new ArrayList<>();
            final int n = adapter.getCount();
            for (int i = 0; i < n; ++i) {
                AddFileOption option = adapter.getItem(i);
                if (option != null) {
                    options.add(option);
                }
            }

            if (presenter != null) {
                presenter.saveEntries(options);
            }
            ActivityUtils.hideKeyboard(getActivity());
        }
    }

    @Override
    public void showRepositories(List<AddFileOption> options) {
        if (options != null && !options.isEmpty()) {
            // Appends to whatever the adapter already holds; a null or empty list leaves it
            // unchanged.
            adapter.addAll(options);
        }
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootFragment) {
        final ActionBarListener config = new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.Repositories);
                actionbar.hideLeftSwitcher();
                actionbar.setRightText(R.string.Done);
            }
        };
        return config;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_repositories, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter is created before attachView so that showRepositories has something to fill
        // when the presenter calls it.
        adapter = new RepositoryAdapter(getActivity());
        super.getListView().setAdapter(adapter);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.release();
            presenter = null;
        }
        super.onDestroy();
    }

    /**
     * @param l        The ListView where the click happened
     * @param v        The view that was clicked within the ListView
     * @param position The position of the view in the list
     * @param id       The row id of the item that was clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (adapter != null) {
            AddFileOption entry = adapter.getItem(position);
            if (entry != null) {
                // The change lives only in the AddFileOption object held by the adapter until Done
                // saves it; notifyDataSetChanged redraws the switch.
                final boolean enabled = entry.isActive();
                entry.setActive(!enabled);

                adapter.notifyDataSetChanged();
            }
        }
    }

    private static class RepositoryAdapter extends ObjectListAdapter<AddFileOption> {

        RepositoryAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            AddFileOption entry = super.getItem(position);
            // Row ids are the option ids.
            return entry.getId();
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            RepositoryViewHolder holder = (RepositoryViewHolder) view.getTag();
            AddFileOption entry = super.getItem(position);
            holder.bind(entry);
        }

        @Override
        public int getItemViewType(int position) {
            AddFileOption entry = super.getItem(position);
            // Type 0 selects the color-filtered row layout and 1 the plain one; getViewTypeCount
            // must stay 2 to cover both values.
            return entry.isColorFilter() ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        protected View createViewFromResource(Context context, int position,
                                              ViewGroup parent, int resource) {
            View convertView;
            int viewType = getItemViewType(position);
            // The resource argument is ignored and the layout follows the view type; the holder
            // goes into the view's tag for bindView to read back.
            if (viewType == 0) {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_app, null);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.row_app_no_colorfilter, null);
            }
            RepositoryViewHolder holder = new RepositoryViewHolder(convertView);
            convertView.setTag(holder);

            return convertView;
        }

        private static class RepositoryViewHolder {

            final ImageView icon;
            final TextView text;
            final SwitchCompat stateSwitch;

            RepositoryViewHolder(View rootView) {
                this.icon = (ImageView) rootView.findViewById(R.id.icon);
                this.text = (TextView) rootView.findViewById(R.id.text);
                this.stateSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_app_state);
            }

            void bind(AddFileOption entry) {
                final int entryId = entry.getId();
                this.icon.setImageResource(EntryUtils.EntryResources.getIconRes(entryId));
                // Icon and label are looked up from the option id, and the switch mirrors the
                // active flag.
                this.text.setText(EntryUtils.EntryResources.getLabelRes(entryId));
                this.stateSwitch.setChecked(entry.isActive());
            }
        }
    }

    public static String serializeEntries(List<AddFileOption> entries) {
        // Writes "id=active" pairs joined by ";" with no trailing separator, e.g. ids 1 on and 4
        // off give "1=true;4=false".
        final int size = entries.size();
        StringBuilder sb = new StringBuilder(size * 8);
        int count = 0;
        for (AddFileOption entry : entries) {
            sb.append(String.valueOf(entry.getId()))
                    .append("=").append(String.valueOf(entry.isActive()));

            // Comparing the running count with the size puts ";" only between pairs.
            if (++count != size) {
                sb.append(";");
            }
        }

        return sb.toString();
    }

    private static List<AddFileOption> parseEntries(String encoded) {
        // Reverses serializeEntries: "1=true;4=false" yields option 1 active and option 4
        // inactive.
        final String rows[] = encoded.split(";");

        List<AddFileOption> options = new ArrayList<>(rows.length);

        for (String row : rows) {
            final String cols[] = row.split("=");

            // 1. option id = cols[0].
            // 2. option state = cols[1].
            if (cols.length == 2) {
                // Rows that do not split into exactly two parts are skipped; a non-numeric id
                // makes Integer.valueOf throw NumberFormatException, and any state other than
                // "true", ignoring case, reads as false.
                final int entryId = Integer.valueOf(cols[0]);
                AddFileOption option = new AddFileOption(entryId, Boolean.valueOf(cols[1]));
                // Cloud entries skip the color filter, the same marking the presenter applies when
                // it builds its lists.
                if (EntryUtils.isCloudEntry(entryId)) {
                    option.setColorFilter(false);
                }
                options.add(option);
            }
        }

        return options;
    }
}
