/*
 * Lists place suggestions from its own items list rather than ArrayAdapter's internal storage:
 * getCount and getItem read items, and the filter from getFilter replaces it. The filter calls
 * searchPlaces off the main thread in performFiltering and then swaps the list and notifies in
 * publishResults on the UI thread. A subclass that answers later can fill items itself and call
 * notifyDataSetChanged.
 */
package com.belrazo.binder.ui.location;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests places for the text typed in the picker's search field. A subclass looks the places
 * up in searchPlaces; it may return them at once, or store them in items later and call
 * notifyDataSetChanged.
 */
public abstract class AutocompleteAdapterBase extends ArrayAdapter<AutocompleteAdapterBase.AutocompleteItem>
        implements Filterable {

    /**
     * A suggested place.
     */
    public static class AutocompleteItem {
        public String id;
        public String title;
        public double lat;
        public double lng;

        public AutocompleteItem() {
        }

        public AutocompleteItem(String id, CharSequence title) {
            this.id = id;
            // A null title stays null; any other CharSequence is stored as its String form.
            this.title = title != null ? title.toString() : null;
        }

        @Override
        public String toString() {
            // ArrayAdapter's default row view shows this text, so an item without a title has no
            // row text.
            return title;
        }
    }

    /**
     * Replaced as a whole by publishResults rather than copied into, so the adapter ends up
     * holding the very list searchPlaces returned.
     */
    protected List<AutocompleteItem> items = new ArrayList<>();
    /**
     * Stored for subclasses to use in searchPlaces.
     */
    protected String city;

    public AutocompleteAdapterBase(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Narrows the search to a city.
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * Looks up the places matching the text; runs on a worker thread.
     */
    public abstract ArrayList<AutocompleteItem> searchPlaces(CharSequence constraint);

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AutocompleteItem getItem(int position) {
        // Positions follow items, so any position at or beyond items.size() throws.
        return items.get(position);
    }

    @Override
    public Filter getFilter() {
        // A new Filter on each call; its worker-thread and UI-thread halves share nothing but the
        // adapter's items field.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint, or a null answer from searchPlaces, leaves the results at
                // count 0, which publishResults treats as keep-the-current-list.
                if (constraint != null) {
                    List<AutocompleteItem> found = searchPlaces(constraint);
                    if (found != null) {
                        results.values = found;
                        // count must be set along with values, because publishResults decides by
                        // count alone whether to take the list.
                        results.count = found.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty answer keeps the places a subclass may have stored meanwhile.
                if (results != null && results.count > 0) {
                    items = (List<AutocompleteItem>) results.values;
                }
                // Notifies even when the list was kept, so places a subclass stored meanwhile
                // appear.
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text written into the search field when a suggestion is picked; anything
                // that isn't an AutocompleteItem gives an empty string.
                return resultValue instanceof AutocompleteItem ? ((AutocompleteItem) resultValue).title : "";
            }
        };
    }
}
