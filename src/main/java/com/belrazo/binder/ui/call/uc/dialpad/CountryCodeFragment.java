/*
 * Lets the user pick a country from a searchable list and returns its name and international
 * calling code as the activity result. When the view is created, each ISO country code that
 * libphonenumber maps to a non-zero calling code becomes a country-only Locale. These are sorted
 * by localized display name and shown through CountryAdapter, whose CountryFilter narrows them by
 * case-insensitive substring as the user types. Tapping a row finishes the activity with
 * RESULT_OK, the extra "country_name" and, when a code is known, the extra "country_code".
 */
package com.belrazo.binder.ui.call.uc.dialpad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.base.ActionBarListener;
import com.belrazo.binder.ui.base.ActionBarListenerProvider;
import com.belrazo.binder.ui.base.BaseBinderListAdapter;
import com.belrazo.binder.ui.base.BaseFragment2;
import com.belrazo.binder.ui.util.ActivityUtils;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.binder.ui.widget.ClearableEditText;
import com.belrazo.util.Log;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryCodeFragment extends BaseFragment2
        implements View.OnClickListener, AdapterView.OnItemClickListener, ActionBarListenerProvider {

    private static final String TAG = CountryCodeFragment.class.getSimpleName();

    private ClearableEditText searchEdit;

    private ListView listView;

    private CountryAdapter adapter;

    /**
     * The collator uses the default locale, so display names sort in locale-aware order, with
     * accented names placed beside their plain forms, instead of by raw character codes. Collation
     * keys are built anew for each comparison.
     */
    private Comparator<Locale> localeComparator = new Comparator<Locale>() {

        private Collator collator = Collator.getInstance();

        @Override
        public int compare(Locale lhs, Locale rhs) {
            CollationKey k1 = collator.getCollationKey(lhs.getDisplayCountry());
            CollationKey k2 = collator.getCollationKey(rhs.getDisplayCountry());
            return k1.compareTo(k2);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_select_country, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchEdit = (ClearableEditText) view.findViewById(R.id.search_query);
        // Every text change drives filterCountries, and the clear callback adds nothing of its
        // own.
        searchEdit.setOnEventListener(new ClearableEditText.OnEventListener() {
            @Override
            public void onTextChanged(String text) {
                filterCountries(text);
            }

            @Override
            public void onClear() {

            }
        });

        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);

        adapter = new CountryAdapter(getContext());
        // The countries are added and sorted before the adapter is attached, so the list first
        // appears already in order.
        adapter.addAll(getCountryLocales());
        adapter.sort(localeComparator);
        listView.setAdapter(adapter);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (null != adapter) {
            Object data = adapterView.getAdapter().getItem(position);
            if (data instanceof Locale) {
                Intent intent = new Intent();
                intent.putExtra("country_name", ((Locale) data).getDisplayCountry());
                // For example, region "US" gives 1, stored as the string "1" without a plus sign.
                // A result of 0 means libphonenumber knows no code for the region, and the extra
                // is then left out.
                int countryCode = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().getCountryCodeForRegion(((Locale) data).getCountry());
                if (countryCode != 0) intent.putExtra("country_code", String.valueOf(countryCode));
                ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, intent);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public ActionBarListener getActionBarListener(boolean isRootView) {
        return new ActionBarListener() {
            @Override
            public void configure(ActionBarView actionbar) {
                actionbar.setTitle(R.string.UC_Select_Country);
                actionbar.hideLeftSwitcher();
                actionbar.setRightText(R.string.Close);
            }
        };
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The right action-bar button closes the activity without a result, while a view with id
        // text1 finishes it with RESULT_OK and no data.
        if (id == R.id.btn_right_text) {
            ActivityUtils.closeActivity(getActivity());
        } else if (id == android.R.id.text1) {
            ActivityUtils.finishWithResult(getActivity(), Activity.RESULT_OK, null);
        }
    }

    private List<Locale> getCountryLocales() {
        List<Locale> list = new ArrayList<>();

        String[] countries = Locale.getISOCountries();

        for (String country : countries) {
            // Regions whose calling code is 0 are dropped here, so each listed locale has a real
            // code for bind's "+%d" text.
            int code = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().getCountryCodeForRegion(country);
            if (code != 0) {
                // The language is left empty and only the country is set, so getDisplayCountry
                // yields the country name in the default locale.
                Locale locale = new Locale("", country);
                list.add(locale);
            }
        }

        return list;
    }

    private void filterCountries(String text) {
        // Text events that arrive after the list view is gone are only logged.
        if (listView == null) {
            Log.i(TAG, "mListView is destroyed");
            return;
        }
        if (adapter != null) {
            adapter.setFilterText(text.toString());
            adapter.applyFilter();
        }
    }

    private class CountryAdapter extends BaseBinderListAdapter {

        public CountryAdapter(Context context) {
            super(context);
        }

        @Override
        protected void bindView(View itemView, Context context, int position) {
            // Relies on the view holder tag that newView attaches to every row.
            final Locale locale = (Locale) super.getItem(position);
            CountryViewHolder viewHolder = (CountryViewHolder) itemView.getTag();
            viewHolder.bind(locale);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            // In the platform two-line layout, text1 holds the country name and text2 holds the
            // dial code.
            View itemView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
            CountryViewHolder vh = new CountryViewHolder();
            vh.countryName = (TextView) itemView.findViewById(android.R.id.text1);
            vh.dialCode = (TextView) itemView.findViewById(android.R.id.text2);
            itemView.setTag(vh);
            return itemView;
        }

        @Override
        public Filter getFilter() {
            // The filter is created lazily, only once for each adapter, and stored in the base
            // class's filter field.
            if (filter == null) filter = new CountryFilter();
            return filter;
        }

        @Override
        protected boolean matchesFilter(Object item) {
            return matchesQuery((Locale) item);
        }

        /**
         * An empty filter matches every country, and a locale with an empty display name matches
         * no non-empty filter. Both sides are lowercased in English, so "ger" matches "Germany"
         * and also "Algeria", where it appears at index 2.
         */
        protected boolean matchesQuery(Locale value) {
            if (!TextUtils.isEmpty(filterText)) {
                String displayCountry = value.getDisplayCountry();
                if (TextUtils.isEmpty(displayCountry)) {
                    return false;
                }

                String filterString = filterText.toString().toLowerCase(java.util.Locale.ENGLISH);
                int matchIndex = displayCountry.toLowerCase(java.util.Locale.ENGLISH).indexOf(filterString);

                if (matchIndex == -1) {
                    return false;
                }
            }

            // No filter set, or the country name contains it
            return true;
        }

        private class CountryViewHolder {
            public TextView countryName;
            public TextView dialCode;

            public void bind(final Locale locale) {
                countryName.setText(locale.getDisplayCountry());
                // For example, region "DE" shows "+49".
                dialCode.setText(String.format("+%d", com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().getCountryCodeForRegion(locale.getCountry())));
            }
        }

        private class CountryFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults results = new FilterResults();

                // The full list is copied under the lock the first time the filter runs. Every
                // later run works from that copy, so narrowing and then widening the query
                // restores the rows.
                if (originalValues == null) {
                    synchronized (lock) {
                        originalValues = new ArrayList<>(items);
                    }
                }

                // An empty prefix returns a fresh copy of the whole original list.
                if (TextUtils.isEmpty(prefix)) {
                    ArrayList<Locale> list;
                    synchronized (lock) {
                        list = new ArrayList<>(originalValues);
                    }
                    results.values = list;
                    results.count = list.size();
                } else {
                    ArrayList<Locale> values;
                    synchronized (lock) {
                        values = new ArrayList<>(originalValues);
                    }

                    final int count = values.size();
                    final ArrayList<Locale> newValues = new ArrayList<>();

                    for (int i = 0; i < count; i++) {
                        final Locale value = values.get(i);
                        // matchesQuery reads the adapter's filterText field, not the prefix passed
                        // in; the prefix only decides whether to filter at all.
                        if (matchesQuery(value)) {
                            newValues.add(value);
                        }
                    }

                    results.values = newValues;
                    results.count = newValues.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {// NOTE: this function is *always* called from the UI thread.
                // The filtered list becomes the adapter's items, and an empty result invalidates
                // the list instead of just reporting a change.
                items = (List<Object>) results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
