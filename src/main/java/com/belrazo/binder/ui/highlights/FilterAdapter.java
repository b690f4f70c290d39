/*
 * Shows the highlight filter names as list rows and picks out one selected row.
 * createViewFromResource inflates each row and stores its ViewHolder as the view's tag, and
 * bindView reads that tag back to fill the row. The selected row gets the branding colour and
 * tint, and every other row gets dark gray with no tint. setSelectedPosition only stores the
 * index, so the caller must then call notifyDataSetChanged to redraw the rows, as
 * HighlightsFragment does.
 */
package com.belrazo.binder.ui.highlights;

import android.content.Context;
import android.graphics.ColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.R;
import com.belrazo.binder.ui.branding.BrandingManager;
import com.belrazo.binder.ui.common.ObjectListAdapter;

/**
 * Adapter for the highlights filter list.
 */
public class FilterAdapter extends ObjectListAdapter<String> {

    /**
     * Starts at 0, so the first filter is highlighted until the owner sets another index.
     */
    private int selectedPosition = 0;
    private final ColorFilter selectedColorFilter;
    private final int selectedColor;

    private static class ViewHolder {
        public ImageView filterIcon;
        public TextView filterName;
    }

    public FilterAdapter(Context context) {
        super(context);
        // Both branding values are read once here and kept in final fields for the adapter's
        // lifetime.
        selectedColorFilter = BrandingManager.getInstance().getBrandingColorFilter();
        selectedColor = BrandingManager.getInstance().getBrandingColor();
    }

    @Override
    protected void bindView(View convertView, Context context, int position) {
        // Precondition: the view came from createViewFromResource, because that is where the
        // holder is set as its tag.
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        convertView.setVisibility(View.VISIBLE);

        holder.filterName.setTextColor(isSelectedPosition(position) ? selectedColor : ContextCompat.getColor(context, R.color.mxDarkgray));
        holder.filterName.setText(getItem(position));
        holder.filterIcon.setVisibility(View.GONE);
        // The icon stays hidden, but its tint is still set to the branding filter on the selected
        // row and cleared with null on the others.
        holder.filterIcon.setColorFilter(isSelectedPosition(position) ? selectedColorFilter : null);
    }

    private boolean isSelectedPosition(int position)  {
        return position == selectedPosition;
    }

    @Override
    protected View createViewFromResource(Context context, int position,
                                          ViewGroup parent, int resource) {
        final ViewHolder holder = new ViewHolder();

        // Passing the parent with attachToRoot false lets the row take its layout params from the
        // list without being added to it here.
        View convertView = LayoutInflater.from(context).inflate(R.layout.timeline_filter_item, parent, false);
        holder.filterIcon = (ImageView) convertView.findViewById(R.id.filter_icon);
        holder.filterName = (TextView) convertView.findViewById(R.id.filter_name);
        if (convertView != null) {
            convertView.setTag(holder);
        }
        return convertView;

    }

    /**
     * Nothing is redrawn here; for example, HighlightsFragment sets the saved index and then calls
     * notifyDataSetChanged before showing the list.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
}
